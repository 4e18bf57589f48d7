/*
 * Converts several text-checking reply formats into one array of Correction objects, each tied to
 * a span of the checked text passed in as linkedText. Every parser first checks the reply with
 * ServerException.checkForException and then fills corrections. The two rephrase parsers always
 * produce exactly one correction spanning the whole text, with alternative phrasings as its
 * suggestions. addCorrections appends the results for a later chunk of text, shifting their
 * indices by that chunk's offset, and sizeOf estimates a size from the corrections.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.Correction;
import com.evvofen.writer.internal.lib.ws.response.objects.Mistake;
import com.evvofen.writer.internal.lib.ws.response.objects.SuggestionInfo;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GingerTheTextResult extends Response{
	
	public static final int LrnCatId_AcceptSpace = 40;

	
	/**
	 * Starts as an empty array rather than null, so sizeOf and addCorrections work on an object
	 * that no parser has filled.
	 */
	public Correction[] corrections= new Correction[] {};
	public boolean hasSynonym;
	public int numOfCorrections;


	/**
	 * Reads the GingerTheDocumentResult.Corrections format, where the type key is CorrectionType
	 * and suggestion categories come from CategoryId. Unlike resultFromJSON it ignores any
	 * Mistakes data, so canAddToDict is always true here.
	 */
	public static GingerTheTextResult resultCorrectionsFromJSON(String result,String linkedText) throws JSONException, ServerException {
		
		GingerTheTextResult gingerTheTextResult = new GingerTheTextResult();
		
		JSONObject jo  = new JSONObject(result);
		
		ServerException.checkForException(jo);
		
		JSONObject gText = jo.getJSONObject("GingerTheDocumentResult");
		JSONArray cors = gText.getJSONArray("Corrections");

		// The array is sized up front, so corrections[i] keeps the server's order. Each Correction
		// is stored in the array before its fields are filled.
		gingerTheTextResult.corrections = new Correction[cors.length()];

		for (int i=0;i<cors.length(); i++){
			JSONObject corObj = (JSONObject)cors.get(i);
			Correction cor = new Correction();
			gingerTheTextResult.corrections[i]=cor;

			cor.confidence = corObj.getInt("Confidence");
			if(corObj.has("ShouldReplace")){
				cor.shouldReplace = corObj.getBoolean("ShouldReplace");
			}
			cor.type = corObj.getInt("CorrectionType");

			// From and To are optional; when either is absent, the Correction's own default index
			// is used.
			if(corObj.has("From")){
				cor.mistakeTextFromIndex = corObj.getInt("From");
			}

			if(corObj.has("To")){
				cor.mistakeTextToIndex = corObj.getInt("To");
			}

			// To is inclusive, hence the +1: on "abcdef", From 1 and To 3 give "bcd". An index
			// beyond the text throws StringIndexOutOfBoundsException.
			cor.mistakeText = linkedText.substring(cor.mistakeTextFromIndex, cor.mistakeTextToIndex+1);
			cor.canAddToDict = true;

			if(corObj.has("Suggestions")){

				ArrayList<SuggestionInfo> suggestionsList = new ArrayList<SuggestionInfo>();
				JSONArray sujArr = corObj.getJSONArray("Suggestions");

				for (int j=0;j<sujArr.length(); j++){
					JSONObject sugggObj = (JSONObject)(sujArr.get(j));	
					int lrnCatId = sugggObj.getInt("CategoryId");
					SuggestionInfo suggestionInfo = new SuggestionInfo();
					suggestionInfo.text = sugggObj.getString("Text");
					suggestionInfo.learningCategoryId = lrnCatId;
					suggestionsList.add(suggestionInfo);

				}
				// Suggestions are collected in a list and then copied into an array of exactly
				// that size. When the key is absent, cor.suggestions stays as Correction
				// initializes it.
				cor.suggestions = new SuggestionInfo[suggestionsList.size()] ;
				suggestionsList.toArray(cor.suggestions);
			}
		}

		return gingerTheTextResult;
	}

	/**
	 * Reads the LightGingerTheUserTextResult format: a top-level array of corrections with the key
	 * Type, an optional Mistakes array, and suggestion categories taken from LrnCatId.
	 */
	public static GingerTheTextResult resultFromJSON(String result,String linkedText) throws JSONException, ServerException {
		
		GingerTheTextResult gingerTheTextResult = new GingerTheTextResult();

		JSONObject jo  = new JSONObject(result);
		
		ServerException.checkForException(jo);

		JSONArray cors = jo.getJSONArray("LightGingerTheUserTextResult");

		gingerTheTextResult.corrections = new Correction[cors.length()];

		for (int i=0;i<cors.length(); i++){
			JSONObject corObj = (JSONObject)cors.get(i);
			Correction cor = new Correction();
			gingerTheTextResult.corrections[i]=cor;

			cor.confidence = corObj.getInt("Confidence");
			if(corObj.has("ShouldReplace")){
				cor.shouldReplace = corObj.getBoolean("ShouldReplace");
			}
			cor.type = corObj.getInt("Type");

			if(corObj.has("From")){
				cor.mistakeTextFromIndex = corObj.getInt("From");
			}

			if(corObj.has("To")){
				cor.mistakeTextToIndex = corObj.getInt("To");
			}

			cor.mistakeText = linkedText.substring(cor.mistakeTextFromIndex, cor.mistakeTextToIndex+1);
			cor.canAddToDict = true;

			if(corObj.has("Mistakes")){

				JSONArray mistakesArray = corObj.getJSONArray("Mistakes");
				cor.mistakes = new Mistake[mistakesArray.length()];

				// A Mistakes array overrides the default of true. An empty array keeps it true;
				// otherwise it becomes true only if at least one mistake reports CanAddToDict
				// true. For mistakes [false, true] the flag goes false, then stays false, then
				// becomes true.
				cor.canAddToDict = (mistakesArray.length() == 0);

				for (int j=0; j<mistakesArray.length(); j++){

					JSONObject mistakeObj = (JSONObject)(mistakesArray.get(j));
					cor.mistakes[j] = new Mistake();

					// A mistake without CanAddToDict keeps Mistake's default and leaves the
					// correction's flag unchanged.
					if(mistakeObj.has("CanAddToDict")) {
						cor.mistakes[j].canAddToDict = mistakeObj.getBoolean("CanAddToDict");
						cor.canAddToDict |= cor.mistakes[j].canAddToDict;
					}

					if(mistakeObj.has("From")){
						cor.mistakes[j].from = mistakeObj.getInt("From");
					}

					if(mistakeObj.has("To")){
						cor.mistakes[j].to = mistakeObj.getInt("To");
					}
				}
			}


			if(corObj.has("Suggestions")){

				ArrayList<SuggestionInfo> suggestionsList = new ArrayList<SuggestionInfo>();
				JSONArray sujArr = corObj.getJSONArray("Suggestions");

				for (int j=0;j<sujArr.length(); j++){
					JSONObject sugggObj = (JSONObject)(sujArr.get(j));	
					int lrnCatId = sugggObj.getInt("LrnCatId");
					SuggestionInfo suggestionInfo = new SuggestionInfo();
					suggestionInfo.text = sugggObj.getString("Text");
					suggestionInfo.learningCategoryId = lrnCatId;
					suggestionsList.add(suggestionInfo);

				}
				cor.suggestions = new SuggestionInfo[suggestionsList.size()] ;
				suggestionsList.toArray(cor.suggestions);
			}
		}

		return gingerTheTextResult;
	}


	/**
	 * Builds one correction covering all of linkedText, with shouldReplace false. Each entry of
	 * Sentences becomes a suggestion with no category. For an empty linkedText, To is -1 and
	 * mistakeText is "".
	 */
	public static GingerTheTextResult rephraseResultFromJSON(String result, String linkedText) throws JSONException, ServerException {
		GingerTheTextResult gingerTheTextResult = new GingerTheTextResult();
		
		JSONObject jo  = new JSONObject(result);
		
		ServerException.checkForException(jo);
	
		gingerTheTextResult.corrections = new Correction[1];
		Correction cor = new Correction();
		gingerTheTextResult.corrections[0]=cor;
		
		cor.shouldReplace = false;
		
		cor.mistakeTextFromIndex = 0;
		cor.mistakeTextToIndex = linkedText.length() - 1;

		cor.mistakeText = linkedText.substring(cor.mistakeTextFromIndex, cor.mistakeTextToIndex+1);
			
		// Without Sentences, suggestions stay at Correction's default.
		if(jo.has("Sentences")){
			
			JSONArray rephrasedSentences = jo.getJSONArray("Sentences");
			cor.suggestions = new SuggestionInfo[rephrasedSentences.length()];
    		
			for (int i=0;i<rephrasedSentences.length(); i++){
    			JSONObject rephraseObj = (JSONObject)(rephrasedSentences.get(i));	
    			cor.suggestions[i] = new SuggestionInfo();
    			cor.suggestions[i].text =  rephraseObj.getString("Sentence") ;
    		}
    	}
		return gingerTheTextResult;
	}

	/**
	 * Same shape as rephraseResultFromJSON, but it reads the candidates array and each entry's
	 * candidate string.
	 */
	public static GingerTheTextResult rephraseV2ResultFromJSON(String result, String linkedText) throws JSONException, ServerException {
		GingerTheTextResult gingerTheTextResult = new GingerTheTextResult();

		JSONObject jo  = new JSONObject(result);

		ServerException.checkForException(jo);

		gingerTheTextResult.corrections = new Correction[1];
		Correction cor = new Correction();
		gingerTheTextResult.corrections[0]=cor;

		cor.shouldReplace = false;

		cor.mistakeTextFromIndex = 0;
		cor.mistakeTextToIndex = linkedText.length() - 1;

		cor.mistakeText = linkedText.substring(cor.mistakeTextFromIndex, cor.mistakeTextToIndex+1);

		if(jo.has("candidates")){

			JSONArray rephrasedCandidates = jo.getJSONArray("candidates");
			cor.suggestions = new SuggestionInfo[rephrasedCandidates.length()];

			for (int i=0;i<rephrasedCandidates.length(); i++){
				JSONObject candidateObj = (JSONObject)(rephrasedCandidates.get(i));
				cor.suggestions[i] = new SuggestionInfo();
				cor.suggestions[i].text =  candidateObj.getString("candidate") ;
			}
		}
		return gingerTheTextResult;
	}

	/**
	 * Adds 4 for the array, then 4 plus each Correction's own sizeOf for every entry. Two
	 * corrections of sizes 10 and 20 give 4 + 14 + 24 = 42.
	 */
	public int sizeOf() {
		int size = 4;
		
		for (Correction c: corrections){
			size+=4;
			size += c.sizeOf();
		}
		
		return size;
	}

	
	/**
	 * Shifts the passed corrections in place, so the caller's objects keep the new indices. With
	 * offset 10, a span from 2 to 4 becomes 12 to 14. Only these two indices move; mistakeText and
	 * Mistake spans keep their values. Existing corrections are unchanged, and the new ones follow
	 * them in order.
	 */
	public void addCorrections(Correction[] newCorrections,int offset) {
		Correction[] correctionsArray = new Correction[corrections.length +newCorrections.length];
		
		System.arraycopy(corrections,0,correctionsArray,0,corrections.length);
		
		for(Correction correction : newCorrections) {
			correction.mistakeTextFromIndex += offset;
			correction.mistakeTextToIndex  += offset;
		}
		
		System.arraycopy(newCorrections, 0, correctionsArray, corrections.length, newCorrections.length);
		
		corrections = correctionsArray;
	}
}
