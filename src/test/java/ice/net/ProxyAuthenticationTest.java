/*
 * Integration tests of HttpURLConnection's proxy routing and of its answers to Basic challenges,
 * both 401 from servers and 407 from proxies, using credentials from the global
 * java.net.Authenticator. LocalServer instances play the proxies and origins; each records the
 * request target and selected headers in seen, and the tests compare that list with the expected
 * exchange. open gives every connection its own connection, cookie and authentication managers, so
 * state carries over only where a test passes a shared manager or Proxy in. The default
 * Authenticator is cleared after each test.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.net.Authenticator.RequestorType.PROXY;
import static java.net.Authenticator.RequestorType.SERVER;

import com.sun.net.httpserver.HttpExchange;
import ice.net.proxy.Proxy;
import ice.net.proxy.ProxyManager;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Thirty seconds per test, so an answer-and-retry loop that never ends still fails the run.
 */
@Timeout(30)
class ProxyAuthenticationTest {

    /** Each request the servers saw: its target and some headers. */
    private final List<String> seen = new ArrayList<>();

    @AfterEach
    void restore() {
        Authenticator.setDefault(null);
    }

    /**
     * Synchronized because handlers run on the server's thread. Only the listed headers that are
     * present get appended, so a plain request records just its target.
     */
    private synchronized void record(HttpExchange exchange) {
        String line = exchange.getRequestURI().toString();
        for (String name : new String[] {"Proxy-Connection", "Authorization", "Proxy-Authorization", "Cookie"})
            if (exchange.getRequestHeaders().containsKey(name))
                line += " " + name + "=" + String.join(",", exchange.getRequestHeaders().get(name));
        seen.add(line);
    }

    private static HttpURLConnection open(String url, Proxy proxy) throws Exception {
        // The one-argument constructor has no session; the instance setters below give this
        // connection fresh managers of its own.
        HttpURLConnection connection = new HttpURLConnection(new URL(url));
        ConnectionManager connectionManager = new ConnectionManager();
        // A five-second read timeout, so a stuck exchange fails instead of hanging.
        connectionManager.setSoTimeout(5000);
        connection.setInstanceConnectionManager(connectionManager);
        connection.setInstanceCookieManager(new CookieManager());
        connection.setInstanceAuthenticationManager(new AuthenticationManager());
        connection.setProxy(proxy);
        return connection;
    }

    private static String body(HttpURLConnection connection) throws Exception {
        return LocalServer.read(connection.getInputStream());
    }

    private static String basic(String password) {
        // The exact header value the servers compare against: "Basic " followed by the Base64 of
        // "ann:" and the password.
        return "Basic " + Base64.getEncoder().encodeToString(("ann:" + password).getBytes());
    }

