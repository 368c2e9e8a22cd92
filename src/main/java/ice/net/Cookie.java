package ice.net;

import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A cookie received in a Set-Cookie header. The {@link CookieManager} stores, matches and
 * persists these; it reads the package fields directly.
 */
public class Cookie implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The cookie name, trimmed and never empty for a parsed cookie.
     */
    String name;

    /**
     * The cookie value, trimmed and possibly empty; it is sent back exactly as stored.
     */
    String value;

    /**
     * The domain the cookie applies to: the Domain attribute in lower case (a leading dot is
     * kept), or the host of the URL the cookie came from.
     */
    String domain;

    /**
     * The path the cookie applies to; never null for a parsed cookie.
     */
    String path;

    /**
     * The expiry time, or null for a session cookie.
     */
    Date expires;

    /**
     * True when the cookie may only be sent over a secure connection.
     */
    boolean secure;

    /**
     * True when the response carrying the cookie was private or not to be cached.
     */
    boolean privateCookie;

    /**
     * The number of times the cookie was sent, for statistics.
     */
    int useCount;

    /**
     * Parses the value of a Set-Cookie header. The value is split on ';' only, so the comma in
     * an Expires date does no harm. The first part must be a name=value pair; the others are
     * attributes whose names compare without case: Expires, Max-Age (which wins over Expires),
     * Domain, Path and Secure. Other attributes, and an Expires or Max-Age value that cannot be
     * parsed, are ignored.
     * <p>
     * The domain defaults to the host of the URL, and the path to the URL's path up to but not
     * including its last '/', or "/" when nothing is left.
     *
     * @param url the URL the header came from, used for the default domain and path.
     * @param setCookieValue the value of the Set-Cookie header.
     * @return the cookie, or <code>null</code> when there is no name=value pair or the name is
     * empty.
     */
    public static Cookie parseFromString(URL url, String setCookieValue) {
        if (setCookieValue == null) {
            return null;
        }

        String[] _parts = setCookieValue.split(";");
        if (_parts.length == 0) {
            return null;
        }

        int _equals = _parts[0].indexOf('=');
        if (_equals == -1) {
            return null;
        }
        String _name = _parts[0].substring(0, _equals).trim();
        if (_name.length() == 0) {
            return null;
        }

        Cookie _cookie = new Cookie();
        _cookie.name = _name;
        _cookie.value = _parts[0].substring(_equals + 1).trim();

        String _domain = null;
        String _path = null;
        boolean _hasMaxAge = false;
        long _maxAge = 0;

        for (int i = 1; i < _parts.length; i++) {
            String _part = _parts[i];
            int _eq = _part.indexOf('=');
            String _attrName = (_eq == -1 ? _part : _part.substring(0, _eq)).trim();
            String _attrValue = (_eq == -1 ? "" : _part.substring(_eq + 1)).trim();

            if (_attrName.equalsIgnoreCase("expires")) {
                // "yy" reads exactly two digits relative to the current century and any other
                // digit count literally, so these two patterns cover 2- and 4-digit years in
                // both the Netscape (dashes) and the RFC 1123 (spaces) forms. A new format per
                // call, because SimpleDateFormat is not thread-safe.
                String[] _patterns = {
                    "EEE, dd-MMM-yy HH:mm:ss zzz",
                    "EEE, dd MMM yy HH:mm:ss zzz"
                };
                for (int j = 0; j < _patterns.length; j++) {
                    SimpleDateFormat _format = new SimpleDateFormat(_patterns[j], Locale.US);
                    _format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    try {
                        _cookie.expires = _format.parse(_attrValue);
                        break;
                    } catch (ParseException e) {
                        // Try the next form; an unparsable date is ignored.
                    }
                }
            } else if (_attrName.equalsIgnoreCase("max-age")) {
                try {
                    _maxAge = Long.parseLong(_attrValue);
                    _hasMaxAge = true;
                } catch (NumberFormatException e) {
                    // Not a number: ignored.
                }
            } else if (_attrName.equalsIgnoreCase("domain")) {
                if (_attrValue.length() != 0) {
                    _domain = _attrValue.toLowerCase(Locale.US);
                }
            } else if (_attrName.equalsIgnoreCase("path")) {
                if (_attrValue.length() != 0) {
                    _path = _attrValue;
                }
            } else if (_attrName.equalsIgnoreCase("secure")) {
                _cookie.secure = true;
            }
        }

        if (_hasMaxAge) {
            // Bounded so that the millisecond sum cannot overflow.
            long _limit = Long.MAX_VALUE / 4000;
            long _seconds = Math.max(-_limit, Math.min(_limit, _maxAge));
            long _time = System.currentTimeMillis() + _seconds * 1000;
            if (_seconds <= 0) {
                // Already expired: one millisecond back so that isExpired() holds at once.
                _time--;
            }
            _cookie.expires = new Date(_time);
        }

        if (_domain == null) {
            String _host = (url == null) ? null : url.getHost();
            _domain = (_host == null) ? "" : _host;
        }
        _cookie.domain = _domain;

        if (_path == null) {
            String _urlPath = (url == null) ? null : url.getPath();
            int _slash = (_urlPath == null) ? -1 : _urlPath.lastIndexOf('/');
            _path = (_slash <= 0) ? "/" : _urlPath.substring(0, _slash);
        }
        _cookie.path = _path;

        return _cookie;
    }

    /**
     * Returns the cookie name.
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the cookie value.
     * @return the value, possibly empty.
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the domain the cookie applies to.
     * @return the domain, with a leading dot when the server gave one.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Returns the path the cookie applies to.
     * @return the path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Tells whether the cookie may only be sent over a secure connection.
     * @return <code>true</code> when the Secure attribute was given.
     */
    public boolean getSecure() {
        return secure;
    }

    /**
     * Returns the size counted against the cookie manager's limits.
     * @return the length of the name plus the length of the value.
     */
    public int size() {
        return name.length() + value.length();
    }

    /**
     * Tells whether the cookie is private.
     * @return <code>true</code> when the cookie came with a private or no-cache response.
     */
    public boolean isPrivate() {
        return privateCookie;
    }

    /**
     * Marks the cookie as private or not.
     * @param isPrivate <code>true</code> to mark the cookie private.
     */
    public void setPrivate(boolean isPrivate) {
        privateCookie = isPrivate;
    }

    /**
     * Tells whether the cookie lives only for the session.
     * @return <code>true</code> when the cookie has no expiry time.
     */
    public boolean isSessionCookie() {
        return expires == null;
    }

    /**
     * Tells whether the cookie has expired.
     * @return <code>true</code> when an expiry time is set and lies in the past.
     */
    public boolean isExpired() {
        return expires != null && expires.before(new Date());
    }

    /**
     * Counts one more use of the cookie, for statistics.
     */
    public void use() {
        useCount++;
    }

    /**
     * Returns "name=value" followed by the attributes, for traces.
     */
    public String toString() {
        StringBuffer _buffer = new StringBuffer();
        _buffer.append(name).append('=').append(value);
        _buffer.append("; Domain=").append(domain);
        _buffer.append("; Path=").append(path);
        if (expires != null) {
            SimpleDateFormat _format =
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            _format.setTimeZone(TimeZone.getTimeZone("GMT"));
            _buffer.append("; Expires=").append(_format.format(expires));
        }
        if (secure) {
            _buffer.append("; Secure");
        }
        return _buffer.toString();
    }
}
