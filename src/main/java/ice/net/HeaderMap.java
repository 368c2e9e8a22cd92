package ice.net;

import java.io.Serializable;

/**
* Map of HTTP headers.
* A key is a header field name and the value is a header field value.
*/
public class HeaderMap extends ice.util.net.HeaderMap implements Cloneable, Serializable {

    /**
    * Default size of the map.
    */
    private static final int DEFAULT_INITIAL_CAPACITY = 10;

    /**
    * Create an empty map.
    */
    public HeaderMap() {
        // Starts with a default capacity of 10 entries.
        super(DEFAULT_INITIAL_CAPACITY);
    }

    /**
    * Create an empty map of a given size.
    * @param initialCapacity initial capacity of the map.
    * @exception IllegalArgumentException if <CODE>initialCapacity</CODE> is invalid.
    */
    public HeaderMap(int initialCapacity) throws IllegalArgumentException {
        // The capacity is checked by the superclass constructor.
        super(initialCapacity);
    }

    /**
    * Represents header key/value pair.
    */
    public static class Header extends ice.util.net.HeaderMap.Header implements Cloneable, Serializable {

        /**
        * Create a new header key/value pair.
        * @param fieldName header field name.
        * @param fieldValue header field value.
        */
        public Header(String fieldName, String fieldValue) {
            // Both values go unchanged to the superclass. This class only adds the Cloneable and
            // Serializable declarations.
            super(fieldName, fieldValue);
        }

    }

}
