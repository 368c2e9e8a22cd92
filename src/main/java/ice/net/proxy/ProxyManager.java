package ice.net.proxy;

import ice.debug.Debug;
import ice.net.ConnectionRoute;
import ice.util.Defs;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Store and manage proxies and its non proxy domains, hosts and ports.<br>
 * There are two classes for storing proxy information:
 * <ul>
 * <li>A class storing information for <i>global</i> proxies. This can be done 
 * by setting the proxy information with correct <i>proxy protocol</i>.
 * <li>A class storing <i>domain</i> proxies that have an <i>origin</i>
 * domain, a proxy, and a <i>protocol</i> identificator. This can be
 * done by setting the proxy information with correct <i>domain suffix</i> and
 * <i>protocol</i> identificator </li>
 * </ul>
 * On construction the system properties <i>http.proxyHost</i>, <i>http.proxyPort</i>,
 * <i>https.proxyHost</i>, <i>https.proxyPort</i>, <i>http.nonProxyHosts</i>,
 * <i>http.nonProxyPorts</i> and <i>ice.net.proxydomains</i> are read.
 */
public class ProxyManager implements ProxyResolver
{
    // Technical OPTIONS
    
    /** HTTP proxy host key. */
    final private static String HTTP_PROXY_HOST_KEY = "http.proxyHost";
    
    /** HTTP proxy port key. */
    final private static String HTTP_PROXY_PORT_KEY = "http.proxyPort";
    
    /** HTTP proxy port default. */
    final private static int HTTP_PROXY_PORT_DEFAULT = 80;

    /** HTTPS proxy host key. */
    final private static String HTTPS_PROXY_HOST_KEY = "https.proxyHost";
    
    /** HTTPS proxy port key. */
    final private static String HTTPS_PROXY_PORT_KEY = "https.proxyPort";
    
    /** THTTPS proxy port default. */
    final private static int HTTPS_PROXY_PORT_DEFAULT = 80;

    /** The list of domains/hosts that should not be proxied. */
    final private static String HTTP_NON_PROXY_HOSTS_KEY  = "http.nonProxyHosts";
    
    /** The list of ports that should not be proxied. */
    final private static String HTTP_NON_PROXY_PORTS_KEY  = "http.nonProxyPorts";

    /** Delimiter for {@link #HTTP_NON_PROXY_HOSTS_KEY} and {@link #HTTP_NON_PROXY_PORTS_KEY}. */
    final private static String DELIMITER = "|";
    
    /** The list of HTTP non proxy domains. */
    private Vector nonProxyDomainList = new Vector();

    /** The list of HTTP non proxy hosts. */
    private Vector nonProxyHostList = new Vector();

    /** The list of HTTP non proxy ports. */
    private Vector nonProxyPortList = new Vector();
    
    /** Global proxy usage flag. */
    private boolean useProxies;
    
    /** Hashtable, storing global proxies. */
    private Hashtable globalProxies = new Hashtable();
    
    /** Hashtable, storing domain proxies. */
    private Hashtable proxyDomains = new Hashtable();
    
    /**Constructor - Create an instance. */
    public ProxyManager()
    {
        readProperties();
    }

    /**
     * Add <code>domainOrHost</code> to non proxy domains or hosts. <code>null</code>
     * values are ignored.<br>
     * As allways the {@link #addNonProxyDomain(java.lang.String) addNonProxyDomain} or the {@link #addNonProxyHost(java.lang.String) addNonProxyHost} depending to the
     * domain or host parameter will be called.<br>
     * Cause of the one new entry only, a <em>linear search</em> is performed. This
     * is not highly time consuming in today's time.
     * @param domainOrHost the name of the host/domain. */
    synchronized public void addNonProxyDomainOrHost(String domainOrHost)
    {
        if (domainOrHost != null) {
            // Any "*" in the string routes it to the domain list, which strips a leading "*." or
            // "*" and keeps any other form as given.
            if (domainOrHost.indexOf("*") != -1) {
                addNonProxyDomain(domainOrHost);
            } else {
                addNonProxyHost(domainOrHost);
            }
        }
    }
    
    /**
     * Add <code>nonProxyDomain</code> to non proxy domains. Allowed values are 
     * in format <code>*.example.org</code>. This means not to proxy establish connections in
     * this domain, i.e. <code>test<b>.example.org</b></code>. The star wildcard should be used
     * allways. For exact domains please use the
     * {@link #addNonProxyHost(java.lang.String) addNonProxyHost}-method. <code>null</code>
     * values are ignored.<br>
     * Cause of the one new entry only, a <em>linear search</em> is performed. This
     * is not highly time consuming in today's time.
     * @param nonProxyDomain the name of the domain. */
    synchronized public void addNonProxyDomain(String nonProxyDomain)
    {
        if (nonProxyDomain != null) {
            // Drops a leading "*." or "*". "*.example.org" is stored as "example.org", the form
            // that isNonProxyHost and removeNonProxyDomain compare against; a lone "*" is stored
            // as "", which isNonProxyHost takes for every host.
            String _nonProxyDomain = nonProxyDomain.substring(nonProxyDomain.startsWith("*.") ? 2 : (nonProxyDomain.startsWith("*") ? 1 : 0)).toLowerCase();
            if (!nonProxyDomainList.contains(_nonProxyDomain)) {
                nonProxyDomainList.addElement(_nonProxyDomain);
            }
        }
    }
    
