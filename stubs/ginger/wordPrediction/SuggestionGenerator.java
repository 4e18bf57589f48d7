// Stand-in for the word-prediction engine (ginger.wordPrediction), written for this app.
package ginger.wordPrediction;

import ginger.wordPrediction.interfaces.ClientSettings;
import ginger.wordPrediction.interfaces.FieldType;
import ginger.wordPrediction.interfaces.IBufferAllocator;
import ginger.wordPrediction.interfaces.IEmojiSearchResult;
import ginger.wordPrediction.interfaces.IPredictionResult;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.ISuggestionGeneratorFacade;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PersonalVocabularyInfo;
import ginger.wordPrediction.interfaces.PredictionContext;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * One dictionary folder: words.txt ("word TAB count", required), next_words.txt ("word TAB next
 * TAB count") and emoji.txt ("emoji TAB keywords"). Completes the last token from the words, the
 * contacts' name words, the personal vocabulary (and the user's addresses in an Email field);
 * after a space it predicts the next word from the pairs. Scores are counts: a word's count, plus
 * BIGRAM_WEIGHT for each time it followed the previous word, plus PERSONAL_WEIGHT for each time
 * the user chose it.
 */
class SuggestionGenerator implements ISuggestionGeneratorFacade {
    static final String WORDS_FILE = "words.txt";
    static final String NEXT_WORDS_FILE = "next_words.txt";
    static final String EMOJI_FILE = "emoji.txt";
    private static final int BIGRAM_WEIGHT = 50;
    private static final int PERSONAL_WEIGHT = 1000;
    private static final int CONTACT_SCORE = 200;
    private static final int EMAIL_SCORE = 1000000;
    private static final String PUNCTUATION = ".,!?;:";
    private static final String TYPE_COMPLETION = "completion", TYPE_PREDICTION = "prediction", TYPE_CORRECTION = "correction",
            TYPE_CONTACT = "contact", TYPE_PERSONAL = "personal", TYPE_EMAIL = "email", TYPE_SWIPE = "swipe",
            TYPE_EMOJI = "emoji", TYPE_FALLBACK = "fallback";

    private final WordPredictionApplication iApp;
    private final boolean iGenerateEmojis;
    private ClientSettings iSettings;
    /** Lower-case word -> count. */
    private final TreeMap<String, Integer> iCounts = new TreeMap<String, Integer>();
    /** Lower-case word -> the word as written, where that differs ("i" -> "I"). */
    private final HashMap<String, String> iForms = new HashMap<String, String>();
    /** Words from the most to the least frequent. */
    private final ArrayList<String> iByCount = new ArrayList<String>();
    private final HashMap<String, Map<String, Integer>> iNext = new HashMap<String, Map<String, Integer>>();
    private final LinkedHashMap<String, List<String>> iEmojis = new LinkedHashMap<String, List<String>>();
    private final PersonalVocabulary iPersonal;
    /** The word before the last prediction, which a chosen suggestion is learned after. */
    private String iLastPrev;

    SuggestionGenerator(WordPredictionApplication app, String path, String personalVocabJson, IBufferAllocator allocator,
            boolean generateEmojis) {
        iApp = app;
        iSettings = app.settings();
        iGenerateEmojis = generateEmojis;
        try {
            File words = new File(path, WORDS_FILE);
            if (!words.isFile()) throw new FileNotFoundException(words.getPath());
            for (String[] row : readTable(words, allocator)) {
                String lower = row[0].toLowerCase();
                iCounts.put(lower, Integer.valueOf(row[1]));
                iByCount.add(lower);
                if (!lower.equals(row[0])) iForms.put(lower, row[0]);
            }
            File next = new File(path, NEXT_WORDS_FILE);
            if (next.isFile()) {
                for (String[] row : readTable(next, allocator)) {
                    String prev = row[0].toLowerCase();
                    if (!iNext.containsKey(prev)) iNext.put(prev, new LinkedHashMap<String, Integer>());
                    iNext.get(prev).put(row[1].toLowerCase(), Integer.valueOf(row[2]));
                }
            }
            File emoji = new File(path, EMOJI_FILE);
            if (emoji.isFile()) {
                for (String[] row : readTable(emoji, allocator)) {
                    for (String keyword : row[1].split(" ")) {
                        if (!iEmojis.containsKey(keyword)) iEmojis.put(keyword, new ArrayList<String>());
                        iEmojis.get(keyword).add(row[0]);
                    }
                }
            }
            iPersonal = new PersonalVocabulary(personalVocabJson);
        } catch (Exception e) {
            throw SuggestionGenerator.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Passes a checked exception on unchanged, so the loader can tell a missing file
     * (FileNotFoundException) from a bad personal vocabulary (PersonalVocabularySerializationException).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static List<String[]> readTable(File file, IBufferAllocator allocator) throws IOException {
        ByteBuffer buffer = allocator.allocate((int) file.length());
        FileInputStream in = new FileInputStream(file);
        try {
            FileChannel channel = in.getChannel();
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
            }
        } finally {
            in.close();
        }
        buffer.flip();
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Charset.forName("UTF-8").decode(buffer).toString().split("\n")) {
            if (!line.trim().isEmpty()) rows.add(line.trim().split("\t"));
        }
        return rows;
    }

