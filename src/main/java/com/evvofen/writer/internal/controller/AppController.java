/*
 * Keeps one process-wide controller, created by init, that holds the settings, the app context and
 * the usage data. It runs the user account lifecycle, install and upgrade detection, a
 * time-limited license file and a queue of in-app popups. Account state lives in Pref. Creating an
 * anonymous user moves it to Provisioned, registerUser moves it to Registering and then to
 * Registered on a background thread, and signoutUser falls back to the anonymous id. Web-service
 * calls report progress through setRequestingState, and popups are kept as JSON in Pref, loaded
 * lazily and saved after each change; init must run before getInstance, which throws otherwise.
 */
package com.evvofen.writer.internal.controller;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.lib.ws.GingerWS;
import com.evvofen.writer.internal.lib.ws.GingerWSCallback;
import com.evvofen.writer.internal.lib.ws.LearnsinkWS;
import com.evvofen.writer.internal.lib.ws.ResellerWS;
import com.evvofen.writer.internal.lib.ws.response.RegisterUserResult;
import com.evvofen.writer.internal.lib.ws.response.ResellResults;
import com.evvofen.writer.internal.lib.ws.response.RestCreateUserResult;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.theme.SdkThemes;
import com.evvofen.writer.internal.utils.PackageInstallInfo;
import com.evvofen.writer.internal.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppController {
	private static final String TAG = "AppController";
	private static final boolean DBG = false;
	/**
	 * Length of the trial window written into the license file: 14 days is 1,209,600,000 ms, which
	 * still fits in int arithmetic before it is widened to long.
	 */
	private static final int DAYS_ALLOWED = 14;
	/**
	 * Subdirectory of the app's files directory that holds the license file; every license helper
	 * rebuilds the same path from it.
	 */
	private static final String INNER_LICENSE_FILE_DIRECTORY = "/ginger";

    public GingerSettings getGingerSettings() {
        return iSettings;
    }

    /**
     * Pair of version codes, created only by checkForAppUpgrade when the stored last version code
     * is nonzero and differs from the current one.
     */
    public static class UpgradeInfo {
		public int oldVersionCode, newVersionCode;
		
		/**
		 * Compares only the first two decimal digits of each code: old 1205 and new 1301 give 12
		 * and 13, so the update is major, while old 1205 and new 1299 give 12 and 12, so it is
		 * not. A code with fewer than two digits makes substring throw, and the swallowed
		 * exception yields false.
		 */
		public boolean isMajorUpdate() {
			boolean res = false;
			try {
				String oldStringCode = String.valueOf(oldVersionCode);
				String oldStringVersionPartOne = oldStringCode.substring(0, 2);
				String newStringCode = String.valueOf(newVersionCode);
				String newStringVersionPartOne = newStringCode.substring(0, 2);
				
				if( Integer.parseInt(newStringVersionPartOne) > Integer.parseInt(oldStringVersionPartOne) )
					res = true;
						
			} catch (Exception e) {
			}
			
			return res;
		}
	}
	
	
	
	/**
	 * Set once by the private init; later init calls see it non-null and return early.
	 */
	private static AppController self = null;
	private final com.evvofen.writer.internal.settings.GingerSettings iSettings;


	private final Context context;
	private final String mobileUserType;
	private final boolean setPremiumAfterRegister;
	private final UpgradeInfo iAppUpgraded;
	private final UserUsageData iUserUsageData;
	/**
	 * True while an anonymous-user or registration request is in flight, as reported by the
	 * web-service callbacks and the registration thread.
	 */
	private boolean requestingUserId = false;
	/**
	 * Static but assigned by the constructor, so it stays null until init has created the
	 * instance.
	 */
	private static String appstoreSource;
	private static boolean isSuperUser = false;

	/**
	 * 86,400,000 ms is 24 hours.
	 */
	final private long UPDATE_UNS_DURATION = 86400000l;

	private long iLastUnsUpdate;

	/**
	 * Limits popups to one per write session: onFeatureUsage sets it after showing one, and
	 * onFinishWriteSession clears it.
	 */
	boolean iPopupPresentedInCurrentSession = false;
	/**
	 * Null until initPopupPresentationSession loads it; the head element is the next candidate
	 * popup, in the order stored in Pref or in the Definitions arrays.
	 */
	ArrayList<PopupPresentation> iPopupPresentionsList = null;
	private ShowPopupsHandler iShowPopupsHandler;

	private boolean iIsMainActivityAlive;
	
	private boolean iIsMainActivityStarted;

	/**
	 * Stays -1 until setLastFragmentCommand is called.
	 */
	private int iLastFragmentCommand = -1;

	/**
	 * Process-wide cache that starts true and is loaded from Pref at init; once it turns false,
	 * getShouldShowCpFTUE stops reading Pref.
	 */
	private static boolean shouldShowCpFTUE = true;

	/**
	 * Wraps the API key in fresh settings and continues through the overload that reads the store
	 * source.
	 */
	public static void init(Context context, String aApiKey) {
		GingerSettings gingerSettings = new GingerSettings();
		gingerSettings.setApiKey(aApiKey);
		init(context, gingerSettings);
	}

	/**
	 * Reads the appStoreSource entry from the application's manifest meta-data. If the package
	 * lookup fails, the source stays null, the constructor then throws IllegalArgumentException,
	 * and no controller is created.
	 */
	public static void init(Context context, GingerSettings aSettings) {

		String appStoreSource = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageItemInfo packageItemInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			appStoreSource = packageItemInfo.metaData.getString("appStoreSource");	
		} catch (PackageManager.NameNotFoundException e) {			
			Log.e("GingerBaseActivity", "unable to read appStoreSource form the app's package!");
		}
		
		init(context, aSettings, true, appStoreSource);
	}
	
	/**
	 * Returns early once an instance exists, so only the first call's settings and source take
	 * effect. Themes are set up before construction; Pref.init and the super-user check follow it,
	 * and the CpFTUE flag is loaded last.
	 */
	private static void init(Context context, GingerSettings aSettings, boolean aDisableLogAlerts, String aAppstoreSource) {		
		if (self != null) {
			return;
		}
			
		SdkThemes.init(context);
			
		self = new AppController(context, aSettings, aDisableLogAlerts, aAppstoreSource);
		Pref.init(context);
		self.setIsSuperUser();

		shouldShowCpFTUE = checkShouldShowCpFTUEFromPrefs(context);

	}

	/**
	 * Throws NullPointerException instead of returning null, so callers unsure of the init order
	 * should check isInstanceCreated first.
	 */
	public static AppController getInstance() {
		if (self == null) {
			Log.e(TAG, "AppController not initialized - did you forget to call init()?");
			throw new NullPointerException("AppController not initialized - did you forget to call init()?");
		}
		
		return self;
	}
	
	public static boolean isInstanceCreated() {
		return self != null;
	}

	/**
	 * Validates all three inputs before assigning anything, and an empty source counts as missing.
	 * The premium flag comes from a string resource and is true only for a case-insensitive
	 * "true", as Boolean.parseBoolean reads it.
	 */
	private AppController(Context context, GingerSettings aSettings, boolean aDisableLogAlerts, String aAppstoreSource) {
		if (context == null)
			throw new IllegalArgumentException("Unable to init AppController, aContext == null!"); 				
		if(Utils.isEmpty(aAppstoreSource))
			throw new IllegalArgumentException("Unable to init AppController, aAppstoreSource is null or empty!");
		if(aSettings == null)
			throw new IllegalArgumentException("Unable to init AppController, aSettings is null!");
		
		this.context = context;	
		this.iSettings = aSettings;
		appstoreSource = aAppstoreSource;
		
		String setPremium = context.getString(R.string.premium_on_register);
		setPremiumAfterRegister = Boolean.parseBoolean(setPremium);
		mobileUserType = context.getString(R.string.mobile_user_type);
		
		iUserUsageData = new UserUsageData(context);

		// Assert that the user is provisioned
		if (Utils.isEmpty(Pref.getPref().getGingerUserID())) {
			// Requests an anonymous user asynchronously with no callback, so construction does not
			// wait for the server.
			doCreateAnonymousUser((GingerWSCallback) null);
		}
		
		// Runs last because install and upgrade handling dispatches events through iUserUsageData,
		// which must already exist.
		iAppUpgraded = checkForAppUpgrade();
	}

    public boolean isUserRegistered() {
        return Pref.getPref().isUserRegistered();
    }

	/**
	 * Also true in the window after registerUser writes the Registering state and before the
	 * background thread replaces it.
	 */
	public boolean isUserRegisteredOrRegistering() {
		return isUserRegistered() || (Pref.getPref().getAppState() == Pref.AppState.Registering);
	}

    public void doFirstRun() {
        Pref.getPref().setFirstRun(false);
        Pref.getPref().savePreferences(context);
    }

	public boolean isUserProvisioned() {
		return Pref.getPref().isUserCreated();
	}
	/**
	 * A created user counts only once the state has left both Unprovisioned and Registering, so
	 * this returns false while a registration is in flight.
	 */
	public boolean isUserProvisionedOrCompleteRegister() {
		if (!Pref.getPref().isUserCreated()) {
			return false;
		} else {			
			Pref.AppState lAppState = Pref.getPref().getAppState();
			return (lAppState != Pref.AppState.Unprovisioned && lAppState != Pref.AppState.Registering);
		}
	}

	 /**
	  * Adapts a Runnable to the callback form: the Runnable runs only on success, and cancel,
	  * failure and load events are ignored.
	  */
	 private void doCreateAnonymousUser(final Runnable aOnDone) {
       doCreateAnonymousUser(new GingerWSCallback() {

           public void onSuccess(Object responseObject) {
               if (aOnDone != null) {
                   aOnDone.run();
               }
           }

           @Override
           public void onCancelled() {
           }

           @Override
           public void onFailure(Throwable error) {
           }

           @Override
           public void onLoad(boolean isLoading) {
           }
       });

    }

	/**
	 * Creates an anonymous user on the server and stores its id as the current user id.
	 */
    public void doCreateAnonymousUser(final GingerWSCallback aCallback) {
		// Sends the app version with the request. On success the returned id becomes both the
		// current id and the anonymous id and the state becomes Provisioned, all persisted before
		// the caller's callback runs; other events are passed on unchanged.
		new GingerWS(context, iSettings).createAnonymousUserAsync(Pref.getPref().getAppVersion(), new GingerWSCallback() {

            public void onSuccess(Object responseObject) {
                RestCreateUserResult userResult = (RestCreateUserResult)responseObject;
                setGingerUserId(userResult.getUserID());
                Pref.getPref().setAnonymousUserID(userResult.getUserID());
                Pref.getPref().setAppState(Pref.AppState.Provisioned);
				Pref.getPref().savePreferences(context);  
				
                if (aCallback != null) {
                	aCallback.onSuccess(responseObject);
                }
			}

            public void onFailure(Throwable error) {
            	if (aCallback != null) {
            		aCallback.onFailure(error);
            	}
            }

            public void onCancelled() {
            	if (aCallback != null) {
            		aCallback.onCancelled();
            	}
            }

            public void onLoad(boolean isLoading) {
            	// Load start and end toggle the shared flag that getRequestingState reports.
            	setRequestingState(isLoading);
            	if (aCallback != null) {
            		aCallback.onLoad(isLoading);
            	}
            }
        }
			);
	}
	
	/**
	 * Persists the email, the source and the Registering state before starting the request, so
	 * that state is already saved while the thread runs.
	 */
	public void registerUser(
			GingerSettings aSettings,
			String aEmail, String aSource, final Runnable aOnDone) {
		
		Pref.getPref().setUserEmail(aEmail);
		Pref.getPref().setRegisterSource(aSource);
		Pref.getPref().setAppState(Pref.AppState.Registering);
		Pref.getPref().savePreferences(context);
		
		doRegisterUser(aEmail, aSource, aOnDone);
	}

	/**
	 * Reads the token before the fields are cleared, because the server sign-out needs it. With no
	 * anonymous id to fall back on, the app returns to Unprovisioned and requests a new anonymous
	 * user. Otherwise it switches back to the anonymous id and, if a token existed, signs that
	 * token out on the server. Both paths end with the purchase logout and the signed-out
	 * broadcast.
	 */
	public void signoutUser() {
		String userToken = Pref.getPref().getUserToken();

		// Remembers the account being signed out before its id is cleared.
		Pref.getPref().setRecentSignedInUserID(Pref.getPref().getGingerUserID());
		Pref.getPref().setUserEmail("");
		Pref.getPref().setGingerUserID("");
		Pref.getPref().setUserToken("");	

		String anonymousUserID = Pref.getPref().getAnonymousUserID();
		if(Utils.isEmpty(anonymousUserID)) {
			Pref.getPref().setAppState(Pref.AppState.Unprovisioned);
			Pref.getPref().savePreferences(context);	
			doCreateAnonymousUser((GingerWSCallback) null);
		} else {
			Pref.getPref().setGingerUserID(anonymousUserID);
			Pref.getPref().setAppState(Pref.AppState.Provisioned);
			Pref.getPref().savePreferences(context);
			
			if(Utils.hasContent(userToken)) {
				signOut(userToken);
			}
			
		}
		PurchasesManager.onLogout(context);
		BroadcastUtils.sendUserSignedOut(context);

	}
	
	
	
	/**
	 * Runs the blocking registration on a new thread and marks a request in flight for the whole
	 * run. The new id and the Registered state are stored first, then the optional premium request
	 * and aOnDone follow. aOnDone runs on this background thread and only when registration
	 * succeeds.
	 */
	private void doRegisterUser(final String aEmail,  final String aSource, final Runnable aOnDone) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Utils.setThreadName(this);
				try {
					setRequestingState(true);
					RegisterUserResult rc = new GingerWS(context, iSettings).registerUser(aEmail, aSource, mobileUserType);
					String oldGingerWSUserId = Pref.getPref().getGingerUserID();
					Pref.getPref().setGingerUserID(rc.getUserID());
					Pref.getPref().setRecentSignedInUserID(rc.getUserID());
					Pref.getPref().setAppState(Pref.AppState.Registered);
					Pref.getPref().savePreferences(context);
					// Broadcasts user creation only when no id existed before this registration.
					sendGingerUserCreationIfNeeded(oldGingerWSUserId);

					if (setPremiumAfterRegister){	
						try {
							 // The reseller request is made at most once per saved account: a
							 // stored email skips it, and a failure is logged without undoing the
							 // registration.
							 String currentPremiumUSer = Pref.getPref().loadResellForPackageEmailAccount(context);
							 if (Utils.isEmpty(currentPremiumUSer)){
								 ResellResults res = doResellForPackage(aEmail, "a74d257b-000e-4517-89bf-a21300cbbba8");
								 Pref.getPref().saveResellForPackageEmailAccount(aEmail, context);
							 }
						} catch (Throwable t) {
							Log.e(TAG,"Requesting premium from reseller ws failure !" , t );
						}
					}
					
					if (aOnDone != null) {
						aOnDone.run();
					}
					
					// Runs after aOnDone. If it throws, the handler below sees the state is
					// already Registered and leaves it unchanged.
					new LearnsinkWS().userRegister();
					
				} catch (Throwable e) {
					// A failed registration leaves the Registering state.
					Log.e(TAG, "Registering user failed !", e);
					if (Pref.getPref().getAppState() == Pref.AppState.Registering) {
						// Falls back to Provisioned when an anonymous user exists, else to
						// Unprovisioned, so a failed attempt does not stay in Registering.
						Pref.getPref().setAppState(Pref.getPref().isUserCreated() ? Pref.AppState.Provisioned : Pref.AppState.Unprovisioned);
						Pref.getPref().savePreferences(context);
					}
				}
				// Reached after success and after a handled failure alike, clearing the flag set
				// at the start.
				setRequestingState(false);
			}
		});
		
		thread.start();
	}

	/**
	 * Sends the email and product id to ResellerWS and returns its result as is; errors propagate
	 * to the caller.
	 */
	protected ResellResults doResellForPackage(String email, String basicproductid) throws Throwable{
		ResellerWS ws = new ResellerWS() ;
		ResellResults res = ws.resell(email, basicproductid);
		boolean success = res.success;
		return res;
	}
	
	/**
	 * Returns null when this launch was a fresh install or the version code did not change.
	 */
	public UpgradeInfo isAppBeenUpgraded() {
		return iAppUpgraded;
	}

	/**
	 * Compares the current version code with the last stored one. A stored 0 means a fresh
	 * install. Any other difference, for example stored 120 and current 130, yields an UpgradeInfo
	 * of 120 and 130, sets the after-upgrade flag and fires the upgrade events. Either way the
	 * current code and name are stored, so the next launch sees no change; the first-install flag
	 * is cleared only on upgrade.
	 */
	private UpgradeInfo checkForAppUpgrade() {
		int currentVersionCode = Pref.getPref().getAppVersionCode();
		String actualVersionFromProperties = Pref.getPref().getAppVersion();
		int lastEnteredVersionCode = Pref.getPref().getLastAppVersionCode();

		PackageInstallInfo packageInfo = new PackageInstallInfo(getApplicationContext());

		UpgradeInfo info = null;
		if(lastEnteredVersionCode != currentVersionCode) {
			if(lastEnteredVersionCode == 0) {//this is the first Installation
				onAppFreshInstall(Pref.getPref().getAppVersion(), true, packageInfo);
			} else {
				info = new UpgradeInfo();
				info.oldVersionCode = lastEnteredVersionCode;
				info.newVersionCode = currentVersionCode;
				Pref.getPref().setAfterUpgrade(true);
				Pref.getPref().registerToTriggerUpgradeDialog(context, 13);
				onAppUpgrade(Pref.getPref().getLastAppVersion(), Pref.getPref().getAppVersion(), false, packageInfo);
			}
			Pref.getPref().setLastAppVersionCode(currentVersionCode);
			Pref.getPref().setLastAppVersion(actualVersionFromProperties);
			if(info != null) Pref.getPref().setIsFirstInstall(false);
			Pref.getPref().savePreferences(context);
		}
		return info;
	}

	/**
	 * Sends the install event, dispatches the installation usage event labelled with the version,
	 * routes the new user to onboarding and, when enabled in Definitions, sends an install alert
	 * with no attributes.
	 */
	private void onAppFreshInstall(String aNewVersionName, boolean aIsRollback, PackageInstallInfo packageInfo){
		BIEvents.sendInstallationEvent(context, aNewVersionName, aIsRollback, packageInfo);

		iUserUsageData.onInstallation.setEventLabel(aNewVersionName);
		iUserUsageData.onInstallation.dispatchEvent();
        Pref.getPref().shouldStartFromOnboarding(true); // New users always start from the on-boarding screen.
        Pref.getPref().savePreferences(context);

		if (Definitions.REPORT_INSTALL_AND_UPGRADE_TO_SPLUNK) {
			HashMap<String,String> reportAttributes = new HashMap<String, String>();
			SplunkAlert.getInstance().sendAlertImmediately("appInstall", reportAttributes);
		}
		iUserUsageData.onAppInstall();

	}

	/**
	 * Mirrors onAppFreshInstall for upgrades; the alert carries the previous version under the
	 * lastVersion key.
	 */
	private void onAppUpgrade(String aLastUsedVersionName, String aCurrentUsedVersionName, boolean aIsRollback, PackageInstallInfo packageInfo) {
		BIEvents.sendUpgradeEvent(context, aLastUsedVersionName, aCurrentUsedVersionName, aIsRollback, packageInfo);

		iUserUsageData.onAppUpgrade.setEventLabel(aCurrentUsedVersionName).dispatchEvent();
		iUserUsageData.OnUpgrade.setEventLabel(aCurrentUsedVersionName);
		iUserUsageData.OnUpgrade.dispatchEvent();

		if (Definitions.REPORT_INSTALL_AND_UPGRADE_TO_SPLUNK) {
			HashMap<String,String> reportAttributes = new HashMap<String, String>();
			reportAttributes.put("lastVersion", aLastUsedVersionName);
			SplunkAlert.getInstance().sendAlertImmediately("appUpgrade", reportAttributes);
		}
		iUserUsageData.onAppUpgeade();
	}

	/**
	 * True until the rephrase intro has been clicked at least once.
	 */
	public boolean enableRephraseFTUE() {
		int rephraseFTUEClickedCount = Pref.getPref().getRephraseFTUEClickedCount();
		return rephraseFTUEClickedCount < 1;
	}
	
	/**
	 * Replaces each space in the store source with an underscore, so "my store" becomes
	 * "my_store"; it needs init to have set the source first.
	 */
	public String getAffilateId() {
		return appstoreSource.replace(' ', '_');
	}
	
	public String getAppstoreSource() {
		return appstoreSource;
	}
	
	/**
	 * Returns false when the license resource is "no" or "false". Otherwise a present, unexpired
	 * license file returns false, while an expired one is deleted and premium is required. With no
	 * file, the first call writes a new trial file and returns false; once Pref records that a
	 * file was written, a missing file returns true.
	 */
	public boolean shouldGoPremium() {
		String shouldUseLicense = context.getResources().getString(R.string.ginger_sdk_use_license);
		
		if (shouldUseLicense.equals("no") || shouldUseLicense.equals("false")) {
			return false;
		}
		
		if (licenseFileExists()) {
			if (licenseFileIsValid()) {
				return false;
			} else {
				eraseLicenseFile();
			}
		} else {
			if (!Pref.getPref().isLicenseFileWritten()) {
				createLicenseFile();
				Pref.getPref().setIsLicenseFileWritten(true);

				return false;
			}
		}
		
		return true;
	}
	
	private void eraseLicenseFile() {
		File filesDir = context.getFilesDir();
		String licenseFileName = context.getResources().getString(R.string.license_file_name);
		File clientFilesDir = new File(filesDir.getAbsolutePath() + INNER_LICENSE_FILE_DIRECTORY );
		File licenseFile = new File(clientFilesDir, licenseFileName);
		licenseFile.delete();
	}
	
	private void createLicenseFile() {
		File filesDir = context.getFilesDir();
		File clientFilesDir = new File(filesDir.getAbsolutePath() + INNER_LICENSE_FILE_DIRECTORY );
		clientFilesDir.mkdirs();
		String licenseFileName = context.getResources().getString(R.string.license_file_name);
		File licenseFile = new File(clientFilesDir, licenseFileName);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(licenseFile);
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// Sets the expiry to now plus DAYS_ALLOWED days, for example now + 1,209,600,000 ms
			// for 14 days.
			long endTime = currentTime + DAYS_ALLOWED*24*60*60*1000;
			// Stored as 8 big-endian bytes, which matches the big-endian read in
			// licenseFileIsValid.
			byte[] endTimeInBytes = longToByteArray(endTime);
			try {
				fos.write(endTimeInBytes);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Reads the first 8 bytes as a long, big-endian by default or little-endian on request; an
	 * array shorter than 8 bytes makes ByteBuffer throw BufferUnderflowException.
	 */
	public static long byteArrayToLong(byte[] bArray, boolean aIsLittleEndian) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(bArray);
		if (aIsLittleEndian) {
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}

		return byteBuffer.getLong();
	}

	/**
	 * Writes the long in ByteBuffer's default big-endian order, so 1 becomes seven zero bytes
	 * followed by 0x01.
	 */
	public static byte[] longToByteArray(long l) {
		byte[] result = new byte[8];
		ByteBuffer.wrap(result).asLongBuffer().put(l);
		return result;
	}
	
	/**
	 * A missing file leaves endTime at 0, so the check returns false; otherwise the file is valid
	 * strictly before its stored expiry time.
	 */
	private boolean licenseFileIsValid() {
		File filesDir = context.getFilesDir();
		File clientFilesDir = new File(filesDir.getAbsolutePath() + INNER_LICENSE_FILE_DIRECTORY );
		String licenseFileName = context.getResources().getString(R.string.license_file_name);
		File licenseFile = new File(clientFilesDir, licenseFileName);
		FileInputStream fis;
		long endTime = 0;
		try {
			fis = new FileInputStream(licenseFile);
			byte[] dateInBytes = new byte[8];
			try {
				fis.read(dateInBytes);
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			endTime = byteArrayToLong(dateInBytes, false);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (Calendar.getInstance().getTimeInMillis() < endTime) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the same path as the other license helpers, here by joining strings.
	 */
	private boolean licenseFileExists() {
		File filesDir = context.getFilesDir();
		String licenseFileName = context.getResources().getString(R.string.license_file_name);
		File licenseFile = new File(filesDir.getAbsolutePath() + INNER_LICENSE_FILE_DIRECTORY + "/" + licenseFileName);
		return licenseFile.exists();
	}
	
	/**
	 * Sign-in is required only when the mandatory-registration resource parses as true and no user
	 * is signed in.
	 */
	public boolean shouldSignin() {
		String shouldSignin = context.getString(R.string.enable_mandatory_registration);
		
		return Boolean.parseBoolean(shouldSignin) && !Pref.getPref().isUserSignedIn();
	}

	private synchronized void setRequestingState(boolean isRequesting) {
		requestingUserId = isRequesting;
	}

	public boolean getRequestingState() {
		return requestingUserId;
	}
	
	private void signOut(String aUserToken) {
		new GingerWS(context, iSettings).signOutAsync(aUserToken, new GingerWSCallback() {
			@Override
			public void onSuccess(Object responseObject) {
				// do nothing
			}
			
			@Override
			public void onLoad(boolean isLoading) {
			}
			
			@Override
			public void onFailure(Throwable error) {
				Log.w(TAG, "Error while signing out !", error);
			}
			
			@Override
			public void onCancelled() {
			}
		});
	}

	/**
	 * Counts each feature use and saves the count before any popup logic, so the count grows even
	 * if popups cannot load. Only the head of the list is checked: once the new count reaches its
	 * positive showAfter, the popup is shown if none appeared this session, else every threshold
	 * is deferred. For example, with head showAfter 5, a count of 5 and a popup already shown, the
	 * head moves to 6 and is checked again on the next use.
	 */
	public void onFeatureUsage() {
		int iFeatureUsageCount = Pref.getPref().getFeatureUsageCount();
		Pref.getPref().setFeatureUsageCount(++iFeatureUsageCount);
		Pref.getPref().saveFeatureUsageCount(context);
		
		if(!initPopupPresentationSession())
			return;
		
		if(iPopupPresentionsList.size() == 0)
			return;
		
		final PopupPresentation nextPopup = iPopupPresentionsList.get(0);
		// A showAfter of 0 or less keeps the head from ever being shown here.
		if( nextPopup.showAfter > 0 && iFeatureUsageCount >= nextPopup .showAfter ) {
			if( iPopupPresentedInCurrentSession == false ) {
				// A shown popup leaves the list; a refused one is deferred the same way as a
				// second popup in one session.
				if( presentPopupWithType( nextPopup.popupType ) == true ) {
					iPopupPresentedInCurrentSession  = true;
					removeFirstItemInStack();
				} else {
					// the popup could not be presented now...
					deferPresentation();
				}
				
			} else {
				deferPresentation();
			}
		}
		
		savePopupPresentationSession();
	}
	
	public void onRateUsPopupApproved() {
		removePopupOfType(1); // rate-us popup
	}
	
	public void onShareAppPopupApproved() {
		removePopupOfType(0); // share-app popup
	}
	
	/**
	 * Writes the list as JSON indented three spaces per level. If the list was never loaded or
	 * serialization fails, an empty string is stored, and the next load rebuilds the defaults.
	 */
	private void savePopupPresentationSession() {
		String prsntDataForSaving = "";
		if(iPopupPresentionsList != null)
			try {
				JSONArray jsonArray = new JSONArray();
				for (PopupPresentation currP : iPopupPresentionsList) {
					jsonArray.put(currP.toJSONObject());
				}
				prsntDataForSaving = jsonArray.toString(3);
			} catch (Throwable t) {
				Log.w(TAG, "Unable to save PopupPresentationSession !", t);
			}
		Pref.getPref().setPopupPresentationData(prsntDataForSaving);
		Pref.getPref().savePreferences(context);
	}

	/**
	 * Raises every threshold by one, which keeps the gaps between them and their order.
	 */
	private void deferPresentation() {
		for (PopupPresentation p : iPopupPresentionsList) {
			p.showAfter++;
		}
	}
	
	public void setShowPopupsHandler(ShowPopupsHandler aPopupHandler) {
		iShowPopupsHandler = aPopupHandler;
		
		
	}
	
	/**
	 * Shows nothing without a handler. Type 1 reports success without calling the handler, type 0
	 * asks the handler, and any other type fails.
	 */
	private boolean presentPopupWithType(int aPopupType) {
		if(iShowPopupsHandler == null)
			return false;
		else {
			if(aPopupType == 1) // rate-us popup
				return true;
			else if(aPopupType == 0) // share-app popup
				return iShowPopupsHandler.onShowShareAppPopup();
		}
		return false;
		
	}
	
	private void removeFirstItemInStack() {
		if(iPopupPresentionsList != null && iPopupPresentionsList.size() > 0)
			iPopupPresentionsList.remove(0);
	}

	/**
	 * Removes every entry of the type. Decrementing i after a removal re-checks the element that
	 * moved into that slot, so adjacent matches are not skipped.
	 */
	private void removePopupOfType(int aPopupType) {
		if(initPopupPresentationSession() == false)
			return;
		
		for (int i = 0; i < iPopupPresentionsList.size(); i++) {
			PopupPresentation p = iPopupPresentionsList.get(i);
			if( p.popupType == aPopupType ) {
				iPopupPresentionsList.remove(i);
				i--;
			}
		}
			
		savePopupPresentationSession();
	}
	
	/**
	 * One queued popup: its type and the feature-usage count at which it becomes due; the JSON
	 * keys match in both conversions.
	 */
	private class PopupPresentation {
		int showAfter;
		int popupType;

		public PopupPresentation(int aShowAfter, int aPopupType) {
			showAfter = aShowAfter;
			popupType = aPopupType;
		}

		public PopupPresentation(JSONObject aJson) throws JSONException {
			showAfter = aJson.getInt("showAfter");
			popupType = aJson.getInt("popupType");
		}

		public JSONObject toJSONObject() throws JSONException {
			JSONObject json = new JSONObject();
			
			json.put("showAfter", showAfter);
			json.put("popupType", popupType);
			
			return json;
		}
	}

	/**
	 * Loads the list once and reuses it after that. Stored JSON is parsed in order, and an
	 * unparseable array is logged and returns false. With no stored data, defaults come from the
	 * parallel Definitions arrays index by index, so ShowAfter must be at least as long as
	 * PopupTypes.
	 */
	private boolean initPopupPresentationSession() {
		if (iPopupPresentionsList != null)
			return true;
		
		String prsntData = Pref.getPref().getPopupPresentationData();
		if (Utils.hasContent(prsntData)) {
			try {
				JSONArray jsonArray = new JSONArray(prsntData);
				
				iPopupPresentionsList = new ArrayList<PopupPresentation>();
				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(j);
					iPopupPresentionsList.add(new PopupPresentation(jsonObject));
				}
			} catch (JSONException e) {
				Log.e(TAG, "Unable to read PopupPresentationData into JSONArray()\nData: " + prsntData, e);
				return false;
			}
		} else { // no data available yet, create new array, based on default values
			iPopupPresentionsList = new ArrayList<PopupPresentation>();
			for (int i = 0; i < Definitions.PopupTypes.length; i++) {
				iPopupPresentionsList.add(new PopupPresentation(Definitions.ShowAfter[i], Definitions.PopupTypes[i]));
			}
		}
		
		return true;
		
	}

	/**
	 * Only a session that ended other than by the user allows popups again; usage data is saved in
	 * both cases.
	 */
	public void onFinishWriteSession(boolean iExitingByUser) {
		if(iExitingByUser == false)
			iPopupPresentedInCurrentSession = false;
		
		iUserUsageData.save();
	}

	public boolean isTablet() {
		return  Utils.isTabletLarge(context);
	}


	public String getPackageName() {
		return context.getPackageName();
	}

	/**
	 * The new id must be non-null, since equals is called on it. Pref is updated only when the id
	 * changes and is not saved here, and the creation broadcast fires only when the previous id
	 * was empty and the new one is not.
	 */
	public void setGingerUserId(String aNewGingerUserID) {
		String oldGingerUserID = Pref.getPref().getGingerUserID();
		if(!aNewGingerUserID.equals(oldGingerUserID)) {
			Pref.getPref().setGingerUserID(aNewGingerUserID);
			Pref.getPref().setRecentSignedInUserID(aNewGingerUserID);
		}

		sendGingerUserCreationIfNeeded(oldGingerUserID);
	}

	private void sendGingerUserCreationIfNeeded(String oldGingerWSUserId) {
		if(Utils.isEmpty(oldGingerWSUserId) && Utils.hasContent(Pref.getPref().getGingerUserID())) {
			BroadcastUtils.sendGingerUserCreation(context);
		}
	}

	public Context getApplicationContext() {
		return context.getApplicationContext();
	}

	public UserUsageData getUserUsageData() {
		return iUserUsageData;
	}

	/**
	 * Sets the flag for one fixed account email while that user is signed in, or else for one
	 * fixed package name; init calls it after Pref.init.
	 */
	public void setIsSuperUser() {
		isSuperUser = Pref.getPref().getUserEmail().equals("test.account@example.com") && Pref.getPref().isUserSignedIn();
		if(isSuperUser == false) {
			isSuperUser = context.getPackageName().equals("org.pocketworkstation.pckeyboard");
		}
	}

	public void setIsSuperUser(boolean toSet) {
		isSuperUser = toSet;
	}

	public boolean getIsSuperUser() {
		return isSuperUser;
	}

	private static boolean checkShouldShowCpFTUEFromPrefs(Context aContext) {
		return Pref.getPref().getShouldShowCpFTUE(aContext);
	}

	/**
	 * While the cached flag is true, each call reads Pref again; once Pref reports false, the
	 * cache stays false for the rest of the process.
	 */
	public boolean getShouldShowCpFTUE(Context aContext) {
		if(shouldShowCpFTUE) {
			shouldShowCpFTUE = checkShouldShowCpFTUEFromPrefs(aContext);
			return shouldShowCpFTUE;
		}
		else
			return false;
	}

	private static boolean didOverShowedCpFTUE = false;

	/**
	 * Counts down a stored budget. With 2 stored, the first call stores 1 and the second stores 0,
	 * and both return false. The third sees 0, caches true and from then on returns true without
	 * reading Pref.
	 */
	public boolean getDidOverShowedCpFTUE(Context aContext) {
		if(didOverShowedCpFTUE)
			return true;

		int didOverShowCount = Pref.getPref().getDidOverShowedCpFTUE(aContext);
		if(didOverShowCount < 1) {
			didOverShowedCpFTUE = true;
			return didOverShowedCpFTUE;
		}
		else {
			didOverShowCount--;
			Pref.getPref().setDidOverShowedCpFTUE(aContext, didOverShowCount);
			return false;
		}
	}

	public boolean isMainActivityAlive() {
		return iIsMainActivityAlive;
	}

	public void setIsMainActivityAlive(boolean iIsMainActivityAlive) {
		this.iIsMainActivityAlive = iIsMainActivityAlive;
	}

	public boolean isMainActivityStarted() {
		return iIsMainActivityStarted;
	}

	public void setIsMainActivityStarted(boolean iIsMainActivityStarted) {
		this.iIsMainActivityStarted = iIsMainActivityStarted;
	}

	public void setLastFragmentCommand(int lastFragmentCommand) {
		this.iLastFragmentCommand = lastFragmentCommand;
	}

	public int getLastFragmentCommand() {
		return iLastFragmentCommand;
	}	
	
	/**
	 * Puts the user token into the template and appends a media value chosen by a device check in
	 * Utils; after signoutUser the token, and so that path segment, is empty.
	 */
	public String getPersonalDictionaryUrl() {
		
		String url = "https://www.writer-app.example/PersonalDictionary/<token>/?media=".replace("<token>", Pref.getPref().getUserToken());
		
		return url + (Utils.isKindleDevice() ? ("kindle") : ("android"));
	}
}
