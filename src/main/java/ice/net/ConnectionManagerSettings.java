package ice.net;

/**
 * The default settings of a {@link ConnectionManager}.
 */
public class ConnectionManagerSettings {

    /** Lock for counting the HttpURLConnection instances in use. */
    final Object instancesLock = new Object();

    /** Number of HttpURLConnection instances in use. */
    int instancesInUse = 0;

    /**
     * Returns the maximum number of persistent connections per server.
     * @return 6.
     */
    public int getMaxPersistentConnections() {
        return 6;
    }

    /**
     * Returns whether the Nagle algorithm is used.
     * @return <code>false</code>: requests are sent at once.
     */
    public boolean isNagleEnabled() {
        return false;
    }

    /**
     * Returns whether connections persist.
     * @return <code>true</code>.
     */
    public boolean arePersistentConnectionsEnabled() {
        return true;
    }

    /**
     * Returns how many seconds an idle persistent connection is kept.
     * @return 15.
     */
    public int getPersistentConnectionTimeout() {
        return 15;
    }

    /**
     * Returns the size of the buffer responses are read into.
     * @return 8192.
     */
    public int getReadBufferSize() {
        return 8192;
    }

    /**
     * Returns the socket read timeout in milliseconds.
     * @return 0: reads wait without a limit.
     */
    public int getSoTimeout() {
        return 0;
    }
}
