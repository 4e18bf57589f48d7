// Stand-in for the Yahoo Search SDK's SearchSDKSettings: keeps the settings the app starts the SDK with.
package com.yahoo.mobile.client.share.search.settings;

public class SearchSDKSettings {
    private static SearchSDKSettings settings;

    private final String appId;
    private final boolean developerMode;

    private SearchSDKSettings(Builder builder) {
        appId = builder.appId;
        developerMode = builder.developerMode;
    }

    public static synchronized void initializeSearchSDKSettings(Builder builder) {
        settings = new SearchSDKSettings(builder);
    }

    public static class Builder {
        private final String appId;
        private boolean developerMode;

        public Builder(String appId) {
            this.appId = appId;
        }

        public Builder setDeveloperMode(boolean developerMode) {
            this.developerMode = developerMode;
            return this;
        }
    }
}
