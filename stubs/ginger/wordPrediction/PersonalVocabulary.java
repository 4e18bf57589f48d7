// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction;

import ginger.wordPrediction.interfaces.PersonalVocabularyInfo;
import ginger.wordPrediction.interfaces.PersonalVocabularySerializationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Words and word pairs the user chose, with how often and when last, plus the words the user
 * removed. A word or pair counts (is "effective") once chosen EFFECTIVE_COUNT times, until it goes
 * unused for EXPIRY_MS. Kept as JSON: {"words":[{"text","count","last"}],
 * "pairs":[{"prev","text","count","last"}], "disabled":[...]}.
 */
class PersonalVocabulary {
    static final int EFFECTIVE_COUNT = 2;
    static final long EXPIRY_MS = 180L * 24 * 60 * 60 * 1000;

    static class Entry {
        final String prev;
        final String text;
        int count;
        long last;

        Entry(String prev, String text, int count, long last) {
            this.prev = prev;
            this.text = text;
            this.count = count;
            this.last = last;
        }

        boolean isExpired(long now) {
            return now - last > EXPIRY_MS;
        }

        boolean isEffective(long now) {
            return count >= EFFECTIVE_COUNT && !isExpired(now);
        }
    }

    /** Keyed by the lower-case word. */
    final Map<String, Entry> words = new HashMap<String, Entry>();
    /** Keyed by the lower-case previous word, a space and the lower-case word. */
    final Map<String, Entry> pairs = new HashMap<String, Entry>();
    final HashSet<String> disabled = new HashSet<String>();

    PersonalVocabulary(String json) throws PersonalVocabularySerializationException {
        if (json == null || json.trim().isEmpty()) return;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray list = root.getJSONArray("words");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                put(words, new Entry(null, o.getString("text"), o.getInt("count"), o.getLong("last")));
            }
            list = root.getJSONArray("pairs");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                put(pairs, new Entry(o.getString("prev"), o.getString("text"), o.getInt("count"), o.getLong("last")));
            }
            list = root.getJSONArray("disabled");
            for (int i = 0; i < list.length(); i++) {
                disabled.add(list.getString(i));
            }
        } catch (JSONException e) {
            throw new PersonalVocabularySerializationException("Bad personal vocabulary: " + e.getMessage(), e);
        }
    }

    private static String key(String prev, String text) {
        return (prev == null ? "" : prev.toLowerCase() + " ") + text.toLowerCase();
    }

    private static void put(Map<String, Entry> map, Entry entry) {
        map.put(key(entry.prev, entry.text), entry);
    }

    /** Counts one more choice of text, after prev when prev is known. */
    void learn(String prev, String text, long now) {
        disabled.remove(text.toLowerCase());
        count(words, null, text, now);
        if (prev != null) count(pairs, prev, text, now);
    }

    private static void count(Map<String, Entry> map, String prev, String text, long now) {
        Entry entry = map.get(key(prev, text));
        if (entry == null) {
            entry = new Entry(prev == null ? null : prev.toLowerCase(), text, 0, now);
            put(map, entry);
        }
        entry.count++;
        entry.last = now;
    }

    /** Drops the word and every pair that ends in it. */
    void forget(String text) {
        String lower = text.toLowerCase();
        words.remove(lower);
        for (Iterator<Entry> it = pairs.values().iterator(); it.hasNext(); ) {
            if (it.next().text.equalsIgnoreCase(lower)) it.remove();
        }
    }

    void disable(String text) {
        forget(text);
        disabled.add(text.toLowerCase());
    }

    boolean isDisabled(String text) {
        return disabled.contains(text.toLowerCase());
    }

    void clear() {
        words.clear();
        pairs.clear();
        disabled.clear();
    }

    PersonalVocabularyInfo info(long now) {
        int effective = 0, expired = 0, under = 0;
        for (Entry entry : words.values()) {
            if (entry.isExpired(now)) expired++;
            else if (entry.isEffective(now)) effective++;
            else under++;
        }
        return new PersonalVocabularyInfo(words.size(), effective, expired, under);
    }

    String toJson() {
        try {
            JSONArray wordList = new JSONArray();
            for (Entry entry : words.values()) {
                wordList.put(new JSONObject().put("text", entry.text).put("count", entry.count).put("last", entry.last));
            }
            JSONArray pairList = new JSONArray();
            for (Entry entry : pairs.values()) {
                pairList.put(new JSONObject().put("prev", entry.prev).put("text", entry.text)
                        .put("count", entry.count).put("last", entry.last));
            }
            return new JSONObject().put("words", wordList).put("pairs", pairList)
                    .put("disabled", new JSONArray(disabled)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
