package ice.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * An HTTP message: a start line, header fields and an entity body.
 */
public abstract class HttpMessage implements Cloneable, Serializable {

    private String httpVersion;
    private HeaderMap headers = new HeaderMap();
    private EntityBody entityBody;

    /**
     * Creates a message of an HTTP version.
     * @param httpVersion the version, e.g. "HTTP/1.1".
     */
    protected HttpMessage(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    /**
     * Returns the start line, without its line end.
     * @return the start line.
     */
    protected abstract String getStartLine();

    /**
     * Appends a header field.
     * @param fieldName the field name.
     * @param fieldValue the field value.
     */
    public void putHeader(String fieldName, String fieldValue) {
        headers.putHeader(fieldName, fieldValue);
    }

    /**
     * Removes every header field of a name.
     * @param fieldName the field name.
     */
    public void removeHeaders(String fieldName) {
        headers.removeHeaders(fieldName);
    }

    /** Removes every header field. */
    public void clearHeaders() {
        headers = new HeaderMap();
    }

    /**
     * Returns whether a header field of a name is present.
     * @param fieldName the field name.
     * @return <code>true</code> if present.
     */
    public boolean containsHeader(String fieldName) {
        return headers.containsFieldName(fieldName);
    }

    /**
     * Returns the values of the header fields of a name.
     * @param fieldName the field name.
     * @return the values; empty, never <code>null</code>.
     */
    public String[] getFieldValues(String fieldName) {
        return headers.getFieldValues(fieldName);
    }

    /**
     * Returns the name of a header field by position.
     * @param index the position.
     * @return the name, or <code>null</code> when out of range.
     */
    public String getFieldName(int index) {
        return headers.getFieldName(index);
    }

    /**
     * Returns the value of a header field by position.
     * @param index the position.
     * @return the value, or <code>null</code> when out of range.
     */
    public String getFieldValue(int index) {
        return headers.getFieldValue(index);
    }

    /**
     * Returns the number of header fields.
     * @return the number of header fields.
     */
    public int getHeaderCount() {
        return headers.getSize();
    }

    /**
     * Returns the HTTP version.
     * @return the version, e.g. "HTTP/1.1".
     */
    public String getHttpVersion() {
        return httpVersion;
    }

    /**
     * Returns the entity body.
     * @return the body, or <code>null</code>.
     */
    public EntityBody getEntityBody() {
        return entityBody;
    }

    /**
     * Sets the entity body.
     * @param entityBody the body.
     */
    public void setEntityBody(EntityBody entityBody) {
        this.entityBody = entityBody;
    }

    /**
     * Returns the start line and the header lines, for traces.
     * @return the message head.
     */
    public String getMessage() {
        return getMessage(false);
    }

    /**
     * Returns the start line and the header lines, and the body when asked for and held as bytes.
     * @param withBody whether to add a body held as bytes.
     * @return the message text.
     */
    public String getMessage(boolean withBody) {
        StringBuffer message = new StringBuffer(getStartLine()).append("\r\n");
        for (int i = 0; i < headers.getSize(); i++)
            message.append(headers.getFieldName(i)).append(": ").append(headers.getFieldValue(i)).append("\r\n");
        message.append("\r\n");
        if (withBody && entityBody != null && entityBody.bytes != null)
            message.append(new String(entityBody.bytes, java.nio.charset.StandardCharsets.ISO_8859_1));
        return message.toString();
    }

    /**
     * Returns a copy with its own header fields; the body is shared.
     * @return the copy.
     */
    public Object clone() {
        try {
            HttpMessage copy = (HttpMessage) super.clone();
            copy.headers = (HeaderMap) headers.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    public String toString() {
        return getStartLine();
    }

    /**
     * The body of a message: a live stream, which is not serialized, or bytes.
     */
    public static class EntityBody implements Serializable {

        private transient InputStream inputStream;
        final byte[] bytes;

        /**
         * Creates a live body read from a stream.
         * @param inputStream the stream.
         */
        public EntityBody(InputStream inputStream) {
            this.inputStream = inputStream;
            this.bytes = null;
        }

        /**
         * Creates a body held as bytes.
         * @param bytes the body.
         */
        public EntityBody(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Returns the live stream, or a new stream over the bytes.
         * @return the body's stream.
         */
        public InputStream getInputStream() {
            return (bytes != null) ? new ByteArrayInputStream(bytes) : inputStream;
        }

        void close() throws IOException {
            if (inputStream != null)
                inputStream.close();
        }
    }
}
