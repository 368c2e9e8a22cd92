package ice.util;

/**
 * A group of settings that can be reset to its defaults.
 */
public interface Settings {

    /** Resets every setting to its default value. */
    void resetToDefault();
}
