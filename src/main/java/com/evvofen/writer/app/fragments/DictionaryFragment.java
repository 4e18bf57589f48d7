/*
 * Shows dictionary definitions for one word on the word screen that WordLookupFragment builds.
 * Every lookup comes in through lookUp and goes to loadDefines, which normalises the word with
 * takeWord and asks FavoritesWS for the definitions in the background. The callback shows and
 * hides the loading dialog. On success, showDefinitions rebuilds iResults from scratch with one
 * TextView per line; on failure the results are cleared.
 */
package com.evvofen.writer.app.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.object.DefsByPos;
import com.evvofen.writer.app.object.DefsByWord;
import com.evvofen.writer.app.ws.FavoritesWS;
import com.evvofen.writer.app.ws.GingerWSCallbackWithErrorNotifications;
import com.evvofen.writer.app.ws.result.GetDefinitionsResult;

/**
 * The dictionary tool: a word box and the word's definitions, grouped by part of speech and
 * numbered.
 */
public class DictionaryFragment extends WordLookupFragment {

    /**
     * Column inside the scroll view that holds the result lines. Every success and every failure
     * empties it before anything is added.
     */
    private LinearLayout iResults;

    public DictionaryFragment() {
        setFragmentName("Define");
    }

    public DictionaryFragment(MainActivity aActivity) {
        super(aActivity);
        setFragmentName("Define");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A non-null view from reuseContentView is returned unchanged and the building below is
        // skipped, so iResults keeps the widgets and lines it already has.
        View view = reuseContentView();
        if (view != null) {
            return view;
        }

        LinearLayout layout = newScreen("Define");

        ScrollView scrollView = new ScrollView(iContext);
        iResults = new LinearLayout(iContext);
        iResults.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(iResults);
        // Height 0 with weight 1 makes the scroll view take all the height left under the word
        // row.
        layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        iContentView = layout;
        return iContentView;
    }

    @Override
    protected void lookUp(String aWord) {
        loadDefines(aWord);
    }

    /**
     * Looks up the definitions of aWord and shows them; an empty word is ignored.
     */
    public void loadDefines(String aWord) {
        final String word = takeWord(aWord);
        if (word == null) {
            return;
        }
        // The word is held in a final local, so the callbacks label the result with the word that
        // was asked for, even if the box changes before the answer arrives.
        new FavoritesWS(iContext, MainActivity.getGingerSettings()).getDefinitionsAsync(word, new GingerWSCallbackWithErrorNotifications(iContext) {
            @Override
            public void onSuccess(Object res) {
                showDefinitions(word, (GetDefinitionsResult) res);
            }

            @Override
            public void onLoad(boolean aIsLoading) {
                if (aIsLoading) {
                    showLoadingDialog();
                } else {
                    hideLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // The parent's failure handling runs first so its error notification still shows.
                // The old lines are then removed so they are not read as this word's definitions.
                super.onFailure(e);
                iResults.removeAllViews();
            }

            @Override
            public void onCancelled() {
                // Cancelling only hides the dialog; whatever results were on screen stay there.
                hideLoadingDialog();
            }
        });
    }

    /**
     * Each word entry gives a 22sp bold heading. Each of its parts of speech gives a bold coloured
     * 16sp label, followed by its definitions numbered from 1 within that part of speech. Example:
     * a noun with two definitions gives the lines "noun", "1. …" and "2. …".
     */
    private void showDefinitions(String aWord, GetDefinitionsResult aResult) {
        iResults.removeAllViews();
        boolean found = false;
        for (DefsByWord defsByWord : aResult.defsByWord) {
            // Entries with no parts of speech are skipped and do not count as found, so an answer
            // made only of such entries shows the not-found line.
            if (defsByWord.defsByPos.length == 0) {
                continue;
            }
            found = true;
            addText(defsByWord.word, 22, true, 0);
            for (DefsByPos defsByPos : defsByWord.defsByPos) {
                addText(defsByPos.pos, 16, true, Color.parseColor("#1B94A6"));
                for (int i = 0; i < defsByPos.defs.length; i++) {
                    addText((i + 1) + ". " + defsByPos.defs[i].def, 16, false, 0);
                }
            }
        }
        // Also reached when defsByWord is an empty array.
        if (!found) {
            addText("No definitions found for \u201c" + aWord + "\u201d", 16, false, 0);
        }
    }

    /**
     * aColor 0 keeps the theme's text colour.
     */
    private void addText(String aText, int aSizeSp, boolean isBold, int aColor) {
        TextView textView = new TextView(iContext);
        textView.setText(aText);
        textView.setTextSize(aSizeSp);
        if (aColor != 0) {
            textView.setTextColor(aColor);
        }
        if (isBold) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        // 6dp of top padding converted to pixels with the display density; at density 2.0 this
        // gives 12 px.
        textView.setPadding(0, (int) (6 * iContext.getResources().getDisplayMetrics().density), 0, 0);
        iResults.addView(textView);
    }
}
