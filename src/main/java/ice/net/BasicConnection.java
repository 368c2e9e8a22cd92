package ice.net;

import ice.util.memory.MemoryManager;

import java.io.IOException;

/**
 * A connection that serves one request and is never reused: its socket closes when its response
 * is done or it is disconnected.
 */
class BasicConnection extends PersistentConnection {

    private final SimpleSocket socket;

    BasicConnection(SimpleSocket simpleSocket, CacheManager cacheManager,
            ConnectionManager connectionManager, MemoryManager memoryManager) throws IOException {
        super(simpleSocket, cacheManager, connectionManager, memoryManager);
        this.socket = simpleSocket;
        this.reuseable = false;
    }

    BasicConnection(CacheManager cacheManager, SimpleSocket simpleSocket, HttpSession httpSession)
            throws IOException {
        super(cacheManager, simpleSocket, httpSession);
        this.socket = simpleSocket;
        this.reuseable = false;
    }

    public void disconnect() throws IOException {
        try {
            super.disconnect();
        } finally {
            socket.close();
        }
    }
}
