/*
 * Implements an HTTP URL connection that builds each request from its own header map, picks a
 * direct or proxied route through a proxy resolver, and reads the response through a Connection
 * obtained from a connection manager. getInputStream drives the exchange. It stages cookies and
 * credentials, consults the cache for non-POST requests and connects. It then loops over
 * redirects, immediate Refresh headers, resent 400 responses, fallback URLs and authentication
 * challenges until it accepts a response. Each instance takes its six managers from a settings
 * object or a session. Static accessors read and write one shared fallback settings object.
 */
package ice.net;

import ice.debug.Debug;
import ice.net.pac.ConnectionRouteNotFoundException;
import ice.net.pac.PacManager;
import ice.net.proxy.Proxy;
import ice.net.proxy.ProxyManager;
import ice.net.proxy.ProxyResolver;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.alg.HashArray;
import ice.util.memory.MemoryManager;
import ice.util.net.CookieSet;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Extends the platform HttpURLConnection, so the inherited url, method, connected, doInput,
 * doOutput, ifModifiedSince, responseCode and responseMessage fields carry much of this class's
 * state; it is also usable as a CacheCallback and a CookieSet.
 */
public class HttpURLConnection extends java.net.HttpURLConnection implements CacheCallback, CookieSet {

    /** name of the system property holding the immediate refresh threshold **/
    private static final String IMMEDIATE_REFRESH_THRESHOLD_KEY = "ice.net.immediateRefreshThreshold";

    /** default for the IMMEDIATE_REFRESH_THRESHOLD_KEY property **/
    private static final int IMMEDIATE_REFRESH_THRESHOLD_DEFAULT = 0;

    /** 
     * Any "Refresh" header with this value or less will be considered
     * an immediate redirect, and handled as a 301 redirect.
     **/
    private static int immediateRefreshThreshold = Defs.sysPropertyInt(
            IMMEDIATE_REFRESH_THRESHOLD_KEY
            , IMMEDIATE_REFRESH_THRESHOLD_DEFAULT);

    /**
     * The socket target. For a Direct route it is the requested URL's host and port; for an
     * Indirect route it is the route's own host and port; with no route it is the URL's host. A
     * missing port becomes getDefaultPort().
     */
    protected String host;
    protected int port;
    /**
     * Set by getOutputStream and reset to false when a 301, 302 or 303 redirect turns the request
     * into a GET.
     */
    protected boolean wasPosted = false;
    /**
     * Request body buffered by getOutputStream; prepareRequest copies its bytes into each request
     * it builds, and a 301, 302 or 303 redirect drops it.
     */
    private ByteArrayOutputStream cachedOutput;
    private HttpURLConnectionCallback httpUrlConnectionCallback;
    private boolean returnedError;
    private Connection conn;
    /**
     * Other URLs split out of a concatenated address by fixAddress. connect and getInputStream
     * take entries from the front when the current URL fails.
     */
    private Vector fallbackURLs = null;
    /**
     * Marks that fixAddress split the address; connect then retries name lookup through
     * fallbackURLs, and getInputStream moves to the next fallback on a failing status.
     */
    private boolean multipleURLS = false;
    /**
     * True from the moment a Proxy-Authorization header is staged until a response other than 401
     * or 407 arrives.
     */
    private boolean pendingProxyAuth = false;
    /**
     * Cache entry found for the current URL by cacheProcessing, kept so that a later 304 can be
     * merged into it by postCacheProcessing.
     */
    private CachedObject cachedObject;
    /**
     * A failure caught by getContentType. Every later getInputStream call rethrows it instead of
     * attempting the exchange again.
     */
    private IOException pendingException = null;
    /**
     * Holds one of the RETRY_ constants; getRetry explains how it combines with the instance and
     * session flags.
     */
    private int localRetry = 0;

    public HttpURLConnection(URL url) {
        this(url, FALLBACK_HTTP_URL_CONNECTION_SETTINGS);
    }

    /**
     * Builds a connection from a settings object. It takes the HTTP version, request headers,
     * language list, redirect and retry flags and the six managers from the settings, then forces
     * the emulated User-Agent and resolves the route. A null connection manager in the settings
     * makes setInstanceConnectionManager throw IllegalArgumentException, so the settings must
     * carry one.
     */
    public HttpURLConnection(URL url,
            HttpURLConnectionSettings httpUrlConnectionSettings) {
        super(url);

        // set configured members
        this.httpVersion = httpUrlConnectionSettings.getHttpVersion();
        // Works on the object returned by clone() on the settings' header map, so the User-Agent
        // and later request properties are written there and not into the map the settings hand
        // out.
        this.requestHeaderMap = (ice.util.net.HeaderMap) httpUrlConnectionSettings
                .getRequestHeaders().clone();
        this.requestHeaderMap.putHeader("User-Agent", Emulation
                .getEmulatedUserAgent());
        this.acceptLanguageList = httpUrlConnectionSettings
                .getAcceptLanguageList();
        this.setInstanceAuthenticationManager(httpUrlConnectionSettings
                .getAuthenticationManager());
        this.setInstanceCacheManager(httpUrlConnectionSettings
                .getCacheManager());
        this.setInstanceConnectionManager(httpUrlConnectionSettings
                .getConnectionManager());
        this.setInstanceCookieManager(httpUrlConnectionSettings
                .getCookieManager());
        this.setInstanceMemoryManager(httpUrlConnectionSettings
                .getMemoryManager());
        this.setInstanceProxyResolver(httpUrlConnectionSettings
                .getProxyResolver());

        // resolve connection route
        if (this.proxyResolver != null) {
            try {
                this.connectionRoute = proxyResolver.findProxyForUrl(this.url);
            } catch (Exception ex) {
                Debug.ex(ex);
            }
        }
        // Chooses the socket target from the route. A Direct route uses the host and port of its
        // requested URL, an Indirect route its own host and port, and no route the URL itself. A
        // missing port (-1) becomes getDefaultPort(), which is 443 for https and 80 otherwise. The
        // same three-way choice recurs in getInputStream whenever the URL or route changes.
        if (this.connectionRoute instanceof Direct) {
            this.host = this.connectionRoute.getRequestedUrl().getHost();
            this.port = (this.connectionRoute.getRequestedUrl().getPort() < 0) ? this.getDefaultPort()
                    : this.connectionRoute.getRequestedUrl().getPort();
        } else if (this.connectionRoute instanceof Indirect) {
            this.host = ((Indirect) this.connectionRoute).getHost();
            this.port = ((Indirect) this.connectionRoute).getPort();
        } else /* in case connectionRoute==null */{
            this.host = this.url.getHost();
            this.port = (this.url.getPort() >= 0) ? this.url.getPort()
                    : this.getDefaultPort();
        }

        // conclude construction
        this.redirectsEnabled = httpUrlConnectionSettings
                .areRedirectsEnabled();
        this.retryBrokenConnections = httpUrlConnectionSettings
                .shouldRetryBrokenConnections();
        if (Defs.sysPropertyBoolean("ice.net.debug.request", false)
                || Defs.sysPropertyBoolean("ice.net.debug.all", false))
            Debug.trace("Request for URL " + this.url);
        // fixAddress may replace this.url after host and port were chosen from the unfixed URL.
        // getInputStream recomputes both from the route or URL before it connects.
        this.fixAddress(this.url);
    }

    /**
     * Builds a connection from a session. The HTTP version is HTTP/1.0 when the session's
     * HTTPVersion is 10 and HTTP/1.1 otherwise. The session's default request properties and an
     * Accept-Language header are added after User-Agent, and the six managers come from the
     * session's fields. Redirects and retry are read later from the session itself, because
     * getInputStream and getRetry check httpSession before the instance flags.
     */
    public HttpURLConnection(URL url, HttpSession httpSession) {
        super(url);

        // set members from session
        this.httpVersion = (httpSession.HTTPVersion == 10) ? "HTTP/1.0"
                : "HTTP/1.1";
        this.requestHeaderMap = new ice.util.net.HeaderMap();
        this.requestHeaderMap.putHeader("User-Agent", Emulation
                .getEmulatedUserAgent());
        // in addition to User-Agents, add other default request properties
        HashArray.Entry requestPropertyEntries[] = httpSession.defaultRequestProperties
                .getEntries();
        for (int i = 0; i < requestPropertyEntries.length; i++)
            this.requestHeaderMap
                    .putHeader((String) requestPropertyEntries[i].key(),
                            (String) requestPropertyEntries[i].value);
        // Only this constructor builds an Accept-Language header; the settings constructor stores
        // the language list without adding one.
        HttpURLConnection.updateAcceptLanguage(this.requestHeaderMap,
                httpSession.acceptLanguageList);
        this.acceptLanguageList = httpSession.acceptLanguageList;
        this.httpSession = httpSession;
        this.setInstanceAuthenticationManager(this.httpSession.authManager);
        this.setInstanceCacheManager(this.httpSession.cacheMgr);
        this.setInstanceConnectionManager(this.httpSession.connectionMgr);
        this.setInstanceCookieManager(this.httpSession.cookieMgr);
        this.setInstanceMemoryManager(this.httpSession.memoryManager);
        this.setInstanceProxyResolver(this.httpSession.proxyResolver);

        // resolve connection route
        if (this.proxyResolver != null) {
            try {
                this.connectionRoute = proxyResolver.findProxyForUrl(this.url);
            } catch (Exception ex) {
                Debug.trace(ex.toString());
                Debug.ex(ex);
            }
        }
        if (this.connectionRoute instanceof Direct) {
            this.host = this.connectionRoute.getRequestedUrl().getHost();
            this.port = (this.connectionRoute.getRequestedUrl().getPort() < 0) ? this.getDefaultPort()
                    : this.connectionRoute.getRequestedUrl().getPort();
        } else if (this.connectionRoute instanceof Indirect) {
            this.host = ((Indirect) this.connectionRoute).getHost();
            this.port = ((Indirect) this.connectionRoute).getPort();
        } else /* in case connectionRoute==null */{
            this.host = this.url.getHost();
            this.port = (this.url.getPort() >= 0) ? this.url.getPort()
                    : this.getDefaultPort();
        }

        // conclude construction
        this.localRetry = RETRY_UNDEFINED;
        if (Defs.sysPropertyBoolean("ice.net.debug.request", false)
                || Defs.sysPropertyBoolean("ice.net.debug.all", false))
            Debug.trace("Request for URL " + this.url);
        this.fixAddress(this.url);
    }

