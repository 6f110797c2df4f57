// Stand-in for Google's App Indexing API (play-services-appindexing, which no registry serves): it keeps the pages
// the app reports as being viewed; nothing is sent.
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class AppIndexApi {

    private final List<Uri> viewed = new ArrayList<>();

    AppIndexApi() {
    }

    /**
     * Real view calls return PendingResult<Status>; these only add or remove the URI locally.
     */
    public synchronized void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUri,
                                  List<?> outLinks) {
        if (client != null && client.isConnected()) {
            viewed.add(appUri);
        }
    }

    public synchronized void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
        viewed.remove(appUri);
    }
}
