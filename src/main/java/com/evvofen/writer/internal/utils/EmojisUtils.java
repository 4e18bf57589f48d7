/*
 * Turns resource string arrays of comma-separated hex code points into displayable emoji strings
 * and keeps only those the device font can render at an acceptable width. Each filtered category
 * list is saved as a JSON array under a per-category key, in a preferences file whose name
 * includes the SDK level. After that, every category except RECENT is read back from the cache
 * instead of being measured again. One lazily created Paint serves all glyph and width probes. The
 * WhatsApp helpers map a code point to a drawable by trying several resource name forms in a fixed
 * order. An alternative code from EmojiWhatsappConst is one of those forms.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;

import com.evvofen.writer.internal.emoji.EmojiWhatsappConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Emojis Utils class:
 * <ol>
 * <li>reads the emojis data from the emojis resources arrays.</li>
 * <li>checks which emojis the device can display and removes the non-valid ones.</li>
 * <li>checks which emojis are smaller than the expected size of an emoji, which is the
 * size of the emoji '&#128039;' on the device.</li>
 * </ol>
 * The filtered lists are cached in the shared preferences per category.
 */

@SuppressWarnings("deprecation")
public class EmojisUtils {


	// CATEGORY TYPES
	public static final int CATEGORY_TYPE_RECENT = 0;
	
	/**
	 * The first set of categories runs 1 to 8. getCategoryName gives these the same labels as the
	 * second set.
	 */
	public static final int CATEGORY_TYPE_8CAT_PEOPLE = 1;
	public static final int CATEGORY_TYPE_8CAT_NATURE = 2;
	public static final int CATEGORY_TYPE_8CAT_FOOD = 3;
	public static final int CATEGORY_TYPE_8CAT_PLACES = 4;
	public static final int CATEGORY_TYPE_8CAT_ACTIVITY = 5;
	public static final int CATEGORY_TYPE_8CAT_OBJECTS = 6;
	public static final int CATEGORY_TYPE_8CAT_SYMBOLS = 7;
	public static final int CATEGORY_TYPE_8CAT_FLAGS = 8;

    /**
     * The second set runs 9 to 15; no constant uses 13.
     */
    public static final int CATEGORY_TYPE_NATURE = 9;
    public static final int CATEGORY_TYPE_SYMBOLS = 10;
    public static final int CATEGORY_TYPE_PEOPLE = 11;
    public static final int CATEGORY_TYPE_OBJECTS = 12;
    public static final int CATEGORY_TYPE_PLACES = 14;
    public static final int CATEGORY_TYPE_FLAGS = 15;

    /**
     * createValidEmojisList skips the glyph check for this category, but still applies the width
     * check.
     */
    public static final int CATEGORY_TYPE_TEXTUAL = 16;

    /**
     * getCategoryName has no case for these, so they map to "".
     */
    public static final int CATEGORY_TYPE_WHATSAPP_PEOPLE = 17;
    public static final int CATEGORY_TYPE_WHATSAPP_NATURE = 18;
    public static final int CATEGORY_TYPE_WHATSAPP_PLACES = 19;
    public static final int CATEGORY_TYPE_WHATSAPP_OBJECTS = 20;
    public static final int CATEGORY_TYPE_WHATSAPP_SYMBOLS = 21;


    /**
     * Created on first use by whichever check method runs first, then shared by all of them.
     */
    private static Paint paintForTestingGlyphs;

	private static final String TAG = "EmojisUtils";

	/** The emojis pref name (the real name will be {@value} +version sdk */
	private final static String PREF_NAME = "emojis-prefs-v12.0-new-using-FE0F-fix";
	/** The category pref key name (the real name will be {@value} +category type */
	private final static String PREF_KEY_NAME = "category_";

	private static  float comperatorWidth;
	private static HashSet<String> allValidEmoji;
	
	private static String fileNameFromCodeString;

	private static boolean whatsappLoaded;

