/*
 * Answers connectivity questions from the system ConnectivityManager, TelephonyManager and
 * settings, and performs blocking HTTP GET requests. getConnectionTypeAsString chains its checks
 * in priority order: airplane mode, then Wi-Fi, then a cellular type label. The doGet overloads
 * all lead into the five-argument version. That version opens a connection wrapped by Firebase
 * Performance, adds headers and optional Basic auth, and returns nothing, raw bytes or UTF-8 text
 * depending on DataType. doGetAsync runs the same request on a new named thread. No state is kept
 * between calls; each method looks up the system services again from the Context it is given.
 */
package com.evvofen.writer.internal.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.evvofen.writer.internal.R;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Map;

public class NetworkUtils {
	private static final String TAG = "NetworkUtils";
	private static final boolean DBG = false;

	/**
	 * True only when an active network exists and is fully connected; with no active network the
	 * info is null and the result is false.
	 */
	public static boolean isConnected(Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	/**
	 * Looser than isConnected: also true while the active network is still connecting.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Reads the airplane-mode setting with a default of 0 (off) when it is absent; any non-zero
	 * value counts as on.
	 */
	public static boolean isAirplaneModeOn(Context context) {
		int airplaneMode = Settings.System.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);
		return airplaneMode != 0;
	}

	public static boolean isConnectedToWiFi(Context context) {
		ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Queries Wi-Fi by network type rather than asking for the active network; null info means
		// false.
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isNetworkActive(Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports whether the system considers the default network's data connection active right
		// now.
		return connectivityManager.isDefaultNetworkActive();
	}

	public static String getCountryCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// ISO country code of the mobile network as reported by TelephonyManager, not the device
		// locale.
		String networkCountry = tm.getNetworkCountryIso();
		return networkCountry;
	}

