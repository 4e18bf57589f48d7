/*
 * Extends the shared settings holder with two keyboard-specific references: the hosting input
 * method service and a candidate-view text context. Each is a plain setter/getter pair with no
 * validation, so a getter returns null until its setter has been called.
 */
package com.evvofen.writer.internal.settings;

import android.inputmethodservice.InputMethodService;

import com.evvofen.writer.internal.view.cp.GingerCandidateView;

public class GingerKeyboardSettings extends GingerSettings {
	private InputMethodService inputMethodService;
	private GingerCandidateView.ImeTextContext imeTextContext;

	public void setInputMethodService(InputMethodService inputMethodService) {
		this.inputMethodService = inputMethodService;
	}

	public InputMethodService getInputMethodService() {
		return inputMethodService;
	}

	public void setImeTextContext(GingerCandidateView.ImeTextContext imeTextContext) {
		this.imeTextContext = imeTextContext;
	}

	public GingerCandidateView.ImeTextContext getImeTextContext() {
		return imeTextContext;
	}
}
