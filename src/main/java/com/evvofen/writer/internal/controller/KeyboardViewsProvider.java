/*
 * Process-wide map from component name to ComponentViewsProvider, created lazily by getInstance.
 * Registration is synchronized on the instance, so writes from several threads don't interleave
 * inside the HashMap.
 */
package com.evvofen.writer.internal.controller;

import com.evvofen.writer.internal.controller.automation.ComponentViewsProvider;

import java.util.HashMap;

/**
 * Registry of the keyboard components that report their views, by component name. A later
 * registration under the same name replaces the earlier one.
 */
public class KeyboardViewsProvider {
    private static KeyboardViewsProvider self = null;

    private final HashMap<String, ComponentViewsProvider> iProviders = new HashMap<String, ComponentViewsProvider>();

    public static synchronized KeyboardViewsProvider getInstance() {
        if (self == null) {
            self = new KeyboardViewsProvider();
        }
        return self;
    }

    public synchronized void setComponentViewsProvider(String aName, ComponentViewsProvider aProvider) {
        // put replaces any provider already stored under aName.
        iProviders.put(aName, aProvider);
    }
}