    /**
     * Formats the date with the session's RFC 1123 formatter when a session exists, and otherwise
     * with the shared GMT formatter set up in the static initializer.
     */
    public void addRequestProperty(String fieldName, Date fieldValue) {
        addRequestProperty(fieldName,
                (this.httpSession == null) ? HttpURLConnection.RFC_1123_DATE_FORMAT
                        .format(fieldValue)
                        : this.httpSession.RFC1123Date.format(fieldValue));
    }

    /**
     * Throws IllegalStateException once connected and NullPointerException for a null name. The
     * value goes through the two-argument putHeader, whereas setRequestProperty passes true as a
     * third argument.
     */
    public void addRequestProperty(String fieldName, String fieldValue) {
        if (this.connected)
            throw new IllegalStateException("Already connected");
        if (fieldName == null)
            throw new NullPointerException("fieldName is null");

        this.requestHeaderMap.putHeader(fieldName, fieldValue);
    }

    public boolean areRedirectsEnabled() {
        return this.redirectsEnabled;
    }

    public Vector getAcceptLanguageList() {
        return this.acceptLanguageList;
    }

    public static AuthenticationManager getAuthenticationManager() {
        return HttpURLConnection.getGlobalAuthenticationManager();
    }

    public static CacheManager getCacheManager() {
        return HttpURLConnection.getGlobalCacheManager();
    }

    public static ConnectionManager getConnectionManager() {
        return HttpURLConnection.getGlobalConnectionManager();
    }

    /**
     * With no response loaded yet, reading the content type runs the whole exchange through
     * getInputStream. A failure is stored in pendingException and null is returned, so the next
     * getInputStream call rethrows that exception. For a repeated Content-Type field only the
     * first value is returned.
     */
    public String getContentType() {
        if (this.httpResponse == null) {
            try {
                this.getInputStream(); // the headers are needed
            } catch (IOException ex) {
                this.pendingException = ex;
                return null;
            }
        }
        String values[] = this.httpResponse.getFieldValues("Content-Type");
        return (values.length > 0) ? values[0] : null;
    }

    public static CookieManager getCookieManager() {
        return HttpURLConnection.getGlobalCookieManager();
    }

    /**
     * Reads the shared fallback settings, not any instance. Only the first value of a repeated
     * field is returned, and null when the field is absent.
     */
    public static String getDefaultRequestProperty(String fieldName) {
        String fieldValues[] = FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .getRequestHeaders().getFieldValues(fieldName);
        return (fieldValues.length > 0) ? fieldValues[0] : null;
    }

    public static boolean getFollowRedirects() {
        return FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .areRedirectsEnabled();
    }

    /**
     * Each global getter and setter reads or writes the one static fallback settings object.
     * Connections built later with the one-argument constructor pick up those managers;
     * connections already built keep the managers they were given.
     */
    public static AuthenticationManager getGlobalAuthenticationManager() {
        return FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .getAuthenticationManager();
    }

    public static CacheManager getGlobalCacheManager() {
        return FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .getCacheManager();
    }

    public static ConnectionManager getGlobalConnectionManager() {
        return FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .getConnectionManager();
    }

    public static CookieManager getGlobalCookieManager() {
        return FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .getCookieManager();
    }

    public static MemoryManager getGlobalMemoryManager() {
        return FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .getMemoryManager();
    }

    /**
     * Returns the global resolver only when it is a ProxyManager, and null for any other resolver.
     */
    public static ProxyManager getGlobalProxyManager() {
        ProxyResolver proxyResolver = HttpURLConnection
                .getGlobalProxyResolver();
        return (proxyResolver instanceof ProxyManager) ? (ProxyManager) proxyResolver
                : null;
    }

    public static ProxyResolver getGlobalProxyResolver() {
        return FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .getProxyResolver();
    }

    /**
     * Counts one more than the response's own headers, because index 0 is reserved for the status
     * line in getHeaderField and getHeaderFieldKey. A response with three headers gives 4, with
     * indexes 1 to 3 mapping to headers 0 to 2. A failed fetch is only logged and yields 0.
     */
    public int getHeaderCount() {
        if (this.httpResponse == null) {
            try {
                this.getInputStream(); // the headers are needed
            } catch (IOException ex) {
                Debug.ex(ex);
            }
        }

        return (this.httpResponse != null) ? this.httpResponse.getHeaderCount()
                + 1 : 0; // extra pseudo-header for the status-line
    }

    /**
     * Index 0 returns the status line and index n returns the value of header n-1, so for a
     * response with headers Date and Server, index 2 gives the Server value. With no response
     * loaded it runs getInputStream first, logs rather than throws on failure, and returns null.
     */
    public String getHeaderField(int index) {
        if (this.httpResponse == null) {
            try {
                this.getInputStream(); // the headers are needed
            } catch (IOException ex) {
                Debug.ex(ex);
            }
        }

        String headerField = null;
        if (this.httpResponse != null) {
            if (index == 0) // "0th" field is status-line
                headerField = this.httpResponse.getStatusLine();
            else
                headerField = this.httpResponse.getFieldValue(index - 1);
        }

        return headerField;
    }

    /**
     * Only the first value of a repeated field is returned, for example the first of several
     * Set-Cookie lines; the result is null without a response or without the field.
     */
    public String getHeaderField(String fieldName) {
        if (this.httpResponse == null) {
            try {
                this.getInputStream(); // the headers are needed
            } catch (IOException ex) {
                Debug.ex(ex);
            }
        }

        if (this.httpResponse != null) {
            String fieldValues[] = this.httpResponse
                    .getFieldValues(fieldName);
            return (fieldValues.length > 0) ? fieldValues[0] : null;
        } else
            return null;
    }

    /**
     * Index 0 returns the literal key "statusline", matching getHeaderField(0); index n returns
     * the name of header n-1.
     */
    public String getHeaderFieldKey(int index) {
        if (this.httpResponse == null) {
            try {
                this.getInputStream(); // the headers are needed
            } catch (IOException ex) {
                Debug.ex(ex);
            }
        }

        String headerFieldKey = null;
        if (this.httpResponse != null) {
            if (index == 0)
                headerFieldKey = "statusline"; // "0th" field is status-line
            else
                headerFieldKey = this.httpResponse.getFieldName(index - 1);
        }

        return headerFieldKey;
    }

    public HttpURLConnectionCallback getHttpURLConnectionCallback() {
        return this.httpUrlConnectionCallback;
    }

    public String getHttpVersion() {
        return this.httpVersion;
    }

    public AuthenticationManager getInstanceAuthenticationManager() {
        return this.authenticationManager;
    }

    public CacheManager getInstanceCacheManager() {
        return this.cacheManager;
    }

    public ConnectionManager getInstanceConnectionManager() {
        return this.connectionManager;
    }

    public CookieManager getInstanceCookieManager() {
        return this.cookieManager;
    }

    public MemoryManager getInstanceMemoryManager() {
        return this.memoryManager;
    }

    /**
     * Returns the instance resolver only when it is a ProxyManager, and null otherwise.
     */
    public ProxyManager getInstanceProxyManager() {
        return (this.proxyResolver instanceof ProxyManager) ? (ProxyManager) this.proxyResolver
                : null;
    }

    public ProxyResolver getInstanceProxyResolver() {
        return this.proxyResolver;
    }

    public static ProxyManager getProxyManager() {
        return HttpURLConnection.getGlobalProxyManager();
    }

    /**
     * Returns what clone() gives for the prepared request rather than the request itself; the
     * result is null until prepareRequest has built one.
     */
    public HttpRequest getRequest() {
        return (this.httpRequest != null) ? (HttpRequest) this.httpRequest
                .clone() : null;
    }

    /**
     * A null name returns null instead of throwing. For repeated fields only the first staged
     * value is returned.
     */
    public String getRequestProperty(String fieldName) {
        if (fieldName == null)
            return null;
        String fieldValues[] = this.requestHeaderMap.getFieldValues(fieldName);
        return (fieldValues.length > 0) ? fieldValues[0] : null;
    }

    public HttpResponse getResponse() {
        return this.httpResponse;
    }

    /**
     * Lets header lines be fed in before any status line: with no response yet, a placeholder
     * HTTP/1.0 200 OK response is created to receive them. A line that HttpParser rejects is
     * traced and reported as false, and headers parsed earlier stay in place.
     */
    public boolean parseHeaderLine(String header) {
        try {
            if (this.httpResponse == null)
                this.httpResponse = new HttpResponse(
                        "HTTP/1.0", 200, "OK");
            HttpParser.parseHeader(header, this.httpResponse);
            return true;
        } catch (ProtocolException ex) {
            Debug.trace("Invalid header: " + header);
            return false;
        }
    }

    /**
     * Clears only the global cookie manager in the fallback settings; existing instances keep
     * theirs.
     */
    public static void removeCookieManager() {
        HttpURLConnection.setGlobalCookieManager(null);
    }

    public void removeRequestProperties(String fieldName) {
        this.requestHeaderMap.removeHeaders(fieldName);
    }

