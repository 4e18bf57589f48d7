/*
 * Holds the app's version name as a compile-time constant string.
 */
package com.evvofen.writer.internal;

public class BuildDetails {

    public static final String VERSION_NAME = "1.0.16";
    
}
