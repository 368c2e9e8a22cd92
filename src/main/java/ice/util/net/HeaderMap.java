package ice.util.net;

import java.io.Serializable;
import java.util.Vector;

/**
 * Ordered multimap of header fields. Field names compare without regard to case, so a field sent
 * as "Content-length" answers a lookup for "Content-Length".
 */
public class HeaderMap implements Cloneable, Serializable {

    private Vector headers;

    /**
     * Creates an empty map.
     */
    public HeaderMap() {
        this(10);
    }

    /**
     * Creates an empty map of a given capacity.
     * @param initialCapacity initial capacity of the map.
     * @exception IllegalArgumentException if <code>initialCapacity</code> is negative.
     */
    public HeaderMap(int initialCapacity) throws IllegalArgumentException {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("initialCapacity < 0");
        headers = new Vector(initialCapacity);
    }

    /**
     * Appends a field.
     * @param fieldName the field name.
     * @param fieldValue the field value.
     */
    public void putHeader(String fieldName, String fieldValue) {
        putHeader(fieldName, fieldValue, false);
    }

    /**
     * Appends a field, first removing every field of that name when <code>replace</code> is set.
     * @param fieldName the field name.
     * @param fieldValue the field value.
     * @param replace whether fields of the same name are removed first.
     */
    public synchronized void putHeader(String fieldName, String fieldValue, boolean replace) {
        if (replace)
            removeHeaders(fieldName);
        headers.addElement(new Header(fieldName, fieldValue));
    }

    /**
     * Removes every field of a name.
     * @param fieldName the field name.
     */
    public synchronized void removeHeaders(String fieldName) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (((Header) headers.elementAt(i)).fieldName.equalsIgnoreCase(fieldName))
                headers.removeElementAt(i);
        }
    }

    /**
     * Returns the values of every field of a name, in order.
     * @param fieldName the field name.
     * @return the values; empty, never <code>null</code>.
     */
    public synchronized String[] getFieldValues(String fieldName) {
        Vector values = new Vector();
        for (int i = 0; i < headers.size(); i++) {
            Header header = (Header) headers.elementAt(i);
            if (header.fieldName.equalsIgnoreCase(fieldName))
                values.addElement(header.fieldValue);
        }
        String[] result = new String[values.size()];
        values.copyInto(result);
        return result;
    }

    /**
     * Returns whether a field of a name is present.
     * @param fieldName the field name.
     * @return <code>true</code> if at least one field has that name.
     */
    public boolean containsFieldName(String fieldName) {
        return getFieldValues(fieldName).length > 0;
    }

    /**
     * Returns the number of fields.
     * @return the number of fields.
     */
    public int getSize() {
        return headers.size();
    }

    /**
     * Returns the name of a field by position.
     * @param index the position.
     * @return the name, or <code>null</code> when the position is out of range.
     */
    public synchronized String getFieldName(int index) {
        return (index >= 0 && index < headers.size()) ? ((Header) headers.elementAt(index)).fieldName : null;
    }

    /**
     * Returns the value of a field by position.
     * @param index the position.
     * @return the value, or <code>null</code> when the position is out of range.
     */
    public synchronized String getFieldValue(int index) {
        return (index >= 0 && index < headers.size()) ? ((Header) headers.elementAt(index)).fieldValue : null;
    }

    /**
     * Returns a copy holding the same fields; changes to either map do not reach the other.
     * @return the copy.
     */
    public synchronized Object clone() {
        try {
            HeaderMap copy = (HeaderMap) super.clone();
            copy.headers = (Vector) headers.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    /**
     * One header field.
     */
    public static class Header implements Cloneable, Serializable {

        final String fieldName;
        final String fieldValue;

        /**
         * Creates a field.
         * @param fieldName header field name.
         * @param fieldValue header field value.
         */
        public Header(String fieldName, String fieldValue) {
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }
    }
}
