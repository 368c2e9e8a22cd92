/*
 * Tests the disk cache behind HttpURLConnection: reuse of fresh entries, revalidation of stale
 * ones, the responses kept out of it, the dictionary file that holds entry times, eviction by
 * size, and explicit removal. Each test gets a temporary directory and a LocalServer whose handler
 * counts hits per path, records the conditional headers, answers any conditional request with 304,
 * and otherwise sends 200, or the status named in the query, with response headers taken from the
 * query. install sets the global cache and connection managers, and stop clears the cache manager
 * and restores the connection manager after each test, so no test sees another's entries or pooled
 * connections.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ice.util.ICEException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Thirty seconds per test.
 */
@Timeout(30)
class FileCacheTest {

    /**
     * A new directory for each test, where the cache keeps its files and dictionary.ice.
     */
    @TempDir
    File dir;

    /**
     * Put back in stop.
     */
    private ConnectionManager savedConnectionManager;
    /**
     * Concurrent maps, because the handler runs on server threads while the test thread reads
     * them.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Per path, "If-None-Match | If-Modified-Since" of the last request, with an absent header
     * written as null.
     */
    private final Map<String, String> lastRequest = new ConcurrentHashMap<>();
    private LocalServer server;

    @BeforeEach
    void start() throws Exception {
        savedConnectionManager = HttpURLConnection.getGlobalConnectionManager();
        // every path answers 200 with the response fields named in its query, e.g. ?Cache-Control=max-age=60
        server = new LocalServer().handle("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counts every request, including conditional ones that get a 304.
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            lastRequest.put(path, exchange.getRequestHeaders().getFirst("If-None-Match") + " | "
                    + exchange.getRequestHeaders().getFirst("If-Modified-Since"));
            // Drains the request body, so a POST is fully read before the reply.
            exchange.getRequestBody().readAllBytes();
            // Decoded query, so the %20 and %22 added by url() arrive as spaces and quotes.
            String query = exchange.getRequestURI().getQuery();
            // Either conditional header gets a 304; the handler doesn't compare validators.
            String notModified = exchange.getRequestHeaders().getFirst("If-None-Match");
            if (notModified == null)
                notModified = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (notModified != null) {
                // Tests check this on the merged response, to show the 304's headers were taken
                // over.
                exchange.getResponseHeaders().set("X-Revalidated", "yes");
                // -1 means the 304 has no body.
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            int status = 200;
            for (String pair : (query == null) ? new String[0] : query.split("&")) {
                // Split in two, so a value such as max-age=60 keeps its '='.
                String[] nv = pair.split("=", 2);
                if (nv[0].equals("status"))
                    status = Integer.parseInt(nv[1]);
                else
                    exchange.getResponseHeaders().add(nv[0], nv[1]);
            }
            // The hit count for this response; a copy served from the cache shows the hit that
            // filled it.
            exchange.getResponseHeaders().set("X-Hit", String.valueOf(hits.get(path).get()));
            LocalServer.send(exchange, status, "text/plain", "body of " + path);
        });
    }

    @AfterEach
    void stop() {
        // Runs even when a test fails, so the next test starts with no cache.
        HttpURLConnection.setCacheManager(null);
        HttpURLConnection.setConnectionManager(savedConnectionManager);
        server.close();
    }

    /** Sets the global cache manager as a caller would, and a fresh connection manager that takes it. */
    private FileCache install(CacheManager manager, FileCache cache) {
        HttpURLConnection.setCacheManager(manager);
        ConnectionManager connectionManager = new ConnectionManager();
        // Five-second socket timeout, so a stuck read fails before the test timeout.
        connectionManager.setSoTimeout(5000);
        HttpURLConnection.setConnectionManager(connectionManager);
        return cache;
    }

    private FileCache install() throws Exception {
        // Built on the test directory, so a new FileCache reads what an earlier one left there.
        FileCache cache = new FileCache(dir.getPath());
        return install(new CacheManager(cache), cache);
    }

