// Local stand-in server for the app's web services: web pages the WebViews load, and placeholder images.
package server;

import static server.StandInServer.esc;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Phrase of the day (a WordNet phrase per day), spelling book (checks a word), personal dictionary (per token),
 * terms and privacy, and a solid-colour PNG for any image address.
 */
final class Pages {

	private static List<String> sPhrases;

	/** The multi-word verb phrases of WordNet that are in common use (tagged senses). */
	private static synchronized List<String> phrases() throws Exception {
		if (sPhrases == null) {
			List<String> phrases = new ArrayList<>();
			File f = new File(System.getProperty("standin.wordnet", "/usr/share/wordnet"), "index.verb");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1))) {
				for (String line; (line = in.readLine()) != null; ) {
					String[] t = line.split(" ");
					if (t[0].matches("[a-z]+(_[a-z]+){1,3}") && !line.startsWith(" ") && Integer.parseInt(t[5 + Integer.parseInt(t[3])]) >= 2)
						phrases.add(t[0]);
				}
			}
			sPhrases = phrases;
		}
		return sPhrases;
	}

	private static String phraseOfDay(int aDaysAgo) throws Exception {
		long day = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()) - aDaysAgo;
		List<String> phrases = phrases();
		return phrases.get((int) ((day * 7919) % phrases.size()));
	}

	private static String phraseUrl(String aPhrase) {
		return "https://www.phrasesite.example/content/phrases/" + aPhrase.replace('_', '-') + "/?media=android";
	}

	static void page(StandInServer.Call c) throws Exception {
		String path = c.path;
		if (path.startsWith("/content/phrase-of-the-day")) {
			StringBuilder list = new StringBuilder("<h1>Phrase of the day</h1><ul>");
			for (int i = 0; i < 7; i++) {
				String phrase = phraseOfDay(i), url = phraseUrl(phrase), text = phrase.replace('_', ' ');
				String definition = esc(WordNet.senses(phrase, 'v').get(0).definition());
				list.append("<li><a href=\"").append(url).append("\" data-title=\"").append(esc(text)).append("\" data-img=\"https://cdn.phrasesite.example/images/")
						.append(phrase).append(".png\" data-description=\"").append(definition).append("\">").append(esc(text)).append("</a> ")
						.append("<a href=\"https://www.phrasesite.example/share?link=").append(url).append("&mobileVersionShareTrigger\">Share</a></li>");
			}
			c.html("Phrase of the day", list.append("</ul>").toString());
		} else if (path.startsWith("/content/phrases/")) {
			String phrase = path.substring("/content/phrases/".length()).replaceAll("/+$", "").replace('-', '_');
			if (!phrases().contains(phrase)) {
				c.status(404);
				return;
			}
			StringBuilder page = new StringBuilder("<script>function setUserNotRegistered(){document.getElementById('fav').style.display='none';}</script>")
					.append("<h1>").append(esc(phrase.replace('_', ' '))).append("</h1><ol>");
			for (WordNet.Synset sense : WordNet.senses(phrase, 'v'))
				page.append("<li>").append(esc(sense.gloss)).append("</li>");
			page.append("</ol><a id=\"fav\" href=\"https://www.phrasesite.example/mobileVersionAddToFavoriteTrigger\">Save</a> ")
					.append("<a href=\"https://www.phrasesite.example/mobileVersionShareTrigger\">Share</a>");
			c.html(phrase.replace('_', ' ') + " | Phrase of the day", page.toString());
		} else if (path.startsWith("/english-online/") || path.startsWith("/spelling-book")) {
			String word = c.q("word").trim();
			StringBuilder page = new StringBuilder("<h1>Spelling book</h1><form><input name=\"word\" value=\"").append(esc(word))
					.append("\"><button>Check</button></form>");
			if (!word.isEmpty()) {
				if (Language.known(word)) {
					page.append("<p><b>").append(esc(word)).append("</b> is spelled correctly.</p>");
				} else {
					page.append("<p><b>").append(esc(word)).append("</b> is not in the dictionary. Did you mean:</p><ul>");
					for (String suggestion : Language.suggestions(word, 5))
						page.append("<li><a href=\"?word=").append(URLEncoder.encode(suggestion, "UTF-8")).append("\">").append(esc(suggestion)).append("</a></li>");
					page.append("</ul>");
				}
			}
			c.html("Spelling book", page.toString());
		} else if (path.startsWith("/PersonalDictionary/")) {
			Accounts.User user = Accounts.userByToken(path.split("/")[2]);
			c.html("Personal dictionary", user == null ? "<h1>Personal dictionary</h1><p>Please sign in to see your personal dictionary.</p>"
					: "<h1>Personal dictionary</h1><p>" + esc(user.email) + "</p><p>No words added yet.</p>");
		} else if (path.startsWith("/termsandprivacy") || path.startsWith("/privacy_app")) {
			c.html("Terms of use and privacy", "<h1>Terms of use and privacy</h1><p>The texts you check are sent to the service only "
					+ "to correct, rephrase or translate them. Saved texts stay in your account until you remove them.</p>");
		} else if (path.equals("/")) {
			c.html(c.host, "<h1>" + esc(c.host) + "</h1><p>This site is available.</p>");
		} else {
			c.status(404);
		}
	}

	/** A 96x96 PNG in a colour taken from the address, for every image the app loads. */
	static void image(StandInServer.Call c) throws Exception {
		if (!c.path.matches(".*\\.(png|jpe?g|gif)$")) {
			c.status(404);
			return;
		}
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((c.path.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f);
		for (int y = 0; y < 96; y++)
			for (int x = 0; x < 96; x++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		c.send(200, "image/png", png.toByteArray());
	}
}
