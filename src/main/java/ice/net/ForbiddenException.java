package ice.net;

import java.io.IOException;

/**
* A class used to signal that a requested resource is forbidden.
*/
public class ForbiddenException extends IOException {

    /**
    * Create a new "URL Forbidden" exception with a message.
    * @param message a text message explaining the reason for
    *                this exception.
    */
    public ForbiddenException(String message) {
        // As an IOException, it passes through any code that already handles stream errors.
        super(message);
    }
}