    @Override
    public synchronized IPredictionResult predict(String text, int maxSuggestions, PredictionContext context) {
        String t = text == null ? "" : text;
        boolean email = context != null && context.fieldType() == FieldType.Email;
        int start = t.length();
        while (start > 0 && isTokenChar(t.charAt(start - 1), email)) start--;
        String token = t.substring(start);
        String prev = previousWord(t.substring(0, start));
        iLastPrev = prev;
        long now = System.currentTimeMillis();

        Map<String, Candidate> candidates = new HashMap<String, Candidate>();
        ArrayList<ISuggestion> extras = new ArrayList<ISuggestion>();
        boolean known = true;
        if (token.isEmpty()) {
            nextWords(candidates, prev, maxSuggestions, now);
        } else {
            known = complete(candidates, token, prev, email, now);
            if (!known) extras.add(new Suggestion(token, false, false, true, false, TYPE_FALLBACK));
        }
        String emojiWord = token.isEmpty() ? prev : token.toLowerCase();
        if (iGenerateEmojis && iSettings.emojiPrediction() && emojiWord != null && iEmojis.containsKey(emojiWord)) {
            extras.add(new Suggestion(iEmojis.get(emojiWord).get(0), false, false, false, true, TYPE_EMOJI));
        }
        int room = Math.max(Math.min(1, maxSuggestions), maxSuggestions - extras.size());
        ArrayList<ISuggestion> suggestions = top(candidates, room, token, !known && iSettings.autoReplace());
        for (ISuggestion extra : extras) {
            if (suggestions.size() < maxSuggestions) suggestions.add(extra);
        }

        String trimmed = t.trim();
        boolean endOfSentence = !trimmed.isEmpty() && ".!?".indexOf(trimmed.charAt(trimmed.length() - 1)) >= 0;
        boolean addSpace = iSettings.autoSpacing() && !t.isEmpty() && PUNCTUATION.indexOf(t.charAt(t.length() - 1)) >= 0;
        boolean removeSpace = addSpace && t.length() > 1 && t.charAt(t.length() - 2) == ' ';
        return new Result(suggestions, token, token.isEmpty() ? PredictionMode.Prediction : PredictionMode.Completion,
                endOfSentence, addSpace, removeSpace);
    }

