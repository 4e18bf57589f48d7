/*
 * Base class for the one-word tools. It builds a word row whose box, keyboard search action and
 * button all call the subclass's lookUp, and it holds a word to look up later. Subclasses build
 * their screen with newScreen in onCreateView and start every lookup with takeWord. takeWord
 * returns the word to query, or parks it in iWordToSearch while the box does not exist. onResume
 * then looks up the parked word, or else the editor word that MainFragment passes in the
 * arguments.
 */
package com.evvofen.writer.app.fragments;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.MainFragment;

/**
 * A tool screen that looks up one word: a word box with a button, the word to look up once the view
 * is shown, and the word at the editor's cursor.
 */
public abstract class WordLookupFragment extends BaseFragment {

    /**
     * A word to look up once the view is shown; set by setWordToSearch or when asked before the view
     * exists.
     */
    private String iWordToSearch;
    /**
     * Null until newScreen runs; takeWord uses that null to tell that the view is not built yet.
     */
    protected EditText iInput;

    public WordLookupFragment() {
    }

    public WordLookupFragment(MainActivity aActivity) {
        super(aActivity);
    }

    /** Looks up aWord and shows the result. */
    protected abstract void lookUp(String aWord);

    /**
     * A padded vertical screen that starts with the word box and a button named aButtonText.
     */
    protected LinearLayout newScreen(String aButtonText) {
        LinearLayout layout = new LinearLayout(iContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 8dp converted to pixels, used on all four sides.
        int padding = (int) (8 * iContext.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        LinearLayout searchRow = new LinearLayout(iContext);
        iInput = new EditText(iContext);
        iInput.setHint("Enter a word");
        iInput.setSingleLine(true);
        // Shows a search key on the keyboard. The listener below reacts to any editor action and
        // returns true to consume it.
        iInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        iInput.setOnEditorActionListener((v, actionId, event) -> {
            lookUp(iInput.getText().toString());
            return true;
        });
        // Width 0 with weight 1 lets the box take the width the button leaves.
        searchRow.addView(iInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button searchButton = new Button(iContext);
        searchButton.setText(aButtonText);
        searchButton.setOnClickListener(v -> lookUp(iInput.getText().toString()));
        searchRow.addView(searchButton);
        layout.addView(searchRow);
        return layout;
    }

    /**
     * The trimmed word, now in the word box; null when it is empty, or when the view doesn't exist
     * yet (it is then looked up once the view is shown).
     */
    protected String takeWord(String aWord) {
        // aWord must be non-null, because trim on null throws NullPointerException. Every caller
        // shown here checks for null first.
        String word = aWord.trim();
        if (word.isEmpty()) {
            return null;
        }
        if (iInput == null) {
            // Example: a word asked for before onCreateView is parked here, this call returns
            // null, and onResume looks the word up once the box exists.
            iWordToSearch = word;
            return null;
        }
        iInput.setText(word);
        // Puts the cursor after the last character.
        iInput.setSelection(word.length());
        return word;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An explicit word wins over the word at the editor's cursor, which MainFragment passes in
        // the arguments; each is used once.
        String word = iWordToSearch;
        iWordToSearch = null;
        if (word == null && getArguments() != null) {
            word = getArguments().getString(MainFragment.TEXT_FROM_WRITE_FRAGMENT);
            // Removed so that a later resume does not look up the same editor word again.
            getArguments().remove(MainFragment.TEXT_FROM_WRITE_FRAGMENT);
        }
        if (word != null) {
            lookUp(word);
        }
    }

    public void setWordToSearch(String aWord) {
        // Looked up at the next onResume, ahead of any editor word in the arguments.
        iWordToSearch = aWord;
    }

    @Override
    public void loadTextFromWritePage(String aText) {
        if (aText != null) {
            // Null is ignored. Blank text goes on to lookUp, where takeWord drops it.
            lookUp(aText);
        }
    }

    @Override
    public EditText getFragmentEditText() {
        return iInput;
    }
}
