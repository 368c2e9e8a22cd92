package ice.net;

import java.io.IOException;

/**
 * An HTTP response: version, status code, reason phrase, header fields and a body.
 */
public class HttpResponse extends HttpMessage {

    private final int statusCode;
    private final String reasonPhrase;
    private long responseTime = -1;

    /**
     * Creates a response.
     * @param httpVersion the version, e.g. "HTTP/1.1".
     * @param statusCode the status code.
     * @param reasonPhrase the reason phrase.
     */
    public HttpResponse(String httpVersion, int statusCode, String reasonPhrase) {
        super(httpVersion);
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    protected String getStartLine() {
        return getStatusLine();
    }

    /**
     * Returns the status code.
     * @return the status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the reason phrase.
     * @return the reason phrase.
     */
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /**
     * Returns the status line, e.g. "HTTP/1.1 200 OK".
     * @return the status line.
     */
    public String getStatusLine() {
        return getHttpVersion() + " " + statusCode + (reasonPhrase.length() > 0 ? " " + reasonPhrase : "");
    }

    /**
     * Sets the time the response arrived.
     * @param responseTime ms since the epoch.
     */
    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    /**
     * Returns the time the response arrived.
     * @return ms since the epoch, or -1.
     */
    public long getResponseTime() {
        return responseTime;
    }

    /** Closes the live body stream, ignoring errors. */
    public void dispose() {
        try {
            if (getEntityBody() != null)
                getEntityBody().close();
        } catch (IOException ex) {
            // nothing more to release
        }
    }
}
