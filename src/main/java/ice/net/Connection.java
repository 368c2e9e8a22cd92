package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection a request is sent over and its response read from.
 */
public interface Connection {

    /**
     * Sends the connection's request and returns the response body stream, once the status line
     * and the header fields have been read into the connection.
     * @param httpUrlConnection the connection whose request is sent.
     * @return the body stream, or <code>null</code> when no response came.
     * @exception IOException on a read or write error.
     */
    InputStream getInputStream(HttpURLConnection httpUrlConnection) throws IOException;

    /**
     * Returns the stream requests are written to.
     * @return the output stream.
     */
    OutputStream getOutputStream();

    /**
     * Finishes the current response and gives up this connection's use.
     * @exception IOException on a read error.
     */
    void disconnect() throws IOException;
}
