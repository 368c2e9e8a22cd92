package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * The socket a connection reads and writes.
 */
public interface SimpleSocket {

    /**
     * Returns the stream to read from.
     * @return the input stream.
     * @exception IOException if the stream cannot be had.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Returns the stream to write to.
     * @return the output stream.
     * @exception IOException if the stream cannot be had.
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Returns the remote address.
     * @return the remote address.
     */
    InetAddress getInetAddress();

    /**
     * Returns the remote port.
     * @return the remote port.
     */
    int getPort();

    /**
     * Closes the socket.
     * @exception IOException on an error while closing.
     */
    void close() throws IOException;
}
