/*
 * Resolves the device's country once and caches it in private shared preferences. Construction
 * loads the cached JSON, and only when none parses does it start a background thread that queries
 * a geo-IP web service, retrying on I/O errors, then falls back to the SIM country if that fails.
 * After an analytics event records the outcome, listeners queued while that thread ran are called
 * back from it with the result or the error, then dropped. IP2GeoData parses either the service's
 * JSON or the SIM-built JSON and records which one it came from.
 */
package com.evvofen.writer.internal.location;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.ArrayMap;

import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IP2GeoProvider implements Runnable{
	
	private static final boolean DBG = false;
	private static final String TAG = "IP2GeoProvider";

	private static final String USER = "YOUR_ACCOUNT_ID";
	private static final String PASS = "YOUR_LICENSE_KEY";
	private static final String URL = "https://geoip.maxmind.com/geoip/v2.1/country/me";
	/**
	 * Counts retries, not attempts: one request plus three retries makes at most four GETs and
	 * three 5-second waits.
	 */
	private static final int RETRY_TIMES = 3;
	private static final long DELAY_BETWEEN_RETRY=1000*5;
	
	private static final String PREF_DATA_KEY = "data-v1";
	private static final int CONNECTION_TIMEOUT = 1000*30;
	private static IP2GeoProvider instance;
	
	private final Context context;
	private final ArrayList<OnGeoDataResult> listeners = new ArrayList<>();
	private IP2GeoData data;
	private boolean starting;
	/**
	 * Stays set even when the SIM fallback later supplies data; listeners check data first, so
	 * they then receive that data.
	 */
	private Throwable serviceError;
	
	/**
	 * The network lookup runs only when no cached result parses, so a stored result is reused on
	 * every later construction without refreshing.
	 */
	private IP2GeoProvider(Context context) {
		this.context = context;
		data = loadData();
		if(data!= null) {
			return;
		}
		start();
	}
	
	/**
	 * Only the first call creates the instance; contexts passed in later calls are ignored.
	 */
	public static void init(Context context) {
		if(instance == null) {
			instance = new IP2GeoProvider(context);
		}
	}
	
	public static IP2GeoProvider getInstance() {
		if(instance == null) {
			throw new NullPointerException("IP2GeoProvider was not initiated. Did you forgot to call init() ?");
		}
		return instance;
	}

	public IP2GeoData getGeoData() {
		return data;
	}
	
	public boolean isCurrentlyStarting() {
		return starting;
	}
	
	/**
	 * Calls back at once when a result or an error is known; otherwise the listener is queued only
	 * while a fetch is running, so one added when none of these holds is neither called nor kept.
	 * Duplicate listeners are ignored.
	 */
	public void addOnGeoDataResult(OnGeoDataResult listener) {
		if(listener == null) {
			return;
		}
		if(data !=null) {
			listener.onGeoDataReady(data);
			return;
		}
		
		if(serviceError != null) {
			listener.onGeoDataFailed(serviceError);
			return;
		}
		
		synchronized (this) {
			if(starting && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	
	public void removeOnGeoDataResult(OnGeoDataResult listener) {
		if(listener == null) {
			return;
		}
		
		synchronized (this) {
			listeners.remove(listener);
		}
	}

	/**
	 * Runs run() on a named thread; the starting flag is what lets addOnGeoDataResult queue
	 * listeners until run() finishes.
	 */
	private void start() {
		Thread thread = new Thread(this);
		thread.setName(TAG);
		thread.start();
		starting = true;
	}
	
	@Override
	public void run() {
		long requestTime=0, startTime;
		int retries = 0;
		try {
			NetworkUtils.AuthWith auth = new NetworkUtils.AuthWith(USER, PASS);
			ArrayMap<String,String> headers = new ArrayMap<String, String>();
			headers.put("Accept", "application/json");

			String response="";
			boolean requestCompleted=false;
			do{
				try{
					// Each attempt overwrites requestTime, so the reported value is the duration
					// of the last attempt only.
					startTime = System.currentTimeMillis();
					try {
						response = (String) NetworkUtils.doGet(URL, CONNECTION_TIMEOUT, NetworkUtils.DataType.Text, headers, auth);
					} finally {
						// request time is measured for failed requests too
						requestTime = System.currentTimeMillis()-startTime;
					}
					requestCompleted = true;
					
					// A parse failure throws JSONException, which the IOException catch does not
					// retry, so it goes straight to the outer catch.
					data = new IP2GeoData(response);
					
					//isp service works, save to pref
					getPref().edit().putString(PREF_DATA_KEY, response).commit();
					
				} catch (IOException e) {
					// Trace: failures with retries at 0, 1 and 2 each sleep and increment; the
					// fourth failure sees 3 and rethrows to the outer catch.
					if(retries >= RETRY_TIMES){
						throw e;
					}
					Utils.sleep(DELAY_BETWEEN_RETRY);
					retries++;
				}
			} while(!requestCompleted);			
						
			
		} catch (Throwable e) {
			// If data was already parsed, a later failure such as the preference write is not
			// recorded as a service error.
			if(data == null) {
				serviceError = e;
			}
		}
		
		// The SIM fallback runs only after a recorded service error; its built JSON is cached like
		// a service response, so later constructions skip the lookup.
		if(serviceError!=null){
			data = getUserCountryFromSIM(context);
			if(data!=null){
				getPref().edit().putString(PREF_DATA_KEY, data.jsonData).commit();
			}
		}
		
		// Cleared before notifying, so listeners added from here on are no longer queued and
		// instead get data or the error directly.
		starting = false;

		Map<String,String> params = new ArrayMap<String,String>();
		params.put("success", String.valueOf(data!=null));
		params.put("by sim", String.valueOf(data!=null && data.bySim()));
		params.put("geo data", data!=null? data.toString() : "none");
		// Example: no data gives "none", data with an empty code gives "no code", otherwise the
		// code itself is sent.
		params.put("country code", data!=null? Utils.hasContent(data.getCountryCode())? data.getCountryCode() : "no code" : "none");
		params.put("error reason", serviceError!=null? serviceError.toString() : "none");
		params.put("response time ms", String.valueOf(requestTime));
		params.put("retries count", String.valueOf(retries));
		SplunkAlert.getInstance().sendAlert("geoCountryEvent", params);
		
		// Callbacks run on this background thread while the lock is held; clearing afterwards
		// means each queued listener is called once.
		synchronized(this) {
			for (OnGeoDataResult listener : listeners) {
				if(data !=null) {
					listener.onGeoDataReady(data);
				} else {
					listener.onGeoDataFailed(serviceError);
				}
			}
			listeners.clear();
		}
	}

	private IP2GeoData loadData() {
		String storedValue = getPref().getString(PREF_DATA_KEY, null);
		if(storedValue == null) {
			return null;
		}
		
		IP2GeoData storedData;
		try {
			storedData = new IP2GeoData(storedValue);
		} catch (JSONException e) {
			return null;
		}
		return storedData;
	}
	
	private SharedPreferences getPref() {
		return context.getSharedPreferences("pref-ip2geo-provider", Context.MODE_PRIVATE);
	}
	
	public static boolean isInitilaized() {
		return instance != null;
	}
	
	
	
	/**
	 * Returns null when no SIM country is available; otherwise it builds JSON under simCountryCode
	 * and simCountryName, the keys IP2GeoData's fallback branch reads.
	 */
	private IP2GeoData getUserCountryFromSIM(Context context){
		String code = Utils.getUserCountryFromSIM(context);
		
		if(code == null){// no SIM or code could not be found
			return null;
		}
		
		// An empty language with the SIM code as region yields a locale whose country is named in
		// English, so "FR" becomes "France".
		Locale simLocale = new Locale("", code);
		String countryName = "";
		if(simLocale.getDisplayCountry()!= null){
			countryName = simLocale.getDisplayCountry(Locale.US);
		} 

		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("simCountryCode", code);
			jsonData.put("simCountryName", countryName);
			return new IP2GeoData(jsonData.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	interface OnGeoDataResult{
		
		void onGeoDataReady(IP2GeoData geoData);
		void onGeoDataFailed(Throwable error);
	}


	/**
	 * A non-static inner class, so each instance needs an enclosing provider; jsonData keeps the
	 * raw text that gets cached.
	 */
	public class IP2GeoData{
		public final String jsonData;
		private String countryCode ="";
		private String countryName ="";
		private String ip = "";
		private boolean bySim=false;
		
		/**
		 * Tries the service layout first (country.iso_code) and on any JSONException reparses the
		 * text as SIM JSON, which requires simCountryCode; text matching neither layout throws,
		 * and loadData then treats it as having no cache.
		 */
		public IP2GeoData(String jsonData) throws JSONException{
			try {
				JSONObject json = new JSONObject(jsonData);
				countryCode = json.getJSONObject("country").getString("iso_code");
				initOptionals(json);
			} catch (JSONException e) {
				// now check if this is a country detected by SIM
				JSONObject json = new JSONObject(jsonData);				
				countryCode = json.getString("simCountryCode");
				countryName = json.optString("simCountryName", "");
				ip = "";
				bySim = true;
			}
			this.jsonData = jsonData;
		}

		/**
		 * Name and IP are optional, so a missing key leaves the empty default instead of failing
		 * the parse.
		 */
		private void initOptionals(JSONObject json) {
			try {
				countryName = json.getJSONObject("country").getJSONObject("names").getString("en");
			} catch (JSONException e) {}
			try {
				ip = json.getJSONObject("traits").getString("ip_address");
			} catch (JSONException e) {}
		}
		
		public String getCountryCode() {
			return countryCode;
		}
		
		public String getCountryName() {
			return countryName;
		}
		
		public String getIP() {
			return ip;
		}
		
		public boolean bySim() {
			return bySim;
		}
		
		@Override
		public String toString() {
			// Example: code "FR", name "France" and an empty IP give "FR, France"; empty parts are
			// skipped along with their separator.
			StringBuilder result = new StringBuilder(countryCode);
			if(Utils.hasContent(countryName)) {
				result.append(", "+countryName);
			}
			if(Utils.hasContent(ip)) {
				result.append(", "+ip);
			}
			
			return result.toString();
		}
	}

}
