// Local stand-in server for the app's web services: corrections, rephrase, synonyms, definitions and translation.
package server;

import static server.StandInServer.obj;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spelling against the Debian word lists (-Dstandin.words, default /usr/share/dict/american-english), suggestions
 * by edit distance, grammar rules (a/an, a repeated word, a capital at a sentence start); synonyms, definitions and
 * rephrasing from WordNet; translation by Apertium.
 */
final class Language {

	private static final Pattern WORD = Pattern.compile("\\p{L}+(?:['\u2019]\\p{L}+)*");
	/** The most common English function words: never rephrased, and preferred among suggestions. */
	private static final Set<String> COMMON = new HashSet<>(Arrays.asList((
			"a an the and or but if then than so as at by for from in into of off on onto out over to up with about "
			+ "after before under between through during without within upon i me my mine you your yours he him his she "
			+ "her hers it its we us our ours they them their theirs this that these those who whom whose which what "
			+ "when where why how all any both each few more most other some such no nor not only own same too very "
			+ "can will just should would could may might must shall be is am are was were been being have has had "
			+ "having do does did doing there here also again once now one two don't doesn't didn't isn't aren't wasn't "
			+ "can't won't it's i'm you're we're they're that's there's let's").split(" ")));
	private static final Set<String> DETERMINERS = new HashSet<>(Arrays.asList(
			"a an the my your his her its our their this that these those some any each every no".split(" ")));
	private static final Set<String> BEFORE_VERB = new HashSet<>(Arrays.asList(
			"to will would can could should must may might shall i you we they don't didn't".split(" ")));

	private static Set<String> sEnglish;
	/** Lower-case form -> the listed form, for words listed only with capitals. */
	private static Map<String, String> sCased;

	private static synchronized void loadWords() throws Exception {
		if (sEnglish != null)
			return;
		Set<String> words = new HashSet<>();
		Map<String, String> cased = new HashMap<>();
		for (String word : Files.readAllLines(new File(System.getProperty("standin.words", "/usr/share/dict/american-english")).toPath(), StandardCharsets.UTF_8))
			words.add(word.trim());
		for (String word : words)
			if (!words.contains(word.toLowerCase(Locale.ROOT)))
				cased.put(word.toLowerCase(Locale.ROOT), word);
		sCased = cased;
		sEnglish = words;
	}

	static boolean known(String aWord) throws Exception {
		loadWords();
		String word = aWord.replace('\u2019', '\'');
		String lower = word.toLowerCase(Locale.ROOT);
		return sEnglish.contains(word) || sEnglish.contains(lower) || (word.equals(word.toUpperCase(Locale.ROOT)) && sCased.containsKey(lower));
	}

	private static String listed(String aLower) {
		return sEnglish.contains(aLower) ? aLower : sCased.get(aLower);
	}

	private static List<String> edits(String aWord) {
		List<String> edits = new ArrayList<>();
		for (int i = 0; i <= aWord.length(); i++) {
			String head = aWord.substring(0, i), tail = aWord.substring(i);
			if (!tail.isEmpty())
				edits.add(head + tail.substring(1));
			if (tail.length() > 1)
				edits.add(head + tail.charAt(1) + tail.charAt(0) + tail.substring(2));
			for (char c : "abcdefghijklmnopqrstuvwxyz'".toCharArray()) {
				if (!tail.isEmpty())
					edits.add(head + c + tail.substring(1));
				edits.add(head + c + tail);
			}
		}
		return edits;
	}

