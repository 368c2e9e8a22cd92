/*
 * Each method here forwards unchanged to one wrapped java.net.Socket, adding no buffering or state
 * of its own.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A {@link SimpleSocket} over a <code>java.net.Socket</code>.
 */
public class ClientSocket implements SimpleSocket {

    private final Socket socket;

    /**
     * Wraps a connected socket.
     * @param socket the socket.
     */
    public ClientSocket(Socket socket) {
        this.socket = socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    /**
     * This is the remote port the socket is connected to, and 0 if it is not connected.
     */
    public int getPort() {
        return socket.getPort();
    }

    /**
     * Closing the socket also closes the streams returned by getInputStream and getOutputStream.
     */
    public void close() throws IOException {
        socket.close();
    }
}
