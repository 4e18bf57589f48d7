/*
 * Holds one row of the synonyms list: its text, row type, rude and colloquial flags and, for an
 * ANTONYMS row, the antonym items it summarises. It is Parcelable, so rows can travel in Bundles;
 * the parcel constructor must read fields in the order writeToParcel writes them. responseToList
 * flattens a SynonymResponse into the order the adapter renders: one WORD row, then for each
 * part-of-speech entry a HEADER, its SYNONYM rows and an optional ANTONYMS summary. getPosString
 * and getPosLabel turn part-of-speech codes into localized header labels.
 */
package com.evvofen.writer.app.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringRes;

import com.evvofen.writer.R;
import com.evvofen.writer.app.ws.contextsynonyms.model.SynonymCluster;
import com.evvofen.writer.app.ws.contextsynonyms.model.SynonymResponse;
import com.evvofen.writer.app.ws.contextsynonyms.model.SynonymResult;

import java.util.ArrayList;

public class SynonymsAdapterItemModel implements Parcelable {

    public enum SynonymsAdapterItemType
    {
        WORD,
        HEADER,
        SYNONYM,
        ANTONYMS,
        ANTONYM
    }

    private String text;
    private SynonymsAdapterItemType type;
    private boolean isRude, isColloquial;
    /**
     * Starts empty, so rows built with the no-arg constructor return a non-null list; the parcel
     * constructor replaces it.
     */
    private ArrayList<SynonymsAdapterItemModel> antonymList = new ArrayList<>();

    public static final Creator<SynonymsAdapterItemModel> CREATOR = new Creator<SynonymsAdapterItemModel>() {
        @Override
        public SynonymsAdapterItemModel createFromParcel(Parcel in) {
            return new SynonymsAdapterItemModel(in);
        }

        @Override
        public SynonymsAdapterItemModel[] newArray(int size) {
            return new SynonymsAdapterItemModel[size];
        }
    };

    public SynonymsAdapterItemModel() {}

