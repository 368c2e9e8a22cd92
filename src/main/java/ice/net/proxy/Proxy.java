package ice.net.proxy;

import ice.net.Authentication;
import ice.net.Indirect;

import java.io.Serializable;

/**
 * A proxy data class. The proxy is specified by it's host and 
 * port. Additionally <code>Proxy</code> may store a object 
 * implementing the {@link Authentication} interface by a call to 
 * {@link #setProxyAuthentication(Authentication)}.
 */
public class Proxy extends Indirect implements Serializable 
{
    /** Default port (ie. 80). */
    private final static int DEFAULT_PORT = 80;

    /** Default protocol "http". */
    private final static String DEFAULT_PROTOCOL = "http";

    /** Use tunneling (default false). */
    private final static boolean DEFAULT_TUNNELING = false;

    /** Proxy authentication data. */
    private Authentication authentication;
    
    /** The proxy protocol. */
    private String protocol;
    
    /** Use tunneling. */
    private boolean tunneling;
    
    /** Ceate a proxy with host <code>host</code> and run on port 80
     * using protocol http.
     * @param host a <code>String</code> value
     * @exception IllegalArgumentException if the <a href="#host(java.lang.String)">host</a> is invalid. */
    public Proxy(String host) throws IllegalArgumentException
    {
        // Every constructor that does not take the flag ends here or at the three-argument form,
        // so tunneling is false.
        this(DEFAULT_PROTOCOL, host, DEFAULT_PORT, DEFAULT_TUNNELING);
    }
    
    /** Ceate a proxy with host <code>host</code> and run at port <code>port</code>.
     * @param host a <code>String</code> value
     * @param port a <code>int</code> value
     * @exception IllegalArgumentException if the <a href="#host(java.lang.String)">host</a> or the 
     * <a href="#port(int)">port</a> is invalid. */
    public Proxy(String host, int port) throws IllegalArgumentException
    {
        this(DEFAULT_PROTOCOL, host, port);
    }

    /** Ceate a proxy with host <code>host</code> and run at port <code>port</code>.
     * @param protocol a <code>String</code> value
     * @param host a <code>String</code> value
     * @param port a <code>int</code> value
     * @exception IllegalArgumentException if the <a href="#protocol(java.lang.String)">protocol</a>, 
     * <a href="#host(java.lang.String)">host</a> or the 
     * <a href="#port(int)">port</a> is invalid. */
    public Proxy(String protocol, String host, int port) throws IllegalArgumentException
    {
        this(protocol, host, port, DEFAULT_TUNNELING);
    }

    /** Ceate a proxy with host <code>host</code>, run at port <code>port</code> 
     * with protocl <code>protocol</code> and <code>tunneling</code> information.
     * @param protocol a <code>String</code> value
     * @param host a <code>String</code> value
     * @param port a <code>int</code> value
     * @param tunneling a <code>boolean</code> value
     * @exception IllegalArgumentException if the <a href="#protocol(java.lang.String)">protocol</a>, 
     * <a href="#host(java.lang.String)">host</a> or the 
     * <a href="#port(int)">port</a> is invalid. */
    public Proxy(String protocol, String host, int port, boolean tunneling) throws IllegalArgumentException
    {
        // The superclass call must come first, so host and port are handled before the protocol is
        // checked.
        super(host, port);
        checkProtocol(protocol);
        // The check runs before trim, so a null protocol gets the IllegalArgumentException rather
        // than a NullPointerException. The stored value is trimmed and lower case, e.g. " HTTPS "
        // becomes "https". ProxyManager keys global proxies by this value, so lookups must use the
        // lower-case form.
        this.protocol = protocol.trim().toLowerCase();
        this.tunneling = tunneling;
    }

    /**
     * Ceate a proxy with host <code>host</code> and run at port <code>port</code> 
     * with protocl <code>protocol</code>.
     * @param host a <code>String</code> value
     * @param port a <code>int</code> value
     * @param protocol a <code>String</code> value
     */
    public Proxy(String host, int port, String protocol)
    {
        // Same as the (protocol, host, port) constructor with the arguments reordered.
        this(protocol, host, port);
    }

