/*
 * Integration tests for HttpSession, the settings object that an HttpURLConnection takes as its
 * second constructor argument. They check that the session's version, default headers, languages,
 * cookies, connection pool, timeouts, redirect flag and retry flag each reach the wire. Replies
 * come from LocalServer, which wraps the JDK HTTP server, or from RawServer, which answers one
 * connection per scripted reply and records each raw request head. Tests set the session's public
 * fields directly before making requests, and they read those fields and the pool afterwards.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test fails after 20 seconds, so a client that hangs on a socket cannot stall the run.
 */
@Timeout(20)
class HttpSessionTest {

    /**
     * A reply with a 2-byte body and Connection: close, so every request that gets it needs a
     * fresh connection.
     */
    private static final String OK = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok";

    /** A session whose reads end within five seconds. */
    private static HttpSession session() {
        HttpSession session = new HttpSession();
        session.so_Timeout = 5000;
        return session;
    }

    private static String get(URL url, HttpSession session) throws IOException {
        // Builds a connection bound to the given session, reads the whole body as UTF-8, and
        // closes the stream.
        return LocalServer.read(new HttpURLConnection(url, session).getInputStream());
    }

    /**
     * Takes one connection per reply: reads the request head, then sends the reply or, for null,
     * closes without one.
     */
    private static final class RawServer implements AutoCloseable {
        /**
         * Port 0 picks a free port on loopback; 50 is the accept backlog.
         */
        final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        /**
         * Copy-on-write, because the server thread adds entries while the test thread reads them.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();

        RawServer(String... replies) throws IOException {
            // accept gives up after five seconds. If a test sends fewer requests than there are
            // replies, the thread ends on that timeout.
            serverSocket.setSoTimeout(5000);
            Thread thread = new Thread(() -> {
                for (String reply : replies) {
                    try (Socket socket = serverSocket.accept()) {
                        socket.setSoTimeout(5000);
                        requests.add(readHead(socket.getInputStream()));
                        // A null reply closes the socket right after the head is read, which the
                        // client sees as a broken connection.
                        if (reply != null)
                            socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    } catch (IOException ex) {
                        // Any failure, an accept timeout included, ends the thread, and later
                        // replies are never sent.
                        return;
                    }
                }
            });
            // A daemon thread, so a blocked accept cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        URL url(String path) throws IOException {
            return new URL("http://127.0.0.1:" + serverSocket.getLocalPort() + path);
        }

        static String readHead(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time up to the blank line that ends the head, so no body byte is
            // consumed; at end of stream it returns what it has.
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0)
                    break;
                head.write(b);
            }
            return head.toString(StandardCharsets.ISO_8859_1);
        }

        @Override
        public void close() throws IOException {
            serverSocket.close();
        }
    }

    @Test
    void requestCarriesSessionHeadersVersionAndLanguages() throws Exception {
        HttpSession session = session();
        // The value 10 selects HTTP/1.0, as the request line checked below shows.
        session.HTTPVersion = 10;
        session.defaultRequestProperties.put("X-Session", "seven");
        session.acceptLanguageList.addElement(Locale.US);
        session.acceptLanguageList.addElement(Locale.GERMAN);
        try (RawServer server = new RawServer("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok")) {
            assertEquals("ok", get(server.url("/page"), session));
            String request = server.requests.get(0);
            assertTrue(request.startsWith("GET /page HTTP/1.0\r\n"), request);
            assertTrue(request.contains("\r\nX-Session: seven\r\n"), request);
            // With two locales the second gets q=0.5, and the first goes without a weight.
            assertTrue(request.contains("\r\nAccept-Language: en-US,de;q=0.5\r\n"), request);
        }
    }

    @Test
    void acceptLanguageFollowsTheLocaleList() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        try (LocalServer server = new LocalServer().handle("/", exchange -> {
            // String.valueOf turns a missing field into the text "null", which is how the empty
            // locale list shows up in the result.
            seen.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Language")));
            LocalServer.send(exchange, 200, "text/plain", "ok");
        })) {
            // With three locales the weights fall by a third: 1 for en (sent bare), 2/3 rounded to
            // 0.7 for fr, and 1/3 rounded to 0.3 for de.
            Locale[][] lists = {{Locale.CANADA_FRENCH}, {Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN}, {}};
            for (Locale[] list : lists) {
                HttpSession session = session();
                for (Locale locale : list)
                    session.acceptLanguageList.addElement(locale);
                get(server.url("/"), session);
            }
        }
        // one locale goes alone, three drop in steps of a third rounded to one place, none sends no field
        assertEquals(List.of("fr-CA", "en,fr;q=0.7,de;q=0.3", "null"), seen);
    }

    @Test
    void cookiesStayInTheirSession() throws Exception {
        try (LocalServer server = new LocalServer().handle("/set", exchange -> {
            // A cookie with no expiry, which should live only in the cookie store of the session
            // that received it.
            exchange.getResponseHeaders().add("Set-Cookie", "sessionOnly=one");
            LocalServer.send(exchange, 200, "text/plain", "set");
        }).handle("/echo", exchange -> {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            LocalServer.send(exchange, 200, "text/plain", "[" + (cookie == null ? "" : cookie) + "]");
        })) {
            HttpSession first = session();
            HttpSession second = session();
            get(server.url("/set"), first);
            assertEquals("[sessionOnly=one]", get(server.url("/echo"), first));
            // The second session has its own cookie store, which is empty.
            assertEquals("[]", get(server.url("/echo"), second));
            // A connection built without a session uses cookie handling outside any session, and
            // the session's cookie must not show up there.
            String global = LocalServer.read(new HttpURLConnection(server.url("/echo")).getInputStream());
            assertFalse(global.contains("sessionOnly"), global);
            // The first session's own manager holds exactly one cookie.
            assertEquals(1, first.cookieMgr.getAllCookies().length);
        }
    }

    @Test
    void persistentSessionKeepsOneConnectionForBothRequests() throws Exception {
        List<Integer> ports = new CopyOnWriteArrayList<>();
        List<String> connectionFields = new CopyOnWriteArrayList<>();
        try (LocalServer server = new LocalServer().handle("/", exchange -> {
            ports.add(exchange.getRemoteAddress().getPort());
            connectionFields.add(exchange.getRequestHeaders().getFirst("Connection"));
            LocalServer.send(exchange, 200, "text/plain", "ok");
        })) {
            HttpSession persistent = session();
            assertEquals("ok", get(server.url("/a"), persistent));
            assertEquals("ok", get(server.url("/b"), persistent));
            // The same client port means both requests went over one TCP connection.
            assertEquals(ports.get(0), ports.get(1));
            assertEquals(List.of("keep-alive", "keep-alive"), connectionFields);
            // theConnections maps "host:port" keys to a Vector of pooled connections: here one key
            // with one connection.
            assertEquals(1, persistent.theConnections.size());
            assertEquals(1, ((Vector) persistent.theConnections.get("127.0.0.1:" + server.port())).size());

            HttpSession basic = session();
            // Turning off persistence through the session's manager clears the session's
            // isPersistent flag.
            basic.connectionMgr.setPersistentConnectionsEnabled(false);
            assertFalse(basic.isPersistent);
            assertEquals("ok", get(server.url("/c"), basic));
            assertEquals("ok", get(server.url("/d"), basic));
            // Different client ports show that each request opened its own connection and sent
            // Connection: close.
            assertNotEquals(ports.get(2), ports.get(3));
            assertEquals(List.of("close", "close"), connectionFields.subList(2, 4));
            // Non-persistent connections never enter the session's pool.
            assertTrue(basic.theConnections.isEmpty());
        }
    }

    @Test
    void idleConnectionIsReusedWithinTheSessionTimeoutOnly() throws Exception {
        List<Integer> ports = new CopyOnWriteArrayList<>();
        try (LocalServer server = new LocalServer().handle("/", exchange -> {
            ports.add(exchange.getRemoteAddress().getPort());
            LocalServer.send(exchange, 200, "text/plain", "ok");
        })) {
            HttpSession session = session();
            session.TIMEOUTVALUE = 1; // idle seconds are counted whole: 1.2 s is still 1
            get(server.url("/a"), session);
            // An idle time of 1.2 s counts as 1 whole second, which does not exceed the timeout of
            // 1, so /b reuses the connection.
            Thread.sleep(1200);
            get(server.url("/b"), session);
            // With a timeout of 0 the same counted second is too long, so /c must open a new
            // connection.
            session.TIMEOUTVALUE = 0;
            Thread.sleep(1200);
            get(server.url("/c"), session);
            assertEquals(ports.get(0), ports.get(1));
            assertNotEquals(ports.get(1), ports.get(2));
            // The expired connection is replaced in the pool, not added beside it, so one entry
            // remains.
            assertEquals(1, ((Vector) session.theConnections.get("127.0.0.1:" + server.port())).size());
        }
    }

    @Test
    void atTheSessionLimitARequestWaitsForTheBusyConnection() throws Exception {
        List<Integer> ports = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        try (LocalServer server = new LocalServer().handle("/", exchange -> {
            ports.add(exchange.getRemoteAddress().getPort());
            // Declares 5 bytes but sends only 2 before blocking, so the first response stays
            // unfinished and its connection stays busy until release.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("he".getBytes(StandardCharsets.US_ASCII));
            exchange.getResponseBody().flush();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write("llo".getBytes(StandardCharsets.US_ASCII));
            exchange.close();
        })) {
            HttpSession session = session();
            // Allows one connection per server in this session, so a second request to the same
            // server has to wait.
            session.maxInstances = 1;
            InputStream first = new HttpURLConnection(server.url("/a"), session).getInputStream();
            FutureTask<String> second = new FutureTask<>(() -> get(server.url("/b"), session));
            new Thread(second).start();
            // Gives the second request half a second to block on the busy connection.
            Thread.sleep(500);
            assertFalse(second.isDone());
            try (LocalServer other = new LocalServer().handle("/", exchange -> LocalServer.send(exchange, 200, "text/plain", "other"))) {
                // the waiting request holds up no request to another server
                assertEquals("other", assertTimeoutPreemptively(Duration.ofSeconds(2), () -> get(other.url("/c"), session)));
            }
            // Lets the first reply finish, which frees the connection for the waiting request.
            release.countDown();
            assertEquals("hello", LocalServer.read(first));
            assertEquals("hello", second.get(5, TimeUnit.SECONDS));
            // The waiting request reused the first connection instead of opening another.
            assertEquals(ports.get(0), ports.get(1));
        }
    }

    @Test
    void sessionBoundManagerSettersWriteTheSession() throws Exception {
        HttpSession session = session();
        ConnectionManager manager = session.connectionMgr;
        // Setters called on the session's own manager write straight into the session's public
        // fields, as the asserts below check.
        manager.setMaxPersistentConnections(2);
        manager.setNagleEnabled(true);
        manager.setPersistentConnectionTimeout(7);
        manager.setReadBufferSize(1024);
        manager.setSoTimeout(300);
        assertEquals(2, session.maxInstances);
        assertTrue(session.enableNagle);
        assertEquals(7, session.TIMEOUTVALUE);
        assertEquals(1024, session.READBUFFERSIZE);
        assertEquals(300, session.so_Timeout);
        // A buffer size of 0 is refused, and the previous value stays.
        assertThrows(IllegalArgumentException.class, () -> manager.setReadBufferSize(0));
        assertEquals(1024, session.READBUFFERSIZE);

        // the session's read timeout reaches the socket: a server that never answers ends the call
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            URL url = new URL("http://127.0.0.1:" + silent.getLocalPort() + "/");
            long start = System.currentTimeMillis();
            assertThrows(IOException.class, () -> get(url, session));
            // The server socket is never accepted, but the connect still succeeds through the
            // backlog. The read then times out after 300 ms, well under 4 s.
            assertTrue(System.currentTimeMillis() - start < 4000);
        }
    }

    @Test
    void redirectsFollowTheSession() throws Exception {
        try (LocalServer server = new LocalServer().handle("/from", exchange -> {
            exchange.getResponseHeaders().set("Location", "/to");
            LocalServer.send(exchange, 302, "text/plain", "moved");
        }).handle("/to", exchange -> LocalServer.send(exchange, 200, "text/plain", "target"))) {
            // A default session follows the 302 to /to.
            assertEquals("target", get(server.url("/from"), session()));

            HttpSession stay = session();
            stay.followRedirects = false;
            HttpURLConnection connection = new HttpURLConnection(server.url("/from"), stay);
            connection.setInstanceFollowRedirects(true); // the session's setting rules
            // Because the session's false overrides the connection's true, the 302 and its body
            // come back unfollowed.
            assertEquals(302, connection.getResponseCode());
            assertEquals("moved", LocalServer.read(connection.getInputStream()));
        }
    }

    @Test
    void brokenConnectionIsRetriedAsTheSessionOrSetRetrySays() throws Exception {
        // The first connection closes with no reply; the default session retries, and the second
        // connection answers.
        try (RawServer server = new RawServer(null, OK)) {
            assertEquals("ok", get(server.url("/r"), session()));
            assertEquals(2, server.requests.size());
            // The retry sends the very same request head again.
            assertEquals(server.requests.get(0), server.requests.get(1));
        }
        HttpSession noRetry = session();
        noRetry.retryBrokenConnections = false;
        try (RawServer server = new RawServer(null, OK)) {
            IOException ex = assertThrows(IOException.class, () -> get(server.url("/r"), noRetry));
            // Without retry, the broken connection surfaces as an IOException with this message.
            assertEquals("unable to get a response from the server", ex.getMessage());
        }
        try (RawServer server = new RawServer(null, OK)) {
            HttpURLConnection connection = new HttpURLConnection(server.url("/r"), noRetry);
            // setRetry on a single connection overrides the session's false.
            connection.setRetry(true);
            assertEquals("ok", LocalServer.read(connection.getInputStream()));
        }
    }
}
