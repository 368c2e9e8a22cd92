package ice.net;

import java.io.Serializable;

/**
 * A route through an intermediary at a host and port.
 */
public class Indirect extends ConnectionRoute implements Serializable {

    private final String host;
    private final int port;

    /**
     * Creates a route through an intermediary.
     * @param host the intermediary's host.
     * @param port the intermediary's port.
     * @exception IllegalArgumentException for a null or blank host or a port outside 0..65535.
     */
    public Indirect(String host, int port) throws IllegalArgumentException {
        if (host == null || host.trim().length() == 0)
            throw new IllegalArgumentException("host is null or empty");
        if (port < 0 || port > 65535)
            throw new IllegalArgumentException("port out of range: " + port);
        this.host = host;
        this.port = port;
    }

    /**
     * Returns the intermediary's host.
     * @return the host.
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the intermediary's port.
     * @return the port.
     */
    public int getPort() {
        return port;
    }

    /**
     * Equal to an Indirect with the same host (case ignored) and port, when
     * {@link ConnectionRoute#equals(Object)} also holds.
     */
    public boolean equals(Object object) {
        if (!(object instanceof Indirect))
            return false;
        Indirect other = (Indirect) object;
        return host.equalsIgnoreCase(other.host) && port == other.port && super.equals(object);
    }

    public int hashCode() {
        return host.toLowerCase().hashCode() ^ port;
    }
}
