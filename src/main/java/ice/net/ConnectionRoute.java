package ice.net;

import java.io.Serializable;
import java.net.URL;

/**
 * The way a request reaches its server: directly ({@link Direct}) or through an intermediary
 * ({@link Indirect}). A route holds the requested URL and the status of its last use: 2 when it
 * worked, 3 when it failed.
 */
public abstract class ConnectionRoute implements Serializable {

    private URL requestedUrl;
    private int status;

    /**
     * Returns the requested URL; a direct route connects to it.
     * @return the requested URL, or <code>null</code>.
     */
    public URL getRequestedUrl() {
        return requestedUrl;
    }

    /**
     * Sets the requested URL.
     * @param requestedUrl the requested URL.
     */
    public void setRequestedUrl(URL requestedUrl) {
        this.requestedUrl = requestedUrl;
    }

    /**
     * Returns the status of the route's last use.
     * @return 0 when unused, 2 when it worked, 3 when it failed.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets the status of the route's last use.
     * @param status 2 when it worked, 3 when it failed.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Routes are equal when they are of the same class and have the same requested URL; the
     * status is not compared.
     */
    public boolean equals(Object object) {
        if (object == null || object.getClass() != getClass())
            return false;
        URL other = ((ConnectionRoute) object).requestedUrl;
        return (requestedUrl == null) ? other == null
                : other != null && requestedUrl.toString().equals(other.toString());
    }

    public int hashCode() {
        return getClass().hashCode() ^ ((requestedUrl == null) ? 0 : requestedUrl.toString().hashCode());
    }
}