    /**
     * Add <code>nonProxyHost</code> to non proxy hosts. 
     * <code>null</code> values are ignored.<br>
     * Cause of the one new entry only, a <em>linear search</em> is performed. This
     * is not highly time consuming in today's time.
     * @param nonProxyHost the name of the host/domain. */
    synchronized public void addNonProxyHost(String nonProxyHost)
    {
        if (nonProxyHost != null) {
            String _nonProxyHost = nonProxyHost.toLowerCase();
            if (!nonProxyHostList.contains(_nonProxyHost)) {
                nonProxyHostList.addElement(_nonProxyHost);
            }
        }
    }
    
    /**
     * Add <code>nonProxyPort</code> to non proxy ports. 
     * Allowed ports between 0 and 65536 are successfully added.<br>
     * Cause of the one new entry only, a <em>linear search</em> is performed. This
     * is not highly time consuming in today's time.
     * @param nonProxyPort the port number. */
    synchronized public void addNonProxyPort(int nonProxyPort)
    {
        // Out-of-range ports are ignored without an error. The upper bound 65536 matches the range
        // getProxy accepts as an explicit port.
        if (nonProxyPort >= 0 && nonProxyPort <= 65536) {
            Integer _nonProxyPort = new Integer(nonProxyPort);
            if (!nonProxyPortList.contains(_nonProxyPort)) {
                nonProxyPortList.addElement(_nonProxyPort);
            }
        }
    }

    /**
     * Clear all HTTP non proxy domains.
     */
    synchronized public void clearNonProxyDomains()
    {
        nonProxyDomainList.clear();
    }

    /**
     * Clear all HTTP non proxy hosts.
     */
    synchronized public void clearNonProxyHosts()
    {
        nonProxyHostList.clear();
    }

    /**
     * Clear all HTTP non proxy ports.
     */
    synchronized public void clearNonProxyPorts()
    {
        nonProxyPortList.clear();
    }

    /** Get protocols ProxyRoute object for <code>url</code>. 
     * @param url an <code>URL</code> value
     * @return a <code>ConnectionRoute</code> for initialization.
     * @see ice.net.proxy.Proxy */
    public ConnectionRoute findProxyForUrl(URL url)
    {
        if (url == null) {
            return null;
        } else {
            return getProxy(url.getHost(), url.getPort(), url.getProtocol());
        }
    }

    /**
     * Get the HTTP non proxy domains.
     * @return a <code>String[]</code> value, empty if there are none
      */
    public String[] getNonProxyDomains()
    {
        // Returns a new array, so changes to it do not affect the stored list.
        String[] _nonProxyDomains = new String[nonProxyDomainList.size()];
        nonProxyDomainList.copyInto(_nonProxyDomains);
        return _nonProxyDomains;
    }

    /**
     * Get the HTTP non proxy hosts.
     * @return a <code>String[]</code> value, empty if there are none */
    public String[] getNonProxyHosts()
    {
        String[] _nonProxyHosts = new String[nonProxyHostList.size()];
        nonProxyHostList.copyInto(_nonProxyHosts);
        return _nonProxyHosts;
    }

    /**
     * Get the HTTP non proxy ports.
     * @return a <code>int[]</code> value, empty if there are none */
    public int[] getNonProxyPorts()
    {
        int[] _nonProxyPorts = new int[nonProxyPortList.size()];
        for (int i = 0; i < _nonProxyPorts.length; i++) {
            _nonProxyPorts[i] = ((Integer)nonProxyPortList.elementAt(i)).intValue();
        }
        return _nonProxyPorts;
    }
    
    /**
     * Get a global proxy for host <code>peerHost</code> with port <code>peerPort</code>. 
     * Returns the proxy information over all global set proxies for the given
     * protocol if and only if:
     * <ul>
     * <li>The global use flag ({@link #getProxyUse()}) is set to <code>true</code>.</li>
     * <li><code>peerHost</code> is not a non proxy host ({@link #isNonProxyHost(String)}).
     * <li><code>peerPort</code> is not a non proxy port ({@link #isNonProxyPort(int)}). 
     * <li> Can give a global proxy information over the {@link #getGlobalProxy()} or a host
     * proxy over the {@link #getProxy(String)}.
     * </ul>
     * @param peerHost The host name of the new connection
     * @param peerPort The port number of the new Connection
     * @return a <code>Proxy</code> or <code>null</code> */
    public Proxy getProxy(String peerHost, int peerPort)
    {
        // Same as the three-argument form with protocol "http".
        return getProxy(peerHost, peerPort, "http");
    }   
    
