/*
 * End-to-end tests of HttpURLConnection, run against a LocalServer with fixed handlers and against
 * raw sockets that send scripted bytes. They cover body framings and gzip, broken and stalled
 * replies, POST, redirects and Refresh, connection reuse and retry, error codes mapped to
 * exceptions, request headers, listener events, pool limits, socket callbacks and header access.
 * Every connection made through open shares the instance ConnectionManager cm, so pool state
 * carries from one request to the next within a test. Handlers and the raw server append to seen
 * and ports, and the tests compare these logs with the expected requests. JUnit builds a fresh
 * instance per test, so each test gets its own server and manager.
 */
package ice.net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * SEPARATE_THREAD runs each test on its own thread, so the timeout fails the test even while a
 * socket read is blocked.
 */
@Timeout(value = 15, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RequestResponseTest {

    /** Letters, which compress poorly. */
    private static final String BIG = new Random(1).ints(20000, 'a', 'z' + 1)
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    private final ConnectionManager cm = new ConnectionManager();
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> ports = Collections.synchronizedList(new ArrayList<>());
    /**
     * Started when the test instance is built and stopped in stop. Handlers record the method, the
     * URI and the named request headers.
     */
    private final LocalServer server = new LocalServer()
            .handle("/", e -> {
                record(e, "Connection");
                LocalServer.send(e, 200, "text/plain", "ok");
            })
            .handle("/big", e -> { // ?chunked, ?gzip, ?gzip-chunked
                String q = e.getRequestURI().getQuery();
                // The query chooses the framing; the gzip forms send compressed bytes and set
                // Content-Encoding.
                byte[] body = q.startsWith("gzip") ? gzip(BIG) : BIG.getBytes(ISO_8859_1);
                if (q.startsWith("gzip"))
                    e.getResponseHeaders().set("Content-Encoding", "gzip");
                // A length of 0 makes the server use chunked framing; otherwise it sends the exact
                // length.
                e.sendResponseHeaders(200, q.endsWith("chunked") ? 0 : body.length);
                int step = q.startsWith("gzip") ? 4000 : 100; // the size of each chunk
                try (OutputStream out = e.getResponseBody()) {
                    // Flushing after each slice makes each slice its own chunk on the wire: for
                    // the plain body that is 200 chunks of 100 bytes.
                    for (int i = 0; i < body.length; i += step) {
                        out.write(body, i, Math.min(step, body.length - i));
                        out.flush();
                    }
                }
            })
            .handle("/to/", e -> {
                record(e);
                // substring(4) drops "/to/" and leaves the status code, so "/to/301" gives 301.
                String code = e.getRequestURI().getPath().substring(4);
                // A relative Location: from /to/301 it resolves to /ok?301, which the "/" handler
                // answers.
                e.getResponseHeaders().set("Location", "../ok?" + code);
                // A 3000-byte body, longer than the 512-byte read buffer that some tests set.
                LocalServer.send(e, Integer.parseInt(code), "text/plain", BIG.substring(0, 3000));
            })
            .handle("/refresh", e -> {
                // A Refresh field with delay 0, which sends the client on to /ok?refresh.
                e.getResponseHeaders().set("Refresh", "0; url=/ok?refresh");
                LocalServer.send(e, 200, "text/html", "wait");
            })
            .handle("/loop", e -> {
                record(e);
                e.getResponseHeaders().set("Location", "/loop");
                LocalServer.send(e, 302, null, "");
            })
            .handle("/err/", e -> {
                record(e);
                String name = e.getRequestURI().getPath().substring(5);
                // The first three characters of the name give the status. A .html name is served
                // as text/html, and reportsErrorResponses shows that this changes how the client
                // reports a 404.
                LocalServer.send(e, Integer.parseInt(name.substring(0, 3)),
                        name.endsWith(".html") ? "text/html" : "text/plain", "error " + name);
            })
            .handle("/echo", e -> {
                // Each header list is recorded; a header that is absent prints as null.
                record(e, "Content-Length", "X-Set", "X-Add", "X-Date", "If-Modified-Since", "X-Default", "User-Agent");
                LocalServer.send(e, 200, "text/plain", "got " + LocalServer.read(e.getRequestBody()));
            });

    RequestResponseTest() throws IOException {
        cm.setSoTimeout(5000);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private HttpURLConnection open(String pathOrUrl) throws IOException {
        HttpURLConnection c = new HttpURLConnection(pathOrUrl.startsWith("/") ? server.url(pathOrUrl) : new URL(pathOrUrl));
        c.setInstanceConnectionManager(cm);
        return c;
    }

    private String get(String pathOrUrl) throws IOException {
        return LocalServer.read(open(pathOrUrl).getInputStream());
    }

    private void record(HttpExchange e, String... headers) {
        StringBuilder b = new StringBuilder(e.getRequestMethod() + " " + e.getRequestURI());
        for (String h : headers)
            b.append(' ').append(e.getRequestHeaders().get(h));
        seen.add(b.toString());
        // The client-side port of each request, used to tell whether a connection was reused.
        ports.add(e.getRemoteAddress().getPort());
    }

    private static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(s.getBytes(ISO_8859_1));
        }
        return out.toByteArray();
    }

    /**
     * Starts a raw server: each connection gets the next reply to its first request, then is closed.
     * Each "<pause>" in a reply sends what came before it and waits a second.
     */
    private String raw(String... replies) throws IOException {
        // Loopback on a free port; accept gives up after ten seconds.
        ServerSocket raw = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        raw.setSoTimeout(10000);
        Thread t = new Thread(() -> {
            // try (raw) closes the listening socket once all replies are sent or on any failure.
            try (raw) {
                for (String reply : replies) {
                    try (Socket s = raw.accept()) {
                        s.setSoTimeout(5000);
                        StringBuilder head = new StringBuilder();
                        // Reads one character at a time up to the blank line, so the whole request
                        // head is logged.
                        while (!head.toString().endsWith("\r\n\r\n"))
                            head.append((char) s.getInputStream().read());
                        seen.add(head.toString());
                        // A limit of -1 keeps trailing empty parts, so every trailing <pause>
                        // still costs a second.
                        String[] parts = reply.split("<pause>", -1);
                        for (int i = 0; i < parts.length; i++) {
                            if (i > 0)
                                Thread.sleep(1000);
                            s.getOutputStream().write(parts[i].getBytes(ISO_8859_1));
                            s.getOutputStream().flush();
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the test finds the reply missing
            }
        });
        t.setDaemon(true);
        t.start();
        // Returns the base URL without a path; callers append a path, and the raw server answers
        // whatever path is sent.
        return "http://127.0.0.1:" + raw.getLocalPort();
    }

    @Test
    void readsBodiesOfEveryFraming() throws Exception {
        // A 512-byte buffer makes each 20000-letter body span many reads.
        cm.setReadBufferSize(512);
        for (String framing : new String[] {"length", "chunked", "gzip", "gzip-chunked"})
            assertEquals(BIG, get("/big?" + framing), framing);
        String zipped = new String(gzip(BIG), ISO_8859_1);
        // HTTP/1.0 replies with no length, so each body ends only when the server closes the
        // socket.
        String raw = raw("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + BIG,
                "HTTP/1.0 200 OK\r\nContent-Encoding: gzip\r\n\r\n" + zipped);
        assertEquals(BIG, get(raw + "/close"));
        // The second reply is gzip by its Content-Encoding, has no length, and is read to the
        // close and then decompressed.
        assertEquals(BIG, get(raw + "/close.gz"));
    }

    @Test
    void brokenOrStalledRepliesEndTheCall() throws Exception {
        // a broken status line and header on a connection the server keeps open: the reply is the body
        HttpURLConnection c = open(raw("HTTX/1.1 200 OK\r\nno colon\r\n\r\nbody<pause><pause><pause>") + "/");
        // The server keeps the socket open for three seconds after the body, yet getInputStream
        // must return within two.
        InputStream in = assertTimeoutPreemptively(Duration.ofSeconds(2), () -> c.getInputStream());
        // With no head that can be parsed, the client reports text/html.
        assertEquals("text/html", c.getContentType());
        // The stream starts with the status line itself, so the whole reply is handed back as the
        // body.
        assertEquals("HTTX/1.1 200 OK", new String(in.readNBytes(15), ISO_8859_1));
        // a gzip body that stalls before its Content-Length is reached fails the call
        String zipped = new String(gzip(BIG), ISO_8859_1);
        // The server waits a second, sends 100 bytes of the compressed body, and then the empty
        // parts between pauses write nothing for five seconds.
        String raw = raw("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + zipped.length()
                + "\r\n\r\n<pause>" + zipped.substring(0, 100) + "<pause>".repeat(5));
        // The 1.5 s read timeout outlasts the first 1 s pause but not the five silent seconds, so
        // the read fails.
        cm.setSoTimeout(1500);
        assertTimeoutPreemptively(Duration.ofSeconds(4), () -> assertThrows(IOException.class, () -> get(raw + "/")));
    }

    @Test
    void postsTheWrittenBytes() throws Exception {
        HttpURLConnection c = open("/echo");
        // setDoOutput turns the request into a POST, as the echo log shows.
        c.setDoOutput(true);
        c.getOutputStream().write("a=1&b=2".getBytes(ISO_8859_1));
        assertEquals("got a=1&b=2", LocalServer.read(c.getInputStream()));
        // [7] is the Content-Length of "a=1&b=2".
        assertTrue(seen.get(0).startsWith("POST /echo [7] "), seen.get(0));
    }

    @Test
    void followsRedirectsAndRefresh() throws Exception {
        cm.setReadBufferSize(512); // the 3xx bodies are drained past the first read
        // Each code gets a POST with a one-byte body.
        for (String code : new String[] {"301", "302", "303"}) {
            HttpURLConnection c = open("/to/" + code);
            c.setDoOutput(true);
            c.getOutputStream().write('x');
            assertEquals("ok", LocalServer.read(c.getInputStream()));
        }
        // 301, 302 and 303 each turn the POST into a GET of /ok?code, sent with Connection:
        // keep-alive.
        assertEquals(List.of("POST /to/301", "GET /ok?301 [keep-alive]", "POST /to/302", "GET /ok?302 [keep-alive]",
                "POST /to/303", "GET /ok?303 [keep-alive]"), seen);

        HttpURLConnection c = open("/refresh");
        assertEquals("ok", LocalServer.read(c.getInputStream()));
        // getURL reports the target reached through the Refresh field.
        assertEquals(server.url("/ok?refresh"), c.getURL());

        c = open("/to/302");
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // The Location field comes back raw and unresolved.
        assertEquals("../ok?302", c.getHeaderField("Location"));

        seen.clear();
        // The handler always redirects to itself, so the client gives up and returns the last 302
        // instead of throwing.
        assertEquals(302, open("/loop").getResponseCode());
        assertEquals(11, seen.size()); // the first request and ten redirects
    }

    @Test
    void keepsConnectionsOrClosesThem() throws Exception {
        get("/a");
        get("/b");
        // Takes effect for the later requests that go through the same manager.
        cm.setPersistentConnectionsEnabled(false);
        get("/c");
        get("/d");
        assertEquals(List.of("GET /a [keep-alive]", "GET /b [keep-alive]", "GET /c [close]", "GET /d [close]"), seen);
        assertEquals(ports.get(0), ports.get(1));
        // /a and /b share one port, while /c and /d each open their own: three distinct ports in
        // all.
        assertEquals(3, new HashSet<>(ports).size());
    }

    @Test
    void retriesAKeptConnectionTheServerClosed() throws Exception {
        String reply = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok";
        // Each raw connection closes after one reply, though an HTTP/1.1 reply with a length
        // allows reuse. The second request finds the kept connection dead and is sent again on a
        // new one.
        String raw = raw(reply, reply);
        assertEquals("ok", get(raw + "/1"));
        assertEquals("ok", get(raw + "/2"));
        // seen[1] is the head received on the second connection, which shows /2 got through.
        assertTrue(seen.get(1).startsWith("GET /2 "), seen.get(1));
    }

    @Test
    void reportsErrorResponses() throws Exception {
        // A 403 with text/html throws ForbiddenException, and a plain 404 throws
        // URLNotFoundException, but a 404 page in HTML is returned as the body.
        assertThrows(ForbiddenException.class, () -> get("/err/403.html"));
        assertThrows(URLNotFoundException.class, () -> get("/err/404"));
        assertEquals("error 404.html", get("/err/404.html"));
        HttpURLConnection c = open("/err/500");
        // A 500 throws nothing: the code is reported, and the body comes from getErrorStream.
        assertEquals(500, c.getResponseCode());
        assertEquals("error 500", LocalServer.read(c.getErrorStream()));
        seen.clear();
        c = open("/err/400"); // a bad request is sent again five times, then comes back whole
        assertEquals(400, c.getResponseCode());
        assertEquals("text/plain", c.getContentType());
        assertEquals("error 400", LocalServer.read(c.getErrorStream()));
        assertEquals(6, seen.size());
        c = open("/err/400");
        // With retry off, the 400 is sent only once, and seen goes from six to seven.
        c.setRetry(false);
        assertEquals(400, c.getResponseCode());
        assertEquals("error 400", LocalServer.read(c.getErrorStream()));
        assertEquals(7, seen.size());
    }

    @Test
    void sendsRequestHeaders() throws Exception {
        HttpURLConnection c;
        HttpURLConnection.setDefaultRequestProperty("X-Default", "old");
        // The second call replaces the first default value.
        HttpURLConnection.setDefaultRequestProperty("X-Default", "d");
        try {
            assertEquals("d", HttpURLConnection.getDefaultRequestProperty("X-Default"));
            c = open("/echo");
        } finally {
            // Removes the default from the shared fallback settings, so it does not reach
            // connections built in other tests.
            HttpURLConnection.FALLBACK_HTTP_URL_CONNECTION_SETTINGS.getRequestHeaders().removeHeaders("X-Default");
        }
        c.setRequestProperty("X-Set", "old");
        c.setRequestProperty("X-Set", "new");
        c.addRequestProperty("X-Add", "1");
        c.addRequestProperty("X-Add", "2");
        // A Date value is sent in HTTP date form, so the epoch becomes Thu, 01 Jan 1970 00:00:00
        // GMT.
        c.addRequestProperty("X-Date", new Date(0));
        // 86400000 ms is one day after the epoch, sent as If-Modified-Since Fri, 02 Jan 1970.
        c.setIfModifiedSince(86400000L);
        LocalServer.read(c.getInputStream());
        // A GET sends no Content-Length (null); set replaces the earlier value, while add appends
        // to it.
        assertEquals(List.of("GET /echo null [new] [1, 2] [Thu, 01 Jan 1970 00:00:00 GMT] [Fri, 02 Jan 1970 00:00:00 GMT]"
                + " [d] [" + HttpURLConnection.PRODUCT_NAME + "]"), seen);
        String request = c.getRequest().getMessage();
        // The default header comes right after the request line, before User-Agent.
        assertTrue(request.startsWith("GET /echo HTTP/1.1\r\nX-Default: d\r\nUser-Agent: "), request);
    }

    @Test
    @Timeout(value = 4, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a cancelled request must not wait 5 s
    void listenersSeeAndCancelTheExchange() throws Exception {
        List<HttpURLConnectionEvent> events = new ArrayList<>();
        // The event type that the listener consumes; 0 matches no event.
        int[] consume = {0};
        cm.addHttpURLConnectionListener(e -> {
            events.add(e);
            if (e.getType() == consume[0])
                e.consume();
        });
        HttpURLConnection c = open("/e");
        assertEquals("ok", LocalServer.read(c.getInputStream()));
        // Three events in order, of types 1, 2 and 3, each carrying the request.
        assertEquals(3, events.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, events.get(i).getType());
            assertEquals("GET /e HTTP/1.1", events.get(i).getHttpRequest().toString());
        }
        // The third event carries the same response object that the connection holds.
        assertSame(c.getResponse(), events.get(2).getHttpResponse());

        // Consuming type 3 fails the call after the server has already answered, which adds the
        // second entry to seen.
        consume[0] = 3;
        assertThrows(IOException.class, () -> get("/e"));
        consume[0] = 1;
        for (int i = 0; i < 7; i++) // more than the pool holds: a cancelled request keeps no connection busy
            assertThrows(IOException.class, () -> get("/e"));
        assertEquals(2, seen.size()); // the cancelled requests never reached the server
        consume[0] = 0;
        // With nothing consumed, a connection is still free, so the pool was not used up.
        assertEquals("ok", get("/e"));
    }

    @Test
    void aRequestWaitingForABusyServerHoldsUpNoOther() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.handle("/slow", e -> {
            // Declares 2 bytes, sends one, and blocks until release.
            e.sendResponseHeaders(200, 2);
            e.getResponseBody().write('o');
            e.getResponseBody().flush();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            e.getResponseBody().write('k');
            e.close();
        });
        // One connection to this server, so the second /slow must wait for the first.
        cm.setMaxPersistentConnections(1);
        InputStream first = open("/slow").getInputStream();
        FutureTask<String> second = new FutureTask<>(() -> get("/slow"));
        new Thread(second).start();
        Thread.sleep(300); // the second request waits for the busy connection
        try (LocalServer other = new LocalServer().handle("/", e -> LocalServer.send(e, 200, "text/plain", "other"))) {
            assertEquals("other", assertTimeoutPreemptively(Duration.ofSeconds(2), () -> get(other.url("/").toString())));
        }
        release.countDown();
        // Both calls get "ok"; the second gets it only after the first reply has finished and
        // freed the connection.
        assertEquals("ok", LocalServer.read(first));
        assertEquals("ok", second.get(5, TimeUnit.SECONDS));
    }

    @Test
    @Timeout(value = 4, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void failedConnectsKeepNoConnectionBusy() throws Exception {
        int closed;
        // Binds and closes at once, so the port is free and connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // Seven refusals, more than the pool holds, must each throw ConnectException at once
        // instead of waiting for a free slot.
        for (int i = 0; i < 7; i++)
            assertThrows(ConnectException.class, () -> get("http://127.0.0.1:" + closed + "/"));
    }

    @Test
    void callbackMakesTheSocket() throws Exception {
        List<Integer> made = new ArrayList<>();
        HttpURLConnection c = open("/cb");
        c.setHttpURLConnectionCallback(new HttpURLConnectionCallback() {
            public boolean useIp() { return true; }
            public SimpleSocket createSimpleSocket(InetAddress a, int port) throws IOException {
                made.add(port);
                // Wraps a plain Socket connected to the address and port the client passes in.
                return new ClientSocket(new Socket(a, port));
            }
        });
        assertEquals("ok", LocalServer.read(c.getInputStream()));
        // The callback was asked exactly once, for the server's port.
        assertEquals(List.of(server.port()), made);
    }

    @Test
    void fetchesTheNextOfConcatenatedAddresses() throws Exception {
        int p = server.port();
        // The path holds a second full URL. The client skips the host that cannot resolve and
        // fetches the embedded address, /x.
        HttpURLConnection c = open("http://nosuchhost.invalid:" + p + "/http://127.0.0.1:" + p + "/x");
        assertEquals("ok", LocalServer.read(c.getInputStream()));
        assertEquals(List.of("GET /x [keep-alive]"), seen);
        // getURL reports the embedded address.
        assertEquals(server.url("/x"), c.getURL());
    }

    @Test
    void readsHeaderFieldsOfTheResponse() throws Exception {
        // the blank line's LF comes in a later read than its CR
        String raw = raw("HTTP/1.1 200 Fine\r\nContent-Type: text/plain\r\nX-A: 1\r\nContent-Length: 2\r\n\r<pause>\nok");
        // The CR and LF of the blank line arrive a second apart, so the head parser must keep
        // reading across separate reads.
        HttpURLConnection c = open(raw + "/");
        assertEquals(4, c.getHeaderCount()); // before any other accessor
        assertEquals("ok", LocalServer.read(c.getInputStream()));
        assertEquals(4, c.getHeaderCount());
        assertEquals("HTTP/1.1 200 Fine", c.getHeaderField(0));
        // Index 0 is the status line, under the key "statusline"; the real fields follow from
        // index 1.
        assertEquals("statusline", c.getHeaderFieldKey(0));
        assertEquals("X-A", c.getHeaderFieldKey(2));
        assertEquals("1", c.getHeaderField(2));
        assertEquals("text/plain", c.getContentType());
        // A line with a colon is added and returns true, while a line without one returns false
        // and adds nothing, so the count goes from 4 to 5.
        assertTrue(c.parseHeaderLine("X-Added: yes"));
        assertFalse(c.parseHeaderLine("no colon"));
        assertEquals("yes", c.getHeaderField("x-added"));
        assertEquals(5, c.getHeaderCount());
    }
}
