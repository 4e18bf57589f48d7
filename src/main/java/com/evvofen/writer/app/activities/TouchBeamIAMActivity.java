/*
 * Shows a campaign popup with a title, subtitle, optional image and up to two action buttons,
 * filled from a JSON "payload" intent extra or, when that extra is absent, from the query of a
 * "dataUri" extra. onCreate parses the data into fields and iButtons, then setLayout binds the
 * text and buttons, then loadImage fetches the image asynchronously. Each shown button keeps its
 * action string as its view tag: onClick opens a share sheet when the tag holds a quoted "text"
 * key and otherwise opens it as a web URL, then logs usage events and closes. The
 * sendOpenInAppMessage flag lets onDestroy send a "Cancel" BI event only when no button, close or
 * home action already sent one.
 */
package com.evvofen.writer.app.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.writer.R;
import com.evvofen.writer.app.ui.GingerBaseActivity;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.utils.DataLoader;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.UriFromFileProvider;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;
import com.evvofen.writer.internal.view.ShareUsingBottomSheet;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchBeamIAMActivity extends GingerBaseActivity implements View.OnClickListener {

	private final String TAG = TouchBeamIAMActivity.class.getSimpleName();

	private TextView lblTitle = null;
	private TextView lblSubTitle = null;
	private ImageView imageReward = null;
	private Button btnPrimary = null;
	private Button btnSecondary = null;

	/**
	 * The loaded image, kept so getUri can share its bitmap and onDestroy can recycle it.
	 */
	private BitmapDrawable imageBitmap;
	/**
	 * Set in onDestroy so an image that arrives later is recycled instead of being put on the
	 * cleared view.
	 */
	private boolean isFinished;

	String title;
	String subTitle;
	String imageUrl;
	String campaignId;
	private String iCampName; // Campaign name

	/**
	 * True once a BI open-message event has been sent for this popup.
	 */
	private boolean sendOpenInAppMessage;
	/**
	 * Set when any button's text contains "share". Together with openStoreOnShareClick it makes
	 * onDestroy show the free-theme toast.
	 */
	private boolean freeThemeWaiting = false;
	/**
	 * Read from "open_store" in the first button's link by initStoreGetOpenFlag, and true when
	 * that key is missing or empty.
	 */
	private boolean openStoreOnShareClick  = true;


	/**
	 * Pairs a button's text and action string with the Button view that will show them.
	 */
	class ActionButton {
		public String text;
		public String link;
		public Button button;

		public ActionButton(String inText,String inLink,Button inButton) {
			text = inText;
			link = inLink;
			button = inButton;
		}
	}

	/**
	 * Holds at most two entries, primary first. A secondary entry is only added after a primary
	 * one.
	 */
	List<ActionButton> iButtons = new ArrayList<ActionButton>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.ginger_sdk_slide_down_in, R.anim.no_animation);

		setContentView(R.layout.touch_beam_popup_layout);
		this.lblTitle = (TextView)findViewById(R.id.lblTitle);
		this.lblSubTitle = (TextView)findViewById(R.id.lblSubTitle);
		this.imageReward = (ImageView)findViewById(R.id.imageReward);
		this.btnPrimary = (Button)findViewById(R.id.btnPrimary);
		this.btnSecondary = (Button)findViewById(R.id.btnSecondary);


		// Both buttons start hidden. setButtonTextAndData shows only those that received text and
		// an action.
		this.btnPrimary.setVisibility(View.GONE);
		this.btnSecondary.setVisibility(View.GONE);

		// A missing name becomes "" so BI events always get a non-null campaign name.
		iCampName = this.getIntent().getStringExtra("campaign_name");
		if(iCampName == null)
			iCampName = "";

		// The payload takes precedence. The URL path runs only without a "payload" extra, so one
		// of the two extras must be present.
		if (!getDataFromPayload()){
			getDataFromUrl();
		}

		// Runs after parsing because it reads title, subTitle and iButtons.
		setLayout();

		loadImage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.no_animation, R.anim.ginger_sdk_slide_up_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(freeThemeWaiting && openStoreOnShareClick){
			ToastCentered.makeText(this, "Get your free theme in the store", Toast.LENGTH_SHORT).show();

		}
		this.isFinished = true;
		this.imageReward.setImageDrawable(null);
		this.imageReward = null;

		// The image callback may already have recycled this bitmap, so it is checked first.
		if ( this.imageBitmap != null && !this.imageBitmap.getBitmap().isRecycled() )
			this.imageBitmap.getBitmap().recycle();

		// Covers exits that went through no finish(String) call, such as the back key, by sending
		// "Cancel".
		if(!this.sendOpenInAppMessage) {
			BIEvents.sendOpenInAppMessage(this.title, "Cancel", null, this.iCampName);
			this.sendOpenInAppMessage = true;
		}
	}

	private void setLayout(){
		setImageviewSize();
		this.lblTitle.setText(this.title);
		this.lblSubTitle.setText(this.subTitle);

		this.btnPrimary.setOnClickListener(this);
		this.btnSecondary.setOnClickListener(this);

		findViewById(R.id.button_close_popup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish("Cancel");
			}
		});

		for(ActionButton currBtnAction : iButtons) {
			setButtonTextAndData(currBtnAction);
		}
	}

	/**
	 * Sizes the image to the full display width with a height of 0.606 of it. For example, 1080 px
	 * wide gives (int)654.48 = 654 px high.
	 */
	private void setImageviewSize(){
		Display display = this.getWindowManager().getDefaultDisplay();

		Point point = new Point();
		display.getSize(point);
		int DISPLAY_WIDTH = point.x;

		ViewGroup.LayoutParams parms = this.imageReward.getLayoutParams();
		parms.width = DISPLAY_WIDTH;
		parms.height = (int)(DISPLAY_WIDTH*0.606);
		this.imageReward.setLayoutParams(parms);
	}

	/**
	 * Shows the button, sets its text and stores the action string as its tag for onClick to read.
	 */
	private void setButtonTextAndData(ActionButton inBtnActionDAta){

		String btnText =  inBtnActionDAta.text;
		String btnLink = inBtnActionDAta.link;
		Button btn  = inBtnActionDAta.button;

		btn.setText(btnText);
		btn.setTag(btnLink);
		btn.setVisibility(View.VISIBLE);
		// The "share" check is case-insensitive. A match gets the share background and no
		// widening.
		if(btnText.toLowerCase().contains("share") ) {
			ViewUtils.setBackground(btn, getResources().getDrawable(R.drawable.touch_beam_btn_share));
			freeThemeWaiting = true;
		}
		else {
			// Widen a single button whose text is long or has several words
			if (iButtons.size() == 1 && (btnText.length() >= 8 || btnText.split(" ").length > 1)){
					ViewGroup.LayoutParams layoutParams = btn.getLayoutParams();
					// The compound assignment casts back to int. For example, a width of 200
					// becomes 320.
					layoutParams.width *= (double)1.6;
					btn.requestLayout();
			}
		}
	}

	/**
	 * Returns false only when the "payload" extra is absent. Malformed JSON is rethrown as a
	 * RuntimeException from onCreate, and missing keys become "" through optString.
	 */
	private boolean getDataFromPayload(){
		String payloadData = this.getIntent().getStringExtra("payload");
		if(payloadData == null)
			return false;

		try {
			JSONObject object = new JSONObject(payloadData);
			this.title = object.optString("title");
			this.subTitle = object.optString("sub_title");;
			this.imageUrl = object.optString("image_url");
			this.campaignId = object.optString("campaign_id", "");

			String btn0Text = object.optString("button0text");
			String btn0Action = object.optString("button0action");

			String btn1Text = object.optString("button1text");
			String btn1Action = object.optString("button1action");

			if(Utils.hasContent(btn0Text) && Utils.hasContent(btn0Action)) {
				iButtons.add(new ActionButton(btn0Text, btn0Action, this.btnPrimary));
			}

			// A second button is accepted only when the first one was valid.
			if(!iButtons.isEmpty() && Utils.hasContent(btn1Text) && Utils.hasContent(btn1Action)) {
				iButtons.add(new ActionButton(btn1Text, btn1Action, this.btnSecondary));
			}

			// Only the first button's link is checked for the open_store flag.
			if(iButtons.size() > 0)
				initStoreGetOpenFlag(iButtons.get(0));


			return true;
		} catch (JSONException e) {
			throw new RuntimeException("Unable to parse IAM payload",e);
		}

	}

	/**
	 * "%" is turned into "%25" before parsing so that getQueryParameter's decoding gives back
	 * literal percent signs: "50%" becomes "50%25" and decodes to "50%". decodeAmp then restores
	 * "&" characters that encodeAmp replaced. Missing parameters leave these fields null, where
	 * the payload path gives "".
	 */
	private void getDataFromUrl(){
		String data = this.getIntent().getStringExtra("dataUri").replace("%", "%25");
		Uri uriData = Uri.parse(data);

		this.title = decodeAmp(uriData.getQueryParameter("title"));
		this.subTitle = decodeAmp(uriData.getQueryParameter("sub_title"));
		this.imageUrl = decodeAmp(uriData.getQueryParameter("image_url"));
		this.campaignId = decodeAmp(uriData.getQueryParameter("campaign_id"));

		String btn0Text = decodeAmp(uriData.getQueryParameter("button0text"));
		String btn0Action = decodeAmp(uriData.getQueryParameter("button0action"));

		String btn1Text = decodeAmp(uriData.getQueryParameter("button1text"));
		String btn1Action = decodeAmp(uriData.getQueryParameter("button1action"));

		if(Utils.hasContent(btn0Text) && Utils.hasContent(btn0Action)) {
			this.iButtons.add( new ActionButton(btn0Text,btn0Action,this.btnPrimary));
		}

		if(!iButtons.isEmpty() &&Utils.hasContent(btn1Text) && Utils.hasContent(btn1Action)) {
			this.iButtons.add( new ActionButton(btn1Text,btn1Action,this.btnSecondary));
		}

		if(iButtons.size() > 0)
			initStoreGetOpenFlag(iButtons.get(0));

	}

	/**
	 * The inverse of encodeAmp: each "QUERY_AMP" becomes "&", and null passes through.
	 */
	private static String decodeAmp(final String uri){
		if(uri != null)
			return uri.replaceAll("QUERY_AMP", "&");
		return null;
	}

	/**
	 * A link holding a quoted "text" key is a JSON object body without braces, so braces are added
	 * before parsing. For example, "text":"Hi","open_store":"false" sets openStoreOnShareClick to
	 * false. A parse error leaves the current value.
	 */
	private void initStoreGetOpenFlag(ActionButton inActionButton)  {
		if(!Utils.hasContent(inActionButton.link) || !inActionButton.link.contains("\"text\""))
			return;

		try {

			JSONObject json = new JSONObject("{" + inActionButton.link + "}");
			String openStore = json.optString("open_store", "");

			if(Utils.isEmpty(openStore))
				this.openStoreOnShareClick = true; // Default is true
			else
				this.openStoreOnShareClick = Boolean.parseBoolean(openStore);
		} catch (JSONException e) {
				e.printStackTrace();
		}
	}


	/**
	 * Does nothing without an image URL. A load failure or cancel leaves the image view as laid
	 * out.
	 */
	private void loadImage(){
		if(Utils.isEmpty(this.imageUrl))
			return;

		new DataLoader(this).load(this.imageUrl, new DataLoader.ImageLoaderListener() {

			@Override
			public void onImageLoaded(String url, BitmapDrawable image) {
				// The activity is closing or already destroyed, so the new bitmap is recycled and
				// dropped.
				if ( isFinishing() || isFinished ) {
					if ( !image.getBitmap().isRecycled() )
						image.getBitmap().recycle();
					return;
				}

				imageReward.setImageDrawable(image);
				imageReward.setVisibility(View.VISIBLE);
				// Kept for getUri and for recycling in onDestroy.
				imageBitmap =image;
			}

			@Override
			public void onDataLoadFailure(String url, Throwable error) {}

			@Override
			public void onDataLoadCancel(String url) {}
		});
	}

	private void setBtnShareVisible(Button inBtn, String link){
		ViewUtils.setBackground(inBtn, getResources().getDrawable(R.drawable.touch_beam_btn_share));
		int btnTextColor = Color.WHITE;
		inBtn.setTextColor(btnTextColor);
		inBtn.setText("SHARE");
		inBtn.setTag(link);

	}



	private void openStore(){
	}

	private void notifyTB() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == android.R.id.home){
			finish("Cancel");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Sends the BI event with the given action label and sets the flag so onDestroy does not also
	 * send "Cancel", then closes the activity.
	 */
	private void finish(String action){
		BIEvents.sendOpenInAppMessage(this.title, action, null, this.iCampName);
		this.sendOpenInAppMessage = true;
		finish();
	}

	@Override
	public void onClick(final View v) {
		// Disabling the view stops repeated taps from repeating the share or open and the events
		// before the activity closes.
		v.setClickable(false);


		String link = (String)v.getTag();
		if(Utils.hasContent(link)) {

			// getString throws when "text" or "subject" is missing. The share and share events are
			// then skipped, but the popup still logs the click and closes.
			if(link.contains("\"text\"")) {
				try {
					JSONObject json = new JSONObject("{" + link + "}");
					String shareText = json.getString("text");
					String shareSubject = json.getString("subject");
					shareAppWithImage(shareText, shareSubject);
					BIEvents.sendShareRequest("Campaign", "", this.campaignId, "CampaignPopup", "");

					AppController app = AppController.getInstance();
					app.getUserUsageData().onShareCampaign.addAttribute("campaign_id",campaignId);
					app.getUserUsageData().onShareCampaign.setEventLabel("CampaignId="+campaignId);
					app.getUserUsageData().onShareCampaign.dispatchEvent();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			else {
				// Any other link, such as http or mailto, is opened through Utils.openWebUrl. When
				// no app can handle it, a toast is shown and the popup still closes.
				try {
					Utils.openWebUrl(this,link);
				} catch (ActivityNotFoundException ex) {
					Log.e(TAG, "Unable to perform the uriAction: " +link);
					Toast.makeText(this, "Unable to perform the action", Toast.LENGTH_SHORT).show();
					FirebaseCrashlytics.getInstance().log(ex.getMessage());
				}

			}

		}



		// UI event
		String label = ((Button)v).getText().toString();

		// The click event is dispatched and the popup closed with the button label whether or not
		// a link was present. The cast holds because only the two Buttons use this listener.
		AppController app = AppController.getInstance();
		app.getUserUsageData().onPopupBottonClick.addAttribute("campaign_id",this.campaignId);
		app.getUserUsageData().onPopupBottonClick.setEventLabel(label + ",CampaignId=" + this.campaignId);
		app.getUserUsageData().onPopupBottonClick.dispatchEvent();

		finish(label);
	}

	private void shareApp(String inMessage, String inMessageTitle){

		Activity activity = this;
		String message = inMessage + "\nhttp://www.writer.example";
		String messageTitle = inMessageTitle;

		new ShareUsingBottomSheet.Builder(activity)
				.setGingerShareTextDialogListener(null)
				.setText(message)
				.setSubject(messageTitle)
				.setInShareAppMode(true)
				.setOnCancelListener(new ShareUsingBottomSheet.DismissListener() {
					@Override
					public void dismissed(boolean confirmed) {
					}
				})
				.create()
				.show();
	}

	/**
	 * The image URI is null when the image has not loaded, and the sheet also receives imageUrl.
	 */
	private void shareAppWithImage(String inShareMessage, String inShareSubjec) {

		final Uri imageUri = getUri();

		Activity activity = this;
		String shareMessage = inShareMessage + "\nhttp://www.writer.example";
		String shareSubject = inShareSubjec;


		final String mail = shareMessage;
		String webPage = "http://www.writer.example";

		new ShareUsingBottomSheet.Builder(activity)
				.setGingerShareTextDialogListener(null)
				.setText(shareMessage)
				.setTextMail(mail)
				.setSubject(shareSubject)
				.setImageUri(imageUri)
				.setImageUrl(this.imageUrl)
				.setThemeUrl(webPage)
				.setPresentingTool("TouchBeamIAM")
				.setShareJustLinkToFacebook(true)
				.create()
				.show();
	}

	/**
	 * Writes the loaded bitmap out through UriFromFileProvider and returns its URI, or null when
	 * no image has loaded yet.
	 */
	private Uri getUri() {
		if ( this.imageBitmap == null || this.imageBitmap.getBitmap()==null){ return null; }
		Uri imageUri = UriFromFileProvider.getInstance().getImageUriFromBitmap(this, imageBitmap.getBitmap(), "gif", false);
		return  imageUri;
	}

	private String getDemoIAM(){
		ArrayList<String> list = new ArrayList<String>();
		list.add("Use coupon!");
		list.add("http://www.google.com");
		list.add("Send Reminder");
		list.add("mailto:?subject=Claim%20Your%20Coupon!&body=Get%20your%20coupon%20when%20purchasing%20a%20desktop%20Premium%20Yearly%20plan!%20Discount%20code%20is%20SAVE25.");
		return createStringOutOfObjects("http://cdn.writer.example/tbimages/kb_subscription_post_block_promptt.png", "My & Title", "My & Message", list, "888");

	}

	/**
	 * Builds a gingerpage URI in the form getDataFromUrl reads. btnObjects needs four entries in
	 * the order text, action, text, action. Each "&" in a value becomes "QUERY_AMP" so it cannot
	 * split the query.
	 */
	protected static String createStringOutOfObjects(String imageUrl, String title, String subTitle, ArrayList<String> btnObjects, String iCampaignId) {
		String uriString = "gingerpage://" + "touchbeam" + "/iap/"
				+ "?image_url=" + encodeAmp(imageUrl)
				+ "&title=" + encodeAmp(title) + "&sub_title=" + encodeAmp(subTitle)
				+ "&button0text=" + encodeAmp(btnObjects.get(0)) + "&button0action=" + encodeAmp(btnObjects.get(1))
				+ "&button1text=" + encodeAmp(btnObjects.get(2)) + "&button1action=" + encodeAmp(btnObjects.get(3))
				 + "&campaign_id=" + encodeAmp(iCampaignId);
		return uriString;
	}

	private static String encodeAmp(final String uri){
		if(uri != null)
			return uri.replaceAll("&", "QUERY_AMP");
		return null;
	}
	
}
