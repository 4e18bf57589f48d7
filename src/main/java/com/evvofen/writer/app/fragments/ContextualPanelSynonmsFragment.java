/*
 * Shows synonym suggestions for a text selection in the editor, either as one compact block or as
 * an expanded list grouped by part of speech, and puts the tapped word into the editor.
 * setSynonyms stores a response and resets to compact mode, rendering at once only while the
 * fragment is visible; otherwise onResume renders it later. showSynonyms sets the not-found
 * indicator and the more button, then createSynResultsViews rebuilds the word views from
 * lastResult. The more button calls expand, which switches to expanded mode and rebuilds from the
 * same lastResult. onClick, expand and showSynonyms use gingerEditText directly, and it is set
 * only from the "GINGER_EDIT_TEXT" argument in onCreate.
 */
package com.evvofen.writer.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.app.ui.GingerBaseActivity;
import com.evvofen.writer.app.ui.GingerEditText;
import com.evvofen.writer.app.ws.FavoritesWS;
import com.evvofen.writer.app.ws.contextsynonyms.model.SynonymCluster;
import com.evvofen.writer.app.ws.contextsynonyms.model.SynonymResponse;
import com.evvofen.writer.app.ws.contextsynonyms.model.SynonymResult;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.utils.Utils;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

public class ContextualPanelSynonmsFragment extends Fragment implements View.OnClickListener {

    /**
     * Compact mode looks at no more than this many entries of each part-of-speech cluster.
     */
    public static final int MAX_SIZE_SMALL_PANEL = 8;
    private FavoritesWS ws;
    /**
     * True for the compact panel. setSynonyms and reset set it back to true, and only expand
     * clears it.
     */
    private boolean showSmallPanel = true;
    /**
     * Expanded mode looks at no more than this many entries of each cluster.
     */
    private int MAX_SIZE_NORMAL_PANEL = 15;
    private LinearLayoutCompat layoutSynResults;
    private ScrollView scrollViewSynResults;
    private View contextualMoreButton;
    private GingerEditText gingerEditText;
    /**
     * The response last handed to showSynonyms; expand rebuilds the views from it.
     */
    private SynonymResponse lastResult;
    private View noSynFound;
    /**
     * The editor selection captured by expand, used by onClick when the editor no longer has a
     * selection.
     */
    private String selectedText;
    private LayoutInflater inflater;
    /**
     * The response given to setSynonyms, kept so onResume can draw it if it arrived while the
     * fragment was hidden.
     */
    private SynonymResponse synonyms;



    public ContextualPanelSynonmsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        GingerBaseActivity gingerBaseActivity = (GingerBaseActivity) getActivity();