    public static String[] tempWhatsappBlackList =
            {"10052", "9875", "9993", "10002", "8596", "8597", "8505", "10549",
                    "10548", "10055", "9989", "12336", "10006", "10133", "10134",
                    "10135", "10004", "9745"};

    private static String[] topEmoji =
            {
              new String(Character.toChars(0x1F60D)),
              new String(Character.toChars(0x1F382)),
              new String(Character.toChars(0x1F618)),
              new String(Character.toChars(0x1F609)),
              new String(Character.toChars(0x1F601))
            };
	/**
	 * A fixed-size list backed by topEmoji, so add or remove throws UnsupportedOperationException.
	 */
	private static List<String> sTopEmojiList;

    /**
     * Returns the array itself, so writes by a caller also show through getTopEmojiAsList().
     */
    public static String[] getTopEmoji() {
		return topEmoji;
	}

	public static List<String> getTopEmojiAsList() {
		if (sTopEmojiList == null)
			sTopEmojiList = Arrays.asList(getTopEmoji());

		return sTopEmojiList;
	}

	/**
	 * load a category of emojis from resources
	 * @param   id    The id of the emoji array in the resources folders
	 *
	 */
	private static ArrayList<String> loadEmojis(Context context,
			int id, int categoryType) {

        ArrayList<String> emojisArrList;
		try {
			// A missing array id throws NotFoundException. The result is then an empty list, and
			// the preferences cache is never touched.
			String[] arr = context.getResources().getStringArray(id);

            emojisArrList = new ArrayList<String>(
					Arrays.asList(arr));

			emojisArrList = createValidEmojisList(context, emojisArrList,
					categoryType);

		} catch (Resources.NotFoundException e) {
			emojisArrList = new ArrayList<String>();
		}
        return emojisArrList;
	}


