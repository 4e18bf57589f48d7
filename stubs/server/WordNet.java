// Local stand-in server for the app's web services: reader of the WordNet database files (Debian wordnet-base).
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks words up in the sorted index.* files by binary search and reads synsets from data.* by offset
 * (-Dstandin.wordnet, default /usr/share/wordnet). Parts of speech: n, v, a, r.
 */
final class WordNet {

	static final char[] POS = {'n', 'v', 'a', 'r'};
	private static final String[] FILES = {"noun", "verb", "adj", "adv"};
	/** Detachment rules of the WordNet morphology: suffix, replacement. */
	private static final String[][] RULES = {
			{"s", "", "ses", "s", "xes", "x", "zes", "z", "ches", "ch", "shes", "sh", "men", "man", "ies", "y"},
			{"s", "", "ies", "y", "es", "e", "es", "", "ed", "e", "ed", "", "ing", "e", "ing", ""},
			{"er", "", "est", "", "er", "e", "est", "e"},
			{}};

	static final class Synset {
		char pos;
		long offset;
		final List<String> words = new ArrayList<>();
		/** Pointers: symbol, offset, pos, source/target (hex). */
		final List<String[]> pointers = new ArrayList<>();
		String gloss = "";

		/** The definition, without the quoted examples. */
		String definition() {
			int quote = gloss.indexOf("; \"");
			return (quote < 0 ? gloss : gloss.substring(0, quote)).trim();
		}
	}

	private static final Map<String, RandomAccessFile> OPEN = new HashMap<>();
	private static final Map<String, Synset> SYNSETS = new ConcurrentHashMap<>();
	private static Map<String, int[]> sCounts;
	/** pos + ":" + inflected form -> base forms, and pos + ":" + base -> irregular forms. */
	private static Map<String, List<String>> sExceptions, sIrregular;

	static int index(char aPos) {
		return new String(POS).indexOf(aPos);
	}

	private static synchronized RandomAccessFile file(String aName) throws IOException {
		RandomAccessFile f = OPEN.get(aName);
		if (f == null) {
			f = new RandomAccessFile(new File(System.getProperty("standin.wordnet", "/usr/share/wordnet"), aName), "r");
			OPEN.put(aName, f);
		}
		return f;
	}