    /**
     * Get a global proxy for host <code>peerHost</code> with port <code>peerPort</code> and 
     * protocol <code>protocol</code>. Returns the proxy information over all global set proxies 
     * if and only if:
     * <ul>
     * <li>The global use flag ({@link #getProxyUse()}) is set to <code>true</code>.</li>
     * <li><code>peerHost</code> is not a non proxy host ({@link #isNonProxyHost(String)}).
     * <li><code>peerPort</code> is not a non proxy port ({@link #isNonProxyPort(int)}). 
     * <li> Can give a global proxy information over the {@link #getGlobalProxy()} or a host
     * proxy over the {@link #getProxy(String)}.
     * </ul>
     * If the port number of <code>peerPort</code> is less than <code>0</code> or greater than
     * <code>65536</code> the default port number <code>80</code> is used
     * or if <code>protocol</code> is equal <code>HTTPS</code> <code>443</code>.
     * @param peerHost The host name of the new connection
     * @param peerPort The port number of the new Connection
     * @param protocol The protocol of the new connection
     * @return a <code>Proxy</code> or <code>null</code> */
    public Proxy getProxy(String peerHost, int peerPort, String protocol)
    {
        Proxy _proxy = null;
        int   _port;
        
        if (peerPort >= 0 && peerPort <= 65536) {
            _port = peerPort;
        } else if (protocol != null && protocol.equalsIgnoreCase("http")) {
            _port = 80;
        } else if (protocol != null && protocol.equalsIgnoreCase("https")) {
            _port = 443;
        } else {
            _port = 80;
        }
        // A proxy is returned only when proxy use is on and neither the host nor the normalized
        // port is excluded. The exclusion checks run before any proxy lookup.
        if (!getProxyUse() ||
            isNonProxyHost(peerHost) ||
            isNonProxyPort(_port)) {
            return null;
        } else {
            // Domain proxies win over global ones. The global table is keyed by the proxy's
            // lower-case protocol, so protocol must already be lower case here to find an entry.
            _proxy = getProxyForDomain(peerHost, protocol);
            if (_proxy == null) {
                _proxy = (Proxy)globalProxies.get(protocol);
            }

            return _proxy;
        }
    }
    
    /**
     * Check if the given <code>host</code> is in one of the registered non proxy domains or hosts.
     * The <code>host</code> is checks against the list of loaded domains and hosts. e.g.
     * search host <code>www.example.org</code>, <code>*.example.org</code> is in the list
     * and return <code>true</code>. If the <code>host</code> can not be resolved in the list
     * all parent domains will be checked in turn, e.g. <code>example.org</code> 
     * and <code>org</code>.
     * @param host a <code>String</code> value
     * @return <code>true</code> if in at lesat one pattern in the list, otherwise <code>false</code> */
    public boolean isNonProxyHost(String host)
    {
        // Exact matches are tried first. Domain entries are stored without the "*." prefix, so a
        // host equal to a listed domain also counts as excluded; "" (from "*") excludes every host.
        // The host is lower-cased like the stored entries.
        host = host.toLowerCase();
        for (int i = 0; i < nonProxyDomainList.size(); i++) {
            // an entry with a trailing "*", such as "192.168.*", excludes the hosts it begins
            String _prefix = (String)nonProxyDomainList.elementAt(i);
            if (_prefix.endsWith("*") && host.startsWith(_prefix.substring(0, _prefix.length() - 1))) {
                return true;
            }
        }
        if (nonProxyHostList.contains(host) || 
            nonProxyDomainList.contains(host) ||
            nonProxyDomainList.contains("")) {
            return true;
        } else {
            // create domain parts of host an put it to vector
            StringTokenizer _tokens = new StringTokenizer(host, ".");
            int _tokenCount = _tokens.countTokens();
            Vector _tokenList = new Vector();
            for (int i = 0; i < _tokenCount; i++) {
                _tokenList.addElement(_tokens.nextToken());
            }
            // check each crafted domain
            for ( ; _tokenCount != 0; _tokenCount--) {
                // Each round joins the remaining labels and then drops the leftmost one. For
                // "a.b.example.org" the domain list is checked for "a.b.example.org",
                // "b.example.org", "example.org" and "org". _tokenCount shrinks in step with
                // _tokenList, so the join always covers the whole remaining list.
                StringBuffer _stringBuffer = new StringBuffer();
                for (int i = 0; i < _tokenCount; i++) {
                    if (i != 0) {
                        _stringBuffer.append(".");
                    }
                    _stringBuffer.append(_tokenList.elementAt(i));
                }
                if (nonProxyDomainList.contains(_stringBuffer.toString())) {
                    _tokenList.removeAllElements();
                    return true;
                } else {
                    _tokenList.removeElementAt(0);
                }
            }
            
            return false;
        }
    }
    
