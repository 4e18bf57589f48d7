/*
 * Clears, by reflection, the platform's static cache of android.text.TextLine objects so they drop
 * the laid-out text they still reference. Any failure, such as a missing class or field or a
 * refused access, is swallowed and the call does nothing.
 */
package com.evvofen.writer.internal.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Works around platform caches that keep views (and so activities) alive after they are gone.
 */
public class MemoryLeaksUtils {

    /**
     * android.text.TextLine keeps recently used instances in a static array, and each can still
     * hold the text (with its spans and views) that it last laid out. Empties that array. Where
     * the platform hides the field, nothing is done.
     */
    public static void clearTextLineCache() {
        try {
            Field field = Class.forName("android.text.TextLine").getDeclaredField("sCached");
            field.setAccessible(true);
            Object cached = field.get(null);
            if (cached != null) {
                // Holding the array's own lock while clearing keeps any other code that locks it
                // from interleaving with the loop.
                synchronized (cached) {
                    for (int i = 0; i < Array.getLength(cached); i++) {
                        Array.set(cached, i, null);
                    }
                }
            }
        } catch (Throwable t) {
            // not available on this platform
        }
    }
}
