package ice.net.proxy;

import ice.net.ConnectionRoute;

import java.net.URL;

/**
 * Resolves the proxy to use for a URL.
 */
public interface ProxyResolver 
{
    /** Get protocols ProxyRoute object for <code>url</code>. 
     * @param url an <code>URL</code> value
     * @return a <code>ConnectionRoute</code> for initialization.
     * @exception Exception if an error occurs
     * @see ice.net.proxy.ProxyManager */
    ConnectionRoute findProxyForUrl(URL url) throws Exception;
    
    /** Get a Proxy for URL.
     * @param url a <code>String</code> value
     * @return a <code>Proxy[]</code> value or <code>null</code>
     * @exception Exception if an error occurs
     * @see #findProxyForUrl(URL) */
    Proxy[] findProxy(String url) throws Exception;
}