    /** Fills in the completions of token; returns whether token is itself a known word. */
    private boolean complete(Map<String, Candidate> candidates, String token, String prev, boolean email, long now) {
        String lower = token.toLowerCase();
        if (email) {
            for (String address : iApp.userEmails()) {
                if (address.toLowerCase().startsWith(lower)) offer(candidates, address, EMAIL_SCORE, false, TYPE_EMAIL);
            }
        }
        for (Map.Entry<String, Integer> word : prefixed(iCounts, lower).entrySet()) {
            offer(candidates, form(word.getKey()), word.getValue() + BIGRAM_WEIGHT * next(prev, word.getKey()), false, TYPE_COMPLETION);
        }
        TreeMap<String, String> contacts = iApp.contactWords();
        for (String name : prefixed(contacts, lower).values()) {
            offer(candidates, name, CONTACT_SCORE, false, TYPE_CONTACT);
        }
        boolean known = iCounts.containsKey(lower) || contacts.containsKey(lower);
        for (PersonalVocabulary.Entry entry : iPersonal.words.values()) {
            if (entry.isEffective(now) && entry.text.toLowerCase().startsWith(lower)) {
                offer(candidates, entry.text, PERSONAL_WEIGHT * entry.count, true, TYPE_PERSONAL);
                known |= entry.text.equalsIgnoreCase(lower);
            }
        }
        addPersonalPairs(candidates, prev, lower, now);
        Candidate typed = candidates.get(lower);
        if (known && typed != null) {
            // the word as typed leads, so keeping it is the default
            typed.score += EMAIL_SCORE;
        } else if (!known && candidates.isEmpty() && iSettings.quickFix()) {
            // nothing completes an unknown token: offer the words one typo away
            for (String edit : edits(lower)) {
                Integer count = iCounts.get(edit);
                if (count != null) offer(candidates, form(edit), count, false, TYPE_CORRECTION);
            }
        }
        return known;
    }

    private void nextWords(Map<String, Candidate> candidates, String prev, int max, long now) {
        Map<String, Integer> next = prev == null ? null : iNext.get(prev);
        if (next != null) {
            for (Map.Entry<String, Integer> word : next.entrySet()) {
                offer(candidates, form(word.getKey()), BIGRAM_WEIGHT * word.getValue(), false, TYPE_PREDICTION);
            }
        }
        addPersonalPairs(candidates, prev, "", now);
        // too few known followers: back off to the most frequent words
        for (int i = 0; i < iByCount.size() && candidates.size() < max; i++) {
            String word = iByCount.get(i);
            if (!iPersonal.isDisabled(word)) offer(candidates, form(word), iCounts.get(word) / 100, false, TYPE_PREDICTION);
        }
    }

    private void addPersonalPairs(Map<String, Candidate> candidates, String prev, String lowerPrefix, long now) {
        if (prev == null) return;
        for (PersonalVocabulary.Entry pair : iPersonal.pairs.values()) {
            if (pair.prev.equals(prev) && pair.isEffective(now) && pair.text.toLowerCase().startsWith(lowerPrefix)) {
                offer(candidates, pair.text, PERSONAL_WEIGHT * pair.count, true, TYPE_PERSONAL);
            }
        }
    }

    @Override
    public synchronized ArrayList<ISuggestion> getSwipeSuggestions(String text, KeyboardSwipeInfo swipeInfo, int maxSuggestions,
            PredictionContext context) {
        String path = swipeInfo == null || swipeInfo.path() == null ? "" : swipeInfo.path().toLowerCase();
        String prev = previousWord(text == null ? "" : text);
        iLastPrev = prev;
        Map<String, Candidate> candidates = new HashMap<String, Candidate>();
        if (!path.isEmpty()) {
            for (Map.Entry<String, Integer> word : iCounts.entrySet()) {
                String w = word.getKey();
                if (fitsPath(w, path)) {
                    offer(candidates, form(w), (word.getValue() + BIGRAM_WEIGHT * next(prev, w)) * w.length(), false, TYPE_SWIPE);
                }
            }
            for (Map.Entry<String, String> name : iApp.contactWords().entrySet()) {
                if (fitsPath(name.getKey(), path)) offer(candidates, name.getValue(), CONTACT_SCORE * name.getKey().length(), false, TYPE_SWIPE);
            }
            long now = System.currentTimeMillis();
            for (PersonalVocabulary.Entry entry : iPersonal.words.values()) {
                String w = entry.text.toLowerCase();
                if (entry.isEffective(now) && fitsPath(w, path)) offer(candidates, entry.text, PERSONAL_WEIGHT * entry.count * w.length(), true, TYPE_SWIPE);
            }
        }
        return top(candidates, maxSuggestions, "", false);
    }

