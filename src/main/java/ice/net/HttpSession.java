package ice.net;

import ice.net.proxy.ProxyManager;
import ice.net.proxy.ProxyResolver;
import ice.util.alg.HashArray;
import ice.util.memory.MemoryManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * One set of settings, managers and pooled connections, used in place of the global ones by
 * connections made with {@link HttpURLConnection#HttpURLConnection(java.net.URL, HttpSession)}.
 */
public class HttpSession {

    /** Whether connections persist. */
    public boolean isPersistent;
    /** Maximum number of persistent connections per server. */
    public int maxInstances;
    /** Seconds an idle persistent connection is kept. */
    public int TIMEOUTVALUE;
    /** Size of the buffer responses are read into. */
    public int READBUFFERSIZE;
    /** Socket read timeout in milliseconds. */
    public int so_Timeout;
    /** Whether the Nagle algorithm is used. */
    public boolean enableNagle;
    /** Persistent connections, a Vector per "address:port". */
    public Hashtable theConnections = new Hashtable();
    /** Lock held while timed-out connections are cleaned up. */
    public Object cleanLock = new Object();
    /** When the connections were last cleaned up, in ms since the epoch. */
    public long lastCleanedAt = 0;
    /** Milliseconds between clean-ups. */
    public long CLEAN_INTERVAL = 10000;
    /** HTTP version: 10 for HTTP/1.0, 11 for HTTP/1.1. */
    public int HTTPVersion = 11;
    /** Request header fields sent with every request, by name. */
    public HashArray defaultRequestProperties = new HashArray();
    /** Accepted languages, as Locales, most wanted first. */
    public Vector acceptLanguageList = new Vector();
    /** RFC 1123 date format in GMT. */
    public DateFormat RFC1123Date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    /** Whether redirects are followed. */
    public boolean followRedirects = true;
    /** Whether a request is sent again when a kept connection was closed by the server. */
    public boolean retryBrokenConnections = true;
    /** Whether cookies are still sent within two hours after they expired. */
    public boolean ieCookieExpiresForgive = CookieManagerSettings.isDefaultCookieExpirationBufferEnabled();
    /** The authentication manager. */
    public AuthenticationManager authManager = new AuthenticationManager();
    /** The cache manager, or <code>null</code>. */
    public CacheManager cacheMgr = null;
    /** The connection manager bound to this session. */
    public ConnectionManager connectionMgr;
    /** The cookie manager bound to this session. */
    public CookieManager cookieMgr;
    /** The memory manager, or <code>null</code> for the shared one. */
    public MemoryManager memoryManager = null;
    /** The proxy resolver, or <code>null</code>. */
    public ProxyResolver proxyResolver = new ProxyManager();

    /**
     * Creates a session with the default settings.
     */
    public HttpSession() {
        ConnectionManagerSettings defaults = new ConnectionManagerSettings();
        isPersistent = defaults.arePersistentConnectionsEnabled();
        maxInstances = defaults.getMaxPersistentConnections();
        TIMEOUTVALUE = defaults.getPersistentConnectionTimeout();
        READBUFFERSIZE = defaults.getReadBufferSize();
        so_Timeout = defaults.getSoTimeout();
        enableNagle = defaults.isNagleEnabled();
        RFC1123Date.setTimeZone(TimeZone.getTimeZone("GMT"));
        connectionMgr = new ConnectionManager(this);
        cookieMgr = new CookieManager(this);
    }
}
