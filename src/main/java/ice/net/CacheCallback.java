package ice.net;

import java.net.URL;

/**
 * What the cache side reads of a connection whose response may be stored.
 */
public interface CacheCallback {

    /** @return the URL the response is for. */
    URL getURL();

    /** @return the request sent. */
    HttpRequest getRequest();

    /** @return the response received. */
    HttpResponse getResponse();

    /** @return whether the request carried a posted body. */
    boolean wasPosted();
}
