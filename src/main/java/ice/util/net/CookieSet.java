package ice.util.net;

/**
 * A store that takes cookies for a document and gives back the cookie string for it.
 */
public interface CookieSet {

    /**
     * Adds a cookie received for a document.
     * @param documentUrl the document's URL.
     * @param cookie the Set-Cookie value.
     */
    void addCookie(String documentUrl, String cookie);

    /**
     * Returns the cookie string to send with a request for a document.
     * @param documentUrl the document's URL.
     * @return the value of the Cookie header, or <code>null</code>.
     */
    String getCookieStr(String documentUrl);
}
