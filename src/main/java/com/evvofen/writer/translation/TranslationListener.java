package com.evvofen.writer.translation;

/**
 * One listener serves both translation and detection requests; which methods fire depends on the
 * Translator call made.
 */
public interface TranslationListener
{
	/**
	 * fires when language could not be recognized
	 */
	void onUnrecognizedLanguage();

	/**
	 * receives the detected language
	 * @param aLanguage - the recognized language code
	 */
	void onDetectionSuccess(String aLanguage);

	/**
	 * receives a language detection error
	 * @param aError - contains error details
	 */
	void onDetectionError(String aError);

	/**
	 * receives translation info when called from WS
	 * @param aOriginalText - user text
	 * @param aTranslatedText - text after translation
	 * @param aLanguage - language code
	 */
	void onTranslationSuccess(String aOriginalText, String aTranslatedText, String aLanguage);

	/**
	 * receives translation error when called from WS
	 * @param aError - contains error details
	 */
	void onTranslationError(String aError);
}
