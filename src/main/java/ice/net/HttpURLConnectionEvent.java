package ice.net;

import java.util.EventObject;

/**
 * A request prepared (type 1), a request sent (type 2) or a response received (type 3).
 */
public class HttpURLConnectionEvent extends EventObject {

    private final int type;
    private final HttpRequest httpRequest;
    private final HttpResponse httpResponse;
    private boolean consumed = false;

    /**
     * Creates an event.
     * @param httpUrlConnection the connection.
     * @param type 1, 2 or 3.
     * @param httpRequest the request.
     * @param httpResponse the response, or <code>null</code>.
     */
    public HttpURLConnectionEvent(HttpURLConnection httpUrlConnection, int type,
            HttpRequest httpRequest, HttpResponse httpResponse) {
        super(httpUrlConnection);
        this.type = type;
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
    }

    /** @return the connection. */
    public HttpURLConnection getHttpURLConnection() {
        return (HttpURLConnection) getSource();
    }

    /** @return 1 request prepared, 2 request sent, 3 response received. */
    public int getType() {
        return type;
    }

    /** @return the request. */
    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    /** @return the response, or <code>null</code>. */
    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    /** Consumes the event. */
    public void consume() {
        consumed = true;
    }

    /** @return whether the event was consumed. */
    public boolean isConsumed() {
        return consumed;
    }
}