    /**
     * Check if the given <code>port</code> is in the list of registered non proxy ports.
     * @param port a <code>int</code> value
     * @return <code>true</code> if in list, otherwise <code>false</code> */
    public boolean isNonProxyPort(int port)
    {
        Integer _port = new Integer(port);
        return nonProxyPortList.contains(_port);
    }
    
    /** Reads all protocol proxies including domain proxies ans non proxy
     * domains, hosts and ports from input stream.
     * @param in A valid <code>ObjectInput</code> representing the place to read from. */
    synchronized public void readProxies(ObjectInput in)
    {
        if (in != null) {
            try {
                // Read order must match writeProxies exactly: domain proxies, non proxy hosts,
                // domains, ports, then global proxies. A failure midway leaves the fields read so
                // far replaced and the rest unchanged, and the error is swallowed. The proxy use
                // flag is not part of the stream.
                proxyDomains = (Hashtable)in.readObject();
                nonProxyHostList = (Vector)in.readObject();
                nonProxyDomainList = (Vector)in.readObject();
                nonProxyPortList = (Vector)in.readObject();
                globalProxies = (Hashtable)in.readObject();
            } catch (ClassNotFoundException e) {
                // if class not found is the data input not what it should be, sorry ...
            } catch (IOException e) {
                // if IO exception the data is broken
            } catch (ClassCastException e) {
                // if cast exception the data from InputStream is never be a ProxyManager object
            }
        }
    }
    
    /**
     * Remove <code>nonProxyDomain</code> from the HTTP non proxy domains. 
     * 
     * @param nonProxyDomain The name of the domain to be removed.
     */
    synchronized public void removeNonProxyDomain(String nonProxyDomain)
    {
        // The stored form has no "*." prefix and is lower case, so the argument must be given that
        // way to be removed.
        if (nonProxyDomainList.contains(nonProxyDomain)) {
            nonProxyDomainList.removeElement(nonProxyDomain);
        }
    }
    
    /**
     * Remove <code>nonProxyHost</code> from the HTTP non proxy hosts. 
     * 
     * @param nonProxyHost The name of the host/domain to be removed.
     */
    synchronized public void removeNonProxyHost(String nonProxyHost)
    {
        // Hosts are stored lower-cased, so the argument must be lower case to match.
        if (nonProxyHostList.contains(nonProxyHost)) {
            nonProxyHostList.removeElement(nonProxyHost);
        }
    }

    /**
     * Remove <code>nonProxyPort</code> from the HTTP non proxy ports. 
     * 
     * @param nonProxyPort The port to be removed.
     */
    synchronized public void removeNonProxyPort(int nonProxyPort)
    {
        Integer _nonProxyPort = new Integer(nonProxyPort);
        if (nonProxyPortList.contains(_nonProxyPort)) {
            nonProxyPortList.removeElement(_nonProxyPort);
        }
    }

    /** Set the non proxy domains. All old 
     * non proxy domains will be removed.
     * @param nonProxyDomains the list of domains.
     */
    synchronized public void setNonProxyDomains(String[] nonProxyDomains)
    {
        clearNonProxyDomains();
        // Each entry goes through addNonProxyDomain, which drops a leading "*." or "*".
        for (int i = 0; i < nonProxyDomains.length; i++) {
            addNonProxyDomain(nonProxyDomains[i]);
        }
    }

    /**
     * Set the non proxy hosts/domains. All old 
     * non proxy hosts will be removed.
     * @param nonProxyHosts The list of hosts/domains delimited by the <code>DELIMITER</code>.
     */
    synchronized public void setNonProxyHosts(String nonProxyHosts)
    {
        clearNonProxyHosts();
        if (nonProxyHosts != null && nonProxyHosts.trim().length() != 0) {
            // Entries are separated by "|", and empty entries between delimiters are skipped by
            // StringTokenizer. E.g. "localhost|*.example.org" adds host "localhost" and domain
            // "example.org".
            StringTokenizer _httpNonProxyHosts = new StringTokenizer(nonProxyHosts, DELIMITER);
            int _tokenCount = _httpNonProxyHosts.countTokens();
            for (int i = 0; i < _tokenCount; i++) {
                String _httpNonProxyHost = _httpNonProxyHosts.nextToken();
                if (Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || 
                    Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
                    Debug.trace("HTTP non proxy host: " + _httpNonProxyHost);
                }
                addNonProxyDomainOrHost(_httpNonProxyHost);
            }
        }
    }
    
