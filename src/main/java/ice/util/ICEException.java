package ice.util;

import java.io.IOException;

/**
 * An IOException identified by three numeric codes. The codes index texts that this library does
 * not hold, so the message shows only the numbers.
 */
public class ICEException extends IOException {

    /**
     * Creates the exception from its three codes.
     * @param group the first code.
     * @param part the second code.
     * @param number the third code.
     */
    public ICEException(int group, int part, int number) {
        super(group + "." + part + "." + number);
    }
}
