package ice.net;

import java.io.IOException;

/**
* A class used to signal that a requested resource was not found.
*/
public class URLNotFoundException extends IOException {

    /**
    * Create a new "URL not found" exception with a message.
    * @param message a text message explaining the reason for
    *                this exception.
    */
    public URLNotFoundException(String message) {
        super(message);
    }
}