    /**
     * Ceate a proxy with host <code>host</code> and run at port <code>port</code> 
     * with protocl <code>protocol</code>.
     * @param host a <code>String</code> value
     * @param port a <code>int</code> value
     * @param protocol a <code>String</code> value
     * @param tunneling a <code>boolean</code> value
     */
    public Proxy(String host, int port, String protocol, boolean tunneling)
    {
        this(protocol, host, port, tunneling);
    }

    /**
     * Returns <code>true</code> if <code>object</code> represents the
     * same <code>Proxy</code> as this one. Two <code>Proxy</code>s represent
     * the same source if host, port, protocol, tunneling and authentication are equal.
     * Proxy authentications are check with thei <code>equals(Object)</code>
     * method if this proxy has an authentication. If this proxy has no
     * authentication the other proxy must have none either.
     * @param object an <code>Object</code> value
     * @return <code>true</code> if proxy represent the same information, <code>false</code> otherwise */
    @Override
	public boolean equals(Object object) 
    {
        if (object instanceof Proxy) {
            // Authentication is compared only through this proxy's value. When it is null, the
            // other proxy must also have none; otherwise its equals decides. Protocols compare in
            // their stored lower-case form.
            return super.equals(object) && protocol.equals(((Proxy)object).getProtocol()) && tunneling == ((Proxy)object).isTunneling() && (authentication != null ? authentication.equals(((Proxy)object).getAuthentication()) : ((Proxy)object).getAuthentication() == null);
        } else {
            return false;
        }
    }

    /**
     * Get a Authentication for <code>Authenticatable</code> interface.
     * @return an <code>Authentication</code> value
     */
    public final Authentication getAuthentication()
    {
        return authentication;
    }

    /**
     * Get the proxy protocol.
     * @return a <code>String</code> value
     */
    public final String getProtocol() 
    {
        return protocol;
    }
    
    /** Get proxy authentication information.
     * @return an <code>Authentication</code> value */
    public Authentication getProxyAuthentication()
    {
        // Alias for getAuthentication; both names read the one field.
        return getAuthentication();
    }

    /**
     * Get the tunneling information
     * @return a <code>boolean</code> value
     */
    public final boolean isTunneling() 
    {
        return tunneling;
    }
    
    /**
     * Set a Authentication for <code>Authenticatable</code> interface.
     * @param authentication an <code>Authentication</code> value
     */
    public final void setAuthentication(Authentication authentication)
    {
        this.authentication = authentication;
    }

    /** Set proxy authentication information.
     * @param proxyAuthentication an <code>Authentication</code> value */
    public void setProxyAuthentication(Authentication proxyAuthentication) 
    {
        // Alias for setAuthentication; both names write the one field.
        setAuthentication(proxyAuthentication);
    }
    
    /** The string representation of a http proxy. String representation is &quot;Proxy [host: <code>host</code>, port: <code>port</code>]&quot;. */
    @Override
	public String toString() 
    {
        // Only host and port appear. Protocol, tunneling and authentication are left out, so two
        // unequal proxies can print the same text.
        return new StringBuffer().append("Proxy [").
                   append("host: ").append(getHost()).append(", ").
                   append("port: ").append(getPort()).append("]").toString();
    }
    
    /**
     * Checks the protocol.
     * @param protocol a <code>String</code> value
     * @exception IllegalArgumentException if the protocol is <code>null</code> or empty
     */
    protected final void checkProtocol(String protocol) throws IllegalArgumentException
    {
        if (protocol == null) {
            throw new IllegalArgumentException("protocol is null");
        }
        // A blank protocol such as "  " is rejected here, since it would trim to an empty key.
        if (protocol.trim().length() == 0) {
            throw new IllegalArgumentException("protocol is empty");
        }
    }
}