    /**
     * Read order (text, type, antonymList, isRude, isColloquial) must match writeToParcel exactly,
     * or fields are read from the wrong bytes.
     */
    protected SynonymsAdapterItemModel(Parcel in) {
        text = in.readString();
        // The enum travels as a Serializable and is cast back here.
        type = (SynonymsAdapterItemType) in.readSerializable();
        // Antonym rows are nested models read back recursively with this class's own CREATOR.
        antonymList = in.createTypedArrayList(SynonymsAdapterItemModel.CREATOR);
        // Booleans are stored as one byte each: 1 for true, 0 for false.
        isRude = in.readByte() != 0;
        isColloquial = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeSerializable(type);
        dest.writeTypedList(antonymList);
        dest.writeByte((byte) (isRude ? 1 : 0));
        dest.writeByte((byte) (isColloquial ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public SynonymsAdapterItemType getType() {
        return type;
    }

    public void setType(SynonymsAdapterItemType type) {
        this.type = type;
    }

    public ArrayList<SynonymsAdapterItemModel> getAntonymList() {
        return antonymList;
    }

    public void setAntonymList(ArrayList<SynonymsAdapterItemModel> antonymList) {
        this.antonymList = antonymList;
    }

    public boolean isRude() {
        return isRude;
    }

    public void setRude(boolean rude) {
        isRude = rude;
    }

    public boolean isColloquial() {
        return isColloquial;
    }

    public void setColloquial(boolean colloquial) {
        isColloquial = colloquial;
    }

    public static ArrayList<SynonymsAdapterItemModel> responseToList(Context context, SynonymResponse response) {
        ArrayList<SynonymsAdapterItemModel> result = new ArrayList<>();
        // A missing response, pos or desc list yields an empty list with no WORD row at all.
        if (response == null || response.getPos() == null || response.getPos().getDesc() == null)
            return result;

        // The number of sections follows the desc list; results and antonyms are read at the same
        // index i in parallel.
        int length = response.getPos().getDesc().size();
        SynonymsAdapterItemModel word = new SynonymsAdapterItemModel();
        word.setType(SynonymsAdapterItemModel.SynonymsAdapterItemType.WORD);
        word.setText(response.getInput());
        result.add(word);
        for (int i = 0; i < length; i++) {

            SynonymsAdapterItemModel header = new SynonymsAdapterItemModel();
            header.setText(getPosString(context, (String) response.getPos().getDesc().get(i)));
            header.setType(SynonymsAdapterItemModel.SynonymsAdapterItemType.HEADER);
            result.add(header);

            // If desc has more entries than results, the extra headers get no synonym rows. For
            // example, 3 descs and 2 results leave the third header empty.
            if (i < response.getResults().size()) {
                for (int j = 0; j < ((SynonymResult) response.getResults().get(i)).getCluster().size(); j++) {
                    SynonymsAdapterItemModel item = new SynonymsAdapterItemModel();
                    item.setText(((SynonymCluster) ((SynonymResult) response.getResults().get(i)).getCluster().get(j)).getSynonym());
                    item.setType(SynonymsAdapterItemModel.SynonymsAdapterItemType.SYNONYM);
                    item.setRude(((SynonymCluster) ((SynonymResult) response.getResults().get(i)).getCluster().get(j)).isRude());
                    item.setColloquial(((SynonymCluster) ((SynonymResult) response.getResults().get(i)).getCluster().get(j)).isColloquial());
                    result.add(item);
                }
            }

            ArrayList<SynonymsAdapterItemModel> antonymsList = new ArrayList<>();


            // An ANTONYMS row is added only when the antonyms list has a non-null entry at i with
            // a non-null cluster.
            if (response.getAntonyms().size() > i && response.getAntonyms().get(i) != null && ((SynonymResult) response.getAntonyms().get(i)).getCluster() != null) {

                String text = "";
                // At most six antonyms are kept. A cluster of 9 keeps its first 6, both as ANTONYM
                // items and in the joined text.
                int max = Math.min(6, ((SynonymResult) response.getAntonyms().get(i)).getCluster().size());
                for (int j = 0; j < max; j++)
                {
                    SynonymsAdapterItemModel item = new SynonymsAdapterItemModel();
                    item.setType(SynonymsAdapterItemModel.SynonymsAdapterItemType.ANTONYM);
                    item.setText(((SynonymCluster) ((SynonymResult) response.getAntonyms().get(i)).getCluster().get(j)).getSynonym());
                    item.setRude(((SynonymCluster) ((SynonymResult) response.getAntonyms().get(i)).getCluster().get(j)).isRude());
                    item.setColloquial(((SynonymCluster) ((SynonymResult) response.getAntonyms().get(i)).getCluster().get(j)).isColloquial());
                    antonymsList.add(item);

                    text += ((SynonymCluster) ((SynonymResult) response.getAntonyms().get(i)).getCluster().get(j)).getSynonym() + ", ";
                }


                // Drops the trailing ", ". For example, "hot, warm, " becomes "hot, warm". An
                // empty cluster leaves "" and still produces an ANTONYMS row, whose text the
                // adapter hides.
                if (text.length() > 2)
                    text = text.substring(0, text.length() - 2);

                SynonymsAdapterItemModel item = new SynonymsAdapterItemModel();
                item.setType(SynonymsAdapterItemModel.SynonymsAdapterItemType.ANTONYMS);
                item.setText(text);
                item.setAntonymList(antonymsList);
                // The ANTONYM items are not added to the result themselves; they are reached only
                // through this row's antonym list.
                result.add(item);
            }
        }

        return result;
    }

    private static String getPosString(Context context, String key) {
        String result;
        // A null context yields an empty label. A null key falls back to the "other" label, which
        // also keeps getPosLabel from switching on null.
        if (context == null) {
            return "";
        } else {
            result = context.getString(R.string.KSynonymOther);

            if (key != null)
                result = context.getString(getPosLabel(key));
            return result;
        }
    }

    @StringRes
    private static int getPosLabel(String pos) {
        // Maps the codes "n", "v", "adj" and "adv" to their labels; any other code uses the
        // "other" label.
        switch (pos) {
            case "n":
                return R.string.KSynonymNoun;
            case "v":
                return R.string.KSynonymVerb;
            case "adj":
                return R.string.KSynonymAdj;
            case "adv":
                return R.string.KSynonymAdv;
            default:
                return R.string.KSynonymOther;
        }
    }

}
