/*
 * Mutable holder pairing a language code with its display name, plus the AUTO_DETECT code
 * constant.
 */
package com.evvofen.writer.translation;

public class Language
{
	public static final String AUTO_DETECT = "";

	public String languageCode;
	public String languageName;

	public Language(String aLanguageCode, String aLanguageName)
	{
		languageCode = aLanguageCode;
		languageName = aLanguageName;
	}
}
