/*
 * Adapts the candidate view for the app's own editor, where no input method is involved: the
 * caller supplies the text context, and text is provided locally. The constructor hides the mode
 * toggle, correction count and progress line, and the input-method lifecycle callbacks do nothing.
 * Showing the view refreshes corrections. Hiding it resets the rephrase button state through the
 * settings' text context.
 */
package com.evvofen.writer.app.ui;

import android.content.Context;
import android.view.View;

import com.evvofen.writer.R;
import com.evvofen.writer.internal.lib.GeneralTrackerListener;
import com.evvofen.writer.internal.settings.GingerKeyboardSettings;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.CommandHandler;
import com.evvofen.writer.internal.view.cp.GingerCandidateView;
import com.evvofen.writer.internal.view.cp.GingerCandidateViewLogic;

/**
 * Application version of the candidate view.
 */
public class GingerCandidateViewApp extends GingerCandidateView {

    public static final String  TAG                    = GingerCandidateViewApp.class.getName();
    private static       boolean DBG;
    private static final boolean DISABLE_INTENSIVE_MODE = false;

    public GingerCandidateViewApp(final Context context, final GingerKeyboardSettings pSettings, final GeneralTrackerListener pGing2,
                                  final GingerCandidateViewLogic.TextContextInterface textContext, final CommandHandler pCommandHandler) {
        // candidateImpl can be used only after this superclass call, so the text context and the
        // local-text flag are set afterwards.
        super(context, pSettings, pGing2, pCommandHandler, false, false);
        candidateImpl.setTextContext(textContext);

        setActionBarEnabled(false);

        candidateImpl.setIsTextProvidedLocally(true); // in the app there is no real keyboard so we should try providing the text ourself

        // The toggle is invisible but keeps a width: 16 dp in pixels when imageNoConnection
        // exists, otherwise 0.
        if (btnModesToggleImageView != null) {
            btnModesToggleImageView.setVisibility(View.INVISIBLE);
            imageNoConnection.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            btnModesToggleImageView.getLayoutParams().width = imageNoConnection != null ?
                                                              Utils.getPixelsFromDps(context, 16.0F) : 0;
        }
        // Invisible and zero width, so the count takes no space in its row.
        if (lblCorrectionsCount != null) {
            lblCorrectionsCount.setVisibility(View.INVISIBLE);
            lblCorrectionsCount.getLayoutParams().width = 0;
        }
        if (viewProgressLine != null) {
            viewProgressLine.setVisibility(View.INVISIBLE);
        }
        // 3 dp of padding on every side, converted to pixels for the screen's density.
        if (imageNoConnection != null) {
            int padding = Utils.getPixelsFromDps(context, 3.0F);
            imageNoConnection.setPadding(padding, padding, padding, padding);
        }

        candidateImpl.disableIntensiveMode(DISABLE_INTENSIVE_MODE);
    }

    @Override
    protected boolean isInGingerApp() {
        return true;
    }

    /**
     * Zero because no soft keyboard belongs to this view inside the app.
     */
    @Override
    protected int getKeyboardHeight() {
        return 0;
    }

    @Override
    public boolean isEmailSamsungEditor() {
        // The app's own editor, with no input method service behind it.
        return false;
    }

    public View getCorrectAllButton() {
        return findViewById(R.id.btnCorrectAll);
    }

    @Override
    public void onLanguageChanged(String aNewLanguageCode) {
        super.onLanguageChanged(aNewLanguageCode);
    }

    /**
     * Records the shown state in the text context before telling candidateImpl. When shown,
     * corrections are refreshed. When hidden, setRephraseButtonState(false, true) resets the
     * rephrase button.
     */
    @Override
    protected void setCandidatesViewShown(boolean shown) {

        iSettings.getImeTextContext().setCandidatesViewShownForGinger(shown);
        candidateImpl.onCandidateViewShown(shown);

        if (shown) {
            candidateImpl.refreshCorrections();
        } else {
            iSettings.getImeTextContext().setRephraseButtonState(false, true);
        }
    }

    @Override
    public void onRephrasePressed(boolean rephrase) {
        super.onRephrasePressed(rephrase);
    }

    /**
     * Uses INVISIBLE rather than GONE, so hiding the icon does not shift the layout.
     */
    public void setImageNoConnectionVisibility(boolean pbVisible) {
        if (imageNoConnection != null) {
            imageNoConnection.setVisibility(pbVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onStartWriting() {
        // no need for that in the app.
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        // no need for that in the app.
    }

    @Override
    public void onStartInputView(View view, int inputType, boolean restarting) {
        // not using it in the app
    }
}