    private HttpURLConnection fetch(String path, String query) throws Exception {
        HttpURLConnection connection = new HttpURLConnection(url(path, query));
        // The body is checked on every fetch, so a copy from the cache must match the server's.
        assertEquals("body of " + path, LocalServer.read(connection.getInputStream()));
        return connection;
    }

    private URL url(String path, String query) throws Exception {
        // Spaces and quotes are percent-encoded by hand: ETag="v1" becomes ETag=%22v1%22, which
        // the handler decodes back.
        return server.url(path + (query == null ? "" : "?" + query.replace(" ", "%20").replace("\"", "%22")));
    }

    private int hits(String path) {
        AtomicInteger count = hits.get(path);
        // 0 for a path never requested.
        return (count == null) ? 0 : count.get();
    }

    @Test
    void freshResponseIsServedFromTheCache() throws Exception {
        install();
        HttpURLConnection first = fetch("/fresh", "Cache-Control=max-age=60");
        HttpURLConnection second = fetch("/fresh", "Cache-Control=max-age=60");
        // The second fetch did not reach the server.
        assertEquals(1, hits("/fresh"));
        assertEquals(200, second.getResponseCode());
        // The stored headers are replayed, including the first hit's X-Hit.
        assertEquals("1", second.getHeaderField("X-Hit"));
        assertEquals(first.getHeaderField("Cache-Control"), second.getHeaderField("Cache-Control"));
    }

    @Test
    void staleEntryIsRevalidatedAndThe304Merged() throws Exception {
        install();
        String lastModified = "Mon, 01 Jan 2024 00:00:00 GMT";
        // max-age=0, so each stored entry is stale at once and the next fetch revalidates it.
        fetch("/etag", "Cache-Control=max-age=0&ETag=\"v1\"");
        fetch("/lm", "Cache-Control=max-age=0&Last-Modified=" + lastModified);
        HttpURLConnection etag = fetch("/etag", "Cache-Control=max-age=0&ETag=\"v1\"");
        HttpURLConnection lm = fetch("/lm", "Cache-Control=max-age=0&Last-Modified=" + lastModified);
        assertEquals(2, hits("/etag"));
        assertEquals(2, hits("/lm"));
        // With an ETag only If-None-Match is sent.
        assertEquals("\"v1\" | null", lastRequest.get("/etag"));
        // With Last-Modified only If-Modified-Since is sent, carrying that value.
        assertEquals("null | " + lastModified, lastRequest.get("/lm"));
        HttpSession http10 = new HttpSession(); // an HTTP/1.0 request revalidates the same way
        http10.HTTPVersion = 10;
        // The session is given the global cache manager by hand.
        http10.cacheMgr = HttpURLConnection.getGlobalCacheManager();
        // The first round stores the entry and the second revalidates it.
        for (int i = 0; i < 2; i++)
            LocalServer.read(new HttpURLConnection(url("/lm10", "Cache-Control=max-age=0&Last-Modified=" + lastModified), http10).getInputStream());
        assertEquals("null | " + lastModified, lastRequest.get("/lm10"));
        for (HttpURLConnection connection : new HttpURLConnection[] {etag, lm}) {
            assertEquals(200, connection.getResponseCode());
            // The merged 200 keeps the stored X-Hit of 1 and adds the 304's X-Revalidated.
            assertEquals("1", connection.getHeaderField("X-Hit"));
            assertEquals("yes", connection.getHeaderField("X-Revalidated"));
        }
        // the 304's connection was handed back: disconnect does not wait for a body, and the server answers again
        assertTimeoutPreemptively(Duration.ofSeconds(2), etag::disconnect);
        // Stale again, so a third conditional request reaches the server.
        fetch("/etag", "Cache-Control=max-age=0&ETag=\"v1\"");
        assertEquals(3, hits("/etag"));
    }

