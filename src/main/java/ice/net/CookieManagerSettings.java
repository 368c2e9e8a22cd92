package ice.net;

import ice.util.Defs;
import ice.util.Settings;

import java.io.Serializable;

/**
 * Cookie manager settings
 */
public class CookieManagerSettings implements Serializable, Settings
{
    /**
     * This system property determines whether a cookie's expiration date
     * should include a two hour buffer.
     */
    private static final String
        COOKIE_EXPIRATION_BUFFER_ENABLED_KEY =
            "ice.net.cookieExpirationBufferEnabled";

    /**
     * By default, a cookie's expiration date should not include a two hour
     * buffer.
     */
    private static final boolean COOKIE_EXPIRATION_BUFFER_ENABLED_DEFAULT = false;

    /**
     * This system property determines whether private cookies should
     * be persisted to disk.
     */
    private static final String PERSIST_PRIVATE_COOKIES_KEY =
        "ice.net.persistPrivateCookies";

    /**
     * By default, private cookies should be persisted to disk.
     */
    private static final boolean PERSIST_PRIVATE_COOKIES_DEFAULT = true;

    /**
     * If true, a cookie's expiration information will include a two hour buffer.
     */
    private boolean cookieExpirationBufferEnabled;

    /**
     * If true, private cookies will be persisted to disk.
     */
    private boolean persistPrivateCookies;

    /**
     * Constructs a new cookie manager settings object initialized to the system
     * properties.
     */
    public CookieManagerSettings() {
        // Values are read from system properties once. Later property changes reach this object
        // only through resetToDefault.
        initialize();
    }

    /**
     * Returns true if this CookieManagerSettings object is equal to the
     * specified Object.  This returns true if the Object is a CookieManagerSettings and the
     * individual properties are the same.
     *
     * @param object the Object to be compared for equality with this
     * CookieManagerSettings.
     * @return true if the specified Object is equal to this CookieManagerSettings.
     */
    public boolean equals( Object object ) {
        // Compares only the two flags. Any other object, including null, is unequal.
        return object instanceof CookieManagerSettings
            && ((CookieManagerSettings)object).cookieExpirationBufferEnabled == cookieExpirationBufferEnabled
            && ((CookieManagerSettings)object).persistPrivateCookies == persistPrivateCookies;
    }

    /**
     * Returns a hash code built from the two flags that equals compares.
     *
     * @return a hash code for these cookie manager settings.
     */
    public int hashCode() {
        return (cookieExpirationBufferEnabled ? 1 : 0) + (persistPrivateCookies ? 2 : 0);
    }

    /**
     * Returns true if a cookie's expiration information will include a two hour
     * buffer.
     *
     * @return true if a cookie's expiration information will include a two
     * hour buffer; false otherwise.
     */
    public boolean isCookieExpirationBufferEnabled() {
        return cookieExpirationBufferEnabled;
    }

    /**
     * Returns the default value for the system property that determines if
     * a cookie's expiration should include a two hour buffer.
     *
     * @return true if the system property that determine's whether a cookie's
     * expiration should include two hour buffer is true; false otherwise.
     */
    public static boolean isDefaultCookieExpirationBufferEnabled() {
        // An unset property yields false, the COOKIE_EXPIRATION_BUFFER_ENABLED_DEFAULT value.
        return Defs.sysPropertyBoolean(
            COOKIE_EXPIRATION_BUFFER_ENABLED_KEY,
            COOKIE_EXPIRATION_BUFFER_ENABLED_DEFAULT
        );
    }

    /**
     * Resets the cookie manager settings to the system property values.
     */
    public void resetToDefault() {
        // Discards values set through the instance setters and re-reads the current system
        // properties.
        initialize();
    }

    /**
     * If true, a cookie's expiration information will include a two hour
     * buffer.
     *
     * @param cookieExpirationBufferEnabled if true, a cookie's expiration
     * information will include a two hour buffer; false otherwise.
     */
    public void setCookieExpirationBufferEnabled(
         boolean cookieExpirationBufferEnabled
    ) {
        this.cookieExpirationBufferEnabled = cookieExpirationBufferEnabled;
    }

    /**
     * Sets the default for whether a cookie's expiration information will
     * include a two hour buffer.
     *
     * @param cookieExpirationBufferEnabled if true, a cookie's expiration
     * information will include a two hour buffer; false otherwise.
     */
    public static void setDefaultCookieExpirationBufferEnabled(
         boolean cookieExpirationBufferEnabled
    ) {
        // Writes "true" or "false" to the system property. This affects settings objects
        // constructed or reset afterwards, not existing ones.
        Defs.setSystemProperty(
            COOKIE_EXPIRATION_BUFFER_ENABLED_KEY,
            new Boolean( cookieExpirationBufferEnabled ).toString()
        );
    }

    /**
     * Sets the default for whether private cookies will be persisted to disk.
     *
     * @param persistPrivateCookies if true, private cookies will be
     * persisted to disk; false if they shall not be persisted.
     */
    public static void setDefaultPersistPrivateCookies(
        boolean persistPrivateCookies
    ) {
        // Like the expiration default, this changes only settings constructed or reset after the
        // call.
        Defs.setSystemProperty(
            PERSIST_PRIVATE_COOKIES_KEY,
            new Boolean( persistPrivateCookies ).toString()
        );
    }

    /**
     * If true, private cookies will be persisted to disk.
     *
     * @param persistPrivateCookies if true, private cookies will be
     * persisted to disk; false if they shall not be persisted.
     */
    public void setPersistPrivateCookies( boolean persistPrivateCookies ) {
        this.persistPrivateCookies = persistPrivateCookies;
    }

    /**
     * Returns the default for whether private cookies should be persisted
     * to disk.
     *
     * @return true if private cookies should be persisted to disk.
     */
    public static boolean shouldDefaultPersistPrivateCookies() {
        // An unset property yields true, so private cookies are persisted unless this is
        // configured otherwise.
        return Defs.sysPropertyBoolean(
            PERSIST_PRIVATE_COOKIES_KEY,
            PERSIST_PRIVATE_COOKIES_DEFAULT
        );
    }

    /**
     * Returns true if private cookies should be persisted to disk.
     *
     * @return true if private cookies should be persisted to disk.
     */
    public boolean shouldPersistPrivateCookies() {
        return persistPrivateCookies;
    }

    /**
     * Returns a string representation of these cookie manager settings.
     * 
     * @return a string representation of these cookie manager settings.
     */
    public String toString() {
        return "CookieManagerSettings"
               + " [cookieExpirationBufferEnabled: " + cookieExpirationBufferEnabled
               + ", " + "persistPrivateCookies: " + persistPrivateCookies
               + "]";
    }

    /**
     * Initializes the cookie manager settings to the system property values.
     */
    private void initialize() {
        // Each flag comes from its own system property, falling back to the constants above.
        cookieExpirationBufferEnabled = isDefaultCookieExpirationBufferEnabled();
        persistPrivateCookies = shouldDefaultPersistPrivateCookies();
    }
}
