// Stand-in for the Nielsen App SDK's event callback (the vendor SDK is not served here).
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