	/** Listed words within two edits of aWord, nearest and most common first, cased like aWord. */
	static List<String> suggestions(String aWord, int aMax) throws Exception {
		loadWords();
		final String lower = aWord.replace('\u2019', '\'').toLowerCase(Locale.ROOT);
		final Map<String, Integer> found = new LinkedHashMap<>();
		if (sCased.containsKey(lower))
			found.put(sCased.get(lower), 0);
		List<String> first = edits(lower);
		for (String edit : first)
			if (listed(edit) != null && !found.containsKey(listed(edit)))
				found.put(listed(edit), 1);
		if (found.size() < 3 && lower.length() <= 15)
			for (String edit : first)
				for (String edit2 : edits(edit))
					if (listed(edit2) != null && !found.containsKey(listed(edit2)) && !listed(edit2).equalsIgnoreCase(lower))
						found.put(listed(edit2), 2);
		List<String> ranked = new ArrayList<>(found.keySet());
		Collections.sort(ranked, (a, b) -> {
			int c = found.get(a) - found.get(b);
			if (c == 0)
				c = Boolean.compare(COMMON.contains(b.toLowerCase(Locale.ROOT)), COMMON.contains(a.toLowerCase(Locale.ROOT)));
			if (c == 0) // swapped letters and a left-out apostrophe are the most common slips
				c = Boolean.compare(letters(b).equals(letters(lower)), letters(a).equals(letters(lower)));
			if (c == 0)
				c = Boolean.compare(b.toLowerCase(Locale.ROOT).charAt(0) == lower.charAt(0), a.toLowerCase(Locale.ROOT).charAt(0) == lower.charAt(0));
			if (c == 0)
				c = WordNet.frequency(b.toLowerCase(Locale.ROOT)) - WordNet.frequency(a.toLowerCase(Locale.ROOT));
			return c != 0 ? c : Math.abs(a.length() - lower.length()) - Math.abs(b.length() - lower.length());
		});
		List<String> result = new ArrayList<>();
		for (String word : ranked.subList(0, Math.min(aMax, ranked.size())))
			result.add(aWord.length() > 1 && aWord.equals(aWord.toUpperCase(Locale.ROOT)) ? word.toUpperCase(Locale.ROOT)
					: Character.isUpperCase(aWord.charAt(0)) ? capital(word) : word);
		return result;
	}

	private static String letters(String aWord) {
		char[] letters = aWord.toLowerCase(Locale.ROOT).replace("'", "").toCharArray();
		Arrays.sort(letters);
		return new String(letters);
	}

	static String capital(String aWord) {
		return aWord.isEmpty() ? aWord : aWord.substring(0, 1).toUpperCase(Locale.ROOT) + aWord.substring(1);
	}

	/** Word tokens of a text: start and end offsets. */
	private static List<int[]> words(String aText) {
		List<int[]> words = new ArrayList<>();
		Matcher m = WORD.matcher(aText);
		while (m.find())
			words.add(new int[] {m.start(), m.end()});
		return words;
	}

	/** True when only white space separates two offsets. */
	private static boolean space(String aText, int aFrom, int aTo) {
		return aFrom < aTo && aText.substring(aFrom, aTo).trim().isEmpty();
	}

	private static boolean sentenceStart(String aText, int aStart) {
		String before = aText.substring(0, aStart).replaceAll("[\\s\"'\u201c\u2018(\\[]+$", "");
		return before.isEmpty() || ".!?".indexOf(before.charAt(before.length() - 1)) >= 0;
	}

	/** Whether a word is read with a vowel sound first (so "an" goes before it). */
	private static boolean vowelSound(String aWord) {
		String w = aWord.toLowerCase(Locale.ROOT);
		if (aWord.length() > 1 && aWord.equals(aWord.toUpperCase(Locale.ROOT)))
			return "aefhilmnorsx".indexOf(w.charAt(0)) >= 0;
		for (String prefix : new String[] {"hour", "honest", "honor", "honour", "heir", "herb"})
			if (w.startsWith(prefix))
				return true;
		for (String prefix : new String[] {"uni", "use", "usu", "uti", "ura", "ure", "euro", "eu", "one", "once", "ubiq", "uk"})
			if (w.startsWith(prefix))
				return false;
		return "aeiou".indexOf(w.charAt(0)) >= 0;
	}

	private static Map<String, Object> correction(int aFrom, int aTo, int aType, int aCategory, int aConfidence, List<String> aSuggestions) {
		List<Object> suggestions = new ArrayList<>();
		for (String text : aSuggestions)
			suggestions.add(obj("Text", text, "CategoryId", aCategory));
		// "To" is the offset of the last character, as the client reads it.
		return obj("From", aFrom, "To", aTo - 1, "Confidence", aConfidence, "CorrectionType", aType,
				"ShouldReplace", aConfidence >= 90 && !aSuggestions.isEmpty(), "Suggestions", suggestions);
	}

