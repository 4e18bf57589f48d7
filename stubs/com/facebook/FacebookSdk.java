// Stand-in for the Facebook SDK's FacebookSdk: initialisation and version of this stand-in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static final String SDK_VERSION = "stand-in";

    public static void sdkInitialize(Context context) {
        // Nothing to set up: this stand-in talks to no Facebook service.
    }

    public static String getSdkVersion() {
        // A fixed label in this stub, whereas the real SDK returns its own version number.
        return SDK_VERSION;
    }
}
