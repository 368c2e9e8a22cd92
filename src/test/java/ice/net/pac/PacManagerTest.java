/*
 * Exercises PacManager by giving it small proxy auto-config scripts and sending real requests
 * through ice.net's HttpURLConnection to two local HttpServer instances, one acting as origin and
 * one as proxy. Each test either asks the PacManager for routes with findProxyForUrl or findProxy,
 * or lets get() resolve routes through it. It then checks the response body, which names the
 * answering server and the URI it saw. Both servers are started before each test and stopped after
 * it, and the proxy's recorded URIs show which requests went through it. Ports from closedPort()
 * give proxy entries whose connections fail.
 */
package ice.net.pac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import ice.net.ConnectionManager;
import ice.net.ConnectionRoute;
import ice.net.Direct;
import ice.net.HttpURLConnection;
import ice.net.proxy.Proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test gets 30 seconds and runs on its own thread, so a connection that hangs fails the test
 * instead of blocking the run.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PacManagerTest {

    /** Each answers with its name and the request URI it saw; the proxy also records the URI. */
    private HttpServer origin, proxy;
    /**
     * A Vector because the proxy's handler adds to it on the server's dispatch thread while the
     * test thread reads it; JUnit's per-test instance makes it start empty in every test.
     */
    private final List<String> proxied = new Vector<>();

    @BeforeEach
    void start() throws IOException {
        // Only the proxy gets a list, so only proxied requests are recorded.
        origin = server("origin", null);
        proxy = server("proxy", proxied);
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops each server at once without waiting for open exchanges.
        origin.stop(0);
        proxy.stop(0);
    }

    private static HttpServer server(String name, List<String> seen) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            if (seen != null)
                seen.add(uri);
            byte[] body = (name + " " + uri).getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the response length so the client's readAllBytes
            // ends after the body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The socket is bound to an ephemeral port and closed on leaving the try block, so the
     * returned port is expected to have no listener and connections to it fail.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * Installs a ConnectionManager with a 5000 ms socket timeout and the given PacManager as proxy
     * resolver on this one connection, then reads the whole body as UTF-8.
     */
    private static String get(URL url, PacManager pac) throws IOException {
        HttpURLConnection connection = new HttpURLConnection(url);
        ConnectionManager manager = new ConnectionManager();
        manager.setSoTimeout(5000);
        connection.setInstanceConnectionManager(manager);
        connection.setInstanceProxyResolver(pac);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private URL originUrl(String path) throws IOException {
        return new URL("http://127.0.0.1:" + origin.getAddress().getPort() + path);
    }

    /**
     * Wraps a function body into the FindProxyForURL(url, host) entry point the scripts must
     * define.
     */
    private static PacManager pac(String body) {
        return new PacManager("function FindProxyForURL(url, host) { " + body + " }");
    }

    @Test
    void downProxyIsMarkedFailedAndRequestGoesDirect() throws Exception {
        URL url = originUrl("/a");
        PacManager pac = pac("return 'PROXY 127.0.0.1:" + closedPort() + "; DIRECT';");
        // The route is kept so its status can be read again after the request has used it.
        ConnectionRoute down = pac.findProxyForUrl(url);
        assertTrue(down instanceof Proxy);

        assertEquals("origin /a", get(url, pac));
        // The refused proxy route ends with status 3, and the next lookup skips it and yields the
        // Direct route that served the request, which reports 2.
        assertEquals(3, down.getStatus());
        ConnectionRoute worked = pac.findProxyForUrl(url);
        assertTrue(worked instanceof Direct);
        assertEquals(2, worked.getStatus());
    }

    @Test
    void scriptChoosesProxyOrDirectPerRequest() throws Exception {
        PacManager pac = pac("if (isPlainHostName(host) || dnsDomainIs(host, '.example.invalid')"
                + " && shExpMatch(url, '*/via/*')) return 'PROXY 127.0.0.1:" + proxy.getAddress().getPort() + "';"
                + " if (isInNet(host, '127.0.0.0', '255.0.0.0')) return 'DIRECT';"
                + " return 'PROXY 127.0.0.1:" + closedPort() + "';");

        assertEquals("proxy http://www.example.invalid/via/1", get(new URL("http://www.example.invalid/via/1"), pac));
        assertEquals("proxy http://intranet/2", get(new URL("http://intranet/2"), pac));
        assertEquals("origin /via/3", get(originUrl("/via/3"), pac));
        // Only the first two requests reached the proxy, in order; the third went straight to the
        // origin.
        assertEquals(List.of("http://www.example.invalid/via/1", "http://intranet/2"), proxied);
    }

    /**
     * A true expression makes the script return a PROXY entry and findProxy a non-null array; a
     * false one returns DIRECT, for which findProxy gives null.
     */
    private static boolean holds(String expression) throws Exception {
        return pac("return (" + expression + ") ? 'PROXY p.invalid:1' : 'DIRECT';").findProxy("http://x.invalid/") != null;
    }

    @Test
    void helpersFollowTheProxyAutoConfigRules() throws Exception {
        String[] yes = { "isPlainHostName('www')", "dnsDomainIs('www.Example.invalid', '.example.invalid')",
            "localHostOrDomainIs('www.example.invalid', 'www.example.invalid')",
            "localHostOrDomainIs('www', 'www.example.invalid')", "isResolvable('localhost')",
            "isInNet('127.0.0.1', '127.0.0.0', '255.0.0.0')", "isInNet('localhost', '127.0.0.1', '255.255.255.255')",
            "dnsResolve('localhost') == '127.0.0.1'", "dnsResolve('x.example.invalid') == null",
            "/^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(myIpAddress())", "dnsDomainLevels('www') == 0",
            "dnsDomainLevels('www.example.invalid') == 2", "shExpMatch('http://h/people/ari/index.html', '*/ari/*')",
            "shExpMatch('a.b', 'a?b')", "shExpMatch('a+b(c)', 'a+b(c)')" };
        // Among these, an unresolvable host or a malformed mask makes isInNet false, and 'a*' only
        // matches text that starts with 'a'.
        String[] no = { "isPlainHostName('www.example.invalid')", "dnsDomainIs('www.other.invalid', '.example.invalid')",
            "localHostOrDomainIs('home.example.invalid', 'www.example.invalid')",
            "localHostOrDomainIs('www.other.invalid', 'www.example.invalid')", "isResolvable('x.example.invalid')",
            "isInNet('127.0.0.1', '127.1.0.0', '255.255.0.0')", "isInNet('x.example.invalid', '127.0.0.0', '255.0.0.0')",
            "isInNet('127.0.0.1', '127.0.0.0', 'bad')", "shExpMatch('http://h/people/montulli/x', '*/ari/*')",
            "shExpMatch('axb', 'a.b')", "shExpMatch('xab', 'a*')" };
        for (String expression : yes)
            assertTrue(holds(expression), expression);
        for (String expression : no)
            assertFalse(holds(expression), expression);
    }

    @Test
    void allRoutesFailedEndsWithUnknownHostAndScriptIsAskedAgain() throws Exception {
        URL url = originUrl("/c");
        int closed = closedPort();
        // n is assigned without var, so it is a script global that persists between calls. The
        // first call returns two proxies on the closed port, and later calls return DIRECT.
        PacManager pac = pac("n = (typeof n == 'undefined') ? 1 : n + 1;"
                + " return n == 1 ? 'PROXY 127.0.0.1:" + closed + "; PROXY localhost:" + closed + "' : 'DIRECT';");

        // With both proxies refused the request fails with UnknownHostException naming the
        // request's host. The next request asks the script again, now gets DIRECT and succeeds.
        UnknownHostException e = assertThrows(UnknownHostException.class, () -> get(url, pac));
        assertEquals("127.0.0.1", e.getMessage());
        assertEquals("origin /c", get(url, pac));
    }

    @Test
    void findProxyGivesTheProxyEntriesInOrder() throws Exception {
        // Only PROXY entries are kept, in script order; the SOCKS and DIRECT entries are dropped,
        // and a result with no PROXY entry gives null.
        Proxy[] proxies = pac("return 'PROXY a.invalid:81; SOCKS s.invalid:1080; DIRECT; PROXY b.invalid:82';")
                .findProxy("http://x.invalid/");
        assertEquals(2, proxies.length);
        assertEquals("a.invalid", proxies[0].getHost());
        assertEquals(81, proxies[0].getPort());
        assertEquals("b.invalid", proxies[1].getHost());
        assertEquals(82, proxies[1].getPort());
        assertNull(pac("return 'SOCKS s.invalid:1080; DIRECT';").findProxy("http://x.invalid/"));
    }

    @Test
    void scriptThatCannotBeEvaluatedEndsTheRequest() throws Exception {
        // In order: an unclosed function, no FindProxyForURL, an empty result, a non-string
        // result, proxy entries without a port, with an out-of-range port or an unknown keyword,
        // and a thrown value.
        String[] scripts = { "function FindProxyForURL(url, host) { return 'DIRECT'",
            "function Other(url, host) { return 'DIRECT'; }",
            "function FindProxyForURL(url, host) { return ''; }",
            "function FindProxyForURL(url, host) { return 42; }",
            "function FindProxyForURL(url, host) { return 'PROXY nowhere; PROXY h.invalid:99999; TUNNEL a:1'; }",
            "function FindProxyForURL(url, host) { throw 'no'; }" };
        URL url = originUrl("/e");
        for (String script : scripts) {
            PacManager pac = new PacManager(script);
            // A request through such a script fails with UnknownHostException carrying the
            // request's host, while a direct lookup throws ConnectionRouteNotFoundException.
            UnknownHostException e = assertThrows(UnknownHostException.class, () -> get(url, pac), script);
            assertEquals("127.0.0.1", e.getMessage());
            assertThrows(ConnectionRouteNotFoundException.class, () -> pac.findProxyForUrl(url), script);
        }
        // A script with a syntax error, asked about a string that is no URL, also throws
        // ConnectionRouteNotFoundException.
        assertThrows(ConnectionRouteNotFoundException.class, () -> new PacManager("x(").findProxy("no url"));
    }
}
