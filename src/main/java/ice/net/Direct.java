/*
 * A connection route subtype printed as "Direct", equal by the superclass's check only to other
 * Direct objects.
 */
package ice.net;

import java.io.Serializable;

public class Direct extends ConnectionRoute implements Serializable {

    public boolean equals(Object object) {
        // Null or any non-Direct object returns false before the superclass check runs.
        if ( object instanceof Direct ) {
            return super.equals( object );
        }
        return false;
    }

    public String toString() {
        return "Direct";
    }
}
