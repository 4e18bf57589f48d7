/*
 * Shows a five-star rating dialog and routes the user by score: one to three stars offer a
 * feedback screen, four or five offer the store page. Each star tap sets the shared rating field
 * and rewires the single action button's text and click listener, so the button follows the last
 * tap. Both action listeners check connectivity first, then either launch the target activity or
 * show a no-connection toast, and report the outcome with the current rating before dismissing.
 * Back press reports a cancel with whatever rating is set, which is 0 if no star was tapped.
 */
package com.evvofen.writer.internal.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.ToastCentered;

public class GingerRateDialog extends Dialog {

    /**
     * Context from the constructor, used for resources, the stored preference and starting
     * activities; the network check and toasts use getContext() instead.
     */
    private final Context context;

    private final SendFeedbackClickListener mSendFeedbackClickListener;
    private final RateUsClickListener mRateUsClickListener;

    private final ImageView[] starButtons;
    private final Button sendFeedbackBtn;
    private final Button mFeedbackBtn;
    /**
     * Score from 1 to 5 after a star tap, 0 until then; passed to the BI reports and to the
     * feedback screen.
     */
    private int rating;

    public GingerRateDialog(final Context context) {
        super(context);

        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rating_dialog_layout);

        sendFeedbackBtn = findViewById(R.id.send_feedback);
        // Hidden until a star is tapped, so no action can be chosen without a rating.
        sendFeedbackBtn.setVisibility(View.INVISIBLE);
        // Only sets the button background; the instance itself is not kept.
        new RippleBackgroundSetter(context, sendFeedbackBtn);

        // findView for star images
        starButtons = new ImageView[5];
        // Each star view must carry a String tag holding its own index 0 to 4, since
        // StarClickListener parses that tag and uses it to index this array.
        starButtons[0] = findViewById(R.id.star1);
        starButtons[1] = findViewById(R.id.star2);
        starButtons[2] = findViewById(R.id.star3);
        starButtons[3] = findViewById(R.id.star4);
        starButtons[4] = findViewById(R.id.star5);


        StarClickListener starClickListener = new StarClickListener();
        for (ImageView b : starButtons)
            b.setOnClickListener(starClickListener);

        mSendFeedbackClickListener = new SendFeedbackClickListener();
        mRateUsClickListener = new RateUsClickListener();

        // Same view as sendFeedbackBtn, found by the same id; this sets its first listener, which
        // every star tap replaces.
        mFeedbackBtn = findViewById(R.id.send_feedback);
        mFeedbackBtn.setOnClickListener(mSendFeedbackClickListener);

        rating = 0;
        GingerAnalytics.getInstance().sendEvent("rate", "display", "");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BIEvents.sendRateUsPopup("Cancel", this.rating);
        GingerAnalytics.getInstance().sendEvent("rate", "later", "tap");
    }

    private class RateUsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            GingerAnalytics.getInstance().sendEvent("rate", "yes", "tap");
            // Offline, the store page is not opened; the toast explains why and the stored shown
            // flag is reset before closing.
            if (!NetworkUtils.isOnline(getContext())) {
                ToastCentered.makeText(getContext(), context.getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
                Pref.getPref().setRateUsDialogWasShownAfterXHours(context, false);
                dismiss();
            } else {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                final String url = context.getResources().getString(R.string.ginger_market_link);
                i.setData(Uri.parse(url));
                context.startActivity(i);
                BIEvents.sendRateUsPopup("RateUs", rating);
                dismiss();
            }
        }
    }

    private class SendFeedbackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            GingerAnalytics.getInstance().sendEvent("rate", "feedback", "tap");
            if (!NetworkUtils.isOnline(getContext())) {
                ToastCentered.makeText(getContext(), context.getResources().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
                Pref.getPref().setRateUsDialogWasShownAfterXHours(context, false);
                dismiss();
            } else {
                try {
                    // The activity is looked up by class name at run time; if that class is absent
                    // the exception is only printed, no report is sent and the dialog stays open.
                    Intent intent = new Intent(context, Class.forName("com.evvofen.writer.app.activities.SendFeedbackActivity"));
                    // Passes the 1 to 5 rating under the key rate.
                    intent.putExtra("rate", rating);
                    context.startActivity(intent);
                    BIEvents.sendRateUsPopup("SendFeedback", rating);
                    dismiss();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private static class RippleBackgroundSetter {

        public RippleBackgroundSetter(Context context, Button sendFeedBackButton) {
            sendFeedBackButton.setBackground(context.getResources().getDrawable(R.drawable.btn_material_bg));
        }


    }

    private class StarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            sendFeedbackBtn.setVisibility(View.VISIBLE);

            // Example: tapping the third star (tag "2") gives rating 3, fills stars 0 to 2,
            // empties 3 and 4, and shows the feedback action.
            int tag = Integer.valueOf((String) view.getTag());
            rating = tag + 1;
            // Tags 3 and 4 are ratings 4 and 5, the only scores sent to the store.
            if (tag == 3 || tag == 4) {
                sendFeedbackBtn.setText(R.string.rate_us_in_the_play_store);
                sendFeedbackBtn.setOnClickListener(mRateUsClickListener);
            } else {
                sendFeedbackBtn.setText(R.string.send_us_your_feedback);
                sendFeedbackBtn.setOnClickListener(mSendFeedbackClickListener);
            }
            for (int i = 0; i <= tag; i++) {
                starButtons[i].setImageResource(R.drawable.star_icon_full);
            }
            // Starts at rating, the first index past the last filled star, so stars filled by an
            // earlier higher tap are cleared.
            for (int i = rating; i < 5; i++) {
                starButtons[i].setImageResource(R.drawable.star_icon_empty);
            }
        }
    }
}
