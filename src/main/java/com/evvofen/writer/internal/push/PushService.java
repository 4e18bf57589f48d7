/*
 * Background job that turns a local-campaign intent into a system notification. Work arrives
 * through enqueueWork under a fixed job id, and only intents whose "push-type" extra is local are
 * processed; others are dropped. The campaign JSON yields a title, text, icon, body image,
 * deeplink and an optional in-app-message payload. Images are downloaded synchronously on the
 * worker thread, and payload images are written into the DataLoader file cache. A notification is
 * then posted whose tap opens PushIntentLauncherActivity with those values as extras, and a
 * received event goes to BI analytics.
 */
package com.evvofen.writer.internal.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.utils.DataLoader;
import com.evvofen.writer.internal.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends JobIntentService {
    private static final boolean DBG = false;
    /**
     * JobIntentService needs the same job id for every enqueue of the same service class.
     */
    static final int JOB_ID = 1002;
    private static final String NOTIFICATION_CHANNEL_ID = "500";
    private static final String NOTIFICATION_CHANNEL_NAME = "Ginger Notifications";
    private static final int NOTIFICATION_IMPORTANCE = NotificationManager.IMPORTANCE_DEFAULT;
    private final String TAG = PushService.class.getSimpleName();
    /**
     * Set for each handled intent and copied into the notification extras, so it reflects the work
     * item currently being processed.
     */
    private Definitions.PushType iPushType;


    public PushService() {
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PushService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        iPushType = (Definitions.PushType) intent.getSerializableExtra("push-type");
        if (iPushType == Definitions.PushType.local) {
            onHandleIntentFromLocal(intent);
        }
    }

    //==============================================================
    //  Local push handling
    //==============================================================

    private void onHandleIntentFromLocal(Intent intent) {
        // Without this extra, nothing is posted or reported; handling just logs and returns.
        final String jsonPushDataString = intent.getStringExtra("local-campagin-data");
        if (jsonPushDataString == null) {
            Log.i(TAG, "Unable to handle local push. local-campagin-data extra is missing!");
            return;
        }

        JSONObject jsonPush = null;
        try {
            jsonPush = new JSONObject(jsonPushDataString);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to handle local push. json format is invalid", e);
            return;
        }

        // 1. retrieve the push data

        final String pushCampName = jsonPush.optString("campaign_name");
        // campaign_name is the only required field. The other fields fall back to the empty string
        // through optString.
        if (Utils.isEmpty(pushCampName)) {
            Log.e(TAG, "Unable to handle local push. \"campaign_name\" field is missing form the json");
            return;
        }

        final String customTitle = jsonPush.optString("push_title");
        final String customText = jsonPush.optString("push_body_text");
        final String customIconUrl = jsonPush.optString("push_custom_icon");
        final String customBodyImageUrl = jsonPush.optString("push_custom_body_image");
        final String customDeeplink = jsonPush.optString("push_deeplink");

        String customPayload = null;
        {
            // wrap the "push_iam" json in a custom payload under the "IAM" key
            final String jsonStringCustomPayload_IAM = jsonPush.optString("push_iam");
            // push_iam must itself be JSON text. It is re-wrapped as {"IAM": {...}}, the key
            // PushIntentLauncherActivity looks for. Invalid JSON here abandons the whole push,
            // notification included, not just the in-app part.
            if (Utils.hasContent(jsonStringCustomPayload_IAM)) {
                try {
                    final JSONObject jsonCustomIAM = new JSONObject(jsonStringCustomPayload_IAM);
                    final JSONObject payload = new JSONObject();
                    payload.put("IAM", jsonCustomIAM);
                    customPayload = payload.toString();
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to handle local push. \"push_iam\" field is not a json valid format", e);
                    return;
                }
            }
        }

        // 2. start handling the parsed push data

        final List<String> imagesToPrefetch = getImageUrls(customPayload, null);
        final String tagForPrefetchedImages = Utils.hasContent(customDeeplink) ? customDeeplink : pushCampName;

        // 2.1 prefetch the remote pictures

        final Bitmap customIcon = Utils.hasContent(customIconUrl) ? downloadBitmap(customIconUrl) : null;
        final Bitmap customBodyImage = Utils.hasContent(customBodyImageUrl) ? downloadBitmap(customBodyImageUrl) : null;

        // Payload images are prefetched only when an IAM payload exists. Each failure is logged
        // and skipped, so one bad URL does not stop the notification.
        if (Utils.hasContent(customPayload)) {
            DataLoader dataLoader = new DataLoader(this);
            dataLoader.setEnableCaching(false);
            for (String imageUrl : imagesToPrefetch) {
                try {
                    byte[] bitmapData = downloadImageData(imageUrl);
                    if (bitmapData != null) {
                        dataLoader.cashDataToFileManually(imageUrl, bitmapData);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to prefetch custom payload image from: " + imageUrl);
                }
            }
        }

        // 2.2 setup the notification

        setupNotification(
                customTitle,
                customText,
                customIcon,
                customBodyImage,
                pushCampName,
                customPayload,
                customDeeplink,
                null
        );
        // Sent only after the notification is set up; every early return above skips both.
        BIEvents.sendPushReceived(BIEvents.PushProvider.local, pushCampName);

    }

    private void setupNotification(CharSequence aTitle,
                                   CharSequence aText,
                                   Bitmap aIco,
                                   Bitmap aBigIco,
                                   String campName,
                                   String customPayload,
                                   String deeplink,
                                   Intent pushIntent) {
        // A fixed id means each new campaign notification replaces the previous one instead of
        // stacking.
        int lId = 1002;
        Notification lNotif;

        NotificationManager lNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (lNm == null) {
            return;
        }

        // On Oreo and later a notification must name an existing channel. Creating a channel whose
        // id already exists does not reset the user's settings for it.
        if (Utils.isAndroidOreoAndAbove()) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NOTIFICATION_IMPORTANCE);
            mChannel.setDescription(NOTIFICATION_CHANNEL_NAME);
            lNm.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_bar)
                .setLargeIcon(aIco == null ? BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher) : aIco)
                .setContentTitle(aTitle)
                .setContentText(aText);
        lBuilder.setDefaults(Notification.DEFAULT_SOUND);
        // Blue LED light, on for 1000 ms and off for 3000 ms.
        lBuilder.setLights(Color.BLUE, 1000, 3000);
        lBuilder.setAutoCancel(true);

        // A downloaded body image selects the expanded picture style; otherwise the full text is
        // shown when expanded.
        if (aBigIco != null) {
            lBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(aBigIco)
                    .setBigContentTitle(aTitle));
        } else {
            lBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(aText)
                    .setBigContentTitle(aTitle));
        }


        Intent intent = new Intent(this, PushIntentLauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // These extras are exactly the keys the launcher activity reads back. On this path
        // iPushType is local.
        Bundle bundle = new Bundle();
        bundle.putString(PushIntentLauncherActivity.EXTRA_CAMPAIGN_NAME, campName);
        bundle.putSerializable(PushIntentLauncherActivity.EXTRA_PUSH_PROVIDER, iPushType);
        bundle.putString(PushIntentLauncherActivity.EXTRA_CUSTOM_PAYLOAD, customPayload);
        bundle.putString(PushIntentLauncherActivity.EXTRA_DEEPLINK, deeplink);
        intent.putExtras(bundle);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so only the latest notification's data is delivered. This matches the single
        // notification id.
        PendingIntent lPenIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        lBuilder.setContentIntent(lPenIntent);

        lNotif = lBuilder.build();

        // Cancelling first removes any earlier notification, so this one is posted fresh rather
        // than updated in place.
        lNm.cancel(lId);
        lNm.notify(lId, lNotif);
    }

    private String getCampaignName(String jsonCustomPayload) {
        try {
            JSONObject json = new JSONObject(jsonCustomPayload);
            return json.optString("CampaignName");
        } catch (Throwable ignore) {
            return null;
        }
    }


    /**
     * Recursively collects the values of every "image_url" key at any depth of nested objects into
     * one shared list, skipping duplicates; arrays are not searched.
     * {"IAM":{"image_url":"a","card":{"image_url":"b"}}} gives [a, b]. A failure such as a
     * non-string image_url stops the scan of the current object and keeps what was found so far.
     * Empty or null input yields an empty list.
     */
    private List<String> getImageUrls(String json_str, List<String> imgUrlList) {
        if (imgUrlList == null) {
            imgUrlList = new ArrayList<>();
        }
        if (Utils.isEmpty(json_str)) {
            return imgUrlList;
        }

        try {
            JSONObject jsonObject = new JSONObject(json_str);
            Iterator<String> keyIt = jsonObject.keys();

            while (keyIt.hasNext()) {
                String key = keyIt.next();
                Object value = jsonObject.get(key);

                if (value instanceof JSONObject) {
                    getImageUrls(value.toString(), imgUrlList);
                } else {
                    String img_url_key = "image_url";
                    if (key.equals(img_url_key) && !imgUrlList.contains(value)) {
                        imgUrlList.add((String) value);
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return imgUrlList;
    }

    /**
     * Returns null when the download fails or the bytes do not decode, since decodeByteArray gives
     * null for unrecognized data.
     */
    private Bitmap downloadBitmap(String url) {
        byte[] bitmapData = downloadImageData(url);
        if (bitmapData == null) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
        } catch (Throwable e) {
            Log.w(TAG, "Unable to decode image data that need downloaded from " + url, e);
        }
        return bitmap;
    }

    /**
     * Returns the body bytes only for HTTP 200; any other status or exception yields null. The
     * stream and connection are released on both the success and failure paths. The connection is
     * wrapped so Firebase Performance can monitor the request.
     */
    private byte[] downloadImageData(String url) {
        byte[] bitmapData = null;
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            con.setDoInput(true);
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = con.getInputStream();
                bitmapData = Utils.inputStreamToByteArray(is);
            }

        } catch (Throwable e) {

            Utils.closeStream(is);
            if (con != null) {
                con.disconnect();
            }

            Log.w(TAG, "Unable to download the bitmap from " + url, e);
            return bitmapData;
        }
        Utils.closeStream(is);
        if (con != null) {
            con.disconnect();
        }

        if (bitmapData == null) {
            Log.w(TAG, "Unable to download the bitmap from " + url, null);
        }
        return bitmapData;
    }
}
