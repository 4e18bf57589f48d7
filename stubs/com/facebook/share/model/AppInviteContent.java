// Stand-in for the Facebook SDK's AppInviteContent: an app link and its preview image.
package com.facebook.share.model;

public final class AppInviteContent {
    private final String applinkUrl;
    private final String previewImageUrl;

    private AppInviteContent(Builder builder) {
        applinkUrl = builder.applinkUrl;
        previewImageUrl = builder.previewImageUrl;
    }

    public static class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
