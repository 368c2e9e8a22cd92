package ice.util.security;

/**
 * Code to be run with privileges by {@link SecurityKit#doPrivileged(BoxedCode)}.
 */
public interface BoxedCode {

    /**
     * Runs the code.
     * @return its result.
     */
    Object run();
}
