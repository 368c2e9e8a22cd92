/*
 * Fetches a small text document from a local server through HttpURLConnection and checks the
 * status, a custom response header and the body.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FetchTest {

    @Test
    void getsSmallTextDocument() throws Exception {
        try (LocalServer server = new LocalServer().handle("/hello.txt", exchange -> {
            exchange.getResponseHeaders().set("X-Test", "yes");
            LocalServer.send(exchange, 200, "text/plain", "Hello, world");
        })) {
            HttpURLConnection connection = new HttpURLConnection(server.url("/hello.txt"));
            // The body is read before the status and header are checked.
            String body = LocalServer.read(connection.getInputStream());
            assertEquals(200, connection.getResponseCode());
            assertEquals("yes", connection.getHeaderField("X-Test"));
            assertEquals("Hello, world", body);
        }
    }
}
