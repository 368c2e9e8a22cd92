package ice.net;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Basic credentials for one protection space: a server (or proxy) host and port, a path prefix
 * and a realm.
 */
public class Authentication implements Serializable {

    private final boolean proxyAuth;
    private final String host;
    private final int port;
    private final String path;
    private final String realm;
    private final String authString;
    private final boolean giveUp;
    private boolean confirmed = false;

    Authentication(boolean proxyAuth, String host, int port, String path, String realm,
            String user, char[] password, boolean giveUp) {
        this.proxyAuth = proxyAuth;
        this.host = host;
        this.port = port;
        this.path = path;
        this.realm = realm;
        this.authString = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + new String(password)).getBytes(StandardCharsets.UTF_8));
        this.giveUp = giveUp;
    }

    /**
     * Returns the value of the Authorization or Proxy-Authorization field.
     * @return "Basic " and the encoded credentials.
     */
    public String getAuthString() {
        return authString;
    }

    /** @return whether a request with these credentials succeeded. */
    public boolean isConfirmed() {
        return confirmed;
    }

    /** @param confirmed whether a request with these credentials succeeded. */
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * Returns whether the credentials are used once and then dropped from their Proxy.
     * @return <code>false</code>: Basic credentials are kept.
     */
    public boolean isVolatile() {
        return false;
    }

    /**
     * Returns whether a many-step handshake is under way.
     * @return <code>false</code>: Basic takes one step.
     */
    public boolean inProgress() {
        return false;
    }

    /** @return whether no further attempt is to be made for this protection space. */
    public boolean giveUp() {
        return giveUp;
    }

    /** @return whether these credentials answer a proxy's 407. */
    public boolean isProxyAuth() {
        return proxyAuth;
    }

    boolean covers(String host, int port, String path) {
        return this.host.equalsIgnoreCase(host) && this.port == port && path.startsWith(this.path);
    }

    String spaceKey() {
        return spaceKey(proxyAuth, host, port, realm);
    }

    static String spaceKey(boolean proxyAuth, String host, int port, String realm) {
        return (proxyAuth ? "proxy " : "") + host.toLowerCase() + ":" + port + " " + realm;
    }

    public boolean equals(Object object) {
        return object instanceof Authentication && ((Authentication) object).spaceKey().equals(spaceKey())
                && ((Authentication) object).authString.equals(authString);
    }

    public int hashCode() {
        return spaceKey().hashCode();
    }
}