    /** Set the non proxy hosts. All old 
     * non proxy hosts will be removed.
     * @param nonProxyHosts The list of hosts.
     */
    synchronized public void setNonProxyHosts(String[] nonProxyHosts)
    {
        clearNonProxyHosts();
        for (int i = 0; i < nonProxyHosts.length; i++) {
            addNonProxyHost(nonProxyHosts[i]);
        }
    }

    /**
     * Set the non proxy ports. All old non proxy ports will be removed.
     * @param nonProxyPorts The list of ports delimited by the <code>DELIMITER</code>.
     */
    synchronized public void setNonProxyPorts(String nonProxyPorts)
    {
        clearNonProxyPorts();
        if (nonProxyPorts != null && nonProxyPorts.trim().length() != 0) {
            StringTokenizer _httpNonProxyPorts = new StringTokenizer(nonProxyPorts, DELIMITER);
            int _tokenCount = _httpNonProxyPorts.countTokens();
            for (int i = 0; i < _tokenCount; i++) {
                try {
                    // Non-numeric entries are skipped, so "80|abc|8080" yields ports 80 and 8080.
                    // Numbers outside 0 to 65536 are dropped by addNonProxyPort.
                    int _httpNonProxyPort = Integer.parseInt(_httpNonProxyPorts.nextToken());
                    if (Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || 
                        Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
                        Debug.trace("HTTP non proxy port: " + _httpNonProxyPort);
                    }
                    addNonProxyPort(_httpNonProxyPort);
                } catch (NumberFormatException e) {
                    // invalid port entries are skipped
                }
            }
        }
    }

    /**
     * Set the non proxy ports. All old non proxy ports will be removed.
     * @param nonProxyPorts The list of ports.
     */
    synchronized public void setNonProxyPorts(int[] nonProxyPorts)
    {
        clearNonProxyPorts();
        for (int i = 0; i < nonProxyPorts.length; i++) {
            addNonProxyPort(nonProxyPorts[i]);
        }
    }