    public static void setAuthenticationManager(
            AuthenticationManager authenticationManager) {
        HttpURLConnection.setGlobalAuthenticationManager(authenticationManager);
    }

    public static void setCacheManager(CacheManager cacheManager) {
        HttpURLConnection.setGlobalCacheManager(cacheManager);
    }

    public static void setConnectionManager(ConnectionManager connectionManager)
            throws IllegalArgumentException {
        HttpURLConnection.setGlobalConnectionManager(connectionManager);
    }

    public static void setCookieManager(CookieManager cookieManager) {
        HttpURLConnection.setGlobalCookieManager(cookieManager);
    }

    /**
     * Changes the header map of the fallback settings. The settings constructor clones that map,
     * so the new default reaches only connections created afterwards.
     */
    public static void setDefaultRequestProperty(String fieldName,
            String fieldValue) {
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .getRequestHeaders().putHeader(fieldName, fieldValue, true);
    }

    /**
     * Changing the global redirect flag requires the checkSetFactory permission when a security
     * manager is installed. Instances already built keep their own redirectsEnabled value.
     */
    public static void setFollowRedirects(boolean set) {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null)
            securityManager.checkSetFactory();
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setRedirectsEnabled(set);
    }

    public static void setGlobalAuthenticationManager(
            AuthenticationManager authenticationManager) {
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setAuthenticationManager(authenticationManager);
    }

    public static void setGlobalCacheManager(CacheManager cacheManager) {
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setCacheManager(cacheManager);
    }

    public static void setGlobalConnectionManager(
            ConnectionManager connectionManager)
            throws IllegalArgumentException {
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setConnectionManager(connectionManager);
    }

    public static void setGlobalCookieManager(CookieManager cookieManager) {
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setCookieManager(cookieManager);
    }

    public static void setGlobalMemoryManager(MemoryManager memoryManager) {
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setMemoryManager(memoryManager);
    }

    public static void setGlobalProxyManager(ProxyManager proxyManager) {
        HttpURLConnection.setGlobalProxyResolver(proxyManager);
    }

    public static void setGlobalProxyResolver(ProxyResolver proxyResolver) {
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setProxyResolver(proxyResolver);
    }

    public void setHttpURLConnectionCallback(
            HttpURLConnectionCallback httpUrlConnectionCallback) {
        this.httpUrlConnectionCallback = httpUrlConnectionCallback;
    }

    /**
     * Refuses the change with IllegalAccessError once connected. Otherwise it stores the timestamp
     * and writes it as an If-Modified-Since header in RFC 1123 form. cacheProcessing also writes
     * If-Modified-Since when a stale cache entry has a Last-Modified value.
     */
    public void setIfModifiedSince(long ifmodifiedsince)
            throws IllegalAccessError {
        if (this.connected)
            throw new IllegalAccessError("already connected");
        this.ifModifiedSince = ifmodifiedsince;
        this.requestHeaderMap.putHeader("If-Modified-Since",
                (this.httpSession == null) ? HttpURLConnection.RFC_1123_DATE_FORMAT
                        .format(new Date(this.ifModifiedSince))
                        : this.httpSession.RFC1123Date.format(new Date(
                                this.ifModifiedSince)));
    }

    public void setInstanceAuthenticationManager(
            AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public void setInstanceCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Rejects null. connect, prepareRequest and sendRequest all call the connection manager
     * without checking it, so every construction path must supply one.
     */
    public void setInstanceConnectionManager(
            ConnectionManager connectionManager)
            throws IllegalArgumentException {
        if (connectionManager == null)
            throw new IllegalArgumentException("connectionManager is null");
        this.connectionManager = connectionManager;
    }

    public void setInstanceCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    /**
     * Sets the redirect flag for this instance only. When a session is present, getInputStream
     * reads the session's followRedirects instead.
     */
    public void setInstanceFollowRedirects(boolean set) {
        this.redirectsEnabled = set;
    }

    public void setInstanceMemoryManager(MemoryManager memoryManager) {
        this.memoryManager = memoryManager;
    }

    public void setInstanceProxyManager(ProxyManager proxyManager) {
        this.setInstanceProxyResolver(proxyManager);
    }

    public void setInstanceProxyResolver(ProxyResolver proxyResolver) {
        this.proxyResolver = proxyResolver;
    }

    public static void setProxyManager(ProxyManager proxyManager) {
        HttpURLConnection.setGlobalProxyManager(proxyManager);
    }

    public void setRequestProperty(String fieldName, Date fieldValue)
            throws IllegalAccessError {
        this.setRequestProperty(fieldName,
                (this.httpSession == null) ? HttpURLConnection.RFC_1123_DATE_FORMAT
                        .format(fieldValue)
                        : this.httpSession.RFC1123Date.format(fieldValue));
    }

    /**
     * Refuses changes after connect with IllegalAccessError, unlike addRequestProperty, which
     * throws IllegalStateException.
     */
    public void setRequestProperty(String fieldName, String fieldValue)
            throws IllegalAccessError {
        if (this.connected)
            throw new IllegalAccessError("already connected");
        this.requestHeaderMap.putHeader(fieldName, fieldValue, true);
    }

    public boolean shouldRetryBrokenConnections() {
        return this.retryBrokenConnections;
    }

    /**
     * Detaches all six managers from the shared fallback settings. Instances already built keep
     * their own references.
     */
    public static void unload() {
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setAuthenticationManager(null);
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setCacheManager(null);
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setConnectionManager(null);
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setCookieManager(null);
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setMemoryManager(null);
        FALLBACK_HTTP_URL_CONNECTION_SETTINGS
                .setProxyResolver(null);
    }

    /**
     * Replaces any current response, including a placeholder from parseHeaderLine, with one parsed
     * from the status line. A malformed line throws ProtocolException before the assignment, so
     * the previous response stays.
     */
    void parseStatusLine(String statusLine) throws ProtocolException {
        this.httpResponse = HttpParser.parseStatusLine(statusLine);
    }

    /**
     * Copies the status code and reason phrase into the inherited responseCode and responseMessage
     * fields. A code of 400 or more sets returnedError, which getErrorStream requires.
     */
    void setResponse(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
        this.responseCode = this.httpResponse.getStatusCode();
        if (responseCode >= 400)
            this.returnedError = true;
        this.responseMessage = this.httpResponse.getReasonPhrase();
    }

    /**
     * Replaces any Accept-Language header with one built from the locale list; a null or empty
     * list leaves the header removed. A single locale gives just its tag, such as en-US. With
     * several locales the weight starts at 1 and drops by 1/size per entry. The rounded weight is
     * appended as ;q= unless it equals 1. With three locales the raw weights are 1, about 0.667
     * and about 0.333, so only the first entry carries no q parameter.
     */
    static void updateAcceptLanguage(
            ice.util.net.HeaderMap requestHeaders, Vector acceptLanguageList) {
        if (requestHeaders.containsFieldName("Accept-Language"))
            requestHeaders.removeHeaders("Accept-Language");

        if (acceptLanguageList != null) {
            int size = acceptLanguageList.size();
            if (size > 0) {
                StringBuffer acceptLanguageSB = new StringBuffer();
                if (size == 1) {
                    Locale locale = (Locale) acceptLanguageList.elementAt(0);
                    acceptLanguageSB.append(locale.getLanguage());
                    String country = locale.getCountry();
                    if (country.length() != 0)
                        acceptLanguageSB.append("-" + country);
                } else {
                    double quality = 1f;
                    double decrement = quality / size;
                    for (int i = 0; i < size; i++) {
                        if (i > 0)
                            acceptLanguageSB.append(",");
                        Locale locale = (Locale) acceptLanguageList
                                .elementAt(i);
                        acceptLanguageSB.append(locale.getLanguage());
                        String country = locale.getCountry();
                        if (country.length() != 0)
                            acceptLanguageSB.append("-" + country);
                        double roundedQuality = ice.util.Math.round(quality, 1);
                        if (roundedQuality != 1)
                            acceptLanguageSB.append(";q=" + roundedQuality);
                        quality -= decrement;
                    }
                }
                requestHeaders.putHeader("Accept-Language", acceptLanguageSB
                        .toString());
            }
        }
    }

    /**
     * Shared default settings behind every static getter and setter and behind the one-argument
     * constructor. The field is mutable, so replacing a global manager affects every later
     * construction.
     */
    protected static HttpURLConnectionSettings FALLBACK_HTTP_URL_CONNECTION_SETTINGS = new HttpURLConnectionSettings();

    public static final String VERSION = "v1_6_4";

    public static final String PRODUCT_NAME = "ICEhttp/" + VERSION;

    /**
     * One shared formatter for If-Modified-Since and date-valued request headers when no session
     * supplies its own. HTTP dates in RFC 1123 form are given in GMT, which the static initializer
     * below sets.
     */
    static final DateFormat RFC_1123_DATE_FORMAT = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss z", new Locale("en", "US"));

    /**
     * Three-state value for localRetry. RETRY_UNDEFINED defers to the settings' or session's retry
     * flag, and the other two values come from setRetry.
     */
    private static final int RETRY_UNDEFINED = 0;
    private static final int RETRY_TRUE = 1;
    private static final int RETRY_FALSE = 2;

    protected AuthenticationManager authenticationManager;
    protected CacheManager cacheManager;
    protected ConnectionManager connectionManager;
    protected CookieManager cookieManager;
    protected MemoryManager memoryManager;
    protected ProxyResolver proxyResolver;
    /**
     * requestCancelled makes sendRequest throw instead of writing. responseCancelled makes
     * getInputStream throw once the response-received event has fired. Both are package-visible,
     * and nothing in this class sets them.
     */
    boolean requestCancelled = false;
    boolean responseCancelled = false;
    private Vector acceptLanguageList;
    /**
     * Current route: Direct, Indirect, a Proxy set by setProxy, or null when no resolver answered.
     * It decides the socket target and, through usingProxy, the proxy-specific request handling.
     */
    private ConnectionRoute connectionRoute;
    private HttpRequest httpRequest;
    /**
     * Headers staged for the next request. getInputStream rewrites Cookie, Authorization and
     * Proxy-Authorization on each pass. prepareRequest adds Host and connection fields and copies
     * every entry into a new HttpRequest.
     */
    private ice.util.net.HeaderMap requestHeaderMap;
    private HttpResponse httpResponse;
    private String httpVersion;
    private boolean redirectsEnabled;
    private boolean retryBrokenConnections;
    private HttpSession httpSession;

    static {
        if (Debug.trace) {
            Debug.traceAsIs("ICEhttp " + VERSION);
        } else if (Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
            System.out.println("ICEhttp " + VERSION + "\r\n(c) Sample Works Ltd.");
        }
        RFC_1123_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Overrides the retry decision for this connection, taking priority over both the settings'
     * flag and the session's.
     */
    public void setRetry(boolean doRetry) {
        if (doRetry)
            this.localRetry = RETRY_TRUE;
        else
            this.localRetry = RETRY_FALSE;
    }

    /**
     * Without a session, RETRY_UNDEFINED falls back to retryBrokenConnections from the settings.
     * With a session it falls back to the session's flag. The settings constructor leaves
     * localRetry at its initial RETRY_UNDEFINED as well. getInputStream uses the result to decide
     * whether a 400 is sent again.
     */
    public boolean getRetry() {
        boolean retry;
        if (this.httpSession == null)
            retry = (this.localRetry == RETRY_UNDEFINED ? this.retryBrokenConnections
                    : (this.localRetry == RETRY_TRUE));
        else if (this.localRetry == RETRY_UNDEFINED)
            retry = this.httpSession.retryBrokenConnections;
        else
            retry = (this.localRetry == RETRY_TRUE);

        return retry;
    }

    /**
     * Only a route that is a Proxy instance counts. This choice controls the absolute request-URI,
     * Proxy-Authorization, Proxy-Connection and the privileged lookup and socket paths.
     */
    public boolean usingProxy() {
        return this.connectionRoute instanceof Proxy;
    }

    /**
     * A null proxy returns to the URL's own host and port. The proxy set here replaces the
     * connection's proxyResolver.
     */
    public void setProxy(Proxy proxy) {
        if (this.connected)
            throw new IllegalAccessError("Already connected");

        // With the resolver cleared, getInputStream no longer re-resolves the route before
        // connecting or after a redirect, so connectionRoute keeps the route set here for the rest
        // of the exchange.
        this.proxyResolver = null;
        this.connectionRoute = proxy;
        if (proxy == null) {
            this.host = this.url.getHost();
            this.port = (this.url.getPort() < 0) ? getDefaultPort()
                    : this.url.getPort();
        } else {
            this.host = ((Proxy) this.connectionRoute).getHost();
            this.port = ((Proxy) this.connectionRoute).getPort();
        }
    }

    public Proxy getProxy() {
        return this.usingProxy() ? (Proxy) this.connectionRoute : null;
    }

    public boolean isConnected() {
        return this.connected;
    }

    private void fixAddress(URL u) {
        String theAddress = u.toString();
        //Replace the first /./ with /
        if (theAddress.indexOf("/./") != -1) {
            int index = theAddress.indexOf("/./");
            String firstPart = theAddress.substring(0, index);
            String lastPart = theAddress.substring(index + 2);

            try {
                URL ur = new URL(firstPart + lastPart);
                this.url = ur;
                theAddress = ur.toString();
            } catch (Throwable t) {
                // Just forget it if it fails
            }
        }
        //Resolve relative paths
        if (theAddress.indexOf("..") != -1) {
            // Works on the path of the argument u, rebuilt with u's protocol, host and port.
            // simplifyPath throws when ".." would climb above the root, and the catch then keeps
            // the current URL.
            try {
                String tmp = u.getFile();
                String thePath = simplifyPath(u.getFile());
                if (thePath != tmp) {
                    URL ur = new URL(u.getProtocol(), u.getHost(), u.getPort(),
                            thePath);
                    this.url = ur;
                    theAddress = ur.toString();
                }
            } catch (Throwable e) {
                // Just forget it if it fails.
            }
        }
        //Look for multiple URLs
        int pos = theAddress.lastIndexOf("http://");
        int cgipos = theAddress.indexOf("?");
        if (pos > 0 && cgipos == -1) {
            this.multipleURLS = true;
            if (this.fallbackURLs == null)
                this.fallbackURLs = new Vector();
            this.fallbackURLs.removeAllElements();

            int result = 0;
            int place = 0;
            while (result != -1) {
                result = theAddress.indexOf("http://", place + 1);

                if (result != -1) {
                    try {
                        if (place != result) {
                            fallbackURLs.addElement(new URL(theAddress.substring(place, result)));
                        }
                    } catch (Throwable e) {
                        //Do nothing
                    }
                    place = result;
                }

            }
            try { // the code above didn't catch the last URL entry,
                // have to do manually
                this.fallbackURLs.addElement(new URL(theAddress.substring(place, theAddress.length())));
                this.fallbackURLs.addElement(new URL(theAddress));
            } catch (Throwable e) {
                // exception would only occur if theAddress is badly formed
            }
            this.url = (URL) fallbackURLs.elementAt(fallbackURLs.size() - 1);
            fallbackURLs.removeElementAt(fallbackURLs.size() - 1);
        }
    }

    /**
     * Runs the boxed code through SecurityKit.doPrivileged for the proxied paths of connect and
     * createSocket. BoxedCode.run declares no checked exceptions, so those callers wrap
     * IOException in ProxyException; it is unwrapped here and rethrown as the original
     * IOException.
     */
    private static Object runAsTrustedForProxy(BoxedCode boxed)
            throws IOException {
        try {
            return SecurityKit.doPrivileged(boxed);
        } catch (ProxyException ex) {
            throw (IOException) ex.getTarget();
        }
    }

    /**
     * Resolves the target host through the connection manager, then asks the manager for a
     * Connection to that address and port. connected is set before the lookup, so a second call
     * returns at once even if the first failed; getInputStream clears the flag in its own error
     * handlers. The security check uses the URL's host and port, not the proxy's.
     */
    public void connect() throws IOException {
        if (this.connected)
            return;

        SecurityManager securityManager;
        if ((securityManager = System.getSecurityManager()) != null)
            securityManager.checkConnect(this.url.getHost(), this.url.getPort());

        this.connected = true;

        InetAddress inetAddress = null;
        // With fallback URLs, an unknown host moves to the next fallback and the lookup is
        // retried. The new URL and host are taken, but the port chosen earlier is kept. When the
        // list is empty, the UnknownHostException propagates.
        if (this.multipleURLS) {
            boolean done = false;
            while (!done) {
                try {
                    // The callback's useIp() supplies the second argument of getByName; without a
                    // callback, true is passed.
                    inetAddress = this.getInstanceConnectionManager().getByName(
                        this.host, (this.httpUrlConnectionCallback == null) ? true
                            : this.httpUrlConnectionCallback.useIp());
                    done = true;
                } catch (UnknownHostException ex) {
                    Debug.ex(ex);
                    // fall back to the next URL, if any
                    if (this.fallbackURLs != null
                            && this.fallbackURLs.size() > 0) {
                        this.url = (URL) fallbackURLs.elementAt(0);
                        this.host = this.url.getHost();
                        this.fallbackURLs.removeElementAt(0);
                    } else
                        throw ex;
                }
            }
        } else if (!this.usingProxy()) {
            inetAddress = this.getInstanceConnectionManager().getByName(
                this.host, (this.httpUrlConnectionCallback == null) ? true
                        : this.httpUrlConnectionCallback.useIp());
        } else {
            // A proxied lookup runs inside runAsTrustedForProxy, and an IOException from it comes
            // back unwrapped.
            inetAddress = (InetAddress) HttpURLConnection
                    .runAsTrustedForProxy(new BoxedCode() {
                        public Object run() {
                            try {
                                return HttpURLConnection.this.getInstanceConnectionManager().getByName(
                                    HttpURLConnection.this.host,
                                    (HttpURLConnection.this.httpUrlConnectionCallback == null) ? true
                                            : HttpURLConnection.this.httpUrlConnectionCallback
                                                    .useIp());
                            } catch (IOException ex) {
                                throw new ProxyException(ex);
                            }
                        }
                    });
        }

        // The connection manager receives this object along with the URL, address and port. port
        // is the field chosen from the route, not necessarily the URL's port.
        this.conn = this.getInstanceConnectionManager().getConnection(this,
            this.url, inetAddress, port);
    }

    /**
     * Direct routes get a socket from the connection manager as is. Proxied routes make the same
     * call inside runAsTrustedForProxy, with IOException carried through ProxyException.
     */
    protected Socket createSocket(final InetAddress inetAddress,
            final int port) throws IOException {
        if (!this.usingProxy())
            return this.getInstanceConnectionManager().createSocket(
                inetAddress, port);
        else {
            return (Socket) HttpURLConnection
                    .runAsTrustedForProxy(new BoxedCode() {
                        public Object run() {
                            try {
                                return HttpURLConnection.this.getInstanceConnectionManager().createSocket(
                                    inetAddress, port);
                            } catch (IOException ex) {
                                throw new ProxyException(ex);
                            }
                        }
                    });
        }
    }

    /**
     * When a callback is set, its own SimpleSocket factory is used. Otherwise a socket from
     * createSocket is wrapped in a ClientSocket. The elapsed time is traced only under
     * ice.net.debug.all.
     */
    protected SimpleSocket createSimpleSocket(InetAddress inetAddress, int port)
            throws IOException {
        long begin = System.currentTimeMillis();
        SimpleSocket simpleSocket;
        if (this.httpUrlConnectionCallback == null)
            simpleSocket = new ClientSocket(this.createSocket(inetAddress, port));
        else
            simpleSocket = this.httpUrlConnectionCallback.createSimpleSocket(
                inetAddress, port);
        long end = System.currentTimeMillis();

        if (Defs.sysPropertyBoolean("ice.net.debug.all", false))
            Debug.trace("Socket creation time: " + (end - begin) + " ms.");

        return simpleSocket;
    }

    /**
     * Depends on the current URL's protocol, so after a redirect from http to https the default
     * port becomes 443.
     */
    protected int getDefaultPort() {
        return (url.getProtocol().equals("https")) ? 443 : 80;
    }

    /**
     * Closes the current Connection and disposes the response but keeps the httpResponse
     * reference. The redirect and 400 paths in getInputStream set httpResponse to null themselves.
     * An IOException while closing is logged, and connected then stays true because the reset
     * comes after the calls that threw.
     */
    public void disconnect() {
        try {
            if (this.conn != null)
                this.conn.disconnect();
            if (this.httpResponse != null)
                this.httpResponse.dispose();
            this.connected = false;
        } catch (IOException ex) {
            Debug.ex(ex);
        }
    }

    /**
     * Runs the whole exchange and returns the response body. A stored pendingException is
     * rethrown, and an existing response is returned as is, so repeated calls do not resend. Each
     * pass restages cookies and credentials, tries the cache for non-POST methods, connects unless
     * a handshake keeps the connection, and reads the response. It then accepts the response,
     * throws for 403 or a non-HTML 404, or loops again for a fallback URL, a resent 400, a
     * redirect or an authentication challenge.
     */
    public InputStream getInputStream() throws IOException {
        if (this.pendingException != null)
            throw this.pendingException;
        if (this.httpResponse != null)
            return this.httpResponse.getEntityBody().getInputStream();
        // authentication lives across passes, so an answer built from a 401 in one pass is sent on
        // the next. numberOfRedirects caps redirects at ten, and numberOfBadRequests caps resends
        // of a 400 at five.
        Authentication authentication = null;
        int numberOfRedirects = 0;
        int numberOfBadRequests = 0;
        boolean validConnection = false;
        boolean keepCurrentConnection = false;
        if (!this.doInput) {
            throw new ProtocolException(
                    "Cannot read from URLConnection if doInput=false (call setDoInput(true))");
        }

        while (true) {
            // Fix the Cookie header
            if (this.cookieManager != null) {
                try {
                    String s = this.cookieManager.getCookieStr(this.url);
                    if (s != null && s.length() != 0)
                        this.requestHeaderMap.putHeader("Cookie", s, true);
                } catch (Throwable t) { //Don't let the cookies blow up
                }
            }

            // Fix the Authorization header
            if (this.authenticationManager != null) {
                // applyAuthentication is consulted only while no Authentication is held, so an
                // answer extracted from a 401 later in the loop is not replaced on the next pass.
                if (authentication == null)
                    authentication = this.authenticationManager
                            .applyAuthentication(url);
                if (authentication != null)
                    this.requestHeaderMap.putHeader("Authorization",
                        authentication.getAuthString(), true);
            }

            // Fix the Proxy-Authorization header
            Authentication proxyAuthentication = null;
            // The proxy's stored Authentication goes out as Proxy-Authorization, and
            // pendingProxyAuth stays true until a response other than 401 or 407 clears it.
            if (this.usingProxy()) {
                proxyAuthentication = ((Proxy) connectionRoute)
                        .getAuthentication();
                if (proxyAuthentication != null) {
                    this.requestHeaderMap.putHeader("Proxy-Authorization",
                            proxyAuthentication.getAuthString(), true);
                    this.pendingProxyAuth = true;
                }
            }

            // POST skips the cache entirely. For other methods a fresh cached response is returned
            // at once with no network activity, while a stale entry only adds conditional headers
            // and falls through to the request.
            if (!"POST".equalsIgnoreCase(this.method)) {
                cacheProcessing();
                if (this.httpResponse != null) {
                    this.connected = true;
                    return this.httpResponse.getEntityBody().getInputStream();
                }
            }

            //connect
            if (!keepCurrentConnection) {
                // Unless the previous pass kept the connection for an authentication handshake,
                // the route is resolved again for the current URL and connect is tried. A failed
                // route is marked with status 3. With a PacManager resolver the loop then asks the
                // resolver again. With any other resolver, a proxied failure becomes
                // UnknownHostException for the URL's host and a direct failure is rethrown.
                boolean connectDone = false;
                while (!connectDone) {
                    try {
                        if (this.proxyResolver != null)
                            this.connectionRoute = proxyResolver
                                    .findProxyForUrl(this.url);

                        if (this.connectionRoute instanceof Direct) {
                            URL requestedUrl = this.connectionRoute
                                    .getRequestedUrl();
                            this.host = requestedUrl.getHost();
                            this.port = (requestedUrl.getPort() < 0) ? this
                                    .getDefaultPort() : requestedUrl.getPort();
                        } else if (this.connectionRoute instanceof Indirect) {
                            this.host = ((Indirect) this.connectionRoute)
                                    .getHost();
                            this.port = ((Indirect) this.connectionRoute)
                                    .getPort();
                        } else /* in case connectionRoute==null */{
                            this.host = this.url.getHost();
                            this.port = (this.url.getPort() < 0) ? this
                                    .getDefaultPort() : this.url.getPort();
                        }

                        if (Defs.sysPropertyBoolean("ice.net.debug.all",
                                false)) {
                            Debug
                                    .trace("Trying connection route: "
                                            + (this.connectionRoute != null ? this.connectionRoute
                                                    .toString()
                                                    : "Direct"));
                        }

                        this.connect();

                        if (Defs.sysPropertyBoolean("ice.net.debug.all",
                                false)) {
                            Debug
                                    .trace("Using connection route: "
                                            + (this.connectionRoute != null ? this.connectionRoute
                                                    .toString()
                                                    : "Direct"));
                        }

                        connectDone = true;

                        if (this.connectionRoute != null)
                            this.connectionRoute.setStatus(2); // route worked
                    } catch (ConnectionRouteNotFoundException ex) {
                        // A resolver that can offer no route is reported to the caller as
                        // UnknownHostException for the URL's host.
                        this.connected = false;
                        throw new UnknownHostException(this.url.getHost());
                    } catch (ConnectException ex) {
                        this.connected = false;
                        if (this.connectionRoute != null)
                            this.connectionRoute
                                    .setStatus(3); // route failed

                        if (!(this.proxyResolver instanceof PacManager)) {
                            if (this.usingProxy()) // The proxy failed
                                throw new UnknownHostException(this.url
                                        .getHost());
                            else // The host likely isn't up
                                throw ex;
                        }
                    } catch (NoRouteToHostException ex) {
                        this.connected = false;
                        if (this.connectionRoute != null)
                            this.connectionRoute
                                    .setStatus(3); // route failed

                        if (!(this.proxyResolver instanceof PacManager)) {
                            if (this.usingProxy()) // The proxy failed
                                throw new UnknownHostException(this.url
                                        .getHost());
                            else // The host likely isn't up
                                throw ex;
                        }
                    } catch (UnknownHostException ex) {
                        this.connected = false;
                        if (this.connectionRoute != null)
                            this.connectionRoute
                                    .setStatus(3); // route failed

                        if (!(this.proxyResolver instanceof PacManager)) {
                            if (this.usingProxy()) // The proxy failed
                                throw new UnknownHostException(this.url
                                        .getHost());
                            else // The host likely isn't up
                                throw ex;
                        }
                    } catch (IOException ex) {
                        this.connected = false;
                        if (this.connectionRoute != null)
                            this.connectionRoute
                                    .setStatus(3); // route failed

                        if (!(this.proxyResolver instanceof PacManager)) {
                            if (this.usingProxy()) // The proxy failed
                                throw new UnknownHostException(this.url
                                        .getHost());
                            else // The host likely isn't up
                                throw ex;
                        }
                    } catch (Throwable t) {
                        // Any other Throwable is only logged, and connectDone stays false, so the
                        // route is resolved and connect attempted again.
                        Debug.ex(t);
                    }
                }
            } else {
                // A kept connection serves one pass only; the flag is reset so later passes
                // reconnect as usual.
                keepCurrentConnection = false;
            }

            // httpResponse must already be set by this point. Within this class only
            // parseStatusLine, setResponse and parseHeaderLine assign it outside the cache paths,
            // and the connection manager received this object in connect. The connection's input
            // stream becomes the response's entity body, and the response time is stamped.
            if (this.conn != null) {
                InputStream inputStream = this.conn.getInputStream(this);
                if (inputStream == null)
                    throw new IOException(
                            "unable to get a response from the server");
                this.httpResponse.setEntityBody(new HttpMessage.EntityBody(
                        inputStream));
                this.httpResponse.setResponseTime(System.currentTimeMillis());
                if (Defs.sysPropertyBoolean(
                    "ice.net.debug.responseMessage",
                    false)) {
                    Debug.trace("HTTP response message:\r\n"
                            + this.httpResponse.getMessage(true));
                } else if (Defs.sysPropertyBoolean(
                    "ice.net.debug.responseHeaders", false)
                    || Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
                    Debug.trace("HTTP response to " + this.httpRequest + ":\r\n"
                            + this.httpResponse.getMessage());
                }

                if (Defs.sysPropertyBoolean("ice.net.debug.all", false))
                    Debug
                            .trace("Request-Response latency: "
                                    + (this.httpResponse.getResponseTime() - this.httpRequest
                                            .getRequestTime()) + " ms.");
                // response received
                this.connectionManager.fireHttpURLConnectionEvent(this,
                    3,
                    this.httpRequest, this.httpResponse);

                // When responseCancelled has been set, the exchange ends with an IOException after
                // the response-received event has fired.
                if (this.responseCancelled)
                    throw new IOException("response cancelled");
            }

            // A 403 always throws ForbiddenException. A 404 throws URLNotFoundException unless its
            // first Content-Type value starts with text/html, in which case the error page is
            // handled like any other response.
            if (this.httpResponse.getStatusCode() == 304) //cached information is still fresh
            // i.e. the server has not modified the document.
            // we will load the response from the cache.
            {
                if (this.cachedObject != null) // the 304 is finished: its connection is handed back
                    this.httpResponse.dispose();
                // postCacheProcessing merges the 304's headers into the cached response and makes
                // it the result. Without a cache entry, httpResponse stays the 304 and the loop
                // continues to the checks below.
                this.postCacheProcessing();
                if (this.httpResponse != null) {
                    return this.httpResponse.getEntityBody().getInputStream();
                }
            } else if (this.httpResponse.getStatusCode() == 403)
                throw new ForbiddenException("Server refuses to serve document");
            else if (this.httpResponse.getStatusCode() == 404
                    && (!this.httpResponse.containsHeader("Content-Type") || !this.httpResponse
                            .getFieldValues("Content-Type")[0].startsWith("text/html")))
                throw new URLNotFoundException(
                        "Document not found on server");

            // category is the status class: for example, 302 / 100 = 3. With fallback URLs, any
            // status other than 200, a 3xx or 400 moves on to the next fallback. The URL, route,
            // host and port are switched, the old response's headers cleared and the connection
            // closed.
            int category = this.httpResponse.getStatusCode()
                    / 100;
            // detect incorrect and multiple URLs
            if (this.multipleURLS
                    && this.httpResponse.getStatusCode() != 200
                    && category != 3
                    && this.httpResponse.getStatusCode() != 400
                    && fallbackURLs.size() > 0) {
                this.url = (URL) fallbackURLs.elementAt(0);
                this.fallbackURLs.removeElementAt(0);
                this.httpResponse.clearHeaders();

                if (this.proxyResolver != null) {
                    try {
                        this.connectionRoute = this.proxyResolver
                                .findProxyForUrl(this.url);
                    } catch (Exception e) {
                        Debug.trace(e.toString());
                    }
                }

                if (this.connectionRoute instanceof Direct) {
                    this.host = this.connectionRoute.getRequestedUrl()
                            .getHost();
                    this.port = (this.connectionRoute.getRequestedUrl()
                            .getPort() < 0) ? this.getDefaultPort() : this.connectionRoute
                            .getRequestedUrl().getPort();
                } else if (this.connectionRoute instanceof Indirect) {
                    this.host = ((Indirect) this.connectionRoute).getHost();
                    this.port = ((Indirect) this.connectionRoute).getPort();
                } else /* in case connectionRoute==null */{
                    this.host = this.url.getHost();
                    this.port = (this.url.getPort() < 0) ? this
                            .getDefaultPort() : this.url.getPort();
                }

                // disconnect clears connected, so the next pass makes a fresh connection to the
                // fallback.
                this.disconnect();
            }

            // the proxy accepted the credentials
            if (proxyAuthentication != null
                    && this.httpResponse.getStatusCode() != 407) {
                if (!proxyAuthentication.isConfirmed())
                    proxyAuthentication.setConfirmed(true);

                if (this.httpResponse.getStatusCode() != 401) {
                    // do not reuse this connection
                    if (this.conn instanceof PersistentConnection) {
                        ((PersistentConnection) this.conn).reuseable = false;
                    }

                    // a volatile proxy authentication that has been used
                    // successfully is removed from the Proxy object
                    if (proxyAuthentication.isVolatile())
                        ((Proxy) this.connectionRoute)
                                .setAuthentication(null);

                    this.pendingProxyAuth = false;
                }
            }

            // if this Authentication object resulted in successfully
            // authenticating and completing the request without a 401 response,
            // then mark the Authentication object as confirmed.
            if (authentication != null
                    && this.httpResponse.getStatusCode() != 401) {
                if (!authentication.isConfirmed())
                    authentication.setConfirmed(true);
                // do not reuse this connection
                if (this.conn instanceof PersistentConnection) {
                    ((PersistentConnection) this.conn).reuseable = false;
                }
            }

            // Cookies are extracted from every response the loop reads, including redirects and
            // challenges, and stored against the URL that produced it. This connection is passed
            // along with the URL.
            if (this.cookieManager != null)
                this.cookieManager.extractAllCookies(this.url, this);


            // code starts as the real status but can be rewritten to 301 by an immediate Refresh
            // below, which sends the exchange down the redirect path.
            int code = this.httpResponse.getStatusCode();

            // retry a bad request
            if (code == 400
                    && numberOfBadRequests < 5 && this.getRetry()) {
                // Sent again at most five times per getInputStream call; the sixth 400 is
                // returned.
                numberOfBadRequests++;
                // The headers are cleared, the connection closed and the response dropped, so the
                // next pass sends the same request again.
                this.httpResponse.clearHeaders();
                this.disconnect();
                this.httpResponse = null;
                continue;
            }

            // treat an immediate 'Refresh' header as a redirect
            if (this.connected
                    && this.httpResponse.containsHeader("Refresh")) {
                // A Refresh value such as "0; url=/next" counts as immediate when the number
                // before the semicolon is at most immediateRefreshThreshold, which is 0 unless the
                // system property sets it. So "0; url=/next" becomes a 301 to /next, while "5;
                // url=/next" is returned unchanged. A number that does not parse, such as "0 "
                // with a trailing space, is treated as immediate. The "url=" search ignores case
                // and starts at the semicolon.
                String refreshFieldValue = this.httpResponse
                        .getFieldValues("Refresh")[0];
                int semicolonIndex = refreshFieldValue.indexOf(";");
                if (semicolonIndex != -1) {
                    int urlIndex = refreshFieldValue.toLowerCase().indexOf(
                        "url=", semicolonIndex);
                    if (urlIndex != -1) {
                        boolean immediateRefresh;
                        try {
                            immediateRefresh = (Integer
                                    .parseInt(refreshFieldValue.substring(0,
                                        semicolonIndex)) <= HttpURLConnection.immediateRefreshThreshold);
                        } catch (NumberFormatException ex) {
                            immediateRefresh = true;
                        }

                        if (immediateRefresh) {
                            code = 301;
                            this.httpResponse.putHeader("Location",
                                    refreshFieldValue.substring(urlIndex + 4));
                        }
                    }
                }
            }

            // follow redirections
            if (code >= 300 && code <= 305
                    && code != 304
                    && (this.httpSession == null ? this.redirectsEnabled
                            : this.httpSession.followRedirects)) {
                // Redirects follow codes 300 to 305 except 304, using the session's
                // followRedirects when a session exists and the instance flag otherwise. A missing
                // Location, or a further 3xx after ten followed redirects, ends the loop and
                // returns that 3xx response itself.
                String[] fieldValues = this.httpResponse
                        .getFieldValues("Location");
                String loc = (fieldValues.length > 0) ? fieldValues[0] : null;
                if (loc == null || numberOfRedirects >= 10) // avoid infinite redirections
                {
                    validConnection = true;
                } else {
                    try {
                        URL previousUrl = this.url;
                        try {
                            // encode spaces in the Location value
                            if (loc.indexOf(" ") != -1)
                                loc = encode(loc);
                            // Location is resolved against getURL(), the current URL, so relative
                            // values such as /b or c work; spaces and tabs are encoded first.
                            this.url = new URL(getURL(), loc);
                        } catch (MalformedURLException mue) {
                            // for a badly formatted Location header, resolve it
                            // against the directory of the current URL
                            try {
                                String origin = url.toString();
                                int index = origin.indexOf("?");
                                if (index != -1)
                                    origin = origin.substring(0, index);
                                index = origin.lastIndexOf("/");
                                origin = origin.substring(0, index + 1);
                                String newURL = origin + loc;
                                this.url = new URL(newURL);
                            } catch (Exception ex) {
                                throw mue; //throw original exception, not this one.
                            }
                        }

                        // select a connection route for the new URL
                        if (this.proxyResolver != null) {
                            try {
                                this.connectionRoute = this.proxyResolver
                                        .findProxyForUrl(this.url);
                            } catch (Exception e) {
                                Debug.trace(e.toString());
                            }
                        }

                        if (this.connectionRoute instanceof Direct) {
                            this.host = this.connectionRoute.getRequestedUrl()
                                    .getHost();
                            this.port = (this.connectionRoute
                                    .getRequestedUrl().getPort() < 0) ? this
                                    .getDefaultPort() : this.connectionRoute
                                    .getRequestedUrl().getPort();
                        } else if (this.connectionRoute instanceof Indirect) {
                            this.host = ((Indirect) this.connectionRoute)
                                    .getHost();
                            this.port = ((Indirect) this.connectionRoute)
                                    .getPort();
                        } else /* in case connectionRoute==null */{
                            this.host = this.url.getHost();
                            this.port = (this.url.getPort() < 0) ? this
                                    .getDefaultPort() : this.url.getPort();
                        }

                        // The old connection and response are discarded and the inherited response
                        // fields reset, so the next pass sends a new request to the new location.
                        this.disconnect();
                        this.httpResponse = null;
                        this.responseCode = -1;
                        this.responseMessage = null;

                        // credentials and cookies belong to the original origin only
                        if (!HttpURLConnection.isSameOrigin(previousUrl, this.url)) {
                            authentication = null;
                            this.requestHeaderMap
                                    .removeHeaders("Authorization");
                            this.requestHeaderMap.removeHeaders("Cookie");
                        }

                        // A 301, 302 or 303 turns the request into a GET without the buffered
                        // body, and strips Authorization, Content-Length, Content-Type, Host,
                        // Connection and Cookie. A 300 or 305 keeps the method and body.
                        if (code == 301
                                || code == 302
                                || code == 303) {
                            // switch to GET and drop the request-specific headers
                            this.cachedOutput = null;
                            this.wasPosted = false;
                            this.method = "GET";
                            // prevent persisting Authorization header
                            authentication = null;
                            this.requestHeaderMap
                                    .removeHeaders("Authorization");
                            this.requestHeaderMap
                                    .removeHeaders("Content-Length");
                            this.requestHeaderMap
                                    .removeHeaders("Content-Type");
                            this.requestHeaderMap.removeHeaders("Host");
                            this.requestHeaderMap.removeHeaders("Connection");
                            this.requestHeaderMap.removeHeaders("Cookie");

                        }
                        numberOfRedirects++;
                    } catch (MalformedURLException mue) {
                        validConnection = true; // do not continue
                    }
                }
            } else {
                validConnection = true; // not a redirect --> good connection
            }

            // handle authentication challenges
            if (code != 401
                    && code != 407) {
                if (authentication != null)
                    this.authenticationManager
                            .acknowledgeAuthentication(authentication);
            } else {
                if (this.authenticationManager != null) {
                    // extract Authentication from the response and apply it
                    Authentication challange = null;
                    switch (code) {
                    case 401: {
                        Authentication badAuthentication = authentication;
                        authentication = challange = this.authenticationManager
                                .extractAuthentication(url, this);

                        // Only remove if this was _not_ a stale authentication,
                        // and not a authentication that was recently used.
                        if (badAuthentication != null
                                && !badAuthentication.inProgress()
                                && !badAuthentication.isConfirmed())
                            this.authenticationManager
                                    .removeBadAuthentication(badAuthentication);
                        break;
                    }
                    case 407: {
                        Proxy proxy = (Proxy) this.connectionRoute;
                        Authentication badProxyAuthentication = proxy
                                .getAuthentication();
                        try {
                            proxyAuthentication = challange = this.authenticationManager
                                    .extractAuthentication(new URL(proxy
                                            .getProtocol(), proxy.getHost(),
                                            proxy.getPort(), "/"), this);
                        } catch (MalformedURLException ex) {
                            Debug.ex(ex);
                        }

                        if (proxyAuthentication != null)
                            proxy.setAuthentication(proxyAuthentication);

                        if (badProxyAuthentication != null
                                && !badProxyAuthentication.isConfirmed()
                                && !badProxyAuthentication.inProgress()) {
                            this.authenticationManager
                                    .removeBadAuthentication(badProxyAuthentication);
                            proxy.setAuthentication(proxyAuthentication);
                        }
                        break;
                    }
                    }

                    // An answer that does not give up clears the response and sends the loop round
                    // again. A persistent connection that has not timed out is reinitialised for
                    // reuse, otherwise it is closed. While the answer reports inProgress and the
                    // connection is still up, keepCurrentConnection skips the reconnect so a
                    // multi-step exchange stays on one connection. With no answer, or one that
                    // gives up, the answer is removed and cleared from the Proxy if it was proxy
                    // authentication, and the 401 or 407 is returned.
                    if (challange != null && !challange.giveUp()) {
                        this.httpResponse = null;
                        if (this.conn instanceof PersistentConnection) {
                            PersistentConnection persistentConnection = (PersistentConnection) this.conn;
                            if (!persistentConnection.hasTimedOut()) {
                                persistentConnection.reInit();
                            } else {
                                this.disconnect();
                            }
                        }

                        // keep the current connection while the
                        // authentication handshake is in progress
                        if (this.connected && challange.inProgress()){
                            keepCurrentConnection = true;
                        }
                        // causes us to do everything again (with proper authentication)
                        validConnection = false;
                    } else { // out of luck
                        if (challange != null) {
                            this.authenticationManager
                                    .removeAuthentication(challange);
                            if (challange.isProxyAuth())
                                ((Proxy) this.connectionRoute)
                                        .setAuthentication(null);
                        }
                        validConnection = true;
                    }
                }
            }

            // A 200 ends the loop outright; any other code ends it only when validConnection was
            // set earlier in the pass.
            if (code == 200) {
                validConnection = true; // force loop to end
            }
            if (validConnection) {
                break;
            }
        }

        return (this.httpResponse != null) ? this.httpResponse
                .getEntityBody().getInputStream() : null;
    }

    /**
     * Looks up the current URL in the cache. A fresh entry becomes httpResponse directly, without
     * its Set-Cookie headers, and the caller returns it. A stale entry is kept in cachedObject and
     * turned into a conditional request: its ETag is sent as If-None-Match and its Last-Modified
     * as If-Modified-Since. A 304 answer can then be merged back by postCacheProcessing.
     */
    private void cacheProcessing() {
        CacheManager cache = this.getInstanceCacheManager();
        if (cache != null) {
            this.cachedObject = cache.getCachedObject(this.url, this);
            if (this.cachedObject != null) {
                HttpResponse cachedResponse = this.cachedObject.getResponse();
                if (!this.cachedObject.isFresh()) { // cached information is possibly stale
                    if (Defs.sysPropertyBoolean("ice.net.debug.cache",
                            false)
                            || Defs.sysPropertyBoolean("ice.net.debug.all",
                                    false)) {
                        Debug.trace("Revalidate cached response for: "
                                + this.cachedObject.getURL());
                    }

                    if (cachedResponse.containsHeader("ETag"))
                        this.requestHeaderMap.putHeader("If-None-Match",
                                cachedResponse.getFieldValues("ETag")[0]);
                    // If-Modified-Since serves HTTP/1.0 and HTTP/1.1 alike.
                    if (cachedResponse.containsHeader("Last-Modified")) {
                        this.requestHeaderMap.putHeader(
                            "If-Modified-Since", cachedResponse
                                    .getFieldValues("Last-Modified")[0]);
                    }
                    if (Defs.sysPropertyBoolean(
                        "ice.net.debug.responseHeaders",
                        false)
                            || Defs.sysPropertyBoolean("ice.net.debug.all",
                                    false)) {
                        Debug.trace("Revalidate " + this.url);
                    }
                } else // fresh content in the cache; use it
                {
                    if (Defs.sysPropertyBoolean("ice.net.debug.cache",
                            false)
                            || Defs.sysPropertyBoolean("ice.net.debug.all",
                                    false)) {
                        Debug.trace("Retrieved from the cache: "
                                + this.cachedObject.getURL());
                    }

                    this.httpResponse = this.cachedObject.getResponse();
                    if (this.httpResponse
                            .containsHeader("Set-Cookie"))
                        this.httpResponse
                                .removeHeaders("Set-Cookie"); // remove cookies from responses retrieved from the cache

                    if (Defs.sysPropertyBoolean(
                        "ice.net.debug.responseHeaders",
                        false)
                            || Defs.sysPropertyBoolean("ice.net.debug.all",
                                    false)) {
                        Debug.trace("(Cache) HTTP response:\r\n"
                                + this.httpResponse.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Turns a 304 into the cached response. The entry's request time comes from the request just
     * sent, and its response time from the 304. Each header of the 304 is moved into the cached
     * response, replacing values of the same name. The loop ends because each pass removes the
     * field at index 0. A 304 carrying Date and ETag thus overwrites those two and leaves the
     * other cached headers. Without a cache entry nothing changes.
     */
    private void postCacheProcessing() {
        if (this.cachedObject != null) {
            this.cachedObject.setRequestTime(this.httpRequest.getRequestTime());
            HttpResponse cachedResponse = this.cachedObject.getResponse();
            cachedResponse.setResponseTime(this.httpResponse.getResponseTime());

            // update cache headers
            String fieldName;
            while ((fieldName = this.httpResponse.getFieldName(0)) != null) {
                String fieldValues[] = this.httpResponse
                        .getFieldValues(fieldName);
                this.httpResponse.removeHeaders(fieldName);
                if (cachedResponse.containsHeader(fieldName))
                    cachedResponse.removeHeaders(fieldName);
                for (int i = 0; i < fieldValues.length; i++) {
                    cachedResponse.putHeader(fieldName, fieldValues[i]);
                }
            }

            if (cachedResponse.containsHeader("Set-Cookie"))
                cachedResponse.removeHeaders("Set-Cookie"); // remove all Set-Cookie headers
            // serve it
            if (Defs.sysPropertyBoolean("ice.net.debug.responseHeaders",
                    false)
                    || Defs.sysPropertyBoolean("ice.net.debug.all", false))
                Debug.trace("(Cache) HTTP response:\r\n"
                        + cachedResponse.getMessage());
            this.httpResponse = cachedResponse;
        }
    }

    /**
     * Switches the method to POST and buffers the body in memory; the switch happens even when the
     * call then fails because a response was already read. The connection is made now, but the
     * bytes are sent only when prepareRequest copies cachedOutput into the request's entity body.
     * Repeated calls return the same buffer, so writes accumulate.
     */
    public OutputStream getOutputStream() throws IOException {
        if (!this.doOutput) {
            throw new ProtocolException(
                    "cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
        }

        this.method = "POST";

        if (this.httpResponse != null) {
            throw new ProtocolException(
                    "Cannot write output after reading input.");
        }

        if (!this.connected)
            this.connect();

        if (this.cachedOutput == null)
            this.cachedOutput = new ByteArrayOutputStream();
        this.wasPosted = true;

        return this.cachedOutput;
    }

    /**
     * Returns the body only while connected and after setResponse has recorded a status of 400 or
     * more; after disconnect it returns null.
     */
    public InputStream getErrorStream() {
        if (this.connected && this.returnedError) {
            return this.httpResponse.getEntityBody().getInputStream();
        } else {
            return null;
        }
    }

    /**
     * Runs the full exchange when no response is loaded, so redirects and challenges are already
     * settled when the code is read. An exception from getInputStream propagates.
     */
    public int getResponseCode() throws IOException {
        if (this.httpResponse == null) {
            this.getInputStream();
        }
        return this.httpResponse.getStatusCode();
    }

    public String getResponseMessage() throws IOException {
        if (this.httpResponse == null) {
            this.getInputStream();
        }
        return this.httpResponse.getReasonPhrase();
    }

    /**
     * Builds the HttpRequest for the current state. The request-URI is the file part, except
     * through a non-tunneling proxy for a non-https URL, where the full URL is sent. An empty file
     * gets "/", a leading "?" gets "/" in front, text from "#" on is cut, and spaces and tabs are
     * percent-encoded. The "/" additions and the encoding also rewrite this.url. Host and
     * connection headers follow, then the staged headers and any buffered POST body, and finally
     * the prepared event fires.
     */
    void prepareRequest() {
        String file = url.getFile();
        String requestUri;
        if (!this.usingProxy() || url.getProtocol().equals("https")
                || ((Proxy) this.connectionRoute).isTunneling())
            requestUri = file;
        else
            requestUri = url.toExternalForm();
        if (file.equals("")) {
            // If there is no file for the URL, add "/" to the end of the request and URL
            try {
                url = new URL(url, requestUri += "/");
            } catch (MalformedURLException mue) {
            }
        } else {
            if (file.startsWith("?")) {
                // add a "/" path before a leading "?"
                int index = requestUri.indexOf("?");
                requestUri = requestUri.substring(0, index) + "/"
                        + requestUri.substring(index);
                try {
                    url = new URL(url, requestUri);
                } catch (MalformedURLException mue) { // not likely, ignore
                }
            }
            // If the request field has "#" in it, trim any text that follows the "#"
            int index = requestUri.indexOf("#");
            if (index != -1) {
                requestUri = requestUri.substring(0, index);
            }
        }
        // If the URL has spaces in it, encode them (ex: "%20").
        if (requestUri.indexOf(" ") != -1) {
            requestUri = encode(requestUri);
            try {
                url = new URL(url, requestUri);
            } catch (MalformedURLException mue) { // not likely 
            }
        }
        // set protocol to HTTP Version 1.0 for https requests       
        if (url.getProtocol().equals("https")) {
            // The change is stored in httpVersion, so later requests from this object, even after
            // a redirect back to http, stay on HTTP/1.0.
            this.httpVersion = "HTTP/1.0";
        }

        // Host includes the port whenever the URL has an explicit port other than 80, for example
        // h:8080, and also h:443 for an https URL that spells out 443. No explicit port gives the
        // bare host.
        if (url.getPort() != 80 && url.getPort() >= 0) {
            this.requestHeaderMap.putHeader("Host", url.getHost() + ":"
                    + url.getPort(), true);
        } else {
            this.requestHeaderMap.putHeader("Host", url.getHost(), true);
        }

        // HTTP/1.1 without persistent connections sends Connection: close. With persistence
        // enabled, keep-alive goes on Proxy-Connection when proxied and on Connection otherwise.
        // HTTP/1.0 without persistence sends neither.
        if (!this.httpVersion.equals("HTTP/1.0")
                && !this.connectionManager.arePersistentConnectionsEnabled()) {
            this.requestHeaderMap.putHeader("Connection", "close", true);
        }

        if (this.connectionManager.arePersistentConnectionsEnabled()) {
            if (this.usingProxy()) {
                this.requestHeaderMap.putHeader("Proxy-Connection",
                        "keep-alive", true);
            } else {
                this.requestHeaderMap.putHeader("Connection", "keep-alive",
                        true);
            }
        }

        // Staged headers are copied one by one by index. The body is every byte written to
        // cachedOutput so far.
        httpRequest = new HttpRequest(this.method, requestUri, this.httpVersion);

        // set headers
        int size = this.requestHeaderMap.getSize();
        for (int i = 0; i < size; i++) {
            this.httpRequest.putHeader(this.requestHeaderMap.getFieldName(i),
                this.requestHeaderMap.getFieldValue(i));
        }
        if (this.cachedOutput != null) {
            this.httpRequest.setEntityBody(new HttpMessage.EntityBody(
                    this.cachedOutput.toByteArray()));
        }

        if (Defs
                .sysPropertyBoolean("ice.net.debug.requestMessage",
                        false)) {
            Debug.trace("HTTP request:\r\n"
                    + this.httpRequest.getMessage(true));
        } else if (Defs.sysPropertyBoolean("ice.net.debug.requestHeaders",
                false)
                || Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
            Debug.trace("HTTP request:\r\n" + this.httpRequest.getMessage());
        }
        // request prepared
        this.connectionManager.fireHttpURLConnectionEvent(this,
            1, this.httpRequest);
    }

    /**
     * A cancelled request sends nothing, fires no event and ends the call with an IOException,
     * rather than leaving it to wait for a response. The request time is stamped just
     * before writing. It starts the latency trace and becomes the cache entry's request time on a
     * 304.
     */
    void sendRequest() throws IOException {
        if (!this.requestCancelled)
        {
            this.httpRequest.setRequestTime(System.currentTimeMillis());
            // The bytes from getBytes(), up to getLength(), go out in one write on the
            // connection's output stream, and only then does the sent event fire.
            this.conn.getOutputStream().write(this.httpRequest.getBytes(), 0,
                this.httpRequest.getLength());
            // request sent
            this.connectionManager.fireHttpURLConnectionEvent(this,
                2, this.httpRequest);
        }
        else
            throw new IOException("request cancelled");
    }

    public boolean wasPosted() {
        return this.wasPosted;
    }

    /**
    * Add a cookie object to the store if there are no errors
    *
    * @param documentUrl the document the cookie came in to this URLConnection from
    * @param s cookie string to be added to the store
    **/
    public void addCookie(String documentUrl, String s) {
        // Does nothing without an instance cookie manager. A malformed document URL is logged and
        // the cookie dropped, and a string that Cookie.parseFromString cannot parse is traced and
        // dropped.
        if (Debug.trace)
            Debug.trace("url=" + documentUrl + " str=" + s);
        CookieManager cm = this.getInstanceCookieManager();
        if (cm != null) {
            URL urlObj = null;
            try {
                urlObj = new URL(documentUrl);
            } catch (MalformedURLException ex) {
                if (Debug.ex)
                    Debug.ex(ex);
            }
            // malformed URL exception
            if (urlObj != null) {
                Cookie c = Cookie.parseFromString(urlObj, s);
                if (c != null)
                    cm.addCookie(c);
                else if (Debug.trace)
                    Debug.trace("Error: bad cookie str=" + s);
            } // if urlObj != null
        }
    }

    /**
    * Return a cookie string ready for the HTTP header field
    *
    * @param documentUrl the string to URL as defined by RFC2396
    *
    * @return cookie string ready for the HTTP header field
    **/
    public String getCookieStr(String documentUrl) {
        // Returns null when this instance has no cookie manager or the document URL is malformed.
        CookieManager cm = this.getInstanceCookieManager();
        if (cm != null) {
            URL urlObj = null;
            try {
                urlObj = new URL(documentUrl);
            } catch (MalformedURLException ex) {
                if (Debug.ex)
                    Debug.ex(ex);
            }
            if (urlObj != null) {
                return cm.getCookieStr(urlObj);
            }
        }
        return null;
    }

    private static boolean isSameOrigin(URL a, URL b) {
        if (a == null || b == null)
            return false;
        int portA = (a.getPort() < 0) ? a.getDefaultPort() : a.getPort();
        int portB = (b.getPort() < 0) ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && portA == portB;
    }

    /**
     * Only spaces and tabs are escaped: "a b", with a tab before "c", becomes a%20b%09c. Every
     * other character, including existing % escapes, passes through, and a string without either
     * character is returned as is.
     */
    private static String encode(String requestUri) {
        if (requestUri.indexOf(" ") == -1 && requestUri.indexOf("\t") == -1) {
            return requestUri;
        } else {
            int length = requestUri.length();
            StringBuffer encoded = new StringBuffer(length);
            for (int i = 0; i < length; i++) {
                char ch = requestUri.charAt(i);
                if (ch == '\t') {
                    encoded.append("%09");
                } else if (ch == ' ') {
                    encoded.append("%20");
                } else {
                    encoded.append(ch);
                }
            }
            return encoded.toString();
        }
    }

    /**
     * Tokenizes on "/" with the slashes kept as tokens, so each ".." drops the last three tokens:
     * the slash before it, the segment and the slash before that. For /a/b/../c the tokens held
     * are "/", "a", "/", "b", "/" when ".." arrives. They shrink to "/", "a" and then gain "/",
     * "c", giving /a/c. A ".." with fewer than three tokens before it, as in /../x, throws
     * IOException.
     */
    private static String simplifyPath(String theAddress) throws IOException {
        StringTokenizer st = new StringTokenizer(theAddress, "/", true);
        Vector v = new Vector();
        String s = null;
        int c;
        while (st.hasMoreElements()) {
            s = st.nextToken();
            if ("..".equals(s)) {
                if (v.size() < 3) {
                    throw new IOException("Error simplifying /../ .");
                } else {
                    v.removeElementAt(v.size() - 1);
                    v.removeElementAt(v.size() - 1);
                    v.removeElementAt(v.size() - 1);
                }
            } else {
                v.addElement(s);
            }
        }
        StringBuffer sb = new StringBuffer();
        for (c = 0; c < v.size(); c++) {
            sb.append(v.elementAt(c));
        }
        return sb.toString();

    }
}