    @Test
    void postNon200AndNoStoreAreNotStored() throws Exception {
        FileCache cache = install();
        for (int i = 0; i < 2; i++) {
            // POST with a max-age that would allow caching.
            HttpURLConnection post = new HttpURLConnection(url("/post", "Cache-Control=max-age=60"));
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write("x=1".getBytes());
            }
            assertEquals("body of /post", LocalServer.read(post.getInputStream()));
            // A 203 is not stored.
            fetch("/other", "Cache-Control=max-age=60&status=203");
            // no-store keeps out a response whose max-age would otherwise allow caching.
            fetch("/nostore", "Cache-Control=no-store,max-age=60");
        }
        // Each path was hit on both rounds, so none was served from the cache.
        assertEquals(2, hits("/post"));
        assertEquals(2, hits("/other"));
        assertEquals(2, hits("/nostore"));
        assertFalse(cache.has(url("/post", "Cache-Control=max-age=60").toString()));
    }

    @Test
    void entriesOutliveTheCacheObject() throws Exception {
        String previous = System.getProperty("ice.net.filecache.dictionarySaveInterval");
        // Set to 0 only while the entry is stored; the dictionary is then read straight from disk.
        System.setProperty("ice.net.filecache.dictionarySaveInterval", "0");
        try {
            install();
            fetch("/kept", "Cache-Control=max-age=60");
        } finally {
            if (previous == null)
                System.clearProperty("ice.net.filecache.dictionarySaveInterval");
            else
                System.setProperty("ice.net.filecache.dictionarySaveInterval", previous);
        }
        // Entries are keyed by the full URL string, query included.
        String key = url("/kept", "Cache-Control=max-age=60").toString();
        File dictionary = new File(dir, "dictionary.ice");
        try (DataInputStream in = new DataInputStream(new FileInputStream(dictionary))) {
            // Entry count.
            assertEquals(1, in.readInt());
            // Key length in chars, then the key as UTF-16 chars.
            char[] chars = new char[in.readInt()];
            for (int i = 0; i < chars.length; i++)
                chars[i] = in.readChar();
            assertEquals(key, new String(chars));
            long[] values = new long[8]; // age, date, request, response, max-age, expires, last-modified, accessed
            for (int i = 0; i < values.length; i++)
                values[i] = in.readLong();
            // -1 for the Age the response lacked.
            assertEquals(-1, values[0]);
            // max-age=60 kept in milliseconds.
            assertEquals(60000, values[4]);
            assertEquals(-1, values[6]);
            // Last access is no earlier than the request time, and the request time is set.
            assertTrue(values[7] >= values[2] && values[2] > 0);
            // Nothing follows the one entry.
            assertEquals(-1, in.read());
        }
        // dictionary read and validated; then one rebuilt when broken; then when missing
        for (int round = 0; round < 3; round++) {
            // Corrupts the dictionary: a count of 5 followed by one stray byte.
            if (round == 1)
                Files.write(dictionary.toPath(), new byte[] {0, 0, 0, 5, 0});
            if (round == 2)
                assertTrue(dictionary.delete());
            // A new cache over the same directory, as after a restart.
            FileCache cache = install();
            // The entry survives in every round, so it is recovered even when the dictionary is
            // broken or missing.
            assertTrue(cache.has(key), "round " + round);
            // Served from the cache: X-Hit stays 1 and the server is not hit again.
            assertEquals("1", fetch("/kept", "Cache-Control=max-age=60").getHeaderField("X-Hit"));
            assertEquals(1, hits("/kept"));
            // The dictionary is written again, longer than its four-byte count.
            assertTrue(dictionary.length() > 4, "round " + round);
        }
    }

    /** Installs a cache whose manager records the entries it is told were deleted. */
    private FileCache installRecording(List<CachedObject> victims) throws Exception {
        FileCache cache = new FileCache(dir.getPath());
        // Records each entry the cache reports as deleted, so tests can check which one was
        // evicted.
        install(new CacheManager(cache) {
            public void wasDeleted(CachedObject cachedObject, Cache from) {
                victims.add(cachedObject);
            }
        }, cache);
        return cache;
    }

    @Test
    void setMaxSizeEvictsTheLeastRecentlyAccessed() throws Exception {
        List<CachedObject> victims = new ArrayList<>();
        FileCache cache = installRecording(victims);
        // /a is fetched twice; the second fetch comes from the cache and renews its access time,
        // leaving /b the least recently accessed.
        for (String path : new String[] {"/a", "/b", "/c", "/a"}) {
            fetch(path, "Cache-Control=max-age=60");
            // Five milliseconds apart, so access times differ.
            Thread.sleep(5);
        }
        assertEquals(3, hits("/a") + hits("/b") + hits("/c"));
        // The size counts every cache file, dictionary included.
        assertEquals(directorySize(), cache.getCurrentSize());
        // One byte under the current size forces exactly one eviction.
        cache.setMaxSize(cache.getCurrentSize() - 1);
        assertEquals(1, victims.size());
        assertEquals(url("/b", "Cache-Control=max-age=60").toString(), victims.get(0).getURL());
        assertFalse(cache.has(url("/b", "Cache-Control=max-age=60").toString()));
        assertTrue(cache.has(url("/a", "Cache-Control=max-age=60").toString()));
        assertTrue(cache.has(url("/c", "Cache-Control=max-age=60").toString()));
        assertEquals(directorySize(), cache.getCurrentSize());
        // a maximum below the dictionary's own size evicts all, and then an entry that can't fit is not kept
        cache.setMaxSize(1);
        assertFalse(cache.has(url("/a", "Cache-Control=max-age=60").toString()));
        fetch("/d", "Cache-Control=max-age=60");
        // /d was not kept, so it goes back to the server.
        fetch("/d", "Cache-Control=max-age=60");
        assertEquals(2, hits("/d"));
        assertEquals(directorySize(), cache.getCurrentSize());
    }

    @Test
    void deleteClearExpiredAndClear() throws Exception {
        List<CachedObject> victims = new ArrayList<>();
        FileCache cache = installRecording(victims);
        // Lifetime set by an RFC 1123 Expires ten minutes ahead, not by max-age.
        String expires = "Expires=" + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(10));
        String a = url("/a", "Cache-Control=max-age=60").toString();
        String b = url("/b", "Cache-Control=max-age=60").toString();
        String x = url("/x", expires).toString();
        fetch("/a", "Cache-Control=max-age=60");
        fetch("/b", "Cache-Control=max-age=60");
        fetch("/x", expires);
        assertTrue(cache.has(a) && cache.has(b) && cache.has(x));

        // With true, the manager's wasDeleted is called, as the recorded victim shows.
        cache.delete(b, true);
        assertEquals(1, victims.size());
        assertEquals(b, victims.get(0).getURL());
        assertFalse(cache.has(b));
        assertEquals(directorySize(), cache.getCurrentSize());

        // An expiry at time 0 makes x stale.
        cache.setExpires(x, new Date(0));
        // Removes x; a still has its max-age minute.
        cache.clearExpired();
        assertFalse(cache.has(x));
        assertTrue(cache.has(a));
        assertEquals(directorySize(), cache.getCurrentSize());

        cache.clear();
        assertFalse(cache.has(a));
        // Cleared entries are no longer returned.
        assertNull(cache.get(a));
        assertEquals(directorySize(), cache.getCurrentSize()); // dictionary.ice still counts
        assertEquals(1, dir.listFiles(new CacheFileFilter()).length); // only dictionary.ice is left
        fetch("/a", "Cache-Control=max-age=60");
        // Gone from the cache, so /a reaches the server again.
        assertEquals(2, hits("/a"));
    }

    @Test
    void unusableDirectoryGivesICEException() throws Exception {
        // A plain file, so no directory can be made beneath it.
        File file = new File(dir, "plain");
        assertTrue(file.createNewFile());
        ICEException ex = assertThrows(ICEException.class, () -> new FileCache(new File(file, "sub").getPath()));
        // The message must be exactly this code.
        assertTrue(ex.getMessage().equals("2.1.18"), ex.getMessage());
        // An empty path is rejected as well.
        assertThrows(ICEException.class, () -> new FileCache(""));
    }

    /**
     * Sums the files CacheFileFilter accepts, the same set the cache's own size is compared with.
     */
    private long directorySize() {
        long size = 0;
        for (File f : dir.listFiles(new CacheFileFilter()))
            size += f.length();
        return size;
    }
}