	/** api-spell-mobile /correction/v1/document (POST, text in the body). */
	static void correct(StandInServer.Call c) throws Exception {
		if (!c.path.equals("/correction/v1/document") || !c.method.equals("POST")) {
			c.status(404);
			return;
		}
		// Only the presence of an API key is checked here, and any non-empty value is accepted;
		// the real keyed service also rejects keys it does not recognise.
		if (c.q("apiKey").isEmpty()) {
			c.json(obj("ExceptionType", "InvalidAPIKeyException", "Message", "No API key"));
			return;
		}
		String text = c.body;
		boolean avoidCapital = Boolean.parseBoolean(c.q("avoidCapitalization")), synonyms = Boolean.parseBoolean(c.q("generateSynonyms"));
		List<int[]> words = words(text);
		List<Map<String, Object>> corrections = new ArrayList<>();
		int covered = 0;
		for (int i = 0; i < words.size(); i++) {
			int s = words.get(i)[0], e = words.get(i)[1];
			String w = text.substring(s, e), lower = w.toLowerCase(Locale.ROOT);
			boolean start = sentenceStart(text, s) && !avoidCapital;
			int[] prev = i > 0 ? words.get(i - 1) : null, next = i + 1 < words.size() ? words.get(i + 1) : null;
			Map<String, Object> cor = null;
			if (prev != null && space(text, prev[1], s) && text.substring(prev[0], prev[1]).equalsIgnoreCase(w)) {
				// A repeated word: the pair is replaced by the first one.
				if (!corrections.isEmpty() && covered > prev[0]) {
					corrections.remove(corrections.size() - 1);
					covered = prev[0];
				}
				String keep = text.substring(prev[0], prev[1]);
				cor = correction(prev[0], e, 3, 3, 90, Collections.singletonList(sentenceStart(text, prev[0]) && !avoidCapital ? capital(keep) : keep));
				s = prev[0];
			} else if ((lower.equals("a") || lower.equals("an")) && next != null && space(text, e, next[0])
					&& lower.equals("a") == vowelSound(text.substring(next[0], next[1]))) {
				String fixed = lower.equals("a") ? "an" : "a";
				cor = correction(s, e, 3, 3, 90, Collections.singletonList(Character.isUpperCase(w.charAt(0)) || start ? capital(fixed) : fixed));
			} else if (!known(w)) {
				List<String> suggestions = suggestions(w, 5);
				if (start)
					for (int k = 0; k < suggestions.size(); k++)
						suggestions.set(k, capital(suggestions.get(k)));
				boolean sure = suggestions.size() == 1 || (suggestions.size() > 1 && suggestions.get(0).equalsIgnoreCase(listed(lower) == null ? "" : listed(lower)));
				cor = correction(s, e, 1, 1, suggestions.isEmpty() ? 50 : sure ? 90 : 70, suggestions);
			} else if (w.equals("i")) {
				cor = correction(s, e, 3, 3, 95, Collections.singletonList("I"));
			} else if (start && Character.isLowerCase(w.charAt(0))) {
				cor = correction(s, e, 3, 45, 90, Collections.singletonList(capital(w)));
			} else if (synonyms) {
				List<String> syns = synonymsInContext(text, words, i, 4);
				if (!syns.isEmpty())
					cor = correction(s, e, 4, 0, 50, syns);
			}
			if (cor != null && s >= covered) {
				corrections.add(cor);
				covered = e;
			}
		}
		c.json(obj("GingerTheDocumentResult", obj("Corrections", corrections)));
	}

