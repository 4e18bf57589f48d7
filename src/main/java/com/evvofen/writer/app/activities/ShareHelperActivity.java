/*
 * Acts as an invisible relay for share requests. onCreate reads the action from the launching
 * Intent's data URI ("share_mail", "share_facebook" or "share_clipboard") and its extras, then
 * routes to an email app chooser, a ShareToFacebookHelper, or the clipboard. The static
 * facebookCallback is created in onCreate and handed to the helper, and onActivityResult feeds
 * results back into it. This is how Facebook dialog results reach the helper's listener. The mail
 * and clipboard paths finish at once, while the Facebook path finishes only when the listener
 * reports shared or cancelled.
 */
package com.evvofen.writer.app.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.evvofen.writer.R;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.FBGingerOpenGraphObject;
import com.evvofen.writer.internal.view.GingerShareTextDialogListener;
import com.evvofen.writer.internal.view.ShareToFacebookHelper;
import com.evvofen.writer.internal.view.ShareUsingBottomSheet;

import java.util.ArrayList;
import java.util.List;

public class ShareHelperActivity extends Activity {

	@SuppressWarnings("unused")
    private static final String TAG = ShareHelperActivity.class.getSimpleName();
	/**
	 * Public and static, and replaced by a fresh CallbackManager on each onCreate, so
	 * onActivityResult forwards to the one made by the latest launch.
	 */
	public static CallbackManager facebookCallback;

    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // Dispatches the result to whatever the Facebook SDK registered on this CallbackManager,
        // which is how the helper's share ends in shared() or cancelled(); relies on onCreate
        // having set the field.
        facebookCallback.onActivityResult(aRequestCode, aResultCode, aData);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the controller's main-activity-alive flag whenever this relay is destroyed.
		AppController.getInstance().setIsMainActivityAlive(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        facebookCallback = CallbackManager.Factory.create();

		Intent i=this.getIntent();
		// Without an Intent or a data URI there is no action to pick, so nothing is shared.
		if (i==null)
		{
			return;
		}
		Uri uri=i.getData();
		if (uri==null)
		{
			return;
		}
		String text=i.getStringExtra("text");
		String textMail=i.getStringExtra("text_mail");
		String subject=i.getStringExtra("subject");
		String img=i.getStringExtra("imageuri");
		Uri bmpUri=null;
		// The image URI arrives as a string extra and is parsed only when present; otherwise
		// bmpUri stays null, which openEmailAppsChooser treats as no attachment.
		if (img!=null)
		{
			bmpUri=Uri.parse(img);
		}
        boolean inShareAppMode = i.getBooleanExtra("in_share_app_mode",false);
        boolean isOpenGraph = i.getBooleanExtra("opengraph_flag",false);
        boolean justLink = i.getBooleanExtra("share_just_link",false);
        String url = i.getStringExtra("url");
        String attachedImageUrl = i.getStringExtra("image_url");
        String presentingTool = i.getStringExtra("presenting_tool");
        // The whole URI string is matched, so a data URI of share_mail selects the email chooser;
        // any other value matches no branch and nothing happens.
        if (uri.toString().equals("share_mail"))
        {
        	openEmailAppsChooser(i, text, textMail, subject, bmpUri);

        	// The chooser was started with FLAG_ACTIVITY_NEW_TASK, so finishing here ends only the
        	// relay; this also runs after the no-email-app toast.
        	finish();
        }
        else if (uri.toString().equals("share_facebook"))
        {
            String action=i.getStringExtra("opengraph_action");
            FBGingerOpenGraphObject object = null;

            // Open Graph fields are read only when an opengraph_action extra is present; without
            // it the helper gets a null object and otherwise the same arguments.
            if(action != null){
               String ObjDescription = i.getStringExtra("opengraph_description");
               String objURL = i.getStringExtra("opengraph_url");
               String objName = i.getStringExtra("opengraph_object");
               String objTitle = i.getStringExtra("opengraph_title");
               String objImage = i.getStringExtra("opengraph_image_url");

                object = new FBGingerOpenGraphObject(objTitle, objURL, objImage, action, objName, ObjDescription);
                // Both listener callbacks finish the relay, so it stays open until the share
                // completes or is cancelled.
                new ShareToFacebookHelper(this, inShareAppMode, isOpenGraph, justLink, url, attachedImageUrl, bmpUri, text, subject, object, new ShareToFacebookHelper.FacebookShareListener() {
                    @Override
                    public void shared() {
                        finish();
                    }

                    @Override
                    public void cancelled() {
                        finish();
                    }
                }, facebookCallback).share();

            } else {
                new ShareToFacebookHelper(this, inShareAppMode, isOpenGraph, justLink, url, attachedImageUrl, bmpUri, text, subject, object, new ShareToFacebookHelper.FacebookShareListener() {
                    @Override
                    public void shared() {
                        finish();
                    }

                    @Override
                    public void cancelled() {
                        finish();
                    }
                }, facebookCallback).share();
            }

		}
        else if (uri.toString().equals("share_clipboard"))
        {
			// Copies only if at least one of text, image URI or url is non-empty; with all three
			// null it goes straight to finish().
			if (!(Utils.isEmpty(text) && Utils.isEmpty(img) && Utils.isEmpty(url))) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				String sharedText = text;
				// The fallback applies only when text is null, preferring url over img: text null
				// with url set copies the url.
				if (sharedText == null) {
					sharedText = (url != null ? url : img);
				}
				ClipData clip = ClipData.newPlainText("Ginger", sharedText);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
				// The static listener may be null, in which case the copy is not reported;
				// otherwise it receives the presenting_tool extra.
				GingerShareTextDialogListener listener = ShareUsingBottomSheet.getGingerShareTextDialogListener();
				if (listener != null) {
					listener.TextSharedViaApp("copyToClipboard", presentingTool);
				}
			}
			finish();
		}
	}

	/**
	 * Returns true when the lowercased Build.BRAND contains the substring shown; called from
	 * openEmailApp.
	 */
	public static boolean isKindleDevice()
	{
		String manufacturer=Build.BRAND;
		if (manufacturer.toLowerCase().contains("amazon"))
		{
			return true;
		}
		else
		{
			return false;
		}

	}



	/**
	 * Builds one explicit ACTION_SEND intent for each app that answers a mailto: SENDTO query, so
	 * only mail clients are offered, and shows them in a chooser. If none is found it shows a
	 * toast and starts nothing.
	 */
	private void openEmailAppsChooser(Intent aIntent, String aText, final String aTextForMail, String aSubject, Uri aScreenshotUri)
    {
        List<ResolveInfo> emailApps = getEmailApps();
        PackageManager packageManager = getPackageManager();


        List<Intent> initialIntents = new ArrayList<Intent>();
        for(ResolveInfo eachInfo: emailApps)
        {
            String packageName = eachInfo.activityInfo.packageName;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(packageName);
            intent.setComponent(new ComponentName(packageName, eachInfo.activityInfo.name));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Text and subject are attached together when either one is non-empty, with type
            // text/plain.
            if (!Utils.isEmpty(aText) || !Utils.isEmpty(aSubject)) {
                intent.putExtra(Intent.EXTRA_TEXT, aText);
                intent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
                intent.setType("text/plain");
            }

            if (aScreenshotUri != null)
            {
                grantUriPermission(packageName, aScreenshotUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, aScreenshotUri);
                intent.setType("image/*");
            }

        	// LabeledIntent makes the chooser show each app's own label; an icon of 0 supplies
        	// none.
        	initialIntents.add(new LabeledIntent(intent, packageName, eachInfo.loadLabel(packageManager), 0));
        }

        if (initialIntents.isEmpty()) {
            ToastCentered.makeText(this, R.string.toast_email_app_does_not_found, Toast.LENGTH_LONG).show();
            return;
        }

        // The last intent becomes the chooser's main target and the rest become initial intents,
        // so no app is listed twice; for example, three mail apps give one target and two extras.
        Intent chooser = Intent.createChooser(initialIntents.remove(initialIntents.size() - 1), "Choose Email App");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooser.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        chooser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        chooser.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[0]));

        startActivity(chooser);
    }

	/**
	 * Resolves activities for ACTION_SENDTO with a bare mailto: URI and no flags, and returns
	 * PackageManager's list as is.
	 */
	private List<ResolveInfo> getEmailApps() {
		Intent intent=new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		List<ResolveInfo> mApps=getPackageManager().queryIntentActivities(intent, 0);
		return mApps;
	}

	private void openEmailApp(Intent i, String text, String textForMail, String subject, Uri bmpUri)
	{
		try
		{
            Intent intent=new Intent(Intent.ACTION_SENDTO);
            // Kindle mail apps expect HTML line breaks
            if (isKindleDevice())
            {
            	if (text.contains("\n"))
            	{
            		text=text.replace("\n", "<br>");
            	}
            	if (textForMail!=null)
            	{
            		if (textForMail.contains("\n"))
            		{
            			textForMail=textForMail.replace("\n", "<br>");
            		}
            	}
            }
            if (textForMail!=null)
            {
	            intent.putExtra(Intent.EXTRA_TEXT, textForMail);
            }
            else
            {
	            intent.putExtra(Intent.EXTRA_TEXT, text);
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("mailto:"));
            if (bmpUri!=null)
            {
            	intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            }
            startActivity(intent);

		}
		catch(ActivityNotFoundException e)
		{
			ToastCentered.makeText(ShareHelperActivity.this, R.string.toast_email_app_does_not_found, Toast.LENGTH_LONG).show();
			return;
		}
	}
}
