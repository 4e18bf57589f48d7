/*
 * Theme exception built from a theme name passed to ThemeException.
 */
package com.evvofen.writer.internal.theme;

public class IllegalThemeException extends ThemeException {
    private static final long serialVersionUID = 386180315868292334L;

    public IllegalThemeException(String iThemeName) {
        super(iThemeName);
    }
}
