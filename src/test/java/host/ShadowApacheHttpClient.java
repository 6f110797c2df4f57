// Host part of the Robolectric runs (as Robolectric is the device): Android's own DefaultHttpClient asks the system's
// ProxySelector for each request's route; the Apache HttpClient 4.5 of this build goes direct. A test whose screen posts
// through DefaultHttpClient to a host that host.StandInProxy routes takes this shadow (with instrumentedPackages =
// "org.apache.http.impl.client"), so the client routes as on a device.
package host;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric shadow of AbstractHttpClient; isInAndroidSdk is false because the class is not part
 * of the Android SDK.
 */
@Implements(value = AbstractHttpClient.class, isInAndroidSdk = false)
public class ShadowApacheHttpClient {
    @RealObject
    private AbstractHttpClient client;

    @Implementation
    protected HttpRoutePlanner createHttpRoutePlanner() {
        // Passing null makes ProxySelectorRoutePlanner ask ProxySelector.getDefault() for each
        // route, so whatever StandInProxy has installed at that moment decides it. The scheme
        // registry comes from the client's own connection manager.
        return new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), null);
    }
}
