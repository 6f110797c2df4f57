// Host part of the Robolectric runs: the app's code asks some servers at addresses written in the code. While a
// test runs, the JVM's HTTP requests for those hosts go to a stand-in server on 127.0.0.1 (as to an HTTP proxy, so
// the host name is never looked up); every other request goes directly. https requests for those hosts go there too,
// for the Apache client that the old screens post with (host.ShadowApacheHttpClient routes it as on a device): on this
// host its https scheme is not a TLS layer (the SSLSocketFactory it is given is android-all's, not HttpClient 4.5's),
// so it sends them to the proxy as plain requests.
package host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class StandInProxy extends ProxySelector {
    /**
     * Captured at construction, so close restores the selector that was the default when route was
     * called.
     */
    private final ProxySelector before = ProxySelector.getDefault();
    private final Set<String> hosts;
    /**
     * One HTTP proxy entry pointing at the loopback server; an https URI routed here is still sent
     * as an HTTP proxy request.
     */
    private final Proxy standIn;

    private StandInProxy(Set<String> hosts, int port) {
        this.hosts = hosts;
        this.standIn = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
    }

    /** From now on, http requests for these hosts reach the server on 127.0.0.1 at that port. */
    public static StandInProxy route(Set<String> hosts, int port) {
        StandInProxy proxy = new StandInProxy(hosts, port);
        // Installs itself JVM-wide: every client that consults the default selector is affected
        // until close.
        ProxySelector.setDefault(proxy);
        return proxy;
    }

    /** Requests go as before. */
    public void close() {
        // Restores the earlier default whatever is installed now, so nested routes must be closed
        // in reverse order.
        ProxySelector.setDefault(before);
    }

    @Override
    public List<Proxy> select(URI uri) {
        // Matches the host exactly as held in the set; other schemes and hosts go direct.
        if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && hosts.contains(uri.getHost())) {
            return Collections.singletonList(standIn);
        }
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }
}
