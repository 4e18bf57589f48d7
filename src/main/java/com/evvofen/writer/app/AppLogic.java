/*
 * Provides one shared entry point for app actions: loading and saving favorites through
 * FavoritesWS, opening share sheets for text, the app and keyboard themes, copying text back to a
 * calling app, and resetting per-user data on sign-in and sign-out. init must run before
 * getInstance. A save calls requestFavorites(null) once it succeeds, and that refresh stores the
 * list in AppData and tells the main fragment. The share methods are static and share state:
 * sTimeStamp limits how often share methods that check it can run, and shareApp sets sFromPopup
 * and sUserShareTextDialogListener, which shareAppListener reads. Sign-in and sign-out clear the
 * store and replace AppData, keeping the editor text only on sign-in.
 */
package com.evvofen.writer.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.evvofen.writer.R;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.SingleFragmentActivity;
import com.evvofen.writer.app.fragments.BaseFragment;
import com.evvofen.writer.app.ui.CopyDialog;
import com.evvofen.writer.app.ws.FavoritesWS;
import com.evvofen.writer.app.ws.GingerWSCallbackWithErrorNotifications;
import com.evvofen.writer.app.ws.result.AddFavoriteResult;
import com.evvofen.writer.app.ws.result.FavoriteSuccessResult;
import com.evvofen.writer.app.ws.result.GetFavoritesResult;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.store.GingerStoreManager;
import com.evvofen.writer.internal.utils.AppUtils;
import com.evvofen.writer.internal.utils.InputMethodUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.UriFromFileProvider;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.FBGingerOpenGraphObject;
import com.evvofen.writer.internal.view.GingerShareTextDialogListener;
import com.evvofen.writer.internal.view.ShareUsingBottomSheet;

import java.util.Random;

/**
 * Instances come only from init, which builds at most one, so the sign-out receiver in the
 * constructor is registered once per process.
 */
public class AppLogic {
	protected static final boolean DBG = false;
	protected static final String TAG = "AppLogic";

	/**
	 * Consecutive positions, starting at 0, of the spinner entries.
	 */
	public static final int TRANSLATE_SPINNER_FRAGNET = 0;
	public static final int DICTIONRY_SPINNER_FRAGNET = 1;
	public static final int SYNONYMS_SPINNER_FRAGNET = 2;
	public static final int FAVORITS_SPINNER_FRAGNET = 3;

	/**
	 * Candidate values for the aServiceType argument of addToFavorites, which forwards it to
	 * addFavoriteAsync.
	 */
	public static final String FAVORITES_SERVICE_TYPE_TRANSLATOR = "translator";
	public static final String FAVORITES_SERVICE_TYPE_EDITOR = "editor";
	public static final String FAVORITES_SERVICE_TYPE_PHRASE_OF_THE_DAY = "phraseOfTheDay";
	
	/**
	 * Limit in characters, checked before any request is sent: 5000 characters passes, 5001 is
	 * refused locally with a size-limit toast.
	 */
	private static final Integer MAX_FAVORITE_LENGHT = 5000;
	/**
	 * Sent as the count argument of getFavoritesAsync in requestFavorites, with a start of 0.
	 */
	public static final int FAVORITES_LOAD_COUNT = 100;
	public static final int FAVORITES_SEARCH_COUNT = 100;
	
	/**
	 * The context passed to the first init call, kept for the life of the singleton and used for
	 * strings, toasts, the store manager and each FavoritesWS.
	 */
	private final Context iContext;
	
	/**
	 * Fallback settings built on first need, returned only while AppController has no instance.
	 */
	private GingerSettings iDefaultSettings;
	
	private static AppLogic sInstance;
	
	/**
	 * True from the point a signed-in save is accepted until its callback reports success, failure
	 * or cancellation.
	 */
	private boolean isAddToFavoritesInProgress = false;
	
	
	/**
	 * Presenting tool names. The theme share listener reports pack type "Theme" only when the tool
	 * equals PRESENTING_TOOL_SHARE_THEME.
	 */
	private static final String PRESENTING_TOOL_SHARE_THEME = "ShareTheme";		
	private static final String PRESENTING_TOOL_SHARE_THEME_PACK = "ShareThemePack";	
			
