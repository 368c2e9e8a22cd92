package ice.util.security;

/**
 * Carries a checked exception out of code that may throw only unchecked ones.
 */
public class ProxyException extends RuntimeException {

    private final Throwable target;

    /**
     * Wraps a throwable.
     * @param target the throwable carried.
     */
    public ProxyException(Throwable target) {
        super(target);
        this.target = target;
    }

    /**
     * Returns the throwable carried.
     * @return the carried throwable.
     */
    public Throwable getTarget() {
        return target;
    }
}
