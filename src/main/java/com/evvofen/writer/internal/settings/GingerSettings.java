/*
 * Holds per-instance options (API key, language, input view) and a static mapper from locale
 * strings to the two supported English variants. The language defaults to US.
 * getLanguageFromLocale is the entry point for mapping and relies on useForUK, whose lookup table
 * is built lazily on its first call and then shared by every caller.
 */
package com.evvofen.writer.internal.settings;

import android.view.View;

import java.util.HashMap;

public class GingerSettings {
	private String apiKey;
	private Language language = Language.US;
	private View inputView;
    private static HashMap<String,String> sUkLocales;

	public enum Language {
		US,
		UK
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public Language getLanguage() {
		return language;
	}

	/**
	 * Any value other than UK yields "US", including a language that was set to null.
	 */
	public String getLanguageStringCode() {
		return language == Language.UK ? "UK" : "US";
	}

	public void setInputView(View inputView) {
		this.inputView = inputView;
	}

	public View getInputView() {
		return inputView;
	}
	
    /**
     * Matches the lowercased argument against both keys and values, so "en_gb" matches the key
     * built from "gb" and "gb" matches its value. Entries that already start with "en_", such as
     * "en_ca", only match as values, because their keys carry a doubled prefix.
     */
    private static boolean useForUK(String aLC) {
        if(sUkLocales == null){
            // keys are "en_" + code, values the bare code
            String[] l = {"gb", "au", "en_ca", "en_in", "ie", "mt", "nz", "sg", "za"};
            sUkLocales = new HashMap<>(l.length);
            for(String cc : l)
                sUkLocales.put("en_" + cc, cc);
        }
        
        String luc = aLC.toLowerCase();
        return (sUkLocales.containsKey(luc) ||
                sUkLocales.containsValue(luc));
    }
	
	/**
	 * Exact "US" or "UK" is checked case-sensitively first, so "uk" falls through and returns
	 * null. Traces: "en_GB" becomes "en_gb" and hits a key, giving UK. "en_CA" becomes "en_ca" and
	 * hits a value, giving UK. "en_US" misses the table but starts with "en_", giving US. "fr"
	 * gives null.
	 */
	public static Language getLanguageFromLocale(String locale){
        if (locale == null)
            return null;
        
        if( locale.equals("US") ) return Language.US;
        if( locale.equals("UK") ) return Language.UK;
        
        String lcLanguage = locale.toLowerCase();
        if( useForUK(lcLanguage) )
        {
            return Language.UK;
        }
        if (lcLanguage.startsWith("en_"))
        {
            return Language.US;
        }
        if (lcLanguage.equals("en")) {
            return Language.US;
        }
        return null;
	}
}
