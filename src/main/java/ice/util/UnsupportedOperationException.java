package ice.util;

/**
 * Thrown by operations that are no longer supported.
 */
public class UnsupportedOperationException extends java.lang.UnsupportedOperationException {

    /** Creates the exception without a message. */
    public UnsupportedOperationException() {
        super();
    }
}
