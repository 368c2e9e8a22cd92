package ice.util.security;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Runs code as a privileged action.
 */
public class SecurityKit {

    /**
     * Runs boxed code as a privileged action and returns its result.
     * @param boxed the code to run.
     * @return the code's result.
     */
    @SuppressWarnings("removal")
    public static Object doPrivileged(final BoxedCode boxed) {
        return AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return boxed.run();
            }
        });
    }
}
