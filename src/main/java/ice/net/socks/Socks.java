/*
 * Wraps a host and port held by Indirect, adding a type-specific equality check and a readable
 * string form.
 */
package ice.net.socks;

import ice.net.Indirect;

import java.io.Serializable;

public class Socks extends Indirect
    implements Serializable
{

    public Socks(String host, int port)
        throws IllegalArgumentException
    {
        super(host, port);
    }

    public boolean equals(Object obj)
    {
        // Null or any non-Socks object is unequal here before Indirect's comparison runs.
        if(obj instanceof Socks)
            return super.equals(obj);
        else
            return false;
    }

    public String toString()
    {
        return (new StringBuffer()).append("Socks [host: ").append(getHost()).append(", ").append("port: ").append(getPort()).append("]").toString();
    }
}
