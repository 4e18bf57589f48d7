/*
 * Checked exception for settings problems, carrying only a message.
 */
package com.evvofen.writer.internal.settings;

public class GingerSettingsException extends Exception {
	public GingerSettingsException(String s) {
		super(s);
	}
}
