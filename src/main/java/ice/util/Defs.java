package ice.util;

/**
 * Access to system properties that tolerates a security manager refusing it.
 */
public class Defs {

    /**
     * Returns a system property.
     * @param key the property name.
     * @return its value, or <code>null</code> when unset or not readable.
     */
    public static String sysProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (SecurityException ex) {
            return null;
        }
    }

    /**
     * Returns a system property or a default.
     * @param key the property name.
     * @param def the value returned when the property is unset or not readable.
     * @return the property's value or <code>def</code>.
     */
    public static String sysProperty(String key, String def) {
        String value = sysProperty(key);
        return (value != null) ? value : def;
    }

    /**
     * Returns a boolean system property: "true" or "false" in any case, else the default.
     * @param key the property name.
     * @param def the default.
     * @return the property's value or <code>def</code>.
     */
    public static boolean sysPropertyBoolean(String key, boolean def) {
        String value = sysProperty(key);
        if ("true".equalsIgnoreCase(value))
            return true;
        if ("false".equalsIgnoreCase(value))
            return false;
        return def;
    }

    /**
     * Returns an integer system property, or the default when it is unset or unparsable.
     * @param key the property name.
     * @param def the default.
     * @return the property's value or <code>def</code>.
     */
    public static int sysPropertyInt(String key, int def) {
        String value = sysProperty(key);
        if (value == null)
            return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * Sets a system property, ignoring a security manager's refusal.
     * @param key the property name.
     * @param value the new value.
     */
    public static void setSystemProperty(String key, String value) {
        try {
            System.setProperty(key, value);
        } catch (SecurityException ex) {
            ice.debug.Debug.ex(ex);
        }
    }
}
