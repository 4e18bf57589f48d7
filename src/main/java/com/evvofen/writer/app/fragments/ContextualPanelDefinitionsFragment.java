/*
 * Shows dictionary definitions in a panel. setDefinitions stores a GetDefinitionsResult and
 * rebuilds the list at once if the fragment is visible; otherwise onResume rebuilds it from the
 * stored result. Only the first word's entries are drawn, as one bold heading per part of speech
 * followed by numbered definition rows, and a missing or empty result shows the no-definitions
 * label instead. Each onResume also records an analytics event.
 */
package com.evvofen.writer.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.app.object.DefsByPos;
import com.evvofen.writer.app.ui.GingerEditText;
import com.evvofen.writer.app.ws.result.GetDefinitionsResult;
import com.evvofen.writer.internal.controller.AppController;

public class ContextualPanelDefinitionsFragment extends Fragment {

    // Maximum number of definitions shown per part of speech
    private static final int MAX_NUM_OF_DISPLAYED_DEFS = 5;

    private Context mContext;
    private GingerEditText gingerEditText;
    private GetDefinitionsResult definitions;
    private LinearLayoutCompat layoutDefResults ;

    private TextView tvNoDefFound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads the edit text from the arguments under "GINGER_EDIT_TEXT" only when arguments
            // were supplied.
            gingerEditText = getArguments().getParcelable("GINGER_EDIT_TEXT");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contextual_panel_definitions_fragment, container, false);

        layoutDefResults = v.findViewById(R.id.layoutDefResults);
        tvNoDefFound = v.findViewById(R.id.tvNoDefFound);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renders a result that arrived through setDefinitions while the fragment was not visible.
        if (definitions != null) {
            initItemsFromRes(getContext(), definitions);
        }
        GingerAnalytics.getInstance().recordQuickSynonymsEvent("View Definitions","");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Needs onCreateView to have run, since it fills layoutDefResults. Clearing old rows first
     * keeps repeated calls from duplicating entries. The empty case covers a null array, a
     * zero-length array, or a first word with no parts of speech.
     */
    private void initItemsFromRes(Context context, GetDefinitionsResult definitions) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutDefResults.removeAllViews();
        if (definitions.defsByWord == null || definitions.defsByWord.length == 0
                || definitions.defsByWord[0].defsByPos.length == 0) {
            tvNoDefFound.setVisibility(View.VISIBLE);
            layoutDefResults.setVisibility(View.GONE);
            return;
        }
        tvNoDefFound.setVisibility(View.GONE);
        layoutDefResults.setVisibility(View.VISIBLE);
        for (DefsByPos lDefsByPos : definitions.defsByWord[0].defsByPos) {
            String partOfSpeechStr = lDefsByPos.pos;
            TextView partOfSpeechtv = new TextView(context);
            partOfSpeechtv.setTextColor(Color.parseColor( "#1B94A6"));
            // Headings use size 24 on tablets and 14 otherwise, in the default sp unit of
            // setTextSize.
            if (AppController.getInstance().isTablet())
                partOfSpeechtv.setTextSize(24);
            else
                partOfSpeechtv.setTextSize(14);
            partOfSpeechtv.setTypeface(null, Typeface.BOLD);
            partOfSpeechtv.setText(partOfSpeechStr);

            layoutDefResults.addView(partOfSpeechtv);
            // Layout params exist only after addView, so the margins are set after the heading is
            // added; the cast holds because the parent is a LinearLayoutCompat.
            LinearLayoutCompat.LayoutParams lp = (LinearLayoutCompat.LayoutParams) partOfSpeechtv.getLayoutParams();//this is original resource param
            lp.setMargins(10,30,10,0);//change margins of this view

            // Caps rows per part of speech: 8 definitions give 5 rows, while 3 definitions give 3.
            int numOfDefs = lDefsByPos.defs.length < MAX_NUM_OF_DISPLAYED_DEFS ? lDefsByPos.defs.length : MAX_NUM_OF_DISPLAYED_DEFS;
            int defNumber = 1;

            for (int i = 0; i < numOfDefs; i++) {
                View view = inflater.inflate(R.layout.item_contextual_panel_dictionary, null);

                TextView numbersTv = (TextView) view.findViewById(R.id.defNumberTV);
                TextView definitionsTv = (TextView) view.findViewById(R.id.defTextTV);
                // Numbering restarts at 1 for each part of speech, so the first row reads "1. ".
                numbersTv.setText(defNumber + ". ");
                definitionsTv.setText(lDefsByPos.defs[i].def);

                LinearLayoutCompat.LayoutParams pm = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                pm.setMargins(0, 30, 0, 0);

                layoutDefResults.addView(view, pm);
                defNumber++;
            }
        }
    }

    public void setDefinitions(GetDefinitionsResult definitions) {
        this.definitions = definitions;
        // isVisible is false before the view is attached or while hidden; the stored result then
        // waits for onResume.
        if (this.isVisible()) {
            initItemsFromRes(getContext(),this.definitions);
        }
    }

}
