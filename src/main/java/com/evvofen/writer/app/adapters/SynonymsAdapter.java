/*
 * Shows a flat list of SynonymsAdapterItemModel rows in a RecyclerView, choosing one of five row
 * layouts from each item's type. getItemViewType maps the enum to an int, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder switches on the item's type again
 * and casts the holder, so these three mappings must change together. Taps go to the
 * SynonymsAdapterListener: single-word WORD rows and ANTONYM rows report their text, SYNONYM rows
 * report the item and view, and ANTONYMS rows report their position. WORD, HEADER and ANTONYMS
 * rows span the full width, which requires a StaggeredGridLayoutManager.
 */
package com.evvofen.writer.app.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.evvofen.writer.R;

import java.util.ArrayList;

public class SynonymsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType and read back in onCreateViewHolder; each enum
     * value has its own id.
     */
    private static final int TYPE_WORD = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_SYNONYM = 2;
    private static final int TYPE_ANTONYMS = 3;
    private static final int TYPE_ANTONYM= 4;

    private final Context context;
    private final SynonymsAdapterListener listener;
    /**
     * Kept by reference, so a caller that changes this list must notify the adapter.
     */
    private final ArrayList<SynonymsAdapterItemModel> items;

    public SynonymsAdapter(Context context, ArrayList<SynonymsAdapterItemModel> items, SynonymsAdapterListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item needs a non-null type, because switching on a null enum throws
        // NullPointerException.
        SynonymsAdapterItemModel.SynonymsAdapterItemType type = items.get(position).getType();
        switch (type)
        {
            case WORD:
                return TYPE_WORD;
            case HEADER:
                return TYPE_HEADER;
            case SYNONYM:
                return TYPE_SYNONYM;
            case ANTONYMS:
                return TYPE_ANTONYMS;
            case ANTONYM:
                return TYPE_ANTONYM;
        }
        // Reached only by an enum value the switch does not handle; the default RecyclerView value
        // is 0, which is the word row.
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType)
        {
            case TYPE_HEADER:
                return new SynonymsAdapterHeaderItem(LayoutInflater.from(context).inflate(R.layout.list_item_synonyms_header, parent, false));
            case TYPE_WORD:
                return new SynonymsAdapterWordItem(LayoutInflater.from(context).inflate(R.layout.list_item_synonyms_word, parent, false));
            case TYPE_SYNONYM:
                return new SynonymsAdapterSynonymItem(LayoutInflater.from(context).inflate(R.layout.list_item_synonyms_synonym, parent, false), listener);
            case TYPE_ANTONYMS:
                return new SynonymsAdapterAntonymsItem(LayoutInflater.from(context).inflate(R.layout.list_item_synonyms_antonyms, parent, false));
            case TYPE_ANTONYM:
                return new SynonymsAdapterAntonymItem(LayoutInflater.from(context).inflate(R.layout.list_item_synonyms_antonym, parent, false));
        }
        // An unknown view type falls back to the word layout, matching the fallback in
        // getItemViewType.
        return new SynonymsAdapterWordItem(LayoutInflater.from(context).inflate(R.layout.list_item_synonyms_word, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the model's type rather than the holder's view type; the two agree because both
        // come from the same item at this position.
        final SynonymsAdapterItemModel.SynonymsAdapterItemType type = items.get(position).getType();
        switch (type)
        {
            case WORD:
                onBindWordItem((SynonymsAdapterWordItem)holder, position);
                return;
            case HEADER:
                onBindHeaderItem((SynonymsAdapterHeaderItem) holder, position);
                return;
            case SYNONYM:
                onBindSynonymItem((SynonymsAdapterSynonymItem)holder, position);
                return;
            case ANTONYMS:
                onBindAntonymsItem((SynonymsAdapterAntonymsItem)holder, position);
                return;
            case ANTONYM:
                onBindAntonymItem((SynonymsAdapterAntonymItem)holder, position);
                return;
        }
    }


    private void onBindWordItem(SynonymsAdapterWordItem holder, int position) {
        SynonymsAdapterItemModel item = items.get(position);
        String itemText = item.getText().trim();
        // Example: "  run  " trims to "run" and splits to one token, so it is a single word; "look
        // up" splits to two, so it is not. An empty string is excluded first, because "".split
        // returns one empty element and would otherwise count as a single word.
        boolean isSingleWord = !itemText.isEmpty() && itemText.split("\\s+").length == 1;
        holder.setModel(item, isSingleWord);
        if (isSingleWord) {
            holder.itemView.setOnClickListener(v -> listener.wordTapped(item.getText()));
        } else {
            // Holders are recycled, so a row that once showed a single word would keep its old
            // click handler unless it is cleared here.
            holder.itemView.setOnClickListener(null);
        }
        // This cast fails with ClassCastException under any other layout manager; setFullSpan
        // stretches the row across all grid columns.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.setFullSpan(true);
    }

    private void onBindHeaderItem(SynonymsAdapterHeaderItem holder, int position) {
        SynonymsAdapterItemModel item = items.get(position);
        holder.setModel(item);
        // Headers are not tappable; clearing the listener drops any handler left from the holder's
        // earlier use.
        holder.itemView.setOnClickListener(null);
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.setFullSpan(true);

    }

    private void onBindSynonymItem(SynonymsAdapterSynonymItem holder, int position) {
        SynonymsAdapterItemModel item = items.get(position);
        holder.setModel(item);
        // The lambda captures the item bound now, so a tap reports the model this row is showing.
        holder.itemView.setOnClickListener(v -> listener.onItemClicked(item, v));

    }

    private void onBindAntonymsItem(SynonymsAdapterAntonymsItem holder, final int position) {
        SynonymsAdapterItemModel item = items.get(position);
        holder.setModel(item);
        // Reports the adapter position the row had at bind time, not the antonym text.
        holder.itemView.setOnClickListener(v -> listener.antonymsTapped(position));

        // The summary text is empty when the antonym cluster had no entries, so the text view is
        // hidden and only the label row remains.
        if(item.getText().isEmpty())
            holder.tvItemText.setVisibility(View.GONE);
        else
            holder.tvItemText.setVisibility(View.VISIBLE);

        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.setFullSpan(true);
    }

    private void onBindAntonymItem(SynonymsAdapterAntonymItem holder, int position) {
        SynonymsAdapterItemModel item = items.get(position);
        holder.setModel(item);
        // Antonym chips report their text the same way a single-word WORD row does, and stay
        // inside grid columns instead of spanning the width.
        holder.itemView.setOnClickListener(v -> listener.wordTapped(item.getText()));
    }

    /******************************************
     * View Holders
     **************************************/

    static class SynonymsAdapterWordItem extends RecyclerView.ViewHolder
    {
        /**
         * Holder for the looked-up word row; the dictionary button appears only when the text is a
         * single word.
         */
        private final TextView tvItemText;
        private final View btnGoDictionary;

        public SynonymsAdapterWordItem(final View itemView) {
            super(itemView);
            tvItemText = itemView.findViewById(R.id.tvItemText);
            btnGoDictionary = itemView.findViewById(R.id.btnGoDictionary);

        }

        /**
         * The caller computes isSingleWord, and the same flag decides whether the row gets a click
         * handler.
         */
        public void setModel(SynonymsAdapterItemModel item, boolean isSingleWord) {
            tvItemText.setText(item.getText());
            if(isSingleWord)
                btnGoDictionary.setVisibility(View.VISIBLE);
            else
                btnGoDictionary.setVisibility(View.GONE);
        }
    }

    static class SynonymsAdapterHeaderItem extends RecyclerView.ViewHolder
    {
        /**
         * Header holder shows the localized part-of-speech label as plain text.
         */
        private final TextView tvItemText;

        public SynonymsAdapterHeaderItem(final View itemView) {
            super(itemView);
            tvItemText = itemView.findViewById(R.id.tvItemText);

        }

        public void setModel(SynonymsAdapterItemModel item) {
            tvItemText.setText(item.getText());
        }
    }

    static class SynonymsAdapterSynonymItem extends RecyclerView.ViewHolder {
        private final TextView tvItemText;
        private SynonymsAdapterItemModel itemModel;
        private SynonymsAdapterListener listener;

        public SynonymsAdapterSynonymItem(final View itemView, SynonymsAdapterListener listener) {
            super(itemView);
            this.listener = listener;
            tvItemText = itemView.findViewById(R.id.tvItemText);
        }

        /**
         * Rude or colloquial synonyms get a leading "!" that alone takes the warning colour. For
         * example, a rude "jerk" becomes "!jerk" with characters 0 to 1 in the rude colour. Plain
         * words are coloured over their full length. Rude wins when both flags are set.
         */
        public void setModel(SynonymsAdapterItemModel item) {
            this.itemModel = item;

            String text = item.getText();
            if (item.isRude() || item.isColloquial())
                text = "!" + text;

            // A fresh SpannableString on each bind keeps spans from a recycled row out of the new
            // text.
            SpannableString spanString = new SpannableString(text);

            if (item.isRude())
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(tvItemText.getContext(), R.color.synonyms_text_color_rude)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (item.isColloquial())
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(tvItemText.getContext(), R.color.synonyms_text_color_colloquial)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            else
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(tvItemText.getContext(), R.color.synonyms_text_color)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvItemText.setText(spanString);
        }

    }


    static class SynonymsAdapterAntonymsItem extends RecyclerView.ViewHolder {
        private final TextView tvItemText;
        /**
         * Holds the "Antonyms: " label, separate from the comma-joined antonym text.
         */
        private final TextView tvItemTextHeader;


        public SynonymsAdapterAntonymsItem(final View itemView) {
            super(itemView);
            tvItemText = itemView.findViewById(R.id.tvItemText);
            tvItemTextHeader = itemView.findViewById(R.id.tvItemTextHeader);
        }

        public void setModel(SynonymsAdapterItemModel item) {
            tvItemText.setText(item.getText());

            // The label is built from the localized string plus ": " each time the row is bound.
            String txt = itemView.getContext().getResources().getString(R.string.KAntonyms) + ": ";
            tvItemTextHeader.setText(txt);
        }

    }

    static class SynonymsAdapterAntonymItem extends RecyclerView.ViewHolder {
        /**
         * Holder for a single antonym chip; it shows only the text, without rude or colloquial
         * marking.
         */
        private final TextView tvItemText;

        public SynonymsAdapterAntonymItem(final View itemView) {
            super(itemView);
            tvItemText = itemView.findViewById(R.id.tvItemText);
        }

        public void setModel(SynonymsAdapterItemModel item) {
            tvItemText.setText(item.getText());
        }
    }

}
