package ice.net;

import ice.net.proxy.ProxyManager;
import ice.net.proxy.ProxyResolver;
import ice.util.memory.MemoryManager;

import java.util.Vector;

/**
 * The settings and managers an {@link HttpURLConnection} built without a session takes.
 */
public class HttpURLConnectionSettings {

    private final ice.util.net.HeaderMap requestHeaders = new ice.util.net.HeaderMap();
    private final Vector acceptLanguageList = new Vector();
    private AuthenticationManager authenticationManager = new AuthenticationManager();
    private CacheManager cacheManager = null;
    private ConnectionManager connectionManager = new ConnectionManager();
    private CookieManager cookieManager = new CookieManager();
    private MemoryManager memoryManager = null;
    private ProxyResolver proxyResolver = new ProxyManager();
    private boolean redirectsEnabled = true;

    /**
     * Returns the HTTP version requests are sent with.
     * @return "HTTP/1.1".
     */
    public String getHttpVersion() {
        return "HTTP/1.1";
    }

    /**
     * Returns the live map of default request header fields.
     * @return the default request header fields.
     */
    public ice.util.net.HeaderMap getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Returns the list of accepted languages, as Locales.
     * @return the list.
     */
    public Vector getAcceptLanguageList() {
        return acceptLanguageList;
    }

    /** @return the authentication manager, or <code>null</code>. */
    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    /** @param authenticationManager the authentication manager, or <code>null</code>. */
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    /** @return the cache manager, or <code>null</code>. */
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /** @param cacheManager the cache manager, or <code>null</code>. */
    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /** @return the connection manager, or <code>null</code>. */
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /** @param connectionManager the connection manager, or <code>null</code>. */
    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /** @return the cookie manager, or <code>null</code>. */
    public CookieManager getCookieManager() {
        return cookieManager;
    }

    /** @param cookieManager the cookie manager, or <code>null</code>. */
    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    /** @return the memory manager, or <code>null</code> for the shared one. */
    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    /** @param memoryManager the memory manager, or <code>null</code>. */
    public void setMemoryManager(MemoryManager memoryManager) {
        this.memoryManager = memoryManager;
    }

    /** @return the proxy resolver, or <code>null</code>. */
    public ProxyResolver getProxyResolver() {
        return proxyResolver;
    }

    /** @param proxyResolver the proxy resolver, or <code>null</code>. */
    public void setProxyResolver(ProxyResolver proxyResolver) {
        this.proxyResolver = proxyResolver;
    }

    /** @return whether redirects are followed. */
    public boolean areRedirectsEnabled() {
        return redirectsEnabled;
    }

    /** @param redirectsEnabled whether redirects are followed. */
    public void setRedirectsEnabled(boolean redirectsEnabled) {
        this.redirectsEnabled = redirectsEnabled;
    }

    /**
     * Returns whether a request is sent again on a new connection when a kept one was closed by
     * the server.
     * @return <code>true</code>.
     */
    public boolean shouldRetryBrokenConnections() {
        return true;
    }
}
