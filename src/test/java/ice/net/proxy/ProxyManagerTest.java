/*
 * Exercises ProxyManager's static configuration: a global proxy per protocol, per-domain proxies
 * kept separately for http and https, non-proxy host patterns and ports, loading from system
 * properties, and round-tripping through writeProxies and readProxies. Most tests start from
 * manager(), which has the http global proxy set and proxy use on, so lookups return a proxy
 * unless an exclusion or domain entry applies.
 */
package ice.net.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProxyManagerTest {

    private final Proxy global = new Proxy("gp.invalid", 3128);

    /**
     * Proxy use must be on for lookups to return a proxy; with it off, whatProxy gives null, as
     * checked further down.
     */
    private ProxyManager manager() {
        ProxyManager manager = new ProxyManager();
        manager.setGlobalProxy(global);
        manager.setProxyUse(true);
        return manager;
    }

    @Test
    void nonProxyHostsDomainsAndPortsGoDirect() throws Exception {
        ProxyManager manager = manager();
        // "*.Example.org" excludes every deeper subdomain regardless of case but not
        // "notexample.org", "single.invalid" excludes only that exact host and not its subdomains,
        // and the empty entry between the bars is ignored.
        manager.setNonProxyHosts("localhost|*.Example.org||single.invalid");
        // "abc" is not a number and 70000 is beyond the port range, so only 8080 survives.
        manager.setNonProxyPorts("8080|abc|70000");
        assertArrayEquals(new int[] {8080}, manager.getNonProxyPorts());
        assertNull(manager.findProxyForUrl(new URL("http://localhost/")));
        assertNull(manager.findProxyForUrl(new URL("http://a.b.example.org/")));
        assertNull(manager.getProxy("single.invalid", 80));
        assertSame(global, manager.getProxy("sub.single.invalid", 80));
        assertSame(global, manager.getProxy("notexample.org", 80));
        // The port in the URL string is matched against the excluded ports; without a port the
        // global proxy comes back as a one-element array.
        assertNull(manager.findProxy("http://h.invalid:8080/"));
        assertArrayEquals(new Proxy[] {global}, manager.findProxy("http://h.invalid/"));

        // a URL without a port is checked with its protocol's port
        Proxy secure = new Proxy("https", "sp.invalid", 8443);
        // An https proxy becomes the https global without replacing the http one, which
        // whatProxy("h.invalid") still returns below.
        manager.setGlobalProxy(secure);
        // The int[] setter replaces the whole port list, so 8080 is no longer excluded and 443,
        // the https default, is.
        manager.setNonProxyPorts(new int[] {443});
        assertNull(manager.findProxyForUrl(new URL("https://h.invalid/")));
        assertNull(manager.whatProxy("h.invalid", "https"));
        assertSame(global, manager.whatProxy("h.invalid"));
        manager.setProxyUse(false);
        assertNull(manager.whatProxy("h.invalid"));

        // a trailing wildcard excludes the hosts it begins, a lone one every host
        manager.setProxyUse(true);
        manager.setNonProxyHosts("10.0.*");
        assertNull(manager.whatProxy("10.0.0.1"));
        assertSame(global, manager.whatProxy("10.1.0.1"));
        manager.setNonProxyHosts("*");
        assertNull(manager.whatProxy("h.invalid"));
    }

    @Test
    void domainProxiesWinOverGlobalAndMostSpecificDomainWins() {
        Proxy org = new Proxy("org.invalid", 1);
        Proxy www = new Proxy("www.invalid", 2);
        Proxy secure = new Proxy("https", "s.invalid", 3);
        ProxyManager manager = manager();
        // With no domain proxies getAllProxies gives null rather than an empty array.
        assertNull(manager.getAllProxies());
        // Domain keys ignore case, so "Example.ORG" here and "EXAMPLE.org" in the removal below
        // both mean example.org.
        manager.setProxyDomain("Example.ORG", org);
        manager.setProxyForDomain("www42.example.org", www);
        // An https proxy for the same domain is stored beside the http one, not over it, as
        // getDomainsForProxy(org) shows.
        manager.setProxyDomain("example.org", secure);
        // The longest matching domain wins: www42.example.org beats example.org for this host.
        assertSame(www, manager.getProxyForDomain("if.www42.example.org"));
        assertSame(org, manager.getProxy("x.example.org", 80));
        assertSame(secure, manager.getProxy("a.example.org", 443, "https"));
        assertSame(global, manager.getProxy("example.net", 80));
        assertArrayEquals(new String[] {"example.org"}, manager.getDomainsForProxy(org));
        assertArrayEquals(new String[] {"example.org"}, manager.getDomainsForProxy(secure));
        // The global proxy is no domain proxy, so it has no domains.
        assertNull(manager.getDomainsForProxy(global));
        assertEquals(3, manager.getAllProxies().length);
        // an https key is no http domain, nor an http domain starting with "s" an https one
        Proxy shop = new Proxy("shop.invalid", 4);
        manager.setProxyDomain("shop.example.org", shop);
        assertArrayEquals(new String[] {"shop.example.org"}, manager.getDomainsForProxy(shop));
        assertArrayEquals(new String[] {"example.org"}, manager.getAllProxyDomainsByProtocol("https"));
        assertEquals(Set.of("example.org", "www42.example.org", "shop.example.org"),
                Set.of(manager.getAllProxyDomainsByProtocol("http")));
        manager.removeProxy("shop.example.org");

        // Removing without a protocol drops only the http entry; the https one is removed
        // separately with its protocol.
        manager.removeProxy("EXAMPLE.org");
        assertSame(global, manager.getProxy("x.example.org", 80));
        assertSame(secure, manager.getProxy("x.example.org", 443, "https"));
        manager.removeProxy("example.org", "https");
        manager.removeProxy("www42.example.org");
        assertNull(manager.getAllProxies());
        // With the global proxy removed and no domain entries left, a lookup yields no proxy.
        manager.removeGlobalProxy(global);
        assertNull(manager.getProxy("example.net", 80));
    }

    @Test
    void systemPropertiesAreReadByConstructorAndReread() {
        String[][] properties = {{"http.proxyHost", "hp.invalid"}, {"http.proxyPort", "3128"},
                {"https.proxyHost", "sp.invalid"}, {"https.proxyPort", "8443"},
                {"http.nonProxyHosts", "localhost|*.local.invalid"}, {"http.nonProxyPorts", "8081|8082"},
                {"ice.net.proxydomains", "http:corp.invalid:cp.invalid:8000;https:corp.invalid:cs.invalid:9443"}};
        // System.setProperty returns the previous value, which the finally block restores or
        // clears, so other tests see the original properties.
        String[] saved = new String[properties.length];
        try {
            for (int i = 0; i < properties.length; i++)
                saved[i] = System.setProperty(properties[i][0], properties[i][1]);
            ProxyManager manager = new ProxyManager();
            assertEquals(new Proxy("hp.invalid", 3128), manager.getGlobalProxy());
            assertEquals(new Proxy("https", "sp.invalid", 8443, true), manager.getGlobalProxy("https"));
            // The "*." prefix is dropped from a wildcard pattern when the list is read back.
            assertArrayEquals(new String[] {"local.invalid", "localhost"}, manager.getNoProxy());
            assertArrayEquals(new int[] {8081, 8082}, manager.getNonProxyPorts());
            assertEquals(new Proxy("cp.invalid", 8000), manager.getProxy("a.corp.invalid", 80));
            assertEquals(new Proxy("https", "cs.invalid", 9443), manager.getProxy("a.corp.invalid", 443, "https"));

            System.setProperty("http.proxyHost", "hp2.invalid");
            System.setProperty("http.proxyPort", "none");
            System.setProperty("http.nonProxyHosts", "other.invalid");
            System.setProperty("http.nonProxyPorts", "");
            // rereadProperties picks up the changed values: the unparseable port "none" yields
            // port 80 and an empty port list yields an empty array.
            manager.rereadProperties();
            assertEquals(new Proxy("hp2.invalid", 80), manager.getGlobalProxy());
            assertArrayEquals(new String[] {"other.invalid"}, manager.getNonProxyHosts());
            assertArrayEquals(new int[0], manager.getNonProxyPorts());
        } finally {
            for (int i = 0; i < properties.length; i++) {
                if (saved[i] == null)
                    System.clearProperty(properties[i][0]);
                else
                    System.setProperty(properties[i][0], saved[i]);
            }
        }
    }

    @Test
    void writeAndReadProxiesRestoreEverything() throws Exception {
        ProxyManager manager = manager();
        manager.setProxyDomain("example.org", new Proxy("dp.invalid", 8000));
        manager.setNonProxyHosts("localhost|*.local.invalid");
        manager.setNonProxyPorts("8081");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it before its bytes are read back below.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            manager.writeProxies(out);
        }
        ProxyManager restored = new ProxyManager();
        restored.readProxies(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Proxy use is switched on for the restored manager before the lookup, as manager() did
        // for the original.
        restored.setProxyUse(true);
        assertArrayEquals(manager.getNoProxy(), restored.getNoProxy());
        assertArrayEquals(manager.getNonProxyPorts(), restored.getNonProxyPorts());
        assertEquals(global, restored.getGlobalProxy());
        // The domain proxy, ports and host exclusions all come back from the stream into a manager
        // built empty.
        assertEquals(new Proxy("dp.invalid", 8000), restored.getProxy("www.example.org", 80));
    }
}
