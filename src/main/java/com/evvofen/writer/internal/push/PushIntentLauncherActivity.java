/*
 * Short-lived activity opened when a push notification is tapped. It reads the campaign name and
 * push provider at creation. On resume it either opens the deeplink as a VIEW intent or, when
 * there is none, handles a custom JSON payload whose "IAM" entry opens an in-app message screen.
 * Either way it reports the push open to analytics and finishes. Extras are read under the key
 * constants declared here, which PushService fills in.
 */
package com.evvofen.writer.internal.push;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evvofen.writer.analytics.AppsFlyerEvents;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.utils.AppUtils;
import com.evvofen.writer.internal.utils.Utils;

import org.json.JSONObject;

public class PushIntentLauncherActivity extends Activity {

    public static final String EXTRA_DEEPLINK = "deeplink";
    public static final String EXTRA_PUSH_PROVIDER = "push-provider";
    public static final String EXTRA_CAMPAIGN_NAME = "campaign-name";
    public static final String EXTRA_CUSTOM_PAYLOAD = "custom-payload";
    private static final String TAG = PushIntentLauncherActivity.class.getSimpleName();
    private final String PAYLOAD_MESSAGE_IAM = "IAM";
    private String iCampName;
    private Definitions.PushType iPushType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing campaign name becomes the empty string, so the analytics calls later never
        // receive null.
        iCampName = getIntent().getStringExtra(EXTRA_CAMPAIGN_NAME);
        if (iCampName == null) {
            iCampName = "";
        }
        // Null when the extra is absent; any value other than local, null included, is reported as
        // the batch provider.
        iPushType = (Definitions.PushType) getIntent().getSerializableExtra(EXTRA_PUSH_PROVIDER);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Expects the intent to carry extras. The deeplink takes priority, and the custom payload
        // is read only when the deeplink has no content. The deeplink is still passed to the open
        // event when it is empty.
        String deeplink = intent.getExtras().getString(EXTRA_DEEPLINK, "");
        if (Utils.hasContent(deeplink)) {
            Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(deeplinkIntent);
        } else {
            String customPayload = intent.getExtras().getString(EXTRA_CUSTOM_PAYLOAD, "");
            if (Utils.hasContent(customPayload)) {
                handlePayloadSafe(customPayload);
            }
        }
        final BIEvents.PushProvider pushProvider = Definitions.PushType.local == iPushType
                ? BIEvents.PushProvider.local
                : BIEvents.PushProvider.batch;

        BIEvents.sendOpenPushNotification(pushProvider, deeplink, iCampName);
        AppsFlyerEvents.sendOpenPush();
        // Finishes during the same resume, so the activity does not linger. onNewIntent does not
        // replace the stored intent, so only the creating intent's extras are acted on.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //==============================================================
    //  Custom payloads
    //==============================================================

    private boolean handlePayloadSafe(String payload) {
        // Any failure, including malformed JSON, is logged together with the payload and reported
        // as false, so onResume still sends its events and finishes.
        try {
            return handlePayload(payload);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to handle the given custom payload!\n" + payload, e);
        }
        return false;
    }

    /**
     * Expects a JSON object and acts only on the "IAM" key. A nested object under it comes back
     * from getString as its JSON text, which is the shape PushService builds. Returns false when
     * the key is absent.
     */
    private boolean handlePayload(String payload) throws Throwable {
        JSONObject payloadJson = new JSONObject(payload);
        if (payloadJson.has(PAYLOAD_MESSAGE_IAM)) {
            String iamPayload = payloadJson.getString(PAYLOAD_MESSAGE_IAM);
            AppUtils.openTouchBeamIAMActivity(this, iamPayload, null, iCampName);
            return true;
        }

        return false;
    }

}
