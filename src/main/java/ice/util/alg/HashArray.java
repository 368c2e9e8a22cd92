package ice.util.alg;

import java.io.Serializable;
import java.util.Vector;

/**
 * A map that keeps its entries in insertion order. Putting an existing key replaces its value in
 * place.
 */
public class HashArray implements Serializable {

    private final Vector entries = new Vector();

    /**
     * Puts a value under a key.
     * @param key the key.
     * @param value the value.
     */
    public synchronized void put(Object key, Object value) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = (Entry) entries.elementAt(i);
            if (entry.key.equals(key)) {
                entry.value = value;
                return;
            }
        }
        entries.addElement(new Entry(key, value));
    }

    /**
     * Returns the entries in insertion order.
     * @return a new array of the entries.
     */
    public synchronized Entry[] getEntries() {
        Entry[] result = new Entry[entries.size()];
        entries.copyInto(result);
        return result;
    }

    /**
     * One key and its value.
     */
    public static class Entry implements Serializable {

        private final Object key;

        /** The value held under the key. */
        public Object value;

        Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the key.
         * @return the key.
         */
        public Object key() {
            return key;
        }
    }
}