	//Facebook open graph  
	private static final String FB_OPEN_GRAPH_ACTION_SHARE_THEME				= "handpick";
	private static final String FB_OPEN_GRAPH_ACTION_SHARE_THEME_PACK			= "got";
	private static final String FB_OPEN_GRAPH_OBJECT_SHARE_THEME 				= "keyboard_theme";
	private static final String FB_OPEN_GRAPH_OBJECT_SHARE_THEME_PACK			= "keyboard_pack";
	
	public static final String SHARE_THEME_SAVE_THEME_SCREEN		= "ThemeSaveScreen";
	public static final String SHARE_THEME_LOCATION_PROMOTED_THEME	= "PromotedTheme";
	public static final String SHARE_THEME_MY_THEMES_SCREEN 		= "MyThemes";
	public static final String SHARE_THEME_LOCATION_THEMES_SCREEN	= "KeyboardThemesScreen";
	public static final String SHARE_THEME_LOCATION_THEME_PREVIEW	= "ThemePreview";
	
	/**
	 * Set by the six-argument shareApp and read by shareAppListener to decide whether popup events
	 * go to BI. shareApp(Context) does not reset it, so the last value stays in effect.
	 */
	static boolean sFromPopup;
	/**
	 * Caller's listener, stored by shareApp and called by shareAppListener after its own BI
	 * events. It is only replaced by the next shareApp call.
	 */
	static GingerShareTextDialogListener sUserShareTextDialogListener;
	/**
	 * Time in milliseconds of the last share accepted by checkTimeStamp; 0 until the first one.
	 */
	private static long sTimeStamp;
	public static final long SHARE_MINIMUM_INTERVAL = 500;// 0.5 second minimum interval between shares	
	
	
	
		
	/**
	 * Listener for plain text shares: it reports each export to BI, and "later" does nothing.
	 */
	static GingerShareTextDialogListener shareTextListener= new GingerShareTextDialogListener() {
			public void TextSharedViaApp(String aText, String aTool) {
				BIEvents.sendAppTextExport(aText, aTool);				
			}			
			@Override
			public void TextSharedViaAppLater() {}
		};
		
		/**
		 * Listener for app shares made with no caller listener. Both outcomes log a popup event
		 * only when sFromPopup is set, then pass the outcome on to sUserShareTextDialogListener if
		 * one is stored.
		 */
		static GingerShareTextDialogListener shareAppListener= new GingerShareTextDialogListener() {
			public void TextSharedViaApp(String aText, String aTool) {
				if(sFromPopup) {
					BIEvents.sendTellAFriendPopup("SharingApp");
				}
				// Sent for every completed app share, with the popup flag as a parameter.
				BIEvents.sendTellAFriendRequest(aText, sFromPopup);
				if(sUserShareTextDialogListener != null) {
					sUserShareTextDialogListener.TextSharedViaApp(aText, aTool);
				}
			}			

			@Override
			public void TextSharedViaAppLater() {
				if(sFromPopup) {
					BIEvents.sendTellAFriendPopup("Later");
				}
				if(sUserShareTextDialogListener != null) {
					sUserShareTextDialogListener.TextSharedViaAppLater();
				}
			}
		};

	/**
	 * Initialize AppLogic to be used with single instance
	 */
	public static AppLogic init(Context aContext) {
		// Only the first call creates the instance. Later calls return it unchanged and ignore
		// their context.
		if(sInstance == null) {
			sInstance = new AppLogic(aContext);
		}
		return sInstance;
	}
	
	/**
	 * Check if AppLogic is initialized
	 */
	public static boolean isCreated() {
		return (sInstance != null);
	}
	
	/**
	 * Get the AppLogic instance that was initialized by {@link #init(Context)}
	 */
	public static AppLogic getInstance() {
		// Fails at once with a clear message instead of letting a null reach the caller.
		if(sInstance == null) {
			throw new NullPointerException("AppLogic sInstance is null, did you forget to call init() ?");
		}
		return sInstance;
	}
	
