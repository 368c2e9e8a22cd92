package ice.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body stream a caller reads. It gives the bytes the connection has already buffered first,
 * then reads on from the connection. With a cache manager, the body read to its end is handed to
 * it.
 */
public class CachedInputStream extends InputStream {

    private final CacheCallback cacheCallback;
    private final CacheManager cacheManager;
    private final Connection connection;
    private final byte[] buffer;
    private int position;
    private final int limit;
    private boolean done = false;
    private boolean ended = false;
    private ByteArrayOutputStream body;

    /**
     * Creates the stream.
     * @param httpUrlConnection the connection whose response this is.
     * @param cacheManager the cache manager the finished body goes to, or <code>null</code>.
     * @param connection the connection the rest of the body is read from.
     * @param buffer bytes of the body already read.
     * @param offset start of those bytes in <code>buffer</code>.
     * @param length number of those bytes.
     * @param contentLength the Content-Length field, or -1. It sizes the body kept for the cache
     * only: a gzip body is delivered decompressed, so it must not end the stream.
     */
    public CachedInputStream(HttpURLConnection httpUrlConnection, CacheManager cacheManager,
            Connection connection, byte[] buffer, int offset, int length, int contentLength) {
        this.cacheCallback = httpUrlConnection;
        this.cacheManager = cacheManager;
        this.connection = connection;
        this.buffer = buffer;
        this.position = offset;
        this.limit = offset + length;
        if (cacheManager != null && httpUrlConnection != null)
            body = new ByteArrayOutputStream(Math.max(32, Math.min(contentLength, 1 << 20)));
    }

    /**
     * Creates the stream without a known content length.
     * @deprecated use the constructor taking an ice.net.HttpURLConnection and a content length.
     */
    public CachedInputStream(java.net.HttpURLConnection httpUrlConnection, CacheManager cacheManager,
            Connection connection, byte[] buffer, int offset, int length) {
        this((httpUrlConnection instanceof HttpURLConnection) ? (HttpURLConnection) httpUrlConnection : null,
                cacheManager, connection, buffer, offset, length, -1);
    }

    /**
     * Marks that the connection has delivered the whole body: once the buffered bytes are used
     * up, the stream ends without reading further.
     */
    public void markDone() {
        done = true;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return (read(one, 0, 1) < 0) ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int n;
        if (position < limit) {
            n = Math.min(len, limit - position);
            System.arraycopy(buffer, position, b, off, n);
            position += n;
        } else if (done || ended || connection == null) {
            n = -1;
        } else {
            n = ((InputStream) connection).read(b, off, len);
        }
        if (n < 0) {
            end();
        } else if (body != null) {
            body.write(b, off, n);
        }
        return n;
    }

    /**
     * Hands the connection back while the body is not done; a finished connection may already
     * serve the next request.
     */
    public void close() throws IOException {
        if (!done && connection instanceof PersistentConnection)
            ((PersistentConnection) connection).close();
    }

    private void end() {
        if (ended)
            return;
        ended = true;
        if (body != null)
            cacheManager.store(cacheCallback, body.toByteArray());
        body = null;
    }
}