    /** Gives user "ann" the passwords in turn, the last one repeating, for one requestor type. */
    private static void authenticate(Authenticator.RequestorType type, String... passwords) {
        List<String> left = new ArrayList<>(List.of(passwords));
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                // Removes passwords from the front until one is left, and that one then repeats on
                // every later call.
                String password = left.size() > 1 ? left.remove(0) : left.get(0);
                // Returns null for the other requestor type, so a server prompt gets nothing in a
                // proxy test and a proxy prompt gets nothing in a server test.
                return getRequestorType() == type ? new PasswordAuthentication("ann", password.toCharArray()) : null;
            }
        });
    }

    @Test
    void requestGoesThroughGlobalOrConnectionProxy() throws Exception {
        try (LocalServer proxy = new LocalServer().handle("/", exchange -> {
            record(exchange);
            LocalServer.send(exchange, 200, null, "ok");
        })) {
            ProxyManager proxyManager = new ProxyManager();
            // A global proxy that points at the recording server, with proxy use turned on.
            proxyManager.setGlobalProxy(new Proxy("127.0.0.1", proxy.port()));
            proxyManager.setProxyUse(true);
            // .invalid names never resolve, so an answer can only come through the proxy.
            HttpURLConnection connection = open("http://target.invalid/path?q=1", null);
            connection.setInstanceProxyManager(proxyManager);
            assertEquals("ok", body(connection));
            assertTrue(connection.usingProxy());

            connection = open("http://other.invalid:8080/x", new Proxy("127.0.0.1", proxy.port()));
            assertEquals("ok", body(connection));
            assertTrue(connection.usingProxy());

            connection = open(proxy.url("/direct").toString(), null);
            assertEquals("ok", body(connection));
            assertFalse(connection.usingProxy());
            // Proxied requests carry the absolute URL and Proxy-Connection: keep-alive, while the
            // direct request carries only its path.
            assertEquals(List.of("http://target.invalid/path?q=1 Proxy-Connection=keep-alive",
                    "http://other.invalid:8080/x Proxy-Connection=keep-alive", "/direct"), seen);
        }
    }

    @Test
    void basicChallengeIsAnsweredFromAuthenticator() throws Exception {
        try (LocalServer server = new LocalServer().handle("/", exchange -> {
            record(exchange);
            exchange.getResponseHeaders().add("Set-Cookie", "sid=1; Path=/");
            if (basic("secret").equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                LocalServer.send(exchange, 200, null, "ok");
            } else {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"private\"");
                LocalServer.send(exchange, 401, null, "");
            }
        })) {
            // no Authenticator, or credentials that keep being refused: the 401 comes back
            assertEquals(401, open(server.url("/x").toString(), null).getResponseCode());
            // Without an Authenticator the client does not retry, so only one request was made.
            assertEquals(List.of("/x"), seen);
            authenticate(SERVER, "wrong");
            assertEquals(401, open(server.url("/x").toString(), null).getResponseCode());
            // The second call made between two and five requests: the first one plus one to four
            // retries with the refused password.
            assertTrue(seen.size() > 2 && seen.size() <= 6, seen.toString());

            seen.clear();
            AuthenticationManager manager = new AuthenticationManager();
            CookieManager cookies = new CookieManager();
            authenticate(SERVER, "secret");
            // the same directory gets them at once; the request sent again has one Cookie
            for (String path : new String[] {"/docs/a.txt", "/docs/b.txt", "/other"}) {
                HttpURLConnection connection = open(server.url(path).toString(), null);
                connection.setInstanceAuthenticationManager(manager);
                connection.setInstanceCookieManager(cookies);
                assertEquals("ok", body(connection));
            }
            String sent = " Authorization=" + basic("secret") + " Cookie=sid=1";
            // The first /docs request goes bare; its resend carries the credentials and the cookie
            // set by the 401; b.txt sends both at once; /other sends only the cookie, gets a 401,
            // then resends with credentials.
            assertEquals(List.of("/docs/a.txt", "/docs/a.txt" + sent, "/docs/b.txt" + sent,
                    "/other Cookie=sid=1", "/other" + sent), seen);
        }
    }

    @Test
    void proxyChallengeIsAnsweredAndKeptOnProxy() throws Exception {
        try (LocalServer proxy = new LocalServer().handle("/", exchange -> {
            record(exchange);
            if (basic("pw").equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                LocalServer.send(exchange, 200, null, "ok");
            } else {
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"gate\"");
                LocalServer.send(exchange, 407, null, "");
            }
        })) {
            // a refused answer is followed by the next one the Authenticator gives
            authenticate(PROXY, "bad", "pw");
            // One Proxy object serves both requests, so the credentials it stores after /p are
            // used for /q.
            Proxy route = new Proxy("127.0.0.1", proxy.port());
            for (String path : new String[] {"p", "q"}) {
                HttpURLConnection connection = open("http://target.invalid/" + path, route);
                assertEquals("ok", body(connection));
            }
            // The accepted credentials are stored on the Proxy object itself.
            assertEquals(basic("pw"), route.getAuthentication().getAuthString());
            String p = "http://target.invalid/p Proxy-Connection=keep-alive", with = " Proxy-Authorization=";
            // /p is sent three times: bare, then with "bad", then with "pw". /q goes straight out
            // with "pw".
            assertEquals(List.of(p, p + with + basic("bad"), p + with + basic("pw"),
                    p.replace("/p", "/q") + with + basic("pw")), seen);

            // credentials that keep failing end with the 407, the proxy without them
            seen.clear();
            // Only "bad" is offered, and it repeats on every prompt.
            authenticate(PROXY, "bad");
            route = new Proxy("127.0.0.1", proxy.port());
            assertEquals(407, open("http://target.invalid/r", route).getResponseCode());
            // A proxy that kept refusing holds no authentication afterwards.
            assertNull(route.getAuthentication());
            // Between two and five requests: the first one plus one to four retries.
            assertTrue(seen.size() > 1 && seen.size() <= 5, seen.toString());
        }
    }

    @Test
    void redirectToAnotherOriginCarriesNoCredentialsOrCookies() throws Exception {
        try (LocalServer other = new LocalServer().handle("/", exchange -> {
            record(exchange);
            LocalServer.send(exchange, 200, null, "ok");
        }); LocalServer server = new LocalServer().handle("/", exchange -> {
            record(exchange);
            exchange.getResponseHeaders().add("Set-Cookie", "sid=1; Path=/");
            if (exchange.getRequestHeaders().containsKey("Authorization")) {
                // 300 keeps the request's headers (301 to 303 drop them)
                exchange.getResponseHeaders().set("Location", "http://localhost:" + other.port() + "/next");
                LocalServer.send(exchange, 300, null, "");
            } else {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=r");
                LocalServer.send(exchange, 401, null, "");
            }
        })) {
            authenticate(SERVER, "secret");
            HttpURLConnection connection = open(server.url("/start").toString(), null);
            assertEquals("ok", body(connection));
            // The request to /next carries neither the first server's Authorization nor its sid
            // cookie.
            assertEquals(List.of("/start", "/start Authorization=" + basic("secret") + " Cookie=sid=1", "/next"), seen);
        }
    }
}
