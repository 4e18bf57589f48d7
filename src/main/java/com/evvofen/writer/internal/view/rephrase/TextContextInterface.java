/*
 * Contract a host editor implements so callers can read its text and selection, set the selection,
 * replace or flash a range, and scroll. It also carries rephrase quota changes, connectivity
 * changes and registration prompts to the host.
 */
package com.evvofen.writer.internal.view.rephrase;

public interface TextContextInterface {
	String getCurrentApplicationPackage();

	void onRephraseCountChanged(int rephraseCountLeftForTeday, int rephraseCountLimit);

	void openRegistrationScreen(String forService, Runnable action);

	void onInternentConnectivityStateChanged(boolean isConnectedToTheInternet);

	boolean isSelectingText();
	
	String getEntireText();

	int getSelectionStart();
	
	int getSelectionEnd();

	boolean isSelectionPossible();
	
	void setSelection(int start, int end);
	
	void setSelection(int newPoint);
	
	boolean flashRegion(int aStart, int aEnd);	
	boolean flashRegion(int aStart, String aText);
	
	boolean replace(int aFrom, int aTo, String aNewText);
	
	void scrollToPos(int anOffset);

	boolean isEmailSamsungEditor();

}
