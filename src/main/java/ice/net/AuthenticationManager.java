package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answers 401 and 407 challenges with Basic credentials from
 * <code>java.net.Authenticator</code>, and keeps the credentials it made.
 */
public class AuthenticationManager {

    /** Attempts for one protection space before giving up. */
    private static final int MAX_ATTEMPTS = 3;

    private final Vector authentications = new Vector();

    /** Attempts since the last success, by protection space. */
    private final Hashtable attempts = new Hashtable();

    /**
     * Returns kept server credentials whose host, port and path prefix cover a URL.
     * @param url the URL.
     * @return the credentials, or <code>null</code>.
     */
    public synchronized Authentication applyAuthentication(URL url) {
        for (int i = 0; i < authentications.size(); i++) {
            Authentication authentication = (Authentication) authentications.elementAt(i);
            if (!authentication.isProxyAuth()
                    && authentication.covers(url.getHost(), port(url), url.getPath()))
                return authentication;
        }
        return null;
    }

    /**
     * Reads the Basic challenge of a connection's 401 or 407 response, asks
     * <code>java.net.Authenticator</code> for credentials and keeps them.
     * @param url the URL challenged: the server's, or the proxy's for a 407.
     * @param httpUrlConnection the connection holding the response.
     * @return the new credentials, or <code>null</code> without a Basic challenge or credentials.
     */
    public synchronized Authentication extractAuthentication(URL url, HttpURLConnection httpUrlConnection) {
        HttpResponse response = httpUrlConnection.getResponse();
        boolean proxyAuth = response.getStatusCode() == 407;
        String[] challenges = response.getFieldValues(proxyAuth ? "Proxy-Authenticate" : "WWW-Authenticate");
        String realm = null;
        for (int i = 0; i < challenges.length && realm == null; i++) {
            if (challenges[i].trim().regionMatches(true, 0, "Basic", 0, 5))
                realm = realmOf(challenges[i]);
        }
        if (realm == null)
            return null;

        PasswordAuthentication credentials = Authenticator.requestPasswordAuthentication(url.getHost(),
                null, port(url), url.getProtocol(), realm, "Basic", url,
                proxyAuth ? Authenticator.RequestorType.PROXY : Authenticator.RequestorType.SERVER);
        if (credentials == null)
            return null;

        String path = url.getPath();
        path = path.substring(0, path.lastIndexOf('/') + 1);
        if (path.length() == 0)
            path = "/";
        String key = Authentication.spaceKey(proxyAuth, url.getHost(), port(url), realm);
        int attempt = ((attempts.get(key) != null) ? ((Integer) attempts.get(key)).intValue() : 0) + 1;
        attempts.put(key, Integer.valueOf(attempt));
        Authentication authentication = new Authentication(proxyAuth, url.getHost(), port(url), path,
                realm, credentials.getUserName(), credentials.getPassword(), attempt > MAX_ATTEMPTS);
        for (int i = authentications.size() - 1; i >= 0; i--) {
            if (((Authentication) authentications.elementAt(i)).spaceKey().equals(key))
                authentications.removeElementAt(i);
        }
        authentications.addElement(authentication);
        if (Defs.sysPropertyBoolean("ice.net.debug.auth", false)
                || Defs.sysPropertyBoolean("ice.net.debug.all", false))
            Debug.trace("Credentials for " + key + ", attempt " + attempt);
        return authentication;
    }

    /**
     * Told that credentials worked: the count of attempts for their protection space starts again.
     * @param authentication the credentials.
     */
    public synchronized void acknowledgeAuthentication(Authentication authentication) {
        attempts.remove(authentication.spaceKey());
    }

    /**
     * Drops credentials that were refused; further attempts for their protection space still
     * count.
     * @param authentication the credentials.
     */
    public synchronized void removeBadAuthentication(Authentication authentication) {
        authentications.removeElement(authentication);
    }

    /**
     * Drops credentials, and the count of attempts for their protection space.
     * @param authentication the credentials.
     */
    public synchronized void removeAuthentication(Authentication authentication) {
        authentications.removeElement(authentication);
        attempts.remove(authentication.spaceKey());
    }

    private static int port(URL url) {
        return (url.getPort() >= 0) ? url.getPort() : url.getDefaultPort();
    }

    private static String realmOf(String challenge) {
        int index = challenge.toLowerCase().indexOf("realm=");
        if (index == -1)
            return "";
        String realm = challenge.substring(index + 6).trim();
        if (realm.startsWith("\"")) {
            int end = realm.indexOf('"', 1);
            return realm.substring(1, (end == -1) ? realm.length() : end);
        }
        int end = realm.indexOf(',');
        return (end == -1) ? realm : realm.substring(0, end).trim();
    }
}