	/**
	 * Create a valid emojis list handle all the non-valid emojis.
	 * 
	 */
	public static ArrayList<String> createValidEmojisList(Context context, ArrayList<String> emojisArray,
												   int categoryType) {

		// Example: on SDK level 30 the file is PREF_NAME followed by "30". A device on another SDK
		// level reads a different file and rebuilds its lists.
		SharedPreferences pref = context.getSharedPreferences(generatePrefName(), Context.MODE_PRIVATE);
		String categoryKey = PREF_KEY_NAME + categoryType;
		String jsonArray = pref.getString(categoryKey, null);


		// RECENT is always re-filtered and rewritten. For other categories any stored string skips
		// the filtering, even an empty "[]".
		if (categoryType == CATEGORY_TYPE_RECENT || jsonArray == null) {

			final ListIterator<String> it = emojisArray.listIterator();
			while (it.hasNext()) {

				String emojiString = it.next();

				// Entries containing '|' are dropped without conversion.
				if (emojiString.contains("|")) {
					it.remove();
					continue;
				}

				// Example: "1f604,fe0f" becomes the single code point U+1F604, because the fe0f
				// piece is not appended.
				emojiString = (String) getCharSequenceFromCode(emojiString);

                if (categoryType != CATEGORY_TYPE_TEXTUAL && checkIsValidEmoji(emojiString) == false) {
					it.remove();
					continue;
				}

				if (categoryType == CATEGORY_TYPE_FLAGS
						|| categoryType == CATEGORY_TYPE_8CAT_FLAGS) {
					if (checkIsValidFlagEmoji(emojiString) == false) {
						it.remove();
						continue;
					}
				}
				else {
					// The ratio is reference width divided by emoji width. With a 40px reference,
					// an 80px emoji gives 0.5 and is removed, while a 40px emoji gives 1 and is
					// kept.
					float size = checkEmojiSize(emojiString);
					if (size < 1f) {
						it.remove();
						continue;
					}
				}
				// Replaces the code entry with its rendered string, so the cache holds display
				// strings rather than codes.
				it.set(emojiString);
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putString(categoryKey, arrayToJson(emojisArray));
			// commit() writes synchronously before returning.
			editor.commit();
		}else{
			// Refills the caller's list in place. Both branches return the same list object that
			// was passed in.
			emojisArray.clear();
			emojisArray.addAll(jsonToArray(jsonArray));
		}

		return emojisArray;
	}

	private static String arrayToJson(ArrayList<String> emojis)
	{
		JSONArray jsonArray = new JSONArray();
		
		for(String emoji : emojis)
		{
			jsonArray.put(emoji);
		}
		return jsonArray.toString();
	}

	/**
	 * If the JSON is malformed, an empty list is returned. If an element read fails partway, the
	 * elements read before it are kept.
	 */
	private static ArrayList<String> jsonToArray(String arrayAsString)
	{
		ArrayList<String> result = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(arrayAsString);
			for(int i=0; i< jsonArray.length(); ++i)
			{
				result.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {

		}
		return result;
	}

	private static String generatePrefName(){
		return PREF_NAME+android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * @returns CharSequence string represented from given code ("1f604,fe0f" is a single emoji)
	 */
	private static CharSequence getCharSequenceFromCode(String codeStr) {

		// Starting empty lets each code piece be appended in order.
		String charSequenceFromCode = "";
		try {
			String[] splitted = codeStr.split(",");
			for (String code: splitted) {
				// Each piece is parsed as base-16 and narrowed to int before Character.toChars.
				long uncompacted = Long.parseLong(code, 16);
				int cucompatedInt = (int) uncompacted;
				// do NOT print FE0F variant selectors
				if (code.equals("fe0f") == false)
					charSequenceFromCode += new String(Character.toChars(cucompatedInt));
			}
		} catch (NumberFormatException e) {
			// A piece that fails to parse makes the whole result the raw input, dropping any
			// pieces already appended. Example: ":-)" comes back unchanged.
			charSequenceFromCode = codeStr;
		}

		return charSequenceFromCode;
	}
	
public static boolean canShowFlagEmoji(){
		// Uses the same probe as checkIsValidFlagEmoji. False means flag categories will lose
		// entries the font cannot render.
		return checkIsValidFlagEmoji("\uD83C\uDDE8\uD83C\uDDED");  // Swiss flag emoji
	}
	
	
	/**
	 * Returns true if the device has a glyph for the given flag emoji.
	 * 
	 * @param emoji
	 *            string
	 * */
	private static boolean checkIsValidFlagEmoji(String emoji) {
		if (paintForTestingGlyphs == null)
			paintForTestingGlyphs = new Paint();
		boolean check = false;

		// Paint.hasGlyph is true when the paint's typeface can render the whole string. For flag
		// categories this check replaces the width test.
		check = paintForTestingGlyphs.hasGlyph(emoji);


		return check;
	}
	
	/**
	 * Returns true if the device has a glyph for the given emoji.
	 * 
	 * @param emoji
	 *            string
	 * */
	public static boolean checkIsValidEmoji(String emoji) {
		if (paintForTestingGlyphs == null)
			paintForTestingGlyphs = new Paint();
		boolean check = false;

		check = paintForTestingGlyphs.hasGlyph(emoji);

		return check;
	}

	public static float checkEmojiSize(String emoji) {
		if (paintForTestingGlyphs == null)
			paintForTestingGlyphs = new Paint();
		float x = 1;
		float emojiWidth = paintForTestingGlyphs.measureText(emoji);
		// The reference emoji is measured again on every call. This local value hides the static
		// field of the same name.
		float comperatorWidth = paintForTestingGlyphs.measureText(new String(Character.toChars(0x1F427)));
		// The result is below 1 exactly when the emoji is wider than the reference.
		x = comperatorWidth / emojiWidth;
		return x;
	}

	public static HashSet getAllEmojiAsStringType(Context context) {

		if (allValidEmoji == null)
			loadAllEmojis(context);

		return allValidEmoji;
	}

	public static void loadAllEmojis(Context context) {
	}

	private static void addToHashSet(Context context, HashSet<Integer> validEmojis, int mainGroupRes) {

		// Pieces are collected per group first and merged into validEmojis at the end.
		HashSet<Integer> currGroupEmojis = new HashSet<Integer>();

		String arr[] = context.getResources().getStringArray(mainGroupRes);
		for (String item : arr) {

			try {
				// Entries containing '|' are left out, as in createValidEmojisList.
				if (item.contains("|")) {
					continue;
				}
				String arrCode[] = item.split(",");
				for (String code: arrCode) {
					// Unlike getCharSequenceFromCode, fe0f pieces are added here too. A bad piece
					// abandons the rest of its entry, but pieces added before it stay.
					long uncompacted = Long.parseLong(code, 16);					
					int cucompatedInt = (int) uncompacted;
					
					currGroupEmojis.add(cucompatedInt);
				}

			} catch (NumberFormatException nfe) {
				continue;
			}
		}
		validEmojis.addAll(currGroupEmojis);
		
		
	}

	public static String getCategoryName(int categoryType) {
		// Category types with no case here, including the WhatsApp ones, return "".
		switch (categoryType) {
			case CATEGORY_TYPE_RECENT:
				return "RECENT";
			case CATEGORY_TYPE_8CAT_PEOPLE:
				return "PEOPLE";
			case CATEGORY_TYPE_8CAT_NATURE:
				return "NATURE";
			case CATEGORY_TYPE_8CAT_FOOD:
				return "FOOD";
			case CATEGORY_TYPE_8CAT_PLACES:
				return "PLACES";
			case CATEGORY_TYPE_8CAT_ACTIVITY:
				return "ACTIVITY";
			case CATEGORY_TYPE_8CAT_OBJECTS:
				return "OBJECTS";
			case CATEGORY_TYPE_8CAT_SYMBOLS:
				return "SYMBOLS";
			case CATEGORY_TYPE_8CAT_FLAGS:
				return "FLAGS";
			case CATEGORY_TYPE_NATURE:
				return "NATURE";
			case CATEGORY_TYPE_SYMBOLS:
				return "SYMBOLS";
			case CATEGORY_TYPE_PEOPLE:
				return "PEOPLE";
			case CATEGORY_TYPE_OBJECTS:
				return "OBJECTS";
			case CATEGORY_TYPE_PLACES:
				return "PLACES";
			case CATEGORY_TYPE_FLAGS:
				return "FLAGS";
			case CATEGORY_TYPE_TEXTUAL:
				return "ASCII-SMILES";
			default:
				return "";
		}
	}

    //WHATSAPP START

    public static boolean isWhatsappLoaded()
    {
        return whatsappLoaded;
    }

   public static int getWhatsappResourceId(Context context, String unicode)
     {

   		// Input is hexadecimal. Leading zeros vanish through toHexString, so "01f604" is looked up
   		// as "1f604".
   		int realUnicode = (int) Long.parseLong(unicode, 16);

         int unicodeFinder      = EmojiWhatsappConst.unicodeToEmojiCode(realUnicode);
         int unicodeFinderAlternative = unicodeFinder;
         // The reverse mapping is tried only when the forward mapping leaves the value unchanged.
         if (unicodeFinder==realUnicode)
             unicodeFinderAlternative = EmojiWhatsappConst.emojiCodeToUnicode(realUnicode);

         String unicodeStringFinder=Integer.toHexString(realUnicode);
         String unicodeStringFinderAlternative=Integer.toHexString(unicodeFinderAlternative);

         // getIdentifier returns 0 when no drawable has that name. The chain then moves on: hex,
         // "em_" plus hex, "st" plus alternative, "st" plus hex, alternative, and finally "em_"
         // plus alternative.
         int resId = context.getResources().getIdentifier(unicodeStringFinder, "drawable", context.getPackageName());

         if (resId==0)
             resId = context.getResources().getIdentifier("em_"+unicodeStringFinder, "drawable", context.getPackageName());

         if (resId==0)
             resId = context.getResources().getIdentifier("st"+unicodeStringFinderAlternative, "drawable", context.getPackageName());

         if (resId==0)
             resId = context.getResources().getIdentifier("st"+unicodeStringFinder, "drawable", context.getPackageName());

         if (resId==0)
             resId = context.getResources().getIdentifier(unicodeStringFinderAlternative, "drawable", context.getPackageName());

         if (resId==0)
             resId = context.getResources().getIdentifier("em_"+unicodeStringFinderAlternative, "drawable", context.getPackageName());


         return resId;
     }

     public static String getWhatsappFileNameByUnicode(Context context, String currUnicode){
    	 
    	 // Takes the first code point of the emoji string and converts it to lowercase hex for
    	 // getWhatsappResourceId.
    	 String unicode    = Integer.toHexString(getCodePointFromUnicode(currUnicode));

    	 int resId = getWhatsappResourceId(context, unicode);
    	 
			String resName = null;
 			try {
 	 			// When no drawable matched, resId is 0 and this throws NotFoundException, so the
 	 			// method returns null.
 	 			resName = context.getResources().getResourceEntryName(resId); 				
			} catch (Resources.NotFoundException e) {
			}


		return resName;
     }

    /**
	 * Returns the first code point of the given string, or 0 if it can't be read.
	 */
	private static int getCodePointFromUnicode(String currUnicode) {

		try {
			// An empty string or null throws here and yields 0. The caller then looks up drawables
			// for "0".
			return currUnicode.codePointAt(0);
		} catch (Exception e) {
		}
		
		return 0;
	}

	 public static String getFileNameFromCodeString(Context context, String ginserUnicode){

         // Unlike getWhatsappResourceId, input here is decimal. Example: "128516" becomes hex
         // "1f604". Non-numeric input throws NumberFormatException to the caller.
         int parsedUnicode = Integer.parseInt(ginserUnicode);
         int alternativeUnicode = EmojiWhatsappConst.unicodeToEmojiCode(parsedUnicode);
         if (alternativeUnicode == parsedUnicode)
             alternativeUnicode = EmojiWhatsappConst.emojiCodeToUnicode(parsedUnicode);

         String codeFinder      = Integer.toHexString(parsedUnicode);
         String codeFinderAlternative = Integer.toHexString(alternativeUnicode);

         // Tries names in the same order as getWhatsappResourceId, but returns the first matching
         // name instead of an id.
         int resId = context.getResources().getIdentifier(codeFinder, "drawable", context.getPackageName());

         if (resId!=0)
        	 return codeFinder;

         if (resId==0)
             resId = context.getResources().getIdentifier("em_"+codeFinder, "drawable", context.getPackageName());
         if (resId!=0)
        	 return "em_"+codeFinder;

         if (resId==0)
             resId = context.getResources().getIdentifier("st"+codeFinderAlternative, "drawable", context.getPackageName());
         if (resId!=0)
        	 return "st"+codeFinderAlternative;

         if (resId==0)
             resId = context.getResources().getIdentifier("st"+codeFinder, "drawable", context.getPackageName());
         if (resId!=0)
        	 return "st"+codeFinder;

         if (resId==0)
             resId = context.getResources().getIdentifier(codeFinderAlternative, "drawable", context.getPackageName());
         if (resId!=0)
        	 return codeFinderAlternative;

         if (resId==0)
             resId = context.getResources().getIdentifier("em_"+codeFinderAlternative, "drawable", context.getPackageName());

         if (resId!=0)
        	 return "em_"+codeFinderAlternative;

          // An empty string means no drawable name matched.
          return "";
     }


    //WHATSAPP END
}
