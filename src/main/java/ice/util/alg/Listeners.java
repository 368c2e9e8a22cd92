package ice.util.alg;

/**
 * Keeps a set of listeners in one field: <code>null</code> for none, the listener itself for one,
 * and an <code>Object[]</code> for two or more. Each call returns the new set, which replaces the
 * caller's field.
 */
public class Listeners {

    /**
     * Adds a listener to a set.
     * @param set the current set.
     * @param listener the listener to add.
     * @return the new set.
     */
    public static Object add(Object set, Object listener) {
        if (set == null)
            return listener;
        if (!(set instanceof Object[]))
            return new Object[] { set, listener };
        Object[] old = (Object[]) set;
        Object[] grown = new Object[old.length + 1];
        System.arraycopy(old, 0, grown, 0, old.length);
        grown[old.length] = listener;
        return grown;
    }

    /**
     * Removes the first occurrence of a listener from a set.
     * @param set the current set.
     * @param listener the listener to remove.
     * @return the new set.
     */
    public static Object remove(Object set, Object listener) {
        if (set == null || set == listener)
            return null;
        if (!(set instanceof Object[]))
            return set;
        Object[] old = (Object[]) set;
        for (int i = 0; i < old.length; i++) {
            if (old[i] == listener) {
                if (old.length == 2)
                    return old[1 - i];
                Object[] shrunk = new Object[old.length - 1];
                System.arraycopy(old, 0, shrunk, 0, i);
                System.arraycopy(old, i + 1, shrunk, i, old.length - i - 1);
                return shrunk;
            }
        }
        return set;
    }
}