	public static int getCellularNetworkType(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getNetworkType needs READ_PHONE_STATE; without that permission NETWORK_TYPE_UNKNOWN is
		// returned instead, which later becomes the label Cellular_UNKNOWN.
		int permissionCheck = ActivityCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE");
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			return tm.getNetworkType();
		} else {
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		}
	}

	public static String getNetworkOperatorName(Context context) {
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    String networkCountry = tm.getNetworkOperatorName();
	    return networkCountry;
    }

	/**
	 * Order matters: airplane mode wins over Wi-Fi, and Wi-Fi wins over cellular, so a device on
	 * both Wi-Fi and LTE reports WiFi. Cellular is the fallback even with no cellular link at all;
	 * for example, a denied permission gives Cellular_UNKNOWN.
	 */
	public static String getConnectionTypeAsString(Context c) {
		if (isAirplaneModeOn(c))
			return "AirplaneMode";

		if (isConnectedToWiFi(c))
			return "WiFi";
		return getCellularConnectionTypeAsString(getCellularNetworkType(c));
	}

	/**
	 * Maps a TelephonyManager network type constant to a label with the prefix Cellular_. Any type
	 * not listed here gets the bare prefix Cellular_.
	 */
	public static String getCellularConnectionTypeAsString(int connection_state) {
		String cellular;
		switch (connection_state) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			cellular = "Cellular_UNKNOWN";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			cellular = "Cellular_HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			cellular = "Cellular_HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			cellular = "Cellular_HSPAP";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			cellular = "Cellular_HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			cellular = "Cellular_LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			cellular = "Cellular_EHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			cellular = "Cellular_GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			cellular = "Cellular_UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			cellular = "Cellular_EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			cellular = "Cellular_EVDO_B";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			cellular = "Cellular_EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			cellular = "Cellular_CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			cellular = "Cellular_1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			cellular = "Cellular_EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			cellular = "Cellular_IDEN";
			break;
		default:
			cellular = "Cellular_";
		}
		return cellular;

	}

	/**
	 * Chooses a localized message by exception class, matched with instanceof so subclasses follow
	 * their parent's branch. NetworkErrorException gets the offline text, and
	 * SocketTimeoutException and UnknownHostException share the timeout text. Anything else gets a
	 * general message, and aShowToast picks the longer form only in that last branch.
	 */
	public static String internetExceptionToReadableMessage(Context context, Throwable aThrowable,
			boolean aShowToast) {
		String error_message;

		if (aThrowable instanceof NetworkErrorException) {
			error_message = context.getString(R.string.ginger_sdk_dialog_error_device_offline);
		}
		else if (aThrowable instanceof SocketTimeoutException) {
			error_message = context.getString(R.string.ginger_sdk_dialog_error_socket_timeout);
		}
		else if (aThrowable instanceof UnknownHostException) {
			error_message = context.getString(R.string.ginger_sdk_dialog_error_socket_timeout);
		}
		else {
			error_message = context.getString(aShowToast ? R.string.ginger_sdk_dialog_error_network_general
					: R.string.ginger_sdk_dialog_error_general_short);
		}
		return error_message;
	}

	/**
	 * The request runs with DataType.DontRead on its own thread. Any result or Throwable is
	 * dropped, so the caller gets no signal of success or failure.
	 */
	public static void doGetAsync(final String aUrl, final int aTimeoutMS) {
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Utils.setThreadName(this);
				try {
					doGet(aUrl, aTimeoutMS);
				}
				catch (Throwable th) {
				}
			}
		});
		// A fixed name lets this thread be found in thread dumps and logs.
		t.setName("NetworkUtils.doGetAsync");
		t.start();
	}

	/**
	 * Selects what doGet returns: DontRead returns null right after the status code is read, Text
	 * returns a UTF-8 string, and Bytes returns the raw body.
	 */
	public static enum DataType {
		DontRead, Text, Bytes
	}

	/**
	 * Credentials for HTTP Basic auth; doGet joins them as username:password and Base64-encodes
	 * the result.
	 */
	public static class AuthWith {
		public String username;
		public String password;

		public AuthWith(String aUsername, String aPassword) {
			username = aUsername;
			password = aPassword;
		}
	}

	/**
	 * Thrown by doGet for any status other than 200, carrying the code and the server's reason
	 * phrase; for example, 404 gives the message "Http error code 404 - Not Found".
	 */
	public static class HttpErrorException extends Exception {
		public int code;
		public String errorMessage;

		public HttpErrorException(int aCode, String aErrorMessage) {
			super("Http error code " + aCode + " - " + aErrorMessage);
			code = aCode;
			errorMessage = aErrorMessage;
		}
	}

	public static Object doGet(String url, int aTimeoutMS) throws Throwable {
		return doGet(url, aTimeoutMS, DataType.DontRead);
	}

	public static Object doGet(String aUrl, int aTimeoutMS, DataType aDataType) throws Throwable {

		return doGet(aUrl, aTimeoutMS, aDataType, null, null);
	}

	/**
	 * Blocking network I/O, so it cannot run on the Android main thread. The connect and read
	 * timeouts both use aTimeoutMS. The finally block closes any opened input stream and
	 * disconnects on every path, including thrown errors.
	 */
	public static Object doGet(String aUrl, int aTimeoutMS, DataType aDataType,
			Map<String, String> aExtraRequestProperties, AuthWith aAuthWith)
					throws Throwable {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {

			final URL url = new URL(aUrl);
			final URLConnection urlConnection = FirebasePerfUrlConnection.instrument(url.openConnection());
			conn = (HttpURLConnection) urlConnection;
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(aTimeoutMS);
			conn.setReadTimeout(aTimeoutMS);

			if (aExtraRequestProperties != null) {
				for (Map.Entry<String, String> me : aExtraRequestProperties.entrySet()) {
					conn.addRequestProperty(me.getKey(), me.getValue());
				}
			}

			if (aAuthWith != null) {
				String userNamePassword = aAuthWith.username + ":" + aAuthWith.password;
				// NO_WRAP keeps the encoded credentials on one line, because a line break inside a
				// header value would split the header.
				String authHeaderValue = "Basic " + Base64.encodeToString(userNamePassword.getBytes(), Base64.NO_WRAP);
				// setRequestProperty replaces earlier values, so this overrides any Authorization
				// entry passed in aExtraRequestProperties.
				conn.setRequestProperty("Authorization", authHeaderValue);
			}
			conn.connect();
			final int responseCode = conn.getResponseCode();
			// With DontRead the status code is still fetched, which forces the request to be sent,
			// but a non-200 status is not reported.
			if (aDataType == DataType.DontRead)
				return null;
			// Only exactly 200 counts as success; other 2xx codes such as 204 also raise
			// HttpErrorException.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				byte[] buff = readFully(is);
				switch (aDataType) {
				case Bytes:
					return buff;
				case Text:
					return new String(buff, "UTF-8");
				}
			} else {
				throw new HttpErrorException(responseCode, conn.getResponseMessage());
			}
			assert false;
			return null;
		} finally {
			if (is != null)
				Utils.closeStream(is);
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1; closing is stays with the
	 * caller.
	 */
	private static byte[] readFully(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				baos.write(buf, 0, n);
			}
			return baos.toByteArray();
		} finally {
			Utils.closeStream(baos);
		}
	}

}
