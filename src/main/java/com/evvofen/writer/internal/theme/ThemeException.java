/*
 * Unchecked exception carrying only a message, for theme errors.
 */
package com.evvofen.writer.internal.theme;

public class ThemeException extends RuntimeException {
	private static final long serialVersionUID = -2918161646534322640L;

	public ThemeException(String aText) {
		super(aText);
	}
}
