// Stand-in for Play services App Indexing: its Api never connects, so views are not recorded.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.stub.UnavailableApi;

public final class AppIndex {
    public static final Api<Api.ApiOptions.NoOptions> API = UnavailableApi.create("AppIndex.API");

    public static final class AppIndexApi {
        public static void start(GoogleApiClient client, Action action) {
            // App indexing is not available: the view is not recorded.
        }

        public static void end(GoogleApiClient client, Action action) {
            // App indexing is not available: nothing was recorded to end.
        }
    }
}