	/** The parts of speech of a word, the most used first. */
	private static char[] byUse(String aWord) {
		List<Character> order = new ArrayList<>();
		final Map<Character, Integer> use = new HashMap<>();
		for (char pos : WordNet.POS) {
			int count = 0;
			for (String base : WordNet.bases(aWord, pos))
				count += WordNet.frequency(base, pos);
			order.add(pos);
			use.put(pos, count);
		}
		Collections.sort(order, (a, b) -> use.get(b) - use.get(a));
		char[] result = new char[order.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = order.get(i);
		return result;
	}

	/** The part of speech a word most likely has after the previous word. */
	private static char[] posOrder(String aPrevious) {
		String prev = aPrevious == null ? "" : aPrevious.toLowerCase(Locale.ROOT);
		if (DETERMINERS.contains(prev))
			return new char[] {'n', 'a'};
		if (BEFORE_VERB.contains(prev))
			return new char[] {'v', 'r', 'a', 'n'};
		return WordNet.POS;
	}

	/** WordNet synonyms of the word at index aAt of a text, inflected like it, best first. */
	private static List<String> synonymsInContext(String aText, List<int[]> aWords, int aAt, int aMax) {
		String word = aText.substring(aWords.get(aAt)[0], aWords.get(aAt)[1]);
		String previous = aAt > 0 ? aText.substring(aWords.get(aAt - 1)[0], aWords.get(aAt - 1)[1]) : null;
		String lower = word.toLowerCase(Locale.ROOT);
		List<String> result = new ArrayList<>();
		if (COMMON.contains(lower) || lower.length() < 3 || lower.contains("'"))
			return result;
		// The reading (part of speech and base form) with the most tagged senses wins.
		char bestPos = 0;
		String bestBase = null;
		int bestCount = -1;
		for (char pos : posOrder(previous)) {
			for (String base : WordNet.bases(lower, pos)) {
				int count = WordNet.frequency(base, pos);
				if (count > bestCount) {
					bestPos = pos;
					bestBase = base;
					bestCount = count;
				}
			}
		}
		if (bestBase == null || (bestPos == 'v' && Arrays.asList("be", "have", "do").contains(bestBase)))
			return result;
		// The other words of the most frequent sense, without names.
		final WordNet.Synset sense = WordNet.senses(bestBase, bestPos).get(0);
		final char pos = bestPos;
		List<String> lemmas = new ArrayList<>();
		for (String lemma : sense.words)
			if (!lemma.equalsIgnoreCase(bestBase) && lemma.equals(lemma.toLowerCase(Locale.ROOT)))
				lemmas.add(lemma);
		// Single words first, then words whose own most frequent sense this is, then the most used.
		Collections.sort(lemmas, (a, b) -> a.contains("_") != b.contains("_") ? (a.contains("_") ? 1 : -1)
				: WordNet.firstSense(a, pos, sense.offset) != WordNet.firstSense(b, pos, sense.offset) ? (WordNet.firstSense(a, pos, sense.offset) ? -1 : 1)
				: WordNet.frequency(b) - WordNet.frequency(a));
		for (String lemma : lemmas) {
			String form = inflect(lemma, bestBase, lower, bestPos);
			if (form != null && result.size() < aMax)
				result.add(Character.isUpperCase(word.charAt(0)) ? capital(form) : form);
		}
		return result;
	}

	/** Gives aLemma the ending that turned aBase into aWord; null when that would need an irregular form. */
	private static String inflect(String aLemma, String aBase, String aWord, char aPos) {
		String lemma = aLemma.replace('_', ' ');
		if (aWord.equals(aBase))
			return lemma;
		if (WordNet.irregular(aLemma, aPos) || lemma.contains(" "))
			return null;
		String ending = aWord.endsWith("ing") ? "ing" : aWord.endsWith("ed") ? "ed" : aWord.endsWith("est") ? "est"
				: aWord.endsWith("er") ? "er" : aWord.endsWith("s") ? "s" : null;
		if (ending == null)
			return null;
		boolean consonantY = lemma.matches(".*[^aeiou]y");
		switch (ending) {
			case "s":
				return lemma.matches(".*(s|x|z|ch|sh)") ? lemma + "es" : consonantY ? lemma.substring(0, lemma.length() - 1) + "ies" : lemma + "s";
			case "ing":
				return lemma.matches(".*[^e]e") ? lemma.substring(0, lemma.length() - 1) + "ing" : lemma + "ing";
			default:
				String tail = ending.equals("ed") ? "ed" : ending;
				return lemma.endsWith("e") ? lemma + tail.substring(1) : consonantY ? lemma.substring(0, lemma.length() - 1) + "i" + tail : lemma + tail;
		}
	}

	/** rephrasesrv /Rephrase/secured/rephrase (GET s= or sentence=): sentences with words put in other words. */
	static void rephrase(StandInServer.Call c) throws Exception {
		if (!c.path.equals("/Rephrase/secured/rephrase")) {
			c.status(404);
			return;
		}
		boolean v2 = c.query.containsKey("sentence");
		String text = v2 ? c.q("sentence") : c.q("s");
		List<int[]> words = words(text);
		List<Object[]> swaps = new ArrayList<>();
		for (int i = 0; i < words.size(); i++) {
			List<String> syns = synonymsInContext(text, words, i, 1);
			if (!syns.isEmpty())
				swaps.add(new Object[] {words.get(i), syns.get(0)});
		}
		LinkedHashSet<String> variants = new LinkedHashSet<>();
		variants.add(apply(text, swaps));
		for (Object[] swap : swaps)
			variants.add(apply(text, Collections.singletonList(swap)));
		variants.remove(text);
		List<Object> list = new ArrayList<>();
		for (String variant : variants)
			if (list.size() < 5)
				list.add(v2 ? obj("candidate", variant) : obj("Sentence", variant));
		c.json(v2 ? obj("candidates", list) : obj("Sentences", list));
	}

	private static String apply(String aText, List<Object[]> aSwaps) {
		StringBuilder text = new StringBuilder(aText);
		for (int i = aSwaps.size() - 1; i >= 0; i--) {
			int[] span = (int[]) aSwaps.get(i)[0];
			text.replace(span[0], span[1], (String) aSwaps.get(i)[1]);
		}
		return text.toString();
	}

	private static final String[] POS_NAMES = {"noun", "verb", "adjective", "adverb"};

	/** dictionary-api /dictionary/jsonSecured/{GetSynonyms,GetContextualSynonyms,GetDefinitions,GetContextualDefinitions}. */
	static void dictionary(StandInServer.Call c) throws Exception {
		String call = c.path.replaceFirst("^/dictionary/jsonSecured/", "");
		String word = c.q("word").trim();
		if (c.q("apikey").isEmpty()) {
			c.json(obj("ExceptionType", "InvalidAPIKeyException", "Message", "No API key"));
			return;
		}
		char[] order = byUse(word);
		String posInContext = "";
		if (call.startsWith("GetContextual")) {
			String sentence = c.q("sentence");
			int at = c.q("startIndex").isEmpty() ? sentence.indexOf(word) : Integer.parseInt(c.q("startIndex"));
			Matcher m = WORD.matcher(sentence.substring(0, Math.max(0, Math.min(at, sentence.length()))));
			String previous = null;
			while (m.find())
				previous = m.group();
			order = posOrder(previous);
			for (char pos : order)
				if (posInContext.isEmpty() && !WordNet.bases(word, pos).isEmpty())
					posInContext = POS_NAMES[WordNet.index(pos)];
		}
		List<Character> all = new ArrayList<>();
		for (char pos : order)
			all.add(pos);
		for (char pos : byUse(word))
			if (!all.contains(pos))
				all.add(pos);
		if (call.endsWith("Synonyms")) {
			List<Object> byPos = new ArrayList<>();
			for (char pos : all) {
				LinkedHashSet<String> syns = new LinkedHashSet<>();
				for (String base : WordNet.bases(word, pos))
					for (WordNet.Synset sense : WordNet.senses(base, pos))
						for (String lemma : sense.words)
							if (!lemma.equalsIgnoreCase(base))
								syns.add(lemma.replace('_', ' '));
				if (!syns.isEmpty())
					byPos.add(obj("Pos", POS_NAMES[WordNet.index(pos)], "Syns", new ArrayList<>(syns)));
			}
			c.json(obj("OrigWord", word, "SynsByPos", byPos));
		} else if (call.endsWith("Definitions")) {
			Map<String, List<Object>> byWord = new LinkedHashMap<>();
			for (char pos : all) {
				for (String base : WordNet.bases(word, pos)) {
					List<Object> defs = new ArrayList<>();
					for (WordNet.Synset sense : WordNet.senses(base, pos))
						defs.add(obj("Def", sense.definition()));
					if (!byWord.containsKey(base))
						byWord.put(base, new ArrayList<Object>());
					byWord.get(base).add(obj("Pos", POS_NAMES[WordNet.index(pos)], "Defs", defs));
				}
			}
			List<Object> defsByWord = new ArrayList<>();
			for (Map.Entry<String, List<Object>> entry : byWord.entrySet())
				defsByWord.add(obj("Word", entry.getKey().replace('_', ' '), "DefsByPos", entry.getValue()));
			c.json(obj("OrigWord", word, "PosInContext", posInContext, "DefsByWord", defsByWord));
		} else {
			c.status(404);
		}
	}

	/**
	 * contextsynonyms /api/synonyms/{language}?text&limit&antonyms&rude&colloquial: per part of speech the
	 * synonyms (marked rude or colloquial by WordNet's usage domains) and the antonyms.
	 */
	static void contextSynonyms(StandInServer.Call c) throws Exception {
		String[] p = c.path.split("/");
		if (p.length != 4 || !c.path.startsWith("/api/synonyms/")) {
			c.status(404);
			return;
		}
		if (!p[3].toLowerCase(Locale.ROOT).startsWith("en")) {
			c.send(404, "application/json", ("{\"error\":\"Language " + p[3] + " is not supported\"}").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String text = c.q("text").trim();
		int limit = c.q("limit").isEmpty() ? 20 : Integer.parseInt(c.q("limit"));
		boolean rude = Boolean.parseBoolean(c.q("rude")), colloquial = Boolean.parseBoolean(c.q("colloquial"));
		List<String> desc = new ArrayList<>();
		List<Object> results = new ArrayList<>(), antonyms = new ArrayList<>();
		String[] codes = {"n", "v", "adj", "adv"};
		for (char pos : byUse(text)) {
			Map<String, Object> synonyms = new LinkedHashMap<>(), opposites = new LinkedHashMap<>();
			for (String base : WordNet.bases(text, pos)) {
				for (WordNet.Synset sense : WordNet.senses(base, pos)) {
					for (int k = 0; k < sense.words.size(); k++) {
						String lemma = sense.words.get(k).replace('_', ' ');
						boolean[] usage = usage(sense, k + 1);
						if (!lemma.equalsIgnoreCase(base.replace('_', ' ')) && (rude || !usage[0]) && (colloquial || !usage[1]) && synonyms.size() < limit && !synonyms.containsKey(lemma))
							synonyms.put(lemma, obj("synonym", lemma, "rude", usage[0], "colloquial", usage[1]));
					}
					int self = 0;
					for (int k = 0; k < sense.words.size(); k++)
						if (sense.words.get(k).equalsIgnoreCase(base))
							self = k + 1;
					for (String[] ptr : sense.pointers) {
						int source = Integer.parseInt(ptr[3].substring(0, 2), 16), target = Integer.parseInt(ptr[3].substring(2), 16);
						if (ptr[0].equals("!") && (source == 0 || source == self)) {
							WordNet.Synset other = WordNet.synset(ptr[2].charAt(0), Long.parseLong(ptr[1]));
							String antonym = other.words.get(target == 0 ? 0 : target - 1).replace('_', ' ');
							opposites.put(antonym, obj("synonym", antonym, "rude", false, "colloquial", false));
						}
					}
				}
			}
			if (!synonyms.isEmpty() || !opposites.isEmpty()) {
				desc.add(codes[WordNet.index(pos)]);
				results.add(obj("cluster", new ArrayList<>(synonyms.values())));
				antonyms.add(obj("cluster", new ArrayList<>(opposites.values())));
			}
		}
		c.json(obj("input", text, "pos", obj("desc", desc), "results", results, "antonyms", antonyms));
	}

	/** {rude, colloquial} for word number aWord (1-based) of a synset, from its usage-domain pointers. */
	private static boolean[] usage(WordNet.Synset aSense, int aWord) {
		boolean[] usage = new boolean[2];
		for (String[] ptr : aSense.pointers) {
			int source = Integer.parseInt(ptr[3].substring(0, 2), 16);
			if (ptr[0].equals(";u") && (source == 0 || source == aWord)) {
				String domain = WordNet.synset(ptr[2].charAt(0), Long.parseLong(ptr[1])).words.get(0).toLowerCase(Locale.ROOT);
				usage[0] |= domain.matches("obscenity|vulgarism|ethnic_slur|disparagement|profanity|curse");
				usage[1] |= domain.matches("colloquialism|slang|informal|argot|jargon");
			}
		}
		return usage;
	}

	// ---------------------------------------------------------------------------------------------
	// Translation

	private static Map<String, String> sModes;

	/** Apertium's language pairs ("en" -> "es" -> "eng-spa"), as `apertium -l` lists them. */
	private static synchronized Map<String, String> modes() throws Exception {
		if (sModes == null) {
			Map<String, String> modes = new LinkedHashMap<>();
			for (String mode : run(new String[] {"apertium", "-l"}, "").split("\\s+")) {
				if (mode.matches("[a-z]{2,3}-[a-z]{2,3}"))
					modes.put(iso2(mode.split("-")[0]) + ">" + iso2(mode.split("-")[1]), mode);
			}
			sModes = modes;
		}
		return sModes;
	}

	private static String iso2(String aCode) {
		for (String code : Locale.getISOLanguages()) {
			try {
				if (new Locale(code).getISO3Language().equals(aCode))
					return code;
			} catch (RuntimeException e) {
				// no three-letter code for this language
			}
		}
		return aCode;
	}

	private static String run(String[] aCommand, String aInput) throws Exception {
		Process process = new ProcessBuilder(aCommand).redirectErrorStream(true).start();
		try (OutputStream out = process.getOutputStream()) {
			out.write(aInput.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try (InputStream in = process.getInputStream()) {
			for (int n; (n = in.read(buffer)) > 0; )
				output.write(buffer, 0, n);
		}
		if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0)
			throw new IllegalStateException(String.join(" ", aCommand) + " failed: " + output.toString("UTF-8"));
		return output.toString("UTF-8");
	}

	/**
	 * The language most of whose words the text uses, if more than half: English by the word list, the other
	 * source languages of Apertium by the words its dictionaries know (it marks unknown words with '*').
	 */
	static String detect(String aText) throws Exception {
		int count = 0, english = 0;
		Matcher m = WORD.matcher(aText);
		while (m.find()) {
			count++;
			english += known(m.group()) ? 1 : 0;
		}
		String best = "Undefined";
		int bestKnown = count / 2;
		if (english > bestKnown) {
			best = "en";
			bestKnown = english;
		}
		Set<String> tried = new HashSet<>();
		for (Map.Entry<String, String> pair : modes().entrySet()) {
			String from = pair.getKey().split(">")[0];
			if (count == 0 || from.equals("en") || !tried.add(from))
				continue;
			int unknown = 0;
			for (String token : run(new String[] {"apertium", pair.getValue()}, aText).split("\\s+"))
				unknown += token.startsWith("*") ? 1 : 0;
			if (count - unknown > bestKnown) {
				best = from;
				bestKnown = count - unknown;
			}
		}
		return best;
	}

	/** translate-api /Translation/jsonSecured/{GetSupportedLanguageList,TranslateText,DetectLanguage}. */
	static void translate(StandInServer.Call c) throws Exception {
		String call = c.path.replaceFirst("^/Translation/jsonSecured/", "");
		if (c.q("apiKey").isEmpty()) {
			c.json(obj("ExceptionType", "InvalidAPIKeyException", "Message", "No API key"));
		} else if (call.equals("GetSupportedLanguageList")) {
			Set<String> codes = new LinkedHashSet<>();
			for (String pair : modes().keySet())
				codes.addAll(Arrays.asList(pair.split(">")));
			List<Object> languages = new ArrayList<>();
			for (String code : codes)
				languages.add(obj("languageCode", code, "languageName", new Locale(code).getDisplayLanguage(Locale.ENGLISH)));
			c.json(languages);
		} else if (call.equals("DetectLanguage")) {
			c.json(obj("detectedLanguageCode", detect(c.q("text"))));
		} else if (call.equals("TranslateText")) {
			String text = c.q("textToTranslate"), from = c.q("fromLanguage"), to = c.q("toLanguage");
			if (from.isEmpty())
				from = detect(text);
			if (to.isEmpty())
				for (String pair : modes().keySet())
					if (to.isEmpty() && pair.startsWith(from + ">"))
						to = pair.substring(from.length() + 1);
			String mode = modes().get(from + ">" + to);
			if (from.equals("Undefined"))
				c.json(obj("ExceptionType", "LanguageDetectionException", "Message", "The language of the text could not be detected"));
			else if (mode == null)
				c.json(obj("ExceptionType", "LanguageNotSupportedException", "Message", "No translation from " + from + " to " + to));
			else
				c.json(obj("translatedText", run(new String[] {"apertium", "-u", mode}, text).trim(), "fromLanguage", from,
						"toLanguage", to, "translationEngine", "Apertium"));
		} else {
			c.status(404);
		}
	}
}
