package ice.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP request: method, request URI, version, header fields and an optional body.
 */
public class HttpRequest extends HttpMessage {

    private final String method;
    private final String requestUri;
    private long requestTime = -1;

    /**
     * Creates a request.
     * @param method the method, e.g. "GET".
     * @param requestUri the request target.
     * @param httpVersion the version, e.g. "HTTP/1.1".
     */
    public HttpRequest(String method, String requestUri, String httpVersion) {
        super(httpVersion);
        this.method = method;
        this.requestUri = requestUri;
    }

    protected String getStartLine() {
        return method + " " + requestUri + " " + getHttpVersion();
    }

    /**
     * Returns the request as sent. A body held as bytes without a Content-Length field gets one
     * with their count.
     * @return the request bytes.
     */
    public byte[] getBytes() {
        byte[] body = (getEntityBody() != null) ? getEntityBody().bytes : null;
        if (body != null && !containsHeader("Content-Length"))
            putHeader("Content-Length", String.valueOf(body.length));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = getMessage(false).getBytes(StandardCharsets.ISO_8859_1);
        out.write(head, 0, head.length);
        if (body != null)
            out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * Returns the number of bytes {@link #getBytes()} gives.
     * @return the request's length in bytes.
     */
    public int getLength() {
        return getBytes().length;
    }

    /**
     * Sets the time the request was sent.
     * @param requestTime ms since the epoch.
     */
    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    /**
     * Returns the time the request was sent.
     * @return ms since the epoch, or -1.
     */
    public long getRequestTime() {
        return requestTime;
    }
}
