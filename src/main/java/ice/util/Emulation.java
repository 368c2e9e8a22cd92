package ice.util;

/**
 * Identity the library presents to servers.
 */
public class Emulation {

    /** User-Agent sent when the http.agent system property is not set. */
    private static final String DEFAULT_USER_AGENT = ice.net.HttpURLConnection.PRODUCT_NAME;

    /**
     * Returns the User-Agent value: the <code>http.agent</code> system property when set, else a
     * plain default.
     * @return the User-Agent value.
     */
    public static String getEmulatedUserAgent() {
        return Defs.sysProperty("http.agent", DEFAULT_USER_AGENT);
    }
}
