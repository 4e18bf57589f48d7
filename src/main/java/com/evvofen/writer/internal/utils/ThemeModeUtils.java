/*
 * Reports dark mode; always returns true.
 */
package com.evvofen.writer.internal.utils;

public class ThemeModeUtils {

    public static boolean isDarkMode() {
        return true;
    }
}
