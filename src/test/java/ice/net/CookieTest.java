/*
 * Exercises cookie handling from the Set-Cookie string to the Cookie header, covering parsing into
 * Cookie objects, the CookieManager's domain and path matching, limits, vetoes, expiry buffer,
 * removal and persistence, and the cookies HttpURLConnection stores and sends. Network cases use a
 * LocalServer whose handler turns each query part into a Set-Cookie and returns the Cookie headers
 * it received as the body. Each fetch therefore reports what the earlier cookies made the client
 * send, and also plants new ones. Tests that install a global cookie manager put the previous one
 * back in finally, because that global is shared by every connection.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Twenty seconds per test, so a hung connection fails the test instead of stalling the run.
 */
@Timeout(20)
class CookieTest {

    /**
     * Parsed cookies default to this host as their domain and to /dir as their path.
     */
    private static final String PAGE = "http://www.example.invalid/dir/page";

    /**
     * Each '&'-separated part of the query comes back as a Set-Cookie; the body is the Cookie
     * headers sent, joined by " | ". Paths under /r answer 300 with Location /c.
     */
    private static LocalServer server() throws Exception {
        // One handler for every path.
        return new LocalServer().handle("/", exchange -> {
            // The raw query is used so each part reaches Set-Cookie exactly as the URL spelled it.
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null)
                for (String part : query.split("&"))
                    exchange.getResponseHeaders().add("Set-Cookie", part);
            // Set-Cookie is added before this check, so the 300 also sets cookies, which the
            // redirect test relies on.
            if (exchange.getRequestURI().getPath().startsWith("/r")) {
                exchange.getResponseHeaders().set("Location", "/c");
                LocalServer.send(exchange, 300, "text/plain", "moved");
                return;
            }
            // Null when no Cookie header came, which gives an empty body; several headers are
            // joined with " | ", so a body shows whether one header or two were sent.
            List<String> cookies = exchange.getRequestHeaders().get("Cookie");
            LocalServer.send(exchange, 200, "text/plain", cookies == null ? "" : String.join(" | ", cookies));
        });
    }

    /**
     * Reads the body through a fresh connection manager with a socket timeout; a null cookie
     * manager keeps the connection's own.
     */
    private static String fetch(HttpURLConnection connection, CookieManager cookies) throws Exception {
        // Each fetch gets its own connection manager with a five-second socket timeout, so a stuck
        // read fails well inside the test timeout and the global connection manager is untouched.
        ConnectionManager manager = new ConnectionManager();
        manager.setSoTimeout(5000);
        connection.setInstanceConnectionManager(manager);
        // With null the connection keeps its own manager, which in these tests is the global one.
        if (cookies != null)
            connection.setInstanceCookieManager(cookies);
        return LocalServer.read(connection.getInputStream());
    }

    private static String fetch(URL url, CookieManager cookies) throws Exception {
        return fetch(new HttpURLConnection(url), cookies);
    }

    /**
     * Parsing is relative to the URL, which supplies the default domain and path.
     */
    private static Cookie parse(String url, String setCookie) throws Exception {
        return Cookie.parseFromString(new URL(url), setCookie);
    }

    /** What the manager, given the one cookie (set from PAGE), sends to the URL. */
    private static String sent(CookieManager manager, String setCookie, String url) throws Exception {
        // The manager is new in the two-argument overload, so this cookie is the only one it
        // holds.
        manager.addCookie(parse(PAGE, setCookie));
        return manager.getCookieStr(new URL(url));
    }

    private static String sent(String setCookie, String url) throws Exception {
        return sent(new CookieManager(), setCookie, url);
    }

    /**
     * Names come back in the manager's enumeration order, which the tests use to check insertion
     * and eviction order.
     */
    private static List<String> names(CookieManager manager) {
        List<String> names = new ArrayList<>();
        // elements() yields untyped objects, hence the cast.
        for (Object cookie : Collections.list(manager.elements()))
            names.add(((Cookie) cookie).getName());
        return names;
    }

    @Test
    void cookiesComeBackThroughTheGlobalManager() throws Exception {
        // Saved so that finally can put it back.
        CookieManager previous = HttpURLConnection.getGlobalCookieManager();
        try (LocalServer server = server()) {
            // An empty manager, so cookies from earlier tests can't show up in the bodies.
            HttpURLConnection.setCookieManager(new CookieManager());
            // The first request sends no cookie and plants a=1.
            assertEquals("", fetch(server.url("/c?a=1"), null));
            assertEquals("a=1", fetch(server.url("/c?b=2"), null));
            // Sends both, then a=3 replaces a.
            assertEquals("a=1; b=2", fetch(server.url("/c?a=3"), null));
            // The replaced cookie keeps its first position: a=3 comes before b=2.
            assertEquals("a=3; b=2", fetch(server.url("/c"), null));
        } finally {
            HttpURLConnection.setCookieManager(previous);
        }
    }

    @Test
    void redirectSendsOneCookieHeader() throws Exception {
        // Given per fetch, so the global manager plays no part.
        CookieManager cookies = new CookieManager();
        try (LocalServer server = server()) {
            // Set from the server root, so its path / covers both /r and /c.
            cookies.addCookie(Cookie.parseFromString(server.url("/"), "a=1"));
            // The 300 sets b; the request that follows it carries one header with both.
            assertEquals("a=1; b=2", fetch(server.url("/r?b=2"), cookies));
        }
    }

    @Test
    void domainAndPathMatching() throws Exception {
        // Host default, and a Domain with and without the leading dot.
        assertEquals("a=1", sent("a=1", "http://www.example.invalid/dir/x"));
        // A cookie with no Domain matches only its own host, not the parent domain.
        assertEquals("", sent("a=1", "http://example.invalid/dir/x"));
        // Domain is compared without regard to case.
        String dotted = "a=1; Domain=.Example.invalid";
        assertEquals("a=1", sent(dotted, "http://www.example.invalid/dir/"));
        // With the leading dot the bare domain still matches.
        assertEquals("a=1", sent(dotted, "http://example.invalid/dir/"));
        // A domain suffix must begin at a dot, so otherexample.invalid does not match.
        assertEquals("", sent(dotted, "http://otherexample.invalid/dir/"));
        String plain = "a=1; Domain=example.invalid";
        assertEquals("a=1", sent(plain, "http://example.invalid/dir/"));
        // A Domain without a dot matches subdomains at any depth.
        assertEquals("a=1", sent(plain, "http://x.y.example.invalid/dir/"));
        assertEquals("", sent(plain, "http://badexample.invalid/dir/"));
        // Path: the default is the directory of the document; a prefix ends at a '/'.
        assertEquals("", sent("a=1", "http://www.example.invalid/other"));
        // Path=/tmp covers documents below /tmp.
        assertEquals("a=1", sent("a=1; Path=/tmp", "http://www.example.invalid/tmp/memo"));
        // A Path without its leading slash still matches /tmp.
        assertEquals("a=1", sent("a=1; Path=tmp", "http://www.example.invalid/tmp"));
        // /tmpfoo does not fall under /tmp, because a path prefix has to end at a '/'.
        assertEquals("", sent("a=1; Path=/tmp", "http://www.example.invalid/tmpfoo"));
        // A trailing slash in Path still matches the bare /tmp.
        assertEquals("a=1", sent("a=1; Path=/tmp/", "http://www.example.invalid/tmp"));
        assertEquals("", sent("a=1; Path=/tmp/", "http://www.example.invalid/tm"));
        // The query is not part of the path, so /tmp matches.
        assertEquals("a=1", sent("a=1; Path=/tmp", "http://www.example.invalid/tmp?x=/y"));
        // /tmp inside the query does not count; the path is /t.
        assertEquals("", sent("a=1; Path=/tmp", "http://www.example.invalid/t?/tmp"));
        // Attribute names are matched without regard to case.
        assertEquals("a=1", sent("a=1; path=/", "http://www.example.invalid/dir/"));
    }

    @Test
    void secureExpiryAndDates() throws Exception {
        // Secure cookies are withheld over http.
        assertEquals("", sent("s=1; Secure", "http://www.example.invalid/dir/"));
        assertEquals("s=1", sent("s=1; secure", "https://www.example.invalid/dir/"));
        // For a scheme other than http or https the manager gives null, not an empty string.
        assertNull(sent("s=1", "ftp://www.example.invalid/dir/"));

        // Both Expires forms, two- and four-digit years; Max-Age wins over Expires.
        long expected = 1623233894000L; // Wed, 09 Jun 2021 10:18:14 GMT
        // Netscape form with dashes.
        assertEquals(expected, parse(PAGE, "a=1; Expires=Wed, 09-Jun-2021 10:18:14 GMT").expires.getTime());
        assertEquals(expected, parse(PAGE, "a=1; expires=Wed, 09 Jun 2021 10:18:14 GMT").expires.getTime());
        // The two-digit year 21 reads as 2021.
        assertEquals(expected, parse(PAGE, "a=1; Expires=Wed, 09-Jun-21 10:18:14 GMT").expires.getTime());
        // Max-Age counts from parse time and overrides Expires, so the expiry lands about an hour
        // from now.
        long maxAge = parse(PAGE, "a=1; Expires=Wed, 09 Jun 2021 10:18:14 GMT; Max-Age=3600").expires.getTime()
                - System.currentTimeMillis();
        // Ten seconds of slack for the time between parsing and reading the clock.
        assertTrue(maxAge > 3590000 && maxAge <= 3600000, "max-age " + maxAge);
        // An Expires that is not a date leaves expires null, as for a session cookie.
        assertNull(parse(PAGE, "a=1; Expires=soon").expires);
        // A string with no '=' gives no cookie at all.
        assertNull(parse(PAGE, "novalue"));

        // Expired cookies: never sent without the buffer; within two hours with it.
        String hourAgo = "e=1; Max-Age=-3600", threeHoursAgo = "e=1; Max-Age=-10800";
        // Max-Age=0 is expired at once.
        assertEquals("", sent("e=1; Max-Age=0", PAGE));
        assertEquals("", sent(hourAgo, PAGE));
        // The buffer is off by default, as the line above shows.
        CookieManagerSettings settings = new CookieManagerSettings();
        settings.setCookieExpirationBufferEnabled(true);
        // Expired an hour ago but sent with the buffer on.
        assertEquals("e=1", sent(new CookieManager(settings), hourAgo, PAGE));
        // Three hours past expiry is beyond the buffer.
        assertEquals("", sent(new CookieManager(settings), threeHoursAgo, PAGE));
        // The system property turns the buffer on for a manager built without settings.
        String key = "ice.net.cookieExpirationBufferEnabled";
        String old = System.getProperty(key);
        try {
            System.setProperty(key, "true");
            // sent builds its manager after the property is set.
            assertEquals("e=1", sent(hourAgo, PAGE));
        } finally {
            // Restores the property's previous state, clearing it if it had none.
            if (old == null)
                System.clearProperty(key);
            else
                System.setProperty(key, old);
        }
    }

    @Test
    void limitsVetoesAndDisablingOnResponses() throws Exception {
        CookieManager cookies = new CookieManager();
        // Cookies larger than ten, and more than two of them, are limited.
        cookies.setMaxCookieSize(10);
        cookies.setMaxNumberOfCookies(2);
        // Vetoes any cookie named v.
        cookies.addVetoableChangeListener(event -> {
            if (((Cookie) event.getNewValue()).getName().equals("v"))
                throw new PropertyVetoException("no", event);
        });
        try (LocalServer server = server()) {
            // v is vetoed and big=123456789 is over the size limit, so only a=1 is stored.
            fetch(server.url("/c?v=9&a=1&big=123456789"), cookies);
            // Sends a=1, then b and c arrive.
            assertEquals("a=1", fetch(server.url("/c?b=2&c=3"), cookies));
            // Only two remain: a, the oldest, is gone.
            assertEquals("b=2; c=3", fetch(server.url("/c"), cookies));
            // Disabled, the manager sends nothing and stores nothing from the response.
            cookies.setEnabled(false);
            assertEquals("", fetch(server.url("/c?d=4"), cookies));
            cookies.setEnabled(true);
            // d=4 was not kept while disabled.
            assertEquals(List.of("b", "c"), names(cookies));
        }
    }

    @Test
    void addCookieLimitsAndVetoes() throws Exception {
        CookieManager cookies = new CookieManager();
        cookies.setMaxNumberOfCookies(2);
        // Added directly rather than from a response; five cookies against a limit of two end with
        // the three newest.
        for (String name : new String[] {"a", "b", "c", "d", "e"})
            cookies.addCookie(parse(PAGE, name + "=1"));
        // The count check lets one more in; then the oldest goes each time.
        assertEquals(List.of("c", "d", "e"), names(cookies));

        cookies = new CookieManager();
        // a=1 fits in five; b=12345 does not and is dropped.
        cookies.setMaxCookieSize(5);
        cookies.addCookie(parse(PAGE, "a=1"));
        cookies.addCookie(parse(PAGE, "b=12345"));
        // Vetoes every replacement, that is every change with an old value.
        cookies.addVetoableChangeListener(event -> {
            if (event.getOldValue() != null)
                throw new PropertyVetoException("no", event);
        });
        // Vetoed, so a=1 stays.
        cookies.addCookie(parse(PAGE, "a=2"));
        // A new name has no old value and is accepted.
        cookies.addCookie(parse(PAGE, "c=3"));
        assertEquals("a=1; c=3", cookies.getCookieStr(new URL(PAGE)));
    }

    @Test
    void sameNameFromAnUnrelatedDomainOrPathIsKept() throws Exception {
        CookieManager cookies = new CookieManager();
        Cookie noPath = parse(PAGE, "a=1");
        // A path of null is set directly on the parsed cookie.
        noPath.path = null;
        cookies.addCookie(noPath);
        // The same name with path /dir is kept next to the cookie without a path.
        cookies.addCookie(parse(PAGE, "a=2; Path=/dir"));
        cookies.addCookie(parse("http://notexample.invalid/", "b=1"));
        // notexample.invalid does not domain-match example.invalid, so both b cookies are kept.
        cookies.addCookie(parse("http://example.invalid/", "b=2"));
        assertEquals(List.of("a", "a", "b", "b"), names(cookies));
        // Only the b set from this host is sent here.
        assertEquals("b=1", cookies.getCookieStr(new URL("http://notexample.invalid/")));
    }

    @Test
    void writesAndReadsPersistentCookies() throws Exception {
        CookieManagerSettings settings = new CookieManagerSettings();
        // Tells the second manager not to write private cookies.
        settings.setPersistPrivateCookies(false);
        // Same steps for a default manager and for one with private persistence off.
        for (CookieManager cookies : new CookieManager[] {new CookieManager(), new CookieManager(settings)}) {
            // No expiry, so a session cookie, which is not written.
            cookies.addCookie(parse(PAGE, "session=1"));
            cookies.addCookie(parse(PAGE, "kept=1; Max-Age=3600"));
            // Already expired and not written.
            cookies.addCookie(parse(PAGE, "gone=1; Max-Age=0"));
            Cookie hidden = parse(PAGE, "hidden=1; Max-Age=3600");
            // Written only if the writing manager persists private cookies.
            hidden.setPrivate(true);
            cookies.addCookie(hidden);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                cookies.writeCookies(out);
            }
            // A plain manager reads them, so the result depends only on what was written.
            CookieManager read = new CookieManager();
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                read.readCookies(in);
            }
            // The expected string follows the writer's setting, whatever its default is.
            boolean persistPrivate = cookies.shouldPersistPrivateCookies();
            assertEquals(persistPrivate ? "kept=1; hidden=1" : "kept=1", read.getCookieStr(new URL(PAGE)));
        }
    }

    @Test
    void removesSessionExpiredAndAllCookies() throws Exception {
        CookieManager cookies = new CookieManager();
        for (String setCookie : new String[] {"s1=1", "s2=1", "p=1; Max-Age=60", "x1=1; Max-Age=0",
                "x2=1; Max-Age=-5", "s3=1"})
            cookies.addCookie(parse(PAGE, setCookie));
        // s1, s2 and s3 have no expiry and go; cookies with a Max-Age stay even when expired.
        cookies.removeAllSessionCookies();
        assertEquals(List.of("p", "x1", "x2"), names(cookies));
        // x1 and x2 are past expiry and go; p has a minute left.
        cookies.removeAllExpiredCookies();
        assertEquals("p", cookies.getAllCookies()[0].getName());
        assertEquals(1, cookies.getAllCookies().length);
        cookies.removeAllCookies();
        // An empty manager gives null here, not an empty array.
        assertNull(cookies.getAllCookies());
        assertFalse(cookies.elements().hasMoreElements());
    }

    @Test
    void connectionIsACookieSet() throws Exception {
        CookieManager previous = HttpURLConnection.getGlobalCookieManager();
        try (LocalServer server = server()) {
            HttpURLConnection.setCookieManager(new CookieManager());
            String page = server.url("/dir/page").toString();
            // Built while the global manager is set; the cookies it stores and sends go through
            // that manager.
            HttpURLConnection before = new HttpURLConnection(server.url("/dir/x"));
            before.addCookie(page, "k=v; Path=/dir");
            // A cookie string with an unparsable URL is ignored without an exception.
            before.addCookie("no url", "bad=1");
            // Only k=v is stored, and its Path=/dir covers the page.
            assertEquals("k=v", before.getCookieStr(page));
            HttpURLConnection.removeCookieManager();
            // Built with no global manager, it has no cookie manager and gives null.
            HttpURLConnection after = new HttpURLConnection(server.url("/dir/x"));
            assertNull(after.getCookieStr(page));
            // Sends no cookie.
            assertEquals("", fetch(after, null));
            // The earlier connection still sends k=v through the manager it got when it was built.
            assertEquals("k=v", fetch(before, null));
        } finally {
            HttpURLConnection.setCookieManager(previous);
        }
    }
}
