/*
 * Builds a JSON ad request from an AdsRequestInfo and device details, POSTs it to a fixed ad
 * server URL on a background AsyncTask, and hands the parsed AdProperties list to an
 * AdProviderListener on the main thread. postAdRequestAsync wraps postAdRequest in a
 * GingerAdWSTask. postAdRequest collects the fields, doPost sends the body and reads the reply
 * through readFully, and AdProperties parses the result. The stored Context is used for both the
 * user agent and the WiFi check that chooses the timeouts.
 */
package com.evvofen.writer.internal.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import com.evvofen.writer.internal.controller.AdvertisingID;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.ThreadNamer;
import com.evvofen.writer.internal.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GingerAdsWS {
    public static final String GINGER_ADS_PROVIDER_URL = "https://adserver.example/areq";
    private static final String TAG = GingerAdsWS.class.getSimpleName();
    private static final boolean DBG = false;
    /**
     * Set at construction and may be null, in which case generateUserAgent builds the agent from
     * the http.agent system property instead.
     */
    private Context iContext;

    public GingerAdsWS(Context context) {
        this.iContext = context;
    }


    /**
     * Each call creates and starts a new task whose background work is postAdRequest. AsyncTask
     * requires execute to be called from the main thread. The returned task can be cancelled,
     * which reports "Load Canceled" to the callback instead of a result.
     */
    public GingerAdWSTask postAdRequestAsync(final AdsRequestInfo adsWSObject, AdProviderListener callback) {
        GingerAdWSTask task = new GingerAdWSTask(callback, "post Interests Report") {
            @Override
            public Object executeTask() throws Throwable {
                return postAdRequest(adsWSObject);
            }
        };
        task.execute();
        return task;
    }

    /**
     * Runs on the background thread; any failure while building the JSON, sending it or parsing
     * the reply propagates and is stored by the task as its error.
     */
    private List<AdProperties> postAdRequest(AdsRequestInfo data) throws Throwable {

        // Yields the constant URL unchanged; no query parameters are appended.
        String url = new StringBuilder(256).append(GINGER_ADS_PROVIDER_URL).toString();

        JSONObject jObject = new JSONObject();
        jObject.put("page_url", data.appPart);
        jObject.put("referrer_url", "ginger");
        jObject.put("device_model", android.os.Build.MODEL);
        jObject.put("device_os", "android");
        jObject.put("ad_size", data.imageSize);
        // Whole seconds, sent as a string, e.g. 12,345 ms becomes "12".
        long currentTimeInSec = System.currentTimeMillis() / 1000L;
        jObject.put("timestamp", Long.valueOf(currentTimeInSec).toString());
        jObject.put("user_agent", generateUserAgent());
        jObject.put("android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        jObject.put("json_reply", "1");
        jObject.put("gaid", AdvertisingID.getInstance().getAdId());
        jObject.put("num_ad", data.numOfAds);

        String jsonString = jObject.toString();

        String response = doPost(url, jsonString);

        // The body from doPost can be null if no input stream was returned, and that null is
        // passed to the parser as is.
        return AdProperties.getAdPropertiesFromJsonForGinger(response);
    }


    /**
     * With a Context, returns the platform WebView default user agent. Without one, keeps the text
     * inside the first parentheses of http.agent, inserts "; wv" before the closing parenthesis
     * and wraps it in a browser-style Mozilla/5.0 string.
     */
    private String generateUserAgent() {
        if (null != iContext) {
            return WebSettings.getDefaultUserAgent(iContext);
        } else {
            String httpAgent = System.getProperty("http.agent");
            if ( httpAgent.isEmpty())
                return "";

            int start = httpAgent.indexOf("(");
            int end = httpAgent.indexOf(")");

            // Gives an empty agent when either parenthesis is missing or the first ')' comes
            // before the first '('.
            if ((start < 0) || (end < 0) || (start >= end))
                return "";

            // take the system info between the parentheses, keeping the closing one
            start++;
            end++;

            // For "Dalvik (Linux; U; A)" this gives "Linux; U; A)". The substring ends at the
            // first ')', so the replace below touches only that one and produces "Linux; U; A;
            // wv)".
            String sysInfo = httpAgent.substring(start, end);
            sysInfo = sysInfo.replace(")", "; wv)");

            StringBuilder userAgent = new StringBuilder("Mozilla/5.0 (");
            userAgent.append(sysInfo);
            userAgent.append(" AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/45.0.2454.95 Mobile Safari/537.36");
            return userAgent.toString();
        }
    }

    /**
     * Sends the JSON text as the POST body and returns the response body decoded as UTF-8. Any
     * status other than 200 or 204 throws ServerHttpException, carrying the body that was read.
     * The Firebase Performance wrapper records timing for the connection.
     */
    private String doPost(String url, String paramsJsonStr) throws Throwable {
        String ret = null;

        InputStream responseFromServer = null;
        HttpURLConnection conn = null;

        try {
            // Content-Length is computed from this array, so the same array must be the one
            // written to the stream.
            byte[] paramsJsonStrBytes = paramsJsonStr.getBytes();

            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());

            boolean wifiConnected = NetworkUtils.isConnectedToWiFi(iContext);
            // 2 s for connect and read on WiFi, 3 s otherwise; a timeout surfaces as an exception
            // that the task reports as an error.
            conn.setConnectTimeout(wifiConnected ? 2000 : 3000);
            conn.setReadTimeout(wifiConnected ? 2000 : 3000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", Integer.toString(paramsJsonStrBytes.length));
            conn.setUseCaches(false);

            // Writing and closing the body sends the request; getResponseCode below blocks until
            // the reply arrives.
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(paramsJsonStrBytes);
            outputStream.close();

            int responseCode = conn.getResponseCode();
            String message = conn.getResponseMessage();

            // HttpURLConnection throws IOException here for error statuses, so the check below
            // only sees codes that did not fail this call.
            responseFromServer = conn.getInputStream();

            if (null != responseFromServer) {
                ret = readFully(responseFromServer);
            }

            if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_NO_CONTENT)) {
                throw new ServerHttpException(url, responseCode, message, ret);
            }

        } finally {
            // Runs on success and on every exception, so the stream is closed and the connection
            // released before either a result or an error leaves.
            if (responseFromServer != null) {
                Utils.closeStream(responseFromServer);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * Same timeouts and status rule as doPost, but the status is checked before anything is read,
     * so the exception carries an empty body.
     */
    private String doGet(String url) throws Throwable {
        InputStream response = null;
        HttpURLConnection conn = null;
        try {
            int connectionTimeout = NetworkUtils.isConnectedToWiFi(iContext) ? 2000 : 3000;

            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(connectionTimeout);
            conn.setRequestProperty("Accept", "application/json");

            conn.connect();

            final int responseCode = conn.getResponseCode();
            final String message = conn.getResponseMessage();

            if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_NO_CONTENT)) {
                throw new ServerHttpException(url, responseCode, message, "");
            }

            response = conn.getInputStream();

            String result = readFully(response);

            return result;

        } finally {
            if (response != null) {
                Utils.closeStream(response);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Copies the stream in 4 KB chunks until end of stream, then decodes all the bytes at once as
     * UTF-8, so a multi-byte character split across chunks still decodes correctly. An empty
     * stream yields "".
     */
    private String readFully(InputStream stream) throws IOException {
        byte[] data = new byte[4096];
        int count;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while ((count = stream.read(data)) != -1) {
            buffer.write(data, 0, count);
        }
        byte[] temp = buffer.toByteArray();
        buffer.close();
        return new String(temp, "UTF-8");
    }

    /**
     * A non-static inner class, so each task holds a reference to its GingerAdsWS. Subclasses
     * supply executeTask. The result or error is stored in fields on the background thread and
     * delivered to the callback on the main thread.
     */
    public abstract class GingerAdWSTask extends AsyncTask<Void, Void, Void> {
        private final AdProviderListener iCallback;
        private final String iCallName;
        private Object iResult;
        private Throwable iError;

        public GingerAdWSTask(AdProviderListener callback, final String callName) {
            this.iCallback = callback;
            this.iCallName = callName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // finish is in the finally block, so the thread naming is undone even when executeTask
            // throws.
            ThreadNamer threadNamer = new ThreadNamer(this).start();

            try {
                // At most one of iResult and iError is set per run; if executeTask returns null
                // without throwing, no callback is made.
                iResult = executeTask();

            } catch (Throwable throwable) {
                Log.w(TAG, "exception during " + iCallName + " !", throwable);
                iError = throwable;
            } finally {
                threadNamer.finish();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            if (null == iCallback) {
                // no callback set
                return;
            }

            if (isCancelled()) {
                iCallback.onAdError("Load Canceled");
            } else if (null != iResult) {
                iCallback.onAdLoaded((ArrayList<AdProperties>) iResult);
            } else if (null != iError) {
                iCallback.onAdError(iError.getMessage());
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute once the task is cancelled, giving the
         * callback the same "Load Canceled" message.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (null != iCallback) {
                iCallback.onAdError("Load Canceled");
            }
        }

        public abstract Object executeTask() throws Throwable;

    }
}
