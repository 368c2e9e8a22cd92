package ice.net.pac;

/**
 * Thrown by {@link PacManager} when no usable route is left for a URL.
 */
public class ConnectionRouteNotFoundException extends Exception {

    /**
     * Creates the exception.
     * @param message what was not found, and why.
     */
    public ConnectionRouteNotFoundException(String message) {
        super(message);
    }
}
