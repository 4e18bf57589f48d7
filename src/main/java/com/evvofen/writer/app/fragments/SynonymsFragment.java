/*
 * Shows the synonyms and antonyms of a word in a three-column staggered grid, below the word row
 * from WordLookupFragment. loadSynonyms normalises the word with takeWord, shows the loading
 * dialog and asks SynManager for at most SYNONYMS_LIMIT synonyms. The answer is turned into rows
 * in iItems, which is passed to the adapter, and every change to iItems is followed by
 * notifyDataSetChanged. The adapter calls back through SynonymsAdapterListener: a synonym starts a
 * new lookup, the word opens the dictionary, and an antonyms row is expanded in place.
 */
package com.evvofen.writer.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.evvofen.writer.R;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.adapters.SynonymsAdapter;
import com.evvofen.writer.app.adapters.SynonymsAdapterItemModel;
import com.evvofen.writer.app.adapters.SynonymsAdapterListener;
import com.evvofen.writer.app.ws.contextsynonyms.SynManager;
import com.evvofen.writer.app.ws.contextsynonyms.model.SynonymResponse;
import com.evvofen.writer.app.ws.contextsynonyms.utils.RetrofitCallback;
import com.evvofen.writer.internal.lib.ws.response.objects.ContextualElement;

import java.util.ArrayList;

/**
 * The synonyms tool: a word box and the word's synonyms and antonyms by part of speech. Tapping a
 * synonym looks it up in turn, tapping the word (or an antonym) opens its definitions, and tapping
 * an antonyms row lists its antonyms one by one.
 */
public class SynonymsFragment extends WordLookupFragment implements SynonymsAdapterListener {

    // At most this many synonyms per part of speech
    private static final String SYNONYMS_LIMIT = "20";

    /**
     * Message line above the grid. It shows the not-found and no-connection texts and is hidden
     * again when results arrive.
     */
    private TextView iMessage;
    /**
     * Rows for the grid, handed to the adapter when it is created. The list is final and is only
     * changed in place.
     */
    private final ArrayList<SynonymsAdapterItemModel> iItems = new ArrayList<>();
    private SynonymsAdapter iAdapter;

    public SynonymsFragment() {
        setFragmentName("Synonyms");
    }

    public SynonymsFragment(MainActivity aActivity) {
        super(aActivity);
        setFragmentName("Synonyms");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = reuseContentView();
        if (view != null) {
            return view;
        }

        LinearLayout layout = newScreen("Search");

        iMessage = new TextView(iContext);
        iMessage.setVisibility(View.GONE);
        layout.addView(iMessage);

        RecyclerView list = new RecyclerView(iContext);
        // Three columns laid out vertically, with rows of uneven height.
        list.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        iAdapter = new SynonymsAdapter(iContext, iItems, this);
        list.setAdapter(iAdapter);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        iContentView = layout;
        return iContentView;
    }

    @Override
    protected void lookUp(String aWord) {
        loadSynonyms(aWord);
    }

    /**
     * Looks up the synonyms of aWord and shows them; an empty word is ignored.
     */
    public void loadSynonyms(String aWord) {
        final String word = takeWord(aWord);
        if (word == null) {
            return;
        }
        // The dialog is hidden in both callbacks below, so every request that starts also ends it.
        showLoadingDialog();
        SynManager.getInstance().getSynonyms("en", word, SYNONYMS_LIMIT, true, false, true, new RetrofitCallback<SynonymResponse>() {
            @Override
            public String onSuccess(SynonymResponse result, int responseCode) {
                hideLoadingDialog();
                showSynonyms(word, result);
                return "";
            }

            @Override
            public void onFailure(Throwable t) {
                hideLoadingDialog();
                // The previous word's rows are cleared so they are not shown under the error. Any
                // failure shows the same no-connection text, whatever its cause.
                iItems.clear();
                iAdapter.notifyDataSetChanged();
                showMessage(iContext.getString(R.string.lbl_no_internet_connection));
            }
        });
    }

    private void showSynonyms(String aWord, SynonymResponse aResult) {
        iItems.clear();
        // A null response, null results and an empty results list all count as no synonyms. The
        // grid is still emptied, because iItems was cleared above.
        if (aResult == null || aResult.getResults() == null || aResult.getResults().isEmpty()) {
            showMessage("No synonyms found for \u201c" + aWord + "\u201d");
        } else {
            // Hidden so an earlier message does not stay above new results.
            iMessage.setVisibility(View.GONE);
            iItems.addAll(SynonymsAdapterItemModel.responseToList(iContext, aResult));
        }
        iAdapter.notifyDataSetChanged();
    }

    private void showMessage(String aMessage) {
        iMessage.setText(aMessage);
        iMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClicked(SynonymsAdapterItemModel item, View v) {
        // Tapping a synonym searches for it; takeWord also puts it in the word box.
        loadSynonyms(item.getText());
    }

    @Override
    public void wordTapped(String title) {
        ContextualElement element = new ContextualElement();
        // The tapped title is trimmed before it is handed to the dictionary screen.
        element.word = title.trim();
        getMainActivity().getMainFragment().openDictionaryFragment(element, false);
    }

    @Override
    public void antonymsTapped(int position) {
        // Replaces the antonyms row at position with its antonyms, in their order. Example: rows
        // [A, S, R, T] with the antonyms row R at index 2 holding x and y become [A, S, x, y, T].
        // A position outside iItems throws IndexOutOfBoundsException.
        SynonymsAdapterItemModel antonymsRow = iItems.remove(position);
        iItems.addAll(position, antonymsRow.getAntonymList());
        iAdapter.notifyDataSetChanged();
    }


    @Override
    public int getMenuResId() {
        // Menu resource used while this screen is shown.
        return R.menu.synonyms_menu;
    }
}
