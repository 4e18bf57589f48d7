/*
 * Holds the key code treated as Enter, equal to the '\n' character's value.
 */
package com.evvofen.writer.internal.controller.keyboard;

public class KeyboardConsts {
    public static final int ENTER_KEY_CODE = 10;
}
