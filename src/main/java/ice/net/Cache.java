package ice.net;

/**
 * A store of cached responses, keyed by URL, joined to a {@link CacheManager}.
 */
public interface Cache {

    /**
     * Sets the manager this cache reports to; the cache loads its entries then.
     * @param cacheManager the manager.
     */
    void setManager(CacheManager cacheManager);

    /**
     * Returns whether an entry is held for a URL.
     * @param url the URL.
     * @return <code>true</code> if held.
     */
    boolean has(String url);

    /**
     * Returns the entry for a URL.
     * @param url the URL.
     * @return the entry, or <code>null</code>.
     */
    CachedObject get(String url);

    /**
     * Stores an entry, replacing an expired or older one for its URL.
     * @param cachedObject the entry.
     */
    void submit(CachedObject cachedObject);
}
