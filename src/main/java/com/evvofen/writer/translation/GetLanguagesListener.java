/*
 * Callback pair reporting either the fetched language list or the failure.
 */
package com.evvofen.writer.translation;

import java.util.List;

public interface GetLanguagesListener
{
	void onGetLanguagesSuccess(List<Language> aLanguages);

	void onGetLanguagesError(Throwable aThrowable);
}