	private AppLogic(Context aContext) {
		iContext = aContext;
		
		// A sign-out broadcast clears store data and replaces AppData, including the editor text.
		BroadcastUtils.registerToUserSignedOut(aContext, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onSignout();
			}
		});
	}

	/**
	 * Loads the first page of favorites into AppData. Pass null for a silent refresh with no
	 * loading dialog and no activity for error notifications.
	 */
	public void requestFavorites(final BaseFragment aBaseFragment) {
		FavoritesWS ws = new FavoritesWS(iContext, getGingerSettings());
		
		ws.getFavoritesAsync(0, FAVORITES_LOAD_COUNT, new GingerWSCallbackWithErrorNotifications(aBaseFragment != null ? aBaseFragment.getActivity() : null) {
			
			@Override
			public void onSuccess(Object object) {
				GetFavoritesResult result = (GetFavoritesResult) object;
				// A response with success false leaves the stored list as it was.
				if(result.success) {
					AppData.getInstance().setCurrentFavoritesList(result.favorites);
					// The main fragment is told only when MainActivity and its main fragment
					// exist; otherwise the new list just waits in AppData.
					MainActivity activity = MainActivity.getInstance();
					if(activity != null && activity.getMainFragment() != null) {
						activity.getMainFragment().notifyFavoritesListUpdated();
					}
				}
			}
			
			@Override
			public void onLoad(boolean aIsLoading) {
				if(aBaseFragment == null) return;
				
				if(aIsLoading) {
					aBaseFragment.showLoadingDialog();
				} else {
					aBaseFragment.hideLoadingDialog();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
			}

			@Override
			public void onCancelled() {}
		});
	}
	
	/**
	 * Adds a new favorite or updates an existing one. A signed-out user is first sent to
	 * registration, and the call is repeated with the same arguments once the result broadcast
	 * reports a login.
	 */
	public void addToFavorites(final Context context, final BaseFragment aFragment, final String aText, final String aServiceType, final String biServiceType,  final String aFavoriteIdToUpdate, final Runnable aOnSuccess) {
		// Signed-out path: tag the registration request with a random id, wait for its result
		// broadcast, and return without saving.
		if(!Pref.getPref().isUserSignedIn()) {			
			// The id pairs the registration result with this call. Because the receiver
			// unregisters itself before comparing ids, a broadcast carrying another id also ends
			// this wait.
			final int myRequestId = new Random().nextInt();
			try
			{
				// Hides the keyboard over the editor field before registration opens. A null
				// anywhere in the fragment chain is caught so the flow goes on.
				Utils.hideKeyboard(
						iContext, 
						((MainActivity)context).getMainFragment().getEditorFragment().getFragmentEditText());
			}
			catch(NullPointerException e)
			{
				
			}

			
			
			BroadcastUtils.registerToRegistertionScreenResult(iContext, new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					BroadcastUtils.unregisterLocal(context, this);
					if(intent != null)
					{
						
						
						// A missing extra reads as 0.
						final int requestId = intent.getIntExtra("requestId", 0);
						if(myRequestId != requestId) return;//This broadcast was not intended to the current save operation
						
						final boolean isLoggedIn = intent.getBooleanExtra("isLoggedIn", false);
						// A failed or cancelled registration (isLoggedIn false) drops the save. On
						// success the repeated call now passes the sign-in check.
						if(isLoggedIn) {
							//the user is registered now, retry with the same arguments
							addToFavorites(context, aFragment, aText, aServiceType, biServiceType, aFavoriteIdToUpdate, aOnSuccess);
						} 
					}
					
				}
			});
			
			
			// The request id is passed along so the registration result broadcast can carry it
			// back.
			AppUtils.openRegisterScreen(context, Definitions.REG_SOURCE_FAV, myRequestId);
			return;
		}
		
		// Only one add or update may be in flight. Every path that returns after this point clears
		// the flag: the size-limit branch, onSuccess, onFailure and onCancelled.
		if(isAddToFavoritesInProgress){
			return;
		}
		isAddToFavoritesInProgress = true;		
		// The dialog is shown before the size check, so the size branch below has to hide it
		// again.
		if(aFragment!=null){
			aFragment.showLoadingDialog();
		}
		// Length counts UTF-16 chars. The flag is cleared here because no callback will run to
		// clear it.
		if(aText.length() > MAX_FAVORITE_LENGHT) {
			isAddToFavoritesInProgress = false;
			if(aFragment!=null){
				aFragment.hideLoadingDialog();
			}
			ToastCentered.makeText(iContext, iContext.getString(R.string.save_to_favorites_failure_size_limit), Toast.LENGTH_SHORT).show();
			return;
		}
		// Logged before the request is sent, so it counts attempts, not confirmed saves.
		BIEvents.sendAddToFavorite(biServiceType);
		FavoritesWS ws = new FavoritesWS(iContext, getGingerSettings());
	
		// A non-empty id updates that favorite. A null or "" id creates a new one with
		// aServiceType.
		if(aFavoriteIdToUpdate != null && ! aFavoriteIdToUpdate.isEmpty()) {
			ws.updateFavoriteAsync(aFavoriteIdToUpdate, aText, new GingerWSCallbackWithErrorNotifications(context) {
				
				@Override
				public void onSuccess(Object object) {
					// Cleared before the result is read, so a save the server refused can be
					// retried at once.
					isAddToFavoritesInProgress = false;
					FavoriteSuccessResult result = (FavoriteSuccessResult) object;
					if(result.success) {
						ToastCentered.makeText(iContext, iContext.getString(R.string.toast_favorite_updated), Toast.LENGTH_SHORT).show();
						// Silent refresh so the stored list shows the change. aOnSuccess runs
						// right after the refresh starts, before the refresh completes.
						AppLogic.getInstance().requestFavorites(null);
						if(aOnSuccess != null) {
							aOnSuccess.run();
						}
					} else {
						ToastCentered.makeText(iContext, iContext.getString(R.string.save_to_favorites_failure), Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void onLoad(boolean aIsLoading) {
					if(aFragment == null) return;
					
					if(aIsLoading) {
						aFragment.showLoadingDialog();
					} else {
						aFragment.hideLoadingDialog();
					}
				}

				@Override
				public void onFailure(Throwable error) {
					super.onFailure(error);
					isAddToFavoritesInProgress = false;
				}

				@Override
				public void onCancelled() {
					isAddToFavoritesInProgress = false;
				}
			});
		} else {
			ws.addFavoriteAsync(aText, aServiceType, new GingerWSCallbackWithErrorNotifications(context) {
				
				@Override
				public void onSuccess(Object object) {
					isAddToFavoritesInProgress = false;
					AddFavoriteResult result = (AddFavoriteResult) object;				
					if(result.success) {
						ToastCentered.makeText(iContext, iContext.getString(R.string.toast_added_to_favorites), Toast.LENGTH_SHORT).show();
						// The id returned by the service becomes AppData's current favorite id
						// before the list is refreshed.
						AppData.getInstance().setCurrentFavoriteId(result.id);
						AppLogic.getInstance().requestFavorites(null);
						if(aOnSuccess != null) {
							aOnSuccess.run();
						}
					} else {
						ToastCentered.makeText(iContext, iContext.getString(R.string.save_to_favorites_failure), Toast.LENGTH_LONG).show();

					}
				}
				
				@Override
				public void onLoad(boolean aIsLoading) {
					if(aFragment == null) return;
					
					if(aIsLoading) {
						aFragment.showLoadingDialog();
					} else {
						aFragment.hideLoadingDialog();
					}
				}
				
				@Override
				public void onFailure(Throwable error) {
					isAddToFavoritesInProgress = false;
					super.onFailure(error);
				}

				@Override
				public void onCancelled() {
					isAddToFavoritesInProgress = false;
				}
			});
		}
	}

	// ---------- AppFlags begin --------------
	
	public static boolean isOnTabletMode(Context Context) {
		// Read from a bool resource, so the value follows the resource set Android picks for the
		// device configuration.
		return Context.getResources().getBoolean(R.bool.isOnTabletMode);
	}
	
	public static boolean isPhoneScreen(Context Context){
		// Phone means "not a large tablet" as judged by Utils.isTabletLarge, which is a separate
		// test from isOnTabletMode.
		return ( Utils.isTabletLarge(Context) == false );
	}
    
    public static boolean isKindleDevice() {
    	return Utils.isKindleDevice();
    }
    
    /**
     * A keyboard is offered on every device except Kindle devices.
     */
    public static boolean shouldProvideKeyboard() {
    	return !Utils.isKindleDevice();
    }
	
    //----------------------------------------------------------------
	
	/**
	 * The minimum amount of time between shares
	 * @return true if share should work
	 */
	private static boolean checkTimeStamp() {
		// Accepts the first share, or any share at least 500 ms after the last accepted one:
		// accepted at t=1000, refused at t=1300 (300 < 500), accepted at t=1500. A refused call
		// leaves the stamp unchanged. The shareApp methods skip this check.
		if( (sTimeStamp == 0) || System.currentTimeMillis()-sTimeStamp>=SHARE_MINIMUM_INTERVAL) {
			sTimeStamp = System.currentTimeMillis();
			return true;
		}
		
		return false;
	}
	
	public static void shareText(Context context, String aText, String aPresentingTool) {
		if(checkTimeStamp() == false) return;
		CallbackManager facebookCallback;
		// The Facebook callback comes from MainActivity while its instance exists, otherwise from
		// SingleFragmentActivity.
		if(MainActivity.getInstance() != null) //We're in MainActivity
			facebookCallback = MainActivity.getFacebookCallback();
		else
			facebookCallback = SingleFragmentActivity.getFacebookCallback();
		
		new ShareUsingBottomSheet.Builder(context)
			.setGingerShareTextDialogListener(shareTextListener)
			.setText(aText)
			.setPresentingTool(aPresentingTool)
			.setFacebookCallback(facebookCallback)
			.create().show();
	}
	
	/**
	 * The share sheet gets aScreen as its presenting tool. An aScreen of "SharePhraseOfTheDay"
	 * also adds 1.0 to the phrase-of-the-day share counter.
	 */
	public static void shareText(Context context, String aText, String aPresentingTool, String aScreen, boolean aOpenGraphShare, FBGingerOpenGraphObject aOpenGraphObject) {
		if(checkTimeStamp() == false) return;
		if(aScreen.equals("SharePhraseOfTheDay")) {
			// Counted when the sheet opens, before the user picks any target.
			AppController.getInstance().getUserUsageData().onPODShare.append(1.0F);				
		}				
		
		CallbackManager facebookCallback;
		if(MainActivity.getInstance() != null) //We're in MainActivity
			facebookCallback = MainActivity.getFacebookCallback();
		else
			facebookCallback = SingleFragmentActivity.getFacebookCallback();
		
		new ShareUsingBottomSheet.Builder(context)
		.setGingerShareTextDialogListener(shareTextListener)
		.setText(aText)
		.setPresentingTool(aScreen)
		.setOpenGraph(aOpenGraphShare, aOpenGraphObject)
		.setFacebookCallback(facebookCallback)
		.create().show();
	}
	
	/**
	 * Stores the popup flag and listener in the statics read by shareAppListener, then shows the
	 * app share sheet with no throttling.
	 */
	public static Dialog shareApp(Context context,boolean aFromPopup, GingerShareTextDialogListener aGingerSharetextDialogListener, String aText, String aPresentingTool, final ShareUsingBottomSheet.DismissListener aCancelListener) {
    	sUserShareTextDialogListener = aGingerSharetextDialogListener;
    	sFromPopup = aFromPopup;
		// A non-null caller listener is passed straight to the sheet in place of shareAppListener,
		// so the tell-a-friend BI events fire only when the caller passes null.
		shareAppNotFromPopup(context, aGingerSharetextDialogListener, aText, aPresentingTool, aCancelListener);
    	
    	return null;
    }
	
	/**
	 * Uses shareAppListener, which reads whatever sFromPopup and sUserShareTextDialogListener the
	 * last six-argument call left behind.
	 */
	public static void shareApp(Context context) {		
		shareAppNotFromPopup(context, null, null, null, null);
	}
	
	private static void shareAppNotFromPopup(Context context,	
			GingerShareTextDialogListener aGingerSharetextDialogListener,
			String aText,
			String aPresentingTool,	
			final ShareUsingBottomSheet.DismissListener aOnCancelListener) {
		
		 GingerShareTextDialogListener listener = aGingerSharetextDialogListener == null ? shareAppListener : aGingerSharetextDialogListener;		
		
		// Kindle devices get their own share message resource; subject and link are the same on
		// every device.
		String msg = isKindleDevice() ? context.getString(R.string.share_app_meassege_kindle) : context.getString(R.string.share_app_meassege);
		String subject = context.getString(R.string.share_app_subject);
		String url = context.getString(R.string.share_app_url);
		
		CallbackManager facebookCallback;
		if(MainActivity.getInstance() != null) //We're in MainActivity
			facebookCallback = MainActivity.getFacebookCallback();
		else
			facebookCallback = SingleFragmentActivity.getFacebookCallback();
		
		// App-share mode: the app URL goes in as the theme URL, and Facebook receives only the
		// link.
		ShareUsingBottomSheet shareUsingBottomSheet = new ShareUsingBottomSheet.Builder(context)
		.setGingerShareTextDialogListener(listener)
		.setText(msg)
.setSubject(subject)
.setThemeUrl(url)
.setShareJustLinkToFacebook(true)
.setInShareAppMode(true)
.setFacebookCallback(facebookCallback)
.setOnCancelListener(new ShareUsingBottomSheet.DismissListener() {
	
	@Override
	public void dismissed(boolean isPositive) {
		if(aOnCancelListener != null)
			aOnCancelListener.dismissed(isPositive);
	}
})
		.create();
		
		
		shareUsingBottomSheet.show();
		// Shown as soon as the sheet opens, before the user chooses whether to share.
		ToastCentered.makeText(context, "🙏 Thank you for sharing us!", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Common path for theme and pack shares: writes the bitmap to a jpg content URI, wraps the
	 * caller's listener with BI reporting, and shows the sheet with Open Graph turned off.
	 */
	private static void shareThemeOrThemePack(Context context, String aPresentingTool ,
			String aOgAction, String aOgType, String aOgObjectId, String aOgObjectTitle, String aOgObjectDescription, 
			String aUrlPage, String aShareMsg, String aShareMsgMail, String aSubject, String aUrlPicture, Bitmap aBitmap,
			String aLocation, boolean aIsPreviouslyShared, GingerShareTextDialogListener aUserShareTextDialogListener, boolean aIsGeneratedTheme, boolean aShareJustLinkToFacebook) {
		
		// Turns the preview bitmap into a content URI the target app can read as an image
		// attachment.
		Uri uriImage = UriFromFileProvider.getInstance().getImageUriFromBitmap(context, aBitmap, "jpg", false, "GingerTheme");
		
		// Final copies taken by the listener below.
		final String presentingTool = aPresentingTool;
		final String productId = aOgObjectId;
		final String productTitle = aOgObjectTitle;
		final String location = aLocation;
		final boolean exists = aIsPreviouslyShared;
		final boolean interGenerated = aIsGeneratedTheme;
		final GingerShareTextDialogListener userListener = aUserShareTextDialogListener;
		
		GingerShareTextDialogListener internalListener = new GingerShareTextDialogListener() {
			
			@Override
			public void TextSharedViaApp(String aText, String aTool) {
				// An empty tool from the share target falls back to the presenting tool. The pack
				// type is "Theme" only for PRESENTING_TOOL_SHARE_THEME; any other tool gives
				// "Pack".
				final String tool = Utils.isEmpty(aTool) ? presentingTool : aTool;
				final String packType = tool.equals(PRESENTING_TOOL_SHARE_THEME) ? "Theme" : "Pack";
				// Generated themes use the custom-theme event, which carries no pack type and no
				// previously-shared flag.
				if(interGenerated)
					BIEvents.sendShareCustomThemeReport(productTitle, productId, aText, location);
				else
					BIEvents.sendShareThemeReport(productTitle, productId, aText, location, packType, exists);
				if(userListener != null)
					userListener.TextSharedViaApp(aText, tool);
			}
			
			@Override
			public void TextSharedViaAppLater() {
				if(userListener != null)
					userListener.TextSharedViaAppLater();

			}
		};
		CallbackManager facebookCallback;
		if(MainActivity.getInstance() != null) //We're in MainActivity
			facebookCallback = MainActivity.getFacebookCallback();
		else
			facebookCallback = SingleFragmentActivity.getFacebookCallback();
		
		ShareUsingBottomSheet shareUsingBottomSheet = new ShareUsingBottomSheet.Builder(context)
			.setGingerShareTextDialogListener(internalListener)
			.setText(aShareMsg)
			.setTextMail(aShareMsgMail)
			.setSubject(aSubject)
			.setImageUri(uriImage)
			.setImageUrl(aUrlPicture)
			.setThemeUrl(aUrlPage)
			.setPresentingTool(aPresentingTool)
			.setOpenGraph(false, null)
			.setFacebookCallback(facebookCallback)
			.setShareJustLinkToFacebook(aShareJustLinkToFacebook)
			.create()
			;
		
		shareUsingBottomSheet.show();
	}
	
	/**
	 * Shares a theme generated on the device. It has no id and no image URL, so the message is
	 * built from its name and the app URL, and Facebook gets the full content instead of only a
	 * link.
	 */
	public static void shareGeneratedTheme(Context context, String themeName, Bitmap bitmap, String location, boolean isPreviouslyShared, final GingerShareTextDialogListener aUserShareTextDialogListener) {
		if(checkTimeStamp() == false) return;
		
		final String themeUrl = context.getString(R.string.share_app_url);
		final String shareMsg = "Check out my new cool theme - " + themeName + " - " + themeUrl;
		final String shareMsgMail = shareMsg;
		// A generated theme has no theme id
		final String themeId = "";
		final String optionalTitle = context.getResources().getString(R.string.app_share_theme_or_pack_title_for_open_graph);
		final String subject = "Check out my new cool theme";
		final String imageUrl = null;
		
		
		shareThemeOrThemePack(context
				, PRESENTING_TOOL_SHARE_THEME 
				, FB_OPEN_GRAPH_ACTION_SHARE_THEME
				, FB_OPEN_GRAPH_OBJECT_SHARE_THEME
				, themeId, themeName, optionalTitle, themeUrl, shareMsg, shareMsgMail, subject, imageUrl, bitmap
				, location, isPreviouslyShared, aUserShareTextDialogListener, true, false);
	}
	
	public static void shareTheme(Context context, String themeTitle,  String themeId, String imageUrl, Bitmap bitmap, String location, boolean isPreviouslyShared, final GingerShareTextDialogListener aUserShareTextDialogListener, boolean isReward) {
		if(checkTimeStamp() == false) return;
		// The preview link is the theme id placed into the URL template. isReward switches both
		// the message and the email templates to their reward versions.
		final String themeUrl = String.format(context.getResources().getString(R.string.theme_preview_url), themeId );	
		final String shareMsg = isReward ? String.format(context.getResources().getString(R.string.app_share_theme_reward_message), themeUrl) : String.format(context.getResources().getString(R.string.app_share_theme_message), themeUrl);		
		final String shareMsgMail = isReward ? String.format(context.getResources().getString(R.string.app_share_theme_reward_message_email), themeTitle, themeUrl) : String.format(context.getResources().getString(R.string.app_share_theme_message_email), themeTitle, themeUrl);		
		final String subject = context.getResources().getString(R.string.app_share_theme_subject);
		final String optionalTitle = context.getResources().getString(R.string.app_share_theme_or_pack_title_for_open_graph);	
		shareThemeOrThemePack(context
				, PRESENTING_TOOL_SHARE_THEME 
				, FB_OPEN_GRAPH_ACTION_SHARE_THEME
				, FB_OPEN_GRAPH_OBJECT_SHARE_THEME
				, themeId, themeTitle, optionalTitle, themeUrl, shareMsg, shareMsgMail, subject, imageUrl, bitmap
				, location, isPreviouslyShared, aUserShareTextDialogListener, false, true);
	}
	
	public static void shareThemePack(Context context, String packTitle,  String packId, String imageUrl, Bitmap bitmap, String location, boolean isPreviouslyShared, final GingerShareTextDialogListener aUserShareTextDialogListener) {
		if(checkTimeStamp() == false) return;
		// Same as shareTheme but with pack templates, the pack presenting tool and the pack Open
		// Graph names.
		String themeUrl = String.format(context.getResources().getString(R.string.theme_pack_preview_url), packId );	
		String shareMsg = String.format(context.getResources().getString(R.string.app_share_theme_pack_message)	, themeUrl);		
		String shareMsgMail = String.format(context.getResources().getString(R.string.app_share_theme_pack_message_email), packTitle, themeUrl);		
		String subject = context.getResources().getString(R.string.app_share_theme_pack_subject);
		String optionalTitle = context.getResources().getString(R.string.app_share_theme_or_pack_title_for_open_graph);
		shareThemeOrThemePack(context	
				, PRESENTING_TOOL_SHARE_THEME_PACK
				, FB_OPEN_GRAPH_ACTION_SHARE_THEME_PACK
				, FB_OPEN_GRAPH_OBJECT_SHARE_THEME_PACK
				, packId, packTitle, optionalTitle, themeUrl, shareMsg, shareMsgMail, subject, imageUrl, bitmap
				, location, isPreviouslyShared, aUserShareTextDialogListener, false, true);
	}
	
	/**
	 * Copy text to clipboard, send BI and close Hub with fitting message
	 * @param aMainActivity
	 * @param aText
	 * @param aShowCopiedToast
	 * @param aLocation - not null required
	 * @param aTool - not null required
	 */
	public static void copyText(final MainActivity aMainActivity, final String aText, final boolean aShowCopiedToast, final String aLocation, final String aTool) {
									
		// Plain copy: puts the text on the clipboard with the toast flag, location and tool, and
		// leaves the activity open.
		Runnable aOnNegativeListener =  new Runnable() {
			public void run() {
				Utils.copyTextIntoClipboard(aMainActivity, aText, aShowCopiedToast, aLocation, aTool);
				
			}
		};
		
							
		// Copy and return: copies without a toast, logs a quick replace for the source app, shows
		// a pasting toast when this IME is the default, and finishes the activity so the user is
		// back in the source app.
		Runnable aOnPositiveListener = new Runnable() {
			public void run() {
				Utils.copyTextIntoClipboard(aMainActivity, aText, false, null);
				BIEvents.sendQuickReplace(aLocation, aTool, aMainActivity.getMainFragment().getHubSourceAppPackage());
				if(InputMethodUtils.isDefault(aMainActivity)) {
					int astart = aMainActivity.getMainFragment().getSourceTextSelectionStart();
					int aend =  aMainActivity.getMainFragment().getSourceTextSelectionEnd();
					String id = aMainActivity.getMainFragment().getHubSourceEditorId();
					Toast.makeText(aMainActivity, R.string.pasting_to_editor, Toast.LENGTH_SHORT).show();	
				}
				aMainActivity.finish();
			}
		};
		
		// The choice dialog appears only when another app opened the hub and this IME is the
		// default; every other case copies right away.
		final boolean isHubOpenFromOutside = aMainActivity.getMainFragment().isInHubResultMode();
		
		if(isHubOpenFromOutside && InputMethodUtils.isDefault(aMainActivity) ) {
			String hubSourceAppPackage = aMainActivity.getMainFragment().getHubSourceAppPackage();
			new CopyDialog(aMainActivity,hubSourceAppPackage).showDialog(aOnPositiveListener, aOnNegativeListener);
		}else {
			 aOnNegativeListener.run();
		}
	}

	
	/**
	 * Resets user data but keeps the editor text, then shows the keyboard prompt.
	 */
	public void onSignin() {
		resetUserDataSaveText();
		
		AppData.showEnabledKeyboard(iContext);
	}
	
	private void onSignout() {
		resetUserData();
	}
	
	private void resetUserData() {
		// Store data is cleared first, then a fresh AppData is saved so the stored copy matches
		// the reset state.
		GingerStoreManager.getInstance(iContext).clearStoreData(false);
		AppData.resetInstance();
		AppData.getInstance().save(iContext);
	}
	
	private void resetUserDataSaveText() {
		GingerStoreManager.getInstance(iContext).clearStoreData(false);
		//Saving Editor State here also, So user's text will not be cleared suddenly
		String editorLastText = AppData.getInstance().getCurrentText();
		AppData.resetInstance();
		AppData.getInstance().setCurrentText(editorLastText);
		AppData.getInstance().save(iContext);
	}

	/**
	 * Checked on each call: once AppController exists, its settings are returned and the cached
	 * default is no longer used.
	 */
	public GingerSettings getGingerSettings() {
		if(AppController.isInstanceCreated()) {
			return AppController.getInstance().getGingerSettings();
		} else {
			if(iDefaultSettings == null) {
				iDefaultSettings = new GingerSettings();
				// The default API key is "KindleStandalone" on Kindle devices and "AndroidApp" on
				// all others.
				iDefaultSettings.setApiKey(Utils.isKindleDevice() ? "KindleStandalone" : "AndroidApp");
			}
			return iDefaultSettings;
		}
	}
}
