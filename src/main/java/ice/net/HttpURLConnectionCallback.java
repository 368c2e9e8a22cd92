package ice.net;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Set on a connection to make the sockets it uses.
 */
public interface HttpURLConnectionCallback {

    /**
     * Returns whether the server's host name is looked up; <code>false</code> uses the local
     * host.
     * @return whether to look the host up.
     */
    boolean useIp();

    /**
     * Makes the socket a request goes over.
     * @param inetAddress the address to connect to.
     * @param port the port to connect to.
     * @return the socket.
     * @exception IOException if it cannot be made.
     */
    SimpleSocket createSimpleSocket(InetAddress inetAddress, int port) throws IOException;
}