        final GingerSettings gingerSettings = GingerBaseActivity.getGingerSettings();
        ws = new FavoritesWS(context, gingerSettings);
        // Kept as a field because createWord inflates word views outside onCreateView, whose
        // inflater parameter is local.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getArguments() != null) {
            // The editor comes only from the arguments, so they must carry it for the click and
            // expand handling to work.
            gingerEditText = getArguments().getParcelable("GINGER_EDIT_TEXT");

        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.contextual_panel_synonms_fragment, container, false);

        contextualMoreButton = view.findViewById(R.id.contextualLayoutMoreBtn);
        // The fragment also listens to every word view, and onClick separates the two by view id.
        contextualMoreButton.setOnClickListener(this);

        //create Synonyms results area
        layoutSynResults = view.findViewById(R.id.layoutSynResults);
        scrollViewSynResults = view.findViewById(R.id.scrollViewSynResults);

        //show un found indicator
        noSynFound = view.findViewById(R.id.tvNoSynFound);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



    }


    /**
     * we need to restore this view with the last state 
     */
    @Override
    public void onResume() {

        // setSynonyms skips drawing while not visible, so the stored response is drawn here.
        if (synonyms != null)
            showSynonyms(synonyms);

        super.onResume();
    }

    /**
     * Maps the short part-of-speech codes to label resources; any other code gets the generic
     * label.
     */
    private int getPosLabel(String pos) {

        switch (pos) {
            case "n":
                return R.string.KSynonymNoun;
            case "v":
                return R.string.KSynonymVerb;
            case "adv":
                return R.string.KSynonymAdv;
            case "adj":
                return R.string.KSynonymAdj;
            default:
                return R.string.KSynonymOther;

        }
    }

    /**
     * Rebuilds the word views. Compact mode fills one shared flexbox, skips words already shown
     * and limits each part; expanded mode adds a header and its own flexbox for each part, without
     * skipping repeats. Finally it sizes the scroll view for the mode.
     */
    private void createSynResultsViews(SynonymResponse synonymResopnse, boolean scrollDown) {
        List<String> duplicates = new ArrayList<>();
        // Clears old views first so repeated calls do not stack results.
        layoutSynResults.removeAllViews();

        if (synonymResopnse == null)
            return;

        if (synonymResopnse != null && synonymResopnse.getPos() != null) {

            int posItemsLen = synonymResopnse.getPos().getDesc().size();
            // Per-part quota in compact mode: one part allows 8, two parts allow 4 each, and three
            // or more allow 3 each (so three parts show at most 9 words).
            int maxSynonymsSmall = 8;
            if (synonymResopnse.getPos().getDesc().size() > 1) maxSynonymsSmall = 3;
            if (synonymResopnse.getPos().getDesc().size() == 2) maxSynonymsSmall = 4;

            // In compact mode this single flexbox collects the words of all parts.
            FlexboxLayout flexboxLayout = new FlexboxLayout(getContext());
            for (int i = 0; i < posItemsLen; i++) {

                if (!showSmallPanel)
                    flexboxLayout = new FlexboxLayout(getContext());

                // set the layout attrs
                flexboxLayout.setFlexWrap(FlexWrap.WRAP);
                flexboxLayout.setAlignItems(AlignItems.STRETCH);


                int clusterSize = 0;

                // Results may be shorter than the part-of-speech list; a missing cluster counts as
                // size 0, giving an empty group in expanded mode.
                if (synonymResopnse.getResults() != null && i < synonymResopnse.getResults().size())
                    clusterSize = synonymResopnse.getResults().get(i).getCluster().size();
                if (showSmallPanel) {

                    // The cap applies before skipping repeats, so repeats still use up the 8
                    // entries examined; a 10-word cluster with 2 repeats among its first 8 yields
                    // at most 6 words.
                    if (clusterSize > MAX_SIZE_SMALL_PANEL) clusterSize = MAX_SIZE_SMALL_PANEL;

                } else {
                    if (clusterSize > MAX_SIZE_NORMAL_PANEL)
                        clusterSize = MAX_SIZE_NORMAL_PANEL;
                }
                int synonyms = 0;
                //create the synonyms by part
                for (int j = 0; j < clusterSize; j++) {
                    if (!showSmallPanel) {
                        addSynonymView(synonymResopnse.getResults().get(i).getCluster().get(j).getSynonym(), flexboxLayout);

                    } else if (!duplicates.contains(synonymResopnse.getResults().get(i).getCluster().get(j).getSynonym())) {
                        if (synonyms < maxSynonymsSmall) {
                            addSynonymView(synonymResopnse.getResults().get(i).getCluster().get(j).getSynonym(), flexboxLayout);
                            duplicates.add(synonymResopnse.getResults().get(i).getCluster().get(j).getSynonym());
                            synonyms++;
                        }
                    }
                }

                if (!showSmallPanel) {

                    //add text

                    TextView textView = new TextView(getContext());
                    textView.setTextColor(Color.parseColor("#1B94A6"));
                    if (AppController.getInstance().isTablet()) {
                        textView.setTextSize(24);

                    } else {
                        textView.setTextSize(14);

                    }
                    textView.setText(getPosLabel(synonymResopnse.getPos().getDesc().get(i)));
                    layoutSynResults.addView(textView);
                    // The params are read after addView because only then has the parent assigned
                    // them.
                    LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) textView.getLayoutParams();
                    params.setMargins(10, 30, 10, 30);

                    // add the flex layout
                    layoutSynResults.addView(flexboxLayout);
                    layoutSynResults.invalidate();
                }

            }

            // Compact mode adds the shared flexbox once, after every part has filled it.
            if (showSmallPanel) {
                layoutSynResults.addView(flexboxLayout);
                layoutSynResults.invalidate();
            }

            // Panel heights are in dp, larger on large tablets, and are converted to pixels before
            // being set on the scroll view.
            float smallPanelHeightInDp = 90;
            float expandedPanelHeightInDp = 252;

            if (Utils.isTabletLarge(getContext())) {

                smallPanelHeightInDp = 150;
                expandedPanelHeightInDp = 450;
            }
            ConstraintLayout.LayoutParams constraintLayoutParams;
            if (showSmallPanel) {

                constraintLayoutParams = (ConstraintLayout.LayoutParams) scrollViewSynResults.getLayoutParams();
                constraintLayoutParams.height = Utils.getPixelsFromDps(getContext(), smallPanelHeightInDp);
            } else {
                constraintLayoutParams = (ConstraintLayout.LayoutParams) scrollViewSynResults.getLayoutParams();
                constraintLayoutParams.height = Utils.getPixelsFromDps(getContext(), expandedPanelHeightInDp);


            }

        }


    }

    private void addSynonymView(String synonym, FlexboxLayout flexboxLayout) {
        View view = createWord(synonym);

        view.setOnClickListener(this);
        // Each word wraps its text rather than filling the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (!AppController.getInstance().isTablet()) {
            // On phones, negative left and bottom margins pull neighbouring words closer together.
            lp.setMargins(-5, 0, 1, -10);
        }
        flexboxLayout.addView(view, lp);
    }


    protected View createWord(String synonym) {

        View layout = inflater.inflate(R.layout.page_contextual_synonyms_suggestions, null);

        TextView button = layout.findViewById(R.id.btnCorrection);
        button.setText(synonym);
        // The tag carries the word, and onClick reads it back as the replacement text.
        layout.setTag(synonym);
        return layout;
    }



    @Override
    public void onClick(View view) {

        // The more button expands the panel; any other view that reaches here is a word view.
        if (R.id.contextualLayoutMoreBtn == view.getId()) {
            GingerAnalytics.getInstance().recordQuickSynonymsEvent("Expand Synonyms view", "");
            expand(false);
        }
        else {
            if (showSmallPanel) {
                GingerAnalytics.getInstance().recordQuickSynonymsEvent("Choose a Synonym", "From Small View");

            } else {
                GingerAnalytics.getInstance().recordQuickSynonymsEvent("Choose a Synonym", "From Expanded View");

            }

            gingerEditText.setFocusable(true);
            gingerEditText.setFocusableInTouchMode(true);

            String output = (String) view.getTag();
            gingerEditText.hideContextualOptions(true);

            GingerAnalytics.getInstance().sendEvent("synonyms", "item", "replace");

            // With no current selection it falls back to the text captured by expand and replaces
            // every occurrence in the whole text: replacing "the" with "a" turns "the cat saw the
            // dog" into "a cat saw a dog". If nothing was captured, no change is made.
            if (gingerEditText.getSelectedText().isEmpty()) {

                if (selectedText != null && !selectedText.isEmpty()) {

                    gingerEditText.setText(gingerEditText.getText().toString().replace(selectedText, output));
                }
            } else {

                gingerEditText.replaceSelectedText(output);
            }

        }
    }

    /**
     * The scroll flag is only passed on to createSynResultsViews.
     */
    public void expand(boolean scroll) {

        Utils.hideKeyboard(getContext(), this.getView());

        // Cleared before the rebuild so that createSynResultsViews builds the expanded layout.
        showSmallPanel = false;
        createSynResultsViews(this.lastResult, scroll);
        //sticker is hide until next synonyms results
        contextualMoreButton.setVisibility(View.GONE);


        // Captured now so that a later tap can still replace this text if the selection is lost.
        this.selectedText = gingerEditText.getSelectedText();
        gingerEditText.setFocusable(true);
        gingerEditText.setFocusableInTouchMode(true);

        //set sticker
        gingerEditText.showContextualCloseButton();


    }




    private void showSynonyms(SynonymResponse synonymResponse) {

        SynonymResponse synonymResopnse = synonymResponse;
        this.lastResult = synonymResopnse;

        // A null response shows only the not-found indicator.
        if (synonymResopnse == null) {

            noSynFound.setVisibility(View.VISIBLE);
            contextualMoreButton.setVisibility(View.GONE);
            layoutSynResults.setVisibility(View.GONE);

        } else {

            noSynFound.setVisibility(View.GONE);
            layoutSynResults.setVisibility(View.VISIBLE);

            // A response without results still shows the list area, with the indicator next to it.
            if (this.lastResult.getResults()==null) {

                noSynFound.setVisibility(View.VISIBLE);
            }

            // the more button is shown only on the small panel
            if (showSmallPanel)
                contextualMoreButton.setVisibility(View.VISIBLE);
            else
                contextualMoreButton.setVisibility(View.GONE);

            gingerEditText.setFocusable(true);
            gingerEditText.setFocusableInTouchMode(true);


            createSynResultsViews(this.lastResult, false);


        }
    }

    public void setSynonyms(SynonymResponse synonyms) {
        this.synonyms = synonyms;
        // Each new response starts in the compact panel.
        showSmallPanel = true;
        if (isVisible())
            showSynonyms(this.synonyms);

    }

    /**
     * Only resets the mode; nothing is redrawn until the next render.
     */
    public void reset() {
        showSmallPanel = true;

    }
}
