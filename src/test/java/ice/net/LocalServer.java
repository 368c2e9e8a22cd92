/*
 * Test helper around the JDK's com.sun.net.httpserver server. It starts listening in its
 * constructor, lets tests add path handlers in a chain, and offers static helpers to send a
 * complete reply and to read a stream into a string. close stops it at once.
 */
package ice.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A JDK HttpServer on 127.0.0.1 and a free port, for tests.
 */
final class LocalServer implements AutoCloseable {

    final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No executor is set, so handlers run on the server's own thread.
        server.start();
    }

    /**
     * Contexts match by path prefix, so "/" catches every path that has no closer match. Returns
     * this so calls can be chained.
     */
    LocalServer handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    int port() {
        return server.getAddress().getPort();
    }

    URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + port() + path);
    }

    /** Sends a complete response with a Content-Length body. */
    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        // -1 tells the server there is no body; 0 would select chunked framing.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
