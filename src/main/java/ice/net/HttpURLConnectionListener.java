package ice.net;

import java.util.EventListener;

/**
 * Hears of the requests and responses of the connections of a {@link ConnectionManager}.
 */
public interface HttpURLConnectionListener extends EventListener {

    /**
     * Called when a request is prepared (type 1), sent (type 2) or its response received (type
     * 3). Consuming a type 1 or 3 event cancels the request or the response.
     * @param event the event.
     */
    void onHttpURLConnectionEvent(HttpURLConnectionEvent event);
}
