package ice.debug;

/**
 * Tracing used throughout the library. Callers guard their traces with their own
 * <code>ice.net.debug.*</code> system properties, so the methods here always write.
 */
public class Debug {

    /** Set by a caller to ask for general traces; callers test it before building a message. */
    public static boolean trace = false;

    /** Set by a caller to ask for stack traces of caught exceptions. */
    public static boolean ex = false;

    /**
     * Writes one trace line to System.err.
     * @param message the line to write.
     */
    public static void trace(String message) {
        System.err.println("[ice] " + message);
    }

    /**
     * Writes a message to System.err as it is, without a prefix.
     * @param message the text to write.
     */
    public static void traceAsIs(String message) {
        System.err.println(message);
    }

    /**
     * Prints the stack trace of a caught throwable to System.err.
     * @param throwable the throwable to print.
     */
    public static void ex(Throwable throwable) {
        throwable.printStackTrace(System.err);
    }
}