    /**
     * A word fits a swipe when it starts at the swipe's first key, ends at its last, and its
     * letters come in the swipe's order (a double letter is one key).
     */
    private static boolean fitsPath(String word, String path) {
        if (word.charAt(0) != path.charAt(0) || word.charAt(word.length() - 1) != path.charAt(path.length() - 1)) return false;
        int at = 0;
        for (int i = 0; i < word.length(); i++) {
            if (i > 0 && word.charAt(i) == word.charAt(i - 1)) continue;
            at = path.indexOf(word.charAt(i), at);
            if (at < 0) return false;
        }
        return true;
    }

    @Override
    public synchronized boolean supportsEmojiSearch() {
        return !iEmojis.isEmpty();
    }

    /** Emojis whose keyword is the text, then those whose keyword starts with it. */
    @Override
    public synchronized IEmojiSearchResult searchEmojis(String text, int maxResults) {
        final List<String> found = new ArrayList<String>();
        String query = text == null ? "" : text.trim().toLowerCase();
        if (!query.isEmpty()) {
            List<String> exact = iEmojis.get(query);
            if (exact != null) addEmojis(found, exact, maxResults);
            for (Map.Entry<String, List<String>> keyword : iEmojis.entrySet()) {
                if (keyword.getKey().startsWith(query)) addEmojis(found, keyword.getValue(), maxResults);
            }
        }
        return new IEmojiSearchResult() {
            @Override
            public List emojis() {
                return found;
            }
        };
    }

    private static void addEmojis(List<String> found, List<String> emojis, int max) {
        for (String emoji : emojis) {
            if (found.size() < max && !found.contains(emoji)) found.add(emoji);
        }
    }

    @Override
    public synchronized void setClientSettings(ClientSettings settings) {
        iSettings = settings;
    }

    @Override
    public synchronized void userChoseSuggestion(ISuggestion suggestion) {
        if (suggestion == null || suggestion.isEmoji() || suggestion.text() == null) return;
        String text = suggestion.text().trim();
        if (text.isEmpty() || text.contains(" ")) return;
        String lower = text.toLowerCase();
        iPersonal.learn(iLastPrev, iCounts.containsKey(lower) ? form(lower) : text, System.currentTimeMillis());
    }

    @Override
    public synchronized void disableSuggestion(ISuggestion suggestion) {
        if (suggestion == null || suggestion.text() == null) return;
        iPersonal.disable(suggestion.text().trim());
    }

    /** The mistaken words the user let the corrector fix are forgotten if they were learned. */
    @Override
    public synchronized void userAcceptedGingerCorrections(String[] mistakes) {
        if (mistakes == null) return;
        for (String mistake : mistakes) {
            if (mistake != null) iPersonal.forget(mistake.trim());
        }
    }

    @Override
    public synchronized String getPersonalVocabJson() {
        return iPersonal.toJson();
    }

    @Override
    public synchronized PersonalVocabularyInfo getPersonalVocabInfo() {
        return iPersonal.info(System.currentTimeMillis());
    }

    @Override
    public synchronized void clearPersonalVocab() {
        iPersonal.clear();
    }

    @Override
    public synchronized void release() {
        iCounts.clear();
        iForms.clear();
        iByCount.clear();
        iNext.clear();
        iEmojis.clear();
    }

    private void offer(Map<String, Candidate> candidates, String text, long score, boolean personal, String type) {
        String key = text.toLowerCase();
        if (iPersonal.isDisabled(key)) return;
        Candidate candidate = candidates.get(key);
        if (candidate == null) {
            candidates.put(key, new Candidate(text, score, personal, type));
        } else {
            candidate.score += score;
            candidate.personal |= personal;
        }
    }

