package ice.net.pac;

import ice.debug.Debug;
import ice.net.ConnectionRoute;
import ice.net.Direct;
import ice.net.proxy.Proxy;
import ice.net.proxy.ProxyResolver;
import ice.net.socks.Socks;
import ice.util.Defs;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Resolves routes with a proxy auto-config script. The script defines
 * <code>FindProxyForURL(url, host)</code>, which answers a list of entries separated by
 * &quot;;&quot;: <code>DIRECT</code>, <code>PROXY host:port</code> or <code>SOCKS host:port</code>.
 * The script may call the helpers <code>isPlainHostName</code>, <code>dnsDomainIs</code>,
 * <code>localHostOrDomainIs</code>, <code>isResolvable</code>, <code>isInNet</code>,
 * <code>dnsResolve</code>, <code>myIpAddress</code>, <code>dnsDomainLevels</code> and
 * <code>shExpMatch</code>; it gets no access to Java classes.
 * <p>
 * The routes answered for a URL are kept. Each call of {@link #findProxyForUrl(URL)} returns the
 * first kept route that has not failed (status 3); when all have failed the list is forgotten and
 * {@link ConnectionRouteNotFoundException} is thrown.
 */
public class PacManager implements ProxyResolver {

    /** Defines the helper functions in JavaScript; dnsResolve and myIpAddress are put in from Java. */
    private static final String PRELUDE =
        "function isPlainHostName(host) { return String(host).indexOf('.') < 0; }\n"
        + "function dnsDomainIs(host, domain) {\n"
        + "    var h = String(host).toLowerCase(), d = String(domain).toLowerCase();\n"
        + "    return h.length >= d.length && h.substring(h.length - d.length) == d;\n"
        + "}\n"
        + "function localHostOrDomainIs(host, hostdom) {\n"
        + "    var h = String(host).toLowerCase(), d = String(hostdom).toLowerCase();\n"
        + "    return h == d || (h.indexOf('.') < 0 && d.indexOf(h + '.') == 0);\n"
        + "}\n"
        + "function isResolvable(host) { return dnsResolve(host) != null; }\n"
        + "function dnsDomainLevels(host) { return String(host).split('.').length - 1; }\n"
        + "function shExpMatch(str, shexp) {\n"
        + "    var re = String(shexp).replace(/[.+^${}()|\\[\\]\\\\\\/]/g, '\\\\$&')\n"
        + "        .replace(/\\*/g, '.*').replace(/\\?/g, '.');\n"
        + "    return new RegExp('^' + re + '$').test(String(str));\n"
        + "}\n"
        + "function isInNet(host, pattern, mask) {\n"
        + "    function ip4(s) {\n"
        + "        var p = String(s).split('.'), n = 0;\n"
        + "        if (p.length != 4) return null;\n"
        + "        for (var i = 0; i < 4; i++) {\n"
        + "            if (!/^\\d{1,3}$/.test(p[i]) || Number(p[i]) > 255) return null;\n"
        + "            n = n * 256 + Number(p[i]);\n"
        + "        }\n"
        + "        return n;\n"
        + "    }\n"
        + "    var ip = (ip4(host) != null) ? String(host) : dnsResolve(host);\n"
        + "    if (ip == null) return false;\n"
        + "    var a = ip4(ip), p = ip4(pattern), m = ip4(mask);\n"
        + "    if (a == null || p == null || m == null) return false;\n"
        + "    return (a & m) == (p & m);\n"
        + "}\n";

    /** The proxy auto-config script. */
    private final String script;

    /** The scope the script was evaluated in, or <code>null</code> before the first evaluation. */
    private Scriptable scope;

    /** Why the script could not be evaluated, or <code>null</code>. */
    private String scriptError;

    /** Kept routes: a Vector of ConnectionRoute per URL string. */
    private Hashtable routes = new Hashtable();

    /**
     * Creates a resolver for a proxy auto-config script. The script is evaluated on first use.
     * @param script the text of the script.
     */
    public PacManager(String script) {
        this.script = script;
    }

    /**
     * Returns the first kept route for <code>url</code> that has not failed. When no routes are
     * kept for the URL, the script is asked and its answer is kept.
     * @param url the requested URL.
     * @return a {@link Direct}, {@link Proxy} or {@link Socks} route.
     * @exception ConnectionRouteNotFoundException if the script cannot be evaluated, answers no
     * usable entry, or all routes for the URL have failed; the kept routes are then forgotten.
     */
    public synchronized ConnectionRoute findProxyForUrl(URL url) throws ConnectionRouteNotFoundException {
        String key = url.toString();
        Vector list = (Vector) routes.get(key);
        if (list == null) {
            list = parse(evaluate(key, url.getHost()), url);
            if (list.isEmpty())
                throw new ConnectionRouteNotFoundException("no usable route in the proxy script's answer for " + key);
            routes.put(key, list);
        }
        for (int i = 0; i < list.size(); i++) {
            ConnectionRoute route = (ConnectionRoute) list.elementAt(i);
            if (route.getStatus() != 3)
                return route;
        }
        routes.remove(key);
        if (Defs.sysPropertyBoolean("ice.net.debug.proxy", false))
            Debug.trace("PAC: all routes failed for " + key);
        throw new ConnectionRouteNotFoundException("all routes failed for " + key);
    }

    /**
     * Returns the proxies the script answers for <code>url</code>. The kept routes are not used
     * or changed.
     * @param url the requested URL.
     * @return the <code>PROXY</code> entries in their order, or <code>null</code> when there are none.
     * @exception ConnectionRouteNotFoundException if the URL is malformed or the script cannot be
     * evaluated.
     */
    public synchronized Proxy[] findProxy(String url) throws ConnectionRouteNotFoundException {
        URL _url;
        try {
            _url = new URL(url);
        } catch (MalformedURLException e) {
            throw new ConnectionRouteNotFoundException("malformed URL: " + url);
        }
        Vector list = parse(evaluate(_url.toString(), _url.getHost()), _url);
        Vector proxies = new Vector();
        for (int i = 0; i < list.size(); i++) {
            if (list.elementAt(i) instanceof Proxy)
                proxies.addElement(list.elementAt(i));
        }
        if (proxies.isEmpty())
            return null;
        Proxy[] result = new Proxy[proxies.size()];
        proxies.copyInto(result);
        return result;
    }

    /**
     * Calls the script's <code>FindProxyForURL</code>, evaluating the script first if that has
     * not been done.
     * @param url the URL argument.
     * @param host the host argument.
     * @return the script's answer.
     * @exception ConnectionRouteNotFoundException if the script fails or answers no string.
     */
    private String evaluate(String url, String host) throws ConnectionRouteNotFoundException {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            if (scope == null && scriptError == null) {
                try {
                    if (script == null)
                        throw new IllegalArgumentException("no script");
                    ScriptableObject top = cx.initSafeStandardObjects();
                    ScriptableObject.putProperty(top, "dnsResolve", new LambdaFunction(top, "dnsResolve", 1,
                            (c, s, thisObj, args) -> resolve(args.length > 0 ? Context.toString(args[0]) : null)));
                    ScriptableObject.putProperty(top, "myIpAddress", new LambdaFunction(top, "myIpAddress", 0,
                            (c, s, thisObj, args) -> localAddress()));
                    cx.evaluateString(top, PRELUDE, "pac-prelude", 1, null);
                    cx.evaluateString(top, script, "pac", 1, null);
                    scope = top;
                } catch (RuntimeException e) {
                    scriptError = "proxy script cannot be evaluated: " + e.getMessage();
                    if (Defs.sysPropertyBoolean("ice.net.debug.proxy", false))
                        Debug.trace("PAC: " + scriptError);
                }
            }
            if (scriptError != null)
                throw new ConnectionRouteNotFoundException(scriptError);

            Object answer;
            try {
                Object function = ScriptableObject.getProperty(scope, "FindProxyForURL");
                if (!(function instanceof Function))
                    throw new ConnectionRouteNotFoundException("proxy script has no FindProxyForURL function");
                answer = ((Function) function).call(cx, scope, scope, new Object[] { url, host });
            } catch (RuntimeException e) {
                if (Defs.sysPropertyBoolean("ice.net.debug.proxy", false))
                    Debug.trace("PAC: FindProxyForURL failed for " + url + ": " + e.getMessage());
                throw new ConnectionRouteNotFoundException("FindProxyForURL failed for " + url + ": " + e.getMessage());
            }
            if (Defs.sysPropertyBoolean("ice.net.debug.proxy", false))
                Debug.trace("PAC: FindProxyForURL(" + url + ", " + host + ") = " + answer);
            if (!(answer instanceof CharSequence))
                throw new ConnectionRouteNotFoundException("FindProxyForURL answered no string for " + url);
            return answer.toString();
        } finally {
            Context.exit();
        }
    }

    /**
     * Makes routes of the script's answer; malformed entries are skipped.
     * @param answer entries separated by &quot;;&quot;.
     * @param url the requested URL, set on direct routes.
     * @return a Vector of ConnectionRoute, possibly empty.
     */
    private Vector parse(String answer, URL url) {
        Vector list = new Vector();
        StringTokenizer entries = new StringTokenizer(answer, ";");
        while (entries.hasMoreTokens()) {
            String entry = entries.nextToken().trim();
            StringTokenizer words = new StringTokenizer(entry);
            int count = words.countTokens();
            String keyword = (count > 0) ? words.nextToken() : "";
            try {
                if (count == 1 && keyword.equalsIgnoreCase("DIRECT")) {
                    Direct direct = new Direct();
                    direct.setRequestedUrl(url);
                    list.addElement(direct);
                    continue;
                }
                if (count == 2 && (keyword.equalsIgnoreCase("PROXY") || keyword.equalsIgnoreCase("SOCKS"))) {
                    String hostPort = words.nextToken();
                    int colon = hostPort.lastIndexOf(':');
                    if (colon > 0) {
                        String host = hostPort.substring(0, colon);
                        int port = Integer.parseInt(hostPort.substring(colon + 1));
                        list.addElement(keyword.equalsIgnoreCase("PROXY") ? new Proxy(host, port) : new Socks(host, port));
                        continue;
                    }
                }
            } catch (IllegalArgumentException e) {
                // a bad port number or host; the entry is skipped below
            }
            if (entry.length() > 0 && Defs.sysPropertyBoolean("ice.net.debug.proxy", false))
                Debug.trace("PAC: skipped malformed entry \"" + entry + "\"");
        }
        return list;
    }

    /**
     * Resolves a host name to a dotted IPv4 address.
     * @param host the host name.
     * @return the first IPv4 address, or <code>null</code> if there is none.
     */
    private static String resolve(String host) {
        if (host == null || host.length() == 0)
            return null;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            for (int i = 0; i < addresses.length; i++) {
                if (addresses[i] instanceof Inet4Address)
                    return addresses[i].getHostAddress();
            }
        } catch (Exception e) {
            // unknown host or no permission: not resolvable
        }
        return null;
    }

    /**
     * Returns the local host's dotted IPv4 address.
     * @return the address, or &quot;127.0.0.1&quot; if it cannot be found.
     */
    private static String localAddress() {
        try {
            InetAddress local = InetAddress.getLocalHost();
            String address = (local instanceof Inet4Address) ? local.getHostAddress() : resolve(local.getHostName());
            if (address != null)
                return address;
        } catch (Exception e) {
            // no local address: use the loopback address
        }
        return "127.0.0.1";
    }
}