    /** Writes the stored proxies including domain proxies and non proxy domains, hosts and ports
     * to the output stream.
     * @param out A valid <code>ObjectOutput</code> representing the place to write onto. */
    synchronized public void writeProxies(ObjectOutput out)
    {
        if (out != null) {
            try {
                // This is the order readProxies expects; changing one side requires changing the
                // other.
                out.writeObject(proxyDomains);
                out.writeObject(nonProxyHostList);
                out.writeObject(nonProxyDomainList);
                out.writeObject(nonProxyPortList);
                out.writeObject(globalProxies);
            } catch (IOException e) {
                // if IO exception the data is broken
            }
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    // ProxyResolver implementation
    //////////////////////////////////////////////////////////////////////////////////////////////

    /** Get proxy as array.
     * @param url an <code>String</code> value
     * @return a <code>Proxy</code> or <code>null</code> for initialization.
     * @see ice.net.proxy.Proxy
     * @see #findProxyForUrl(URL) */
    public Proxy[] findProxy(String url)
    {
        try {
            URL _url = new URL(url);
            // A malformed URL gives null instead of an exception; otherwise at most one proxy is
            // returned.
            Proxy _proxy = getProxy(_url.getHost(), _url.getPort(), _url.getProtocol());
            if (_proxy == null) {
                return null;
            } else {
                return new Proxy[] { _proxy };
            }
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Get the non proxy domains and hosts.
     * @return a <code>String[]</code> value
     * @see #getNonProxyDomains()
     * @see #getNonProxyHosts() */
    public String[] getNoProxy()
    {
        String[] _nonProxyDomains = getNonProxyDomains();
        String[] _nonProxyHosts = getNonProxyHosts();
        // Domains come first, in their stored form without the "*." prefix, followed by hosts.
        String[] _nonProxyDomainsAndHosts = new String[_nonProxyDomains.length + _nonProxyHosts.length];
        System.arraycopy(_nonProxyDomains, 0, _nonProxyDomainsAndHosts, 0, _nonProxyDomains.length);
        System.arraycopy(_nonProxyHosts, 0, _nonProxyDomainsAndHosts, _nonProxyDomains.length, _nonProxyHosts.length);
        return _nonProxyDomainsAndHosts;
    }

    /** Returns <code>true</code> if domain or host is contained in no proxy hosts or domains. 
     * @param domainOrHost hostname or domain name as <code>String</code> value
     * @return <code>true</code> if is in list, otherwise <code>false</code>
     * @see #isNonProxyHost(String) */
    public boolean isNoProxy(String domainOrHost)
    {
        return isNonProxyHost(domainOrHost);
    }

    /** Add domain or host name to no proxy domains or hosts. Domains are denoted by a preceding &quot;*.&quot;, e.g. 
     * &quot;*.example.org&quot;.
     * @param domainOrHost a hostname or a domainname as <code>String</code> value
     * @see #setNoProxy(String[])
     * @see #addNonProxyDomainOrHost(String) */
    public void setNoProxy(String domainOrHost) 
    {
        addNonProxyDomainOrHost(domainOrHost);
    }

    /**
     * Set the hosts for which a proxy should not be used. 
     * @param noProxy an <code>String</code> array value of host names
     * @see #setNoProxy(String)
     * @see #setNonProxyHosts(String[]) */
    synchronized public void setNoProxy(String[] noProxy) 
    {
        setNonProxyHosts(noProxy);
    }

    /**
     * Get the proxy that should be used for a certain host. Port of URL
     * will be set to 80 and protocol to HTTP, port will be check
     * agains non proxy ports.
     * @param urlHost a <code>String</code> value
     * @return a <code>Proxy</code> or <code>null</code> for initialization.
     */
    public Proxy whatProxy(String urlHost) 
    {
        return getProxy(urlHost, 80, "http");
    }

    /**
     * Get the proxy that should be used for a certain host. Port of URL
     * will be set to 443 if protocol is HTTPS, otherwise 80, port will be check
     * agains non proxy ports.
     * @param urlHost a <code>String</code> value
     * @param protocol the protocol of the new connection
     * @return a <code>Proxy</code> or <code>null</code> for initialization.
     */
    public Proxy whatProxy(String urlHost, String protocol) 
    {
        // Only the exact lower-case "https" selects port 443; every other protocol string is
        // checked with port 80.
        if ("https".equals(protocol)) {
            return getProxy(urlHost, 443, protocol);
        } else {
            return getProxy(urlHost, 80, protocol);
        }
    }
    
    /**
     * Read proxy settings from the system properties.
     */
    private void readProperties()
    {
        int _httpProxyPortValue;

        // set global HTTP proxy
        String _httpProxyHostValue = Defs.sysProperty(HTTP_PROXY_HOST_KEY);
        // An empty host property counts as unset and leaves proxy settings untouched. Any other
        // value creates an http proxy and turns proxy use on.
        if (_httpProxyHostValue != null && _httpProxyHostValue.equals("")) {
            _httpProxyHostValue = null;
        } else if (_httpProxyHostValue != null) {
            // read HTTP proxy port
            _httpProxyPortValue = Defs.sysPropertyInt(HTTP_PROXY_PORT_KEY, HTTP_PROXY_PORT_DEFAULT);
            // adjust new (or old) proxy
            setGlobalProxy(new Proxy("http", _httpProxyHostValue, _httpProxyPortValue));
            // set use proxies
            setProxyUse(true);
            if (Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || 
                Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
                Debug.trace(HTTP_PROXY_HOST_KEY + " is " + _httpProxyHostValue + " " + 
                              HTTP_PROXY_PORT_KEY + " is " + _httpProxyPortValue);
            }
        }
          
        // set global HTTPS proxy + tunneling
        String _httpsProxyHostValue = Defs.sysProperty(HTTPS_PROXY_HOST_KEY);
        if (_httpsProxyHostValue != null && _httpsProxyHostValue.equals("")) {
            _httpsProxyHostValue = null;
        } else if (_httpsProxyHostValue != null) {
            // read HTTPS proxy port
            int _httpsProxyPortValue = Defs.sysPropertyInt(HTTPS_PROXY_PORT_KEY, HTTPS_PROXY_PORT_DEFAULT);
            // adjust new (or old) proxy
            setGlobalProxy(new Proxy("https", _httpsProxyHostValue, _httpsProxyPortValue, true));
            // set use proxies
            setProxyUse(true);
            if (Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || 
                Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
                Debug.trace(HTTPS_PROXY_HOST_KEY + " is " + _httpsProxyHostValue + " " + 
                              HTTPS_PROXY_PORT_KEY + " is " + _httpsProxyPortValue);
            }
        }
        
        // set HTTP non proxy hosts/domains
        String _httpNonProxyHostsValue = Defs.sysProperty(HTTP_NON_PROXY_HOSTS_KEY);
        if (_httpNonProxyHostsValue != null) {
            if (Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || 
                Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
                Debug.trace(HTTP_NON_PROXY_HOSTS_KEY + " is " + _httpNonProxyHostsValue);
            }
            // This clears only the host list. Domain entries from the property are added to the
            // existing domain list, with duplicates skipped.
            setNonProxyHosts(_httpNonProxyHostsValue);
        }

        // set HTTP non proxy ports
        String _httpNonProxyPortsValue = Defs.sysProperty(HTTP_NON_PROXY_PORTS_KEY);
        if (_httpNonProxyPortsValue != null) {
            if (Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || 
                Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
                Debug.trace(HTTP_NON_PROXY_PORTS_KEY + " is " + _httpNonProxyPortsValue);
            }
            setNonProxyPorts(_httpNonProxyPortsValue);
        }

        // domain proxies as protocol:domain:host:port entries separated by ':' or ';'
        String proxyDomainString = Defs.sysProperty("ice.net.proxydomains");
        if (proxyDomainString != null) {
            // Setting this property turns proxy use on even when it holds no complete entry.
            setProxyUse(true);
            // Entries come in groups of four tokens: protocol, domain, proxy host and port. Both
            // ':' and ';' act as separators. E.g. "http:example.org:proxy.example.org:8080" stores
            // key "httpexample.org". An incomplete last group ends parsing through
            // NoSuchElementException and keeps the entries already added. Only that exception is
            // caught, so a non-numeric port throws NumberFormatException out of the constructor.
            StringTokenizer st = new StringTokenizer(proxyDomainString, ":;");
            try {
                while(st.hasMoreTokens()) {
                    String protocol = st.nextToken();
                    String domain   = st.nextToken();
                    String pHost    = st.nextToken();
                    int port        = Integer.parseInt(st.nextToken());
                    // Keys are protocol and domain joined with no separator and not lower-cased,
                    // unlike setProxyDomain.
                    proxyDomains.put(protocol+domain, new Proxy(protocol,pHost,port));
                }
            } catch(NoSuchElementException nse) {};
        }
    }

    public void rereadProperties() 
    {
        // Existing global and domain proxies are not cleared. Values from the properties are added
        // or replace entries with the same key, and proxy use is only ever switched on here, never
        // off.
        readProperties();
    }
    public boolean getProxyUse() 
    {
        return useProxies;
    }
    
    
    public void setProxyUse(boolean useproxies) 
    {
        useProxies = useproxies;
    }

    
    public void removeAllProxies() 
    {
        proxyDomains.clear();
        globalProxies.clear();
    }

    public void setGlobalProxy(Proxy proxy)
    {
        // Null is ignored. Entries are keyed by the proxy's protocol, so a second proxy with the
        // same protocol replaces the first.
        if (proxy != null) {
            globalProxies.put(proxy.getProtocol(), proxy);
        }
    }
         
    public Proxy getGlobalProxy()
    {
        return getGlobalProxy("http");
    }
    
    public Proxy getGlobalProxy(String protocol)
    {
        return (Proxy)globalProxies.get(protocol);
    }
    
    /** Get all global available proxies.
     * This method does not provide domain proxies.
     * @return a <code>Proxy</code> array. */
    public Proxy[] getAllGlobalProxies()
    {
        // Only the global table is read; the array order follows the Hashtable enumeration, not
        // insertion.
        Proxy[] p = new Proxy[globalProxies.size()];
        Enumeration e = globalProxies.elements();
        int i = 0;
        while(e.hasMoreElements()) {
            p[i] = (Proxy)e.nextElement();
            i++;
        }
        return p;
    }
    public void setProxyDomain(String domain, Proxy proxy)
    {
        // Both parts are lower-cased here, so lookups must use lower-case domains to hit these
        // entries.
        proxyDomains.put(proxy.getProtocol().toLowerCase()+domain.toLowerCase(), proxy);
    }
    
    public void removeProxy(String domain)
    {
        removeProxy(domain, "http");
    }
    
    public void removeProxy(String domain, String protocol)
    {
        // The domain is lower-cased but the protocol is not, so the protocol must match the stored
        // key's case.
        proxyDomains.remove(protocol+domain.toLowerCase());
    }
    
    public void removeGlobalProxy(Proxy proxyRef)
    {
        Enumeration e = globalProxies.keys();
        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            // Compared by identity; every protocol key mapped to this instance is removed.
            if (globalProxies.get(s) == proxyRef) {
                globalProxies.remove(s);
            }
        }
    }
    
    public Proxy getProxy(String domain)
    {
        return getProxyForDomain(domain);
    }
    
    /** Get a array of known domain-names for the specified proxy.
     * @param p proxy reference
     * @return String-array or null */
    public String[] getDomainsForProxy(Proxy p)
    {
        Vector v = new Vector();
        Enumeration e = proxyDomains.keys();
        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            // Matches by instance identity, not equals, so an equal but distinct Proxy finds
            // nothing. Returns null rather than an empty array when no key matches.
            if (proxyDomains.get(s) == p) {
                v.addElement(s);
            }
        }
        if (v.size()==0) return null;
        String[] domains = new String[v.size()];
        for (int i=0;i<v.size();i++) {
            String s = (String)v.elementAt(i);
            // Keys carry the protocol as a prefix with no separator. Keys of an https proxy
            // lose five characters and all others lose four, so only http and https entries come
            // out as plain domains.
            if ("https".equals(p.getProtocol())) {
                domains[i] = s.substring(5); // chop off the https
            } else {
                domains[i] = s.substring(4); // chop off the http
            }
        }
        return domains;
    }
    

    /** Returns a proxy that is configured for the domain-string
     * given as parameter. The lookup is made progressive.
     * E.g. if the hashtable contains proxies for "example.org" and "www42.example.org" 
     * then getProxyForDomain("if.www42.example.org") should return the "www42"-entry
     * indicated by its distance.
     * The protocol parameter allows to select suitable proxies, e.g. "http" or "https".
     * 
     * @param domain the server name or the ip 
     * @param protocol the protocol, e.g. "http" or "https"
     * @return the domain proxy or null if none is found
     */
    public Proxy getProxyForDomain(String domain, String protocol) 
    {
        // Keys are the protocol directly followed by the domain, e.g. "http" and "example.org"
        // give "httpexample.org". An exact match is returned without splitting.
        Proxy result = (Proxy)proxyDomains.get(protocol+domain);
        if (result != null) {
            return result;
        }
        StringTokenizer st = new StringTokenizer(domain, ".");
        Vector v = new Vector();
        while (st.hasMoreTokens()) {
            v.addElement(st.nextToken());
        }
        // progressively search in the table by removing one or more entries
        // starting at the beginning
        while (v.size() > 0) {
            // Each round rebuilds the remaining labels and then drops the leftmost, so the most
            // specific entry wins. For "if.www42.example.org" the keys tried are
            // "httpif.www42.example.org", "httpwww42.example.org", "httpexample.org" and
            // "httporg".
            StringBuffer b = new StringBuffer(protocol);
            for (int i=0; i<v.size(); i++) {
                b.append(v.elementAt(i));
                if (i+1 < v.size()) b.append(".");
            }
            result = (Proxy)proxyDomains.get(b.toString());
            if (result != null) {
                v.removeAllElements(); // may be required because of the "progressive approach"
                return result;
            }
            // chop off one segment
            v.removeElementAt(0); // for "progressive" check without "best distance fit" search
        }
        return null;    
    }
    
    /** Returns a proxy that is configured for the domain-string
     * given as parameter. The lookup is made progressive.
     * E.g. if the hashtable contains proxies for "example.org" and "www42.example.org" 
     * then getProxyForDomain("if.www42.example.org") should return the "www42"-entry.
     * For protocoll-dependant access use getProxyForDomain(host, protocol)!.
     * 
     * @param domain the server name or the ip 
     * @return the domain proxy or null if none is found
     */
    public Proxy getProxyForDomain(String domain)
    {
        return getProxyForDomain(domain, "http");
    }
   
    /** Associates a domain or IP-string to the specified proxy
     */
    public void setProxyForDomain(String domain, Proxy proxy) 
    {
        // Unlike setProxyDomain, the domain and protocol are stored exactly as given.
        proxyDomains.put(proxy.getProtocol()+domain, proxy);
    }
    
    /** Returns a array of all registered proxies.
     * @return a Proxy-array that contains all known proxies.
     */
    public Proxy[] getAllProxies()
    {
        int size = proxyDomains.size();
        // Returns null, not an empty array, when no domain proxies exist. Global proxies are not
        // included.
        if (size == 0) return null;
        Proxy[] tmp = new Proxy[size];
        Enumeration enumeration = proxyDomains.keys();
        for (int i = 0; i < size; i++) {
            tmp[i] = (Proxy)proxyDomains.get(enumeration.nextElement());
        }
        return tmp;
    }
    /**
     * 
     * @param protocol The protocol of the proxies, a value like "http" or "https" 
     * @return the String-array of domains
     */
    public String[] getAllProxyDomainsByProtocol(String protocol)
    {
        int size = proxyDomains.size();
        if (size == 0) return null;
        Vector v = new Vector();
        Enumeration enumeration = proxyDomains.keys();
        for (int i = 0; i < size; i++) {
            String t = (String)enumeration.nextElement();
            // A key matches when it starts with protocol and its proxy has that protocol, and the
            // rest of the key after that prefix is returned as the domain.
            if (t.startsWith(protocol) && protocol.equalsIgnoreCase(((Proxy)proxyDomains.get(t)).getProtocol())) {
            	String s = t.substring(protocol.length());
            	v.addElement(s);
            }
        }
        String[] tmp = new String[v.size()];
        v.copyInto(tmp);
        return tmp;
    }
    
    /** Returns a enumerater for the domain keys of the set proxies.
     * @return a Enumeration of the domain keys.
     */
    public Enumeration elements()
    {
        // The enumeration yields the combined protocol-and-domain keys, not the Proxy values.
        if (proxyDomains != null) {
            return proxyDomains.keys();
        } else {
            return null;
        }
    }
};