    /** The best n, in the case of the typed token; the first may be marked for auto-replace. */
    private static ArrayList<ISuggestion> top(Map<String, Candidate> candidates, int n, String token, boolean autoReplace) {
        List<Candidate> sorted = new ArrayList<Candidate>(candidates.values());
        Collections.sort(sorted, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate a, Candidate b) {
                return a.score != b.score ? (a.score > b.score ? -1 : 1) : a.text.compareTo(b.text);
            }
        });
        ArrayList<ISuggestion> result = new ArrayList<ISuggestion>();
        for (Candidate c : sorted) {
            if (result.size() >= n) break;
            String text = c.type.equals(TYPE_EMAIL) ? c.text : inCaseOf(token, c.text);
            boolean replace = autoReplace && result.isEmpty() && c.type.equals(TYPE_CORRECTION);
            result.add(new Suggestion(text, c.personal, replace, false, false, c.type));
        }
        return result;
    }

    private static String inCaseOf(String token, String text) {
        if (token.isEmpty() || !Character.isUpperCase(token.charAt(0))) return text;
        if (token.length() > 1 && token.equals(token.toUpperCase())) return text.toUpperCase();
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private String form(String lower) {
        String form = iForms.get(lower);
        return form != null ? form : lower;
    }

    private int next(String prev, String word) {
        Map<String, Integer> next = prev == null ? null : iNext.get(prev);
        Integer count = next == null ? null : next.get(word);
        return count == null ? 0 : count;
    }

    private static <V> SortedMap<String, V> prefixed(TreeMap<String, V> map, String prefix) {
        return map.subMap(prefix, prefix + Character.MAX_VALUE);
    }

    private static boolean isTokenChar(char c, boolean email) {
        return email ? !Character.isWhitespace(c) : Character.isLetterOrDigit(c) || c == '\'' || c == '-';
    }

    /** The lower-case word that ends text (before any spaces), or null after punctuation. */
    private static String previousWord(String text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        int start = end;
        while (start > 0 && isTokenChar(text.charAt(start - 1), false)) start--;
        return start < end ? text.substring(start, end).toLowerCase() : null;
    }

    /** Words one deletion, swap, change or insertion of a letter away. */
    private static List<String> edits(String word) {
        List<String> edits = new ArrayList<String>();
        for (int i = 0; i <= word.length(); i++) {
            String a = word.substring(0, i), b = word.substring(i);
            if (!b.isEmpty()) edits.add(a + b.substring(1));
            if (b.length() > 1) edits.add(a + b.charAt(1) + b.charAt(0) + b.substring(2));
            for (char c = 'a'; c <= 'z'; c++) {
                if (!b.isEmpty()) edits.add(a + c + b.substring(1));
                edits.add(a + c + b);
            }
        }
        return edits;
    }

    private static class Candidate {
        final String text;
        long score;
        boolean personal;
        final String type;

        Candidate(String text, long score, boolean personal, String type) {
            this.text = text;
            this.score = score;
            this.personal = personal;
            this.type = type;
        }
    }

    private static class Suggestion implements ISuggestion {
        private final String iText;
        private final boolean iPersonal, iAutoReplace, iFallback, iEmoji;
        private final String iType;

        Suggestion(String text, boolean personal, boolean autoReplace, boolean fallback, boolean emoji, String type) {
            iText = text;
            iPersonal = personal;
            iAutoReplace = autoReplace;
            iFallback = fallback;
            iEmoji = emoji;
            iType = type;
        }

        @Override public String text() { return iText; }
        @Override public boolean fromPersonalVocab() { return iPersonal; }
        @Override public boolean autoReplace() { return iAutoReplace; }
        @Override public boolean isUserTextFallback() { return iFallback; }
        @Override public boolean isEmoji() { return iEmoji; }
        @Override public String suggestionTypeForBi() { return iType; }
    }

    private static class Result implements IPredictionResult {
        private final ArrayList<ISuggestion> iSuggestions;
        private final String iLastToken;
        private final PredictionMode iMode;
        private final boolean iEndOfSentence, iAddSpace, iRemoveSpace;

        Result(ArrayList<ISuggestion> suggestions, String lastToken, PredictionMode mode, boolean endOfSentence,
                boolean addSpace, boolean removeSpace) {
            iSuggestions = suggestions;
            iLastToken = lastToken;
            iMode = mode;
            iEndOfSentence = endOfSentence;
            iAddSpace = addSpace;
            iRemoveSpace = removeSpace;
        }

        @Override public ArrayList<ISuggestion> suggestions() { return iSuggestions; }
        @Override public String lastToken() { return iLastToken; }
        @Override public PredictionMode predictionMode() { return iMode; }
        @Override public boolean isEndOfSentence() { return iEndOfSentence; }
        @Override public boolean shouldAddSpaceAfterText() { return iAddSpace; }
        @Override public boolean shouldRemoveSpaceBeforeLastToken() { return iRemoveSpace; }
    }
}
