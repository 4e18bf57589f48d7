// Stand-in for Play services GCM's OneoffTask: a task run once within an execution window (seconds from now).
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    final Class<? extends GcmTaskService> service;
    final String tag;
    final long windowStart;
    final int requiredNetwork;
    final Bundle extras;
    final boolean updateCurrent;

    private OneoffTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        windowStart = builder.windowStart;
        requiredNetwork = builder.requiredNetwork;
        extras = builder.extras;
        updateCurrent = builder.updateCurrent;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long windowStart;
        private int requiredNetwork = NETWORK_STATE_ANY;
        private Bundle extras = new Bundle();
        private boolean updateCurrent;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** The task runs as soon as the window starts. */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStart = windowStartSeconds;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            // Charging is not a condition this scheduler waits for.
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        /**
         * Play services throws here when service, tag or execution window is missing or the window
         * is out of order; this build checks nothing and never keeps the window end.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