	private static String readLine(RandomAccessFile aFile, long aPos) throws IOException {
		aFile.seek(aPos);
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		for (int n; (n = aFile.read(chunk)) > 0; ) {
			int end = 0;
			while (end < n && chunk[end] != '\n')
				end++;
			line.write(chunk, 0, end);
			if (end < n)
				break;
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** The index line of a lemma (lower case, '_' for spaces), or null. */
	static String[] indexLine(String aLemma, char aPos) {
		try {
			RandomAccessFile f = file("index." + FILES[index(aPos)]);
			synchronized (f) {
				long lo = 0, hi = f.length();
				while (lo < hi) {
					long mid = (lo + hi) / 2, start = mid;
					if (mid > 0) {
						start = mid - 1;
						f.seek(start);
						int b;
						while ((b = f.read()) != -1 && b != '\n')
							start++;
						start++;
					}
					if (start >= hi) {
						hi = mid;
						continue;
					}
					String line = readLine(f, start);
					int space = line.indexOf(' ');
					int cmp = (space < 0 ? line : line.substring(0, space)).compareTo(aLemma);
					if (cmp == 0)
						return line.trim().split(" ");
					if (cmp < 0)
						lo = start + line.length() + 1;
					else
						hi = mid;
				}
			}
			return null;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The synsets of a lemma in one part of speech, most frequent sense first. */
	static List<Synset> senses(String aLemma, char aPos) {
		List<Synset> senses = new ArrayList<>();
		String[] t = indexLine(aLemma, aPos);
		if (t != null) {
			int count = Integer.parseInt(t[2]);
			for (int i = t.length - count; i < t.length; i++)
				senses.add(synset(aPos, Long.parseLong(t[i])));
		}
		return senses;
	}

	/** True when the synset at aOffset is the most frequent sense of aLemma. */
	static boolean firstSense(String aLemma, char aPos, long aOffset) {
		String[] t = indexLine(aLemma.toLowerCase(), aPos);
		return t != null && Long.parseLong(t[t.length - Integer.parseInt(t[2])]) == aOffset;
	}

	static Synset synset(char aPos, long aOffset) {
		String key = aPos + ":" + aOffset;
		Synset synset = SYNSETS.get(key);
		if (synset != null)
			return synset;
		try {
			RandomAccessFile f = file("data." + FILES[index(aPos == 's' ? 'a' : aPos)]);
			String line;
			synchronized (f) {
				line = readLine(f, aOffset);
			}
			String[] t = line.split(" ");
			synset = new Synset();
			synset.pos = aPos == 's' ? 'a' : aPos;
			synset.offset = aOffset;
			int words = Integer.parseInt(t[3], 16), p = 4 + 2 * words;
			for (int i = 0; i < words; i++)
				synset.words.add(t[4 + 2 * i].replaceAll("\\(.*\\)$", ""));
			for (int i = 0, n = Integer.parseInt(t[p]); i < n; i++)
				synset.pointers.add(new String[] {t[p + 1 + 4 * i], t[p + 2 + 4 * i], t[p + 3 + 4 * i], t[p + 4 + 4 * i]});
			int bar = line.indexOf(" | ");
			synset.gloss = bar < 0 ? "" : line.substring(bar + 3).trim();
			SYNSETS.put(key, synset);
			return synset;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How often a lemma occurs in the tagged texts (cntlist.rev), over all parts of speech. */
	static int frequency(String aLemma) {
		int sum = 0;
		for (char pos : POS)
			sum += frequency(aLemma, pos);
		return sum;
	}

	static int frequency(String aLemma, char aPos) {
		int[] counts = counts().get(aLemma.toLowerCase().replace(' ', '_'));
		return counts == null ? 0 : counts[index(aPos)];
	}

	private static synchronized Map<String, int[]> counts() {
		if (sCounts == null) {
			Map<String, int[]> counts = new HashMap<>();
			File f = new File(System.getProperty("standin.wordnet", "/usr/share/wordnet"), "cntlist.rev");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1))) {
				for (String line; (line = in.readLine()) != null; ) {
					// sense key (lemma%type:...), sense number, count; type 1-5 is n, v, a, r, satellite a.
					String[] t = line.split(" ");
					int percent = t[0].indexOf('%');
					String lemma = t[0].substring(0, percent);
					if (!counts.containsKey(lemma))
						counts.put(lemma, new int[4]);
					counts.get(lemma)["01232".charAt(t[0].charAt(percent + 1) - '1') - '0'] += Integer.parseInt(t[2]);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			sCounts = counts;
		}
		return sCounts;
	}

	private static synchronized void loadExceptions() throws IOException {
		if (sExceptions != null)
			return;
		Map<String, List<String>> bases = new HashMap<>(), forms = new HashMap<>();
		for (char pos : new char[] {'n', 'v', 'a', 'r'}) {
			File f = new File(System.getProperty("standin.wordnet", "/usr/share/wordnet"), FILES[index(pos)] + ".exc");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1))) {
				for (String line; (line = in.readLine()) != null; ) {
					String[] t = line.trim().split(" ");
					for (int i = 1; i < t.length; i++) {
						add(bases, pos + ":" + t[0], t[i]);
						add(forms, pos + ":" + t[i], t[0]);
					}
				}
			}
		}
		sIrregular = forms;
		sExceptions = bases;
	}

	private static void add(Map<String, List<String>> aMap, String aKey, String aValue) {
		if (!aMap.containsKey(aKey))
			aMap.put(aKey, new ArrayList<String>());
		aMap.get(aKey).add(aValue);
	}

	/** Base forms of a word in one part of speech that WordNet knows (the word itself first). */
	static List<String> bases(String aWord, char aPos) {
		try {
			loadExceptions();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		String word = aWord.toLowerCase().replace(' ', '_');
		LinkedHashSet<String> found = new LinkedHashSet<>();
		if (indexLine(word, aPos) != null)
			found.add(word);
		List<String> exceptions = sExceptions.get(aPos + ":" + word);
		if (exceptions != null)
			found.addAll(exceptions);
		String[] rules = RULES[index(aPos)];
		for (int i = 0; i < rules.length; i += 2) {
			if (word.endsWith(rules[i]) && word.length() > rules[i].length() + 1) {
				String base = word.substring(0, word.length() - rules[i].length()) + rules[i + 1];
				if (indexLine(base, aPos) != null)
					found.add(base);
			}
		}
		return new ArrayList<>(found);
	}

	/** True when the lemma has irregular forms in this part of speech (so suffix rules would be wrong). */
	static boolean irregular(String aLemma, char aPos) {
		return sIrregular != null && sIrregular.containsKey(aPos + ":" + aLemma);
	}
}
