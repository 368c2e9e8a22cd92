package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.net.URL;

/**
 * Joins a {@link Cache} to {@link HttpURLConnection}: looks entries up and stores finished
 * responses.
 */
public class CacheManager {

    private final Cache cache;

    /** Seconds an entry past its freshness is still kept so that it can be revalidated. */
    private long cacheExpirationBuffer = 3600;

    /**
     * Joins a cache.
     * @param cache the cache.
     */
    public CacheManager(Cache cache) {
        this.cache = cache;
        cache.setManager(this);
    }

    /**
     * Returns the cache's entry for a URL.
     * @param url the URL.
     * @param cacheCallback the connection asking.
     * @return the entry, or <code>null</code>.
     */
    public CachedObject getCachedObject(URL url, CacheCallback cacheCallback) {
        return cache.get(url.toString());
    }

    /**
     * Returns how many seconds an entry past its freshness is still kept for revalidation.
     * @return the buffer in seconds.
     */
    public long getCacheExpirationBuffer() {
        return cacheExpirationBuffer;
    }

    /**
     * Sets how many seconds an entry past its freshness is still kept for revalidation.
     * @param seconds the buffer in seconds.
     */
    public void setCacheExpirationBuffer(long seconds) {
        this.cacheExpirationBuffer = seconds;
    }

    /**
     * Told by the cache that an entry was evicted.
     * @param cachedObject the entry, or <code>null</code> when it could not be read.
     * @param cache the cache.
     */
    public void wasDeleted(CachedObject cachedObject, Cache cache) {
        if (Defs.sysPropertyBoolean("ice.net.debug.cache", false)
                || Defs.sysPropertyBoolean("ice.net.debug.all", false))
            Debug.trace("Deleted from the cache: " + ((cachedObject != null) ? cachedObject.getURL() : null));
    }

    /**
     * Stores a finished response: status 200 to a request that was not posted and not marked
     * "Cache-Control: no-store".
     * @param cacheCallback the connection the response came to.
     * @param body the whole body as delivered.
     */
    void store(CacheCallback cacheCallback, byte[] body) {
        HttpResponse response = cacheCallback.getResponse();
        if (response == null || response.getStatusCode() != 200 || cacheCallback.wasPosted())
            return;
        String[] cacheControl = response.getFieldValues("Cache-Control");
        for (int i = 0; i < cacheControl.length; i++) {
            if (cacheControl[i].toLowerCase().indexOf("no-store") != -1)
                return;
        }
        HttpResponse stored = (HttpResponse) response.clone();
        stored.setEntityBody(new HttpMessage.EntityBody(body));
        HttpRequest request = cacheCallback.getRequest();
        cache.submit(new CachedObject(cacheCallback.getURL().toString(), stored,
                (request != null) ? request.getRequestTime() : -1));
    }
}
