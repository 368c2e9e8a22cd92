import ice.net.HttpURLConnection;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the URL given on the command line with the library's global defaults and prints the
 * status line, the header fields and the body.
 */
public class Fetch {

    public static void main(String[] args) throws Exception {
        HttpURLConnection connection = new HttpURLConnection(new URL(args[0]));
        try (InputStream body = connection.getInputStream()) {
            for (int i = 0; i < connection.getHeaderCount(); i++) {
                String key = connection.getHeaderFieldKey(i);
                System.out.println(i == 0 ? connection.getHeaderField(0) : key + ": " + connection.getHeaderField(i));
            }
            System.out.println();
            System.out.write(body.readAllBytes());
            System.out.flush();
        }
    }
}
