// Stand-in for Firebase Performance's FirebasePerfUrlConnection: no traces are recorded, the connection is passed through unchanged.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
