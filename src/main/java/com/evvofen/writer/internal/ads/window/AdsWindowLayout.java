/*
 * Builds a small window that shows battery level, charging state and estimated time left, plus an
 * optional ad slot that replaces the lower no-ads part once an ad loads. It runs in one of two
 * hosts. In an activity, it resizes the activity window and fills it through setContentView. In a
 * service, attachWindow adds the view as an overlay through the WindowManager. Both constructors
 * call prepareLayout, which binds views, wires the buttons and may start an ad request. The attach
 * callback then registers with the BatteryMonitor, runs the enter animation and may arm the
 * auto-finish timer, and the detach callback undoes this. Closing goes through finish, which
 * animates out and then calls removeWindow to tear down whichever host is in use and report how
 * long the window was open.
 */
package com.evvofen.writer.internal.ads.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.ads.AdProperties;
import com.evvofen.writer.internal.ads.AdsListenerEx;
import com.evvofen.writer.internal.ads.AdsManager;
import com.evvofen.writer.internal.ads.AdsRequestObject;
import com.evvofen.writer.internal.battery.BatteryMonitor;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;

import custom.ClippedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to battery changes and to the attach state of its own root view; these two callbacks
 * drive listener registration, animations, the timer and ad-provider cleanup.
 */
public class AdsWindowLayout implements BatteryMonitor.OnBattreyChangeListener, View.OnAttachStateChangeListener{

	private static final String TAG = AdsWindowLayout.class.getSimpleName();
    private static final boolean DBG = false;

	/**
	 * 45000 ms times 60 is 2,700,000 ms, so getAdStatus reports AdExpired 45 minutes after an ad
	 * arrives.
	 */
	private static final long AD_EXPIRATION_TIME = 45000L * 60L;
	/**
	 * getAdStatus reports a request that is still pending after 15 seconds as AdUnavailable.
	 */
	private static final long MAX_AD_REQUEST_WAIT_TIME = 15000L;

	private final Context iContext;
	/**
	 * Set only by the activity constructor; removeWindow finishes this activity when it is
	 * non-null instead of removing an overlay view.
	 */
	private Activity iActivity;
    private final View iView;
    /**
     * Set only by the service constructor; attachWindow and removeWindow use it to add and remove
     * the overlay view.
     */
    private WindowManager iManager;
    /**
     * Delay in milliseconds before the layout closes itself; startFinishTimeout arms nothing when
     * it is zero or negative.
     */
    private long autoFinishTimeout;
    /**
     * Bound to the main looper, so the posted auto-finish runnable runs on the UI thread whichever
     * thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView lblBatteryPercent;
    private TextView lblRemainTimeTitle;
    private TextView lblRemainTimeText;
    private View btnClose;
    private View btnSettings;
    private ClippedImageView imageBatteryLevel;
    private View imageBatteryChargingRipples;
    private View viewLowerNoAdsPart;
    private View adWindow;
    private View lblProvidedBy;
    private View adButton;

    /**
     * Ad lifecycle as reported by getAdStatus: AdsFree until loadAd runs, RequestingAd while
     * waiting, then AdAvailable or AdUnavailable from the listener, with timed changes to
     * AdUnavailable or AdExpired.
     */
    public enum AdStatus {
	    AdsFree, RequestingAd, AdAvailable, AdUnavailable, AdExpired;
    }
    private AdStatus adStatus = AdStatus.AdsFree;

	private AdsManager iAdsManager = null;
	private boolean iAdsOn = false;
	/**
	 * True only when this instance created the AdsManager; the detach callback clears it after
	 * calling finishProviders, so the providers are finished once.
	 */
	private boolean iFinishAdsManager;
	private long iRequestTime;
	/**
	 * Stamped on attach; removeWindow subtracts it from the current time to report the open
	 * duration.
	 */
	private long iOpenedTime;
	private long iAdRecvTime;

	/**
	 * Lets the battery clip animate only for the first level that is actually applied.
	 */
	private boolean iRunBatteryClipAnim = true;
	/**
	 * When true, the attach callback makes the view visible and starts the timer; show sets it
	 * when it is called before attachment.
	 */
	private boolean iDefaultShownState;
	/**
	 * Run from the detach callback, and only if the view was still visible at detach time.
	 */
	private Runnable onDismissLayoutListener;
	private boolean iIsAttachedToWindow;

	/**
	 * Activity-hosted variant. aContext is used for inflation and resources, and aActivity for its
	 * window, content and finishing.
	 */
	protected  AdsWindowLayout(Context aContext, Activity aActivity)
    {
        iContext = aContext;
        iActivity = aActivity;

	    // wrap the activity window around the content, without dimming behind it
	    WindowManager.LayoutParams WMLP = iActivity.getWindow().getAttributes();
	    WMLP.dimAmount =0.0f;
	    WMLP.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	    WMLP.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    iActivity.getWindow().setAttributes(WMLP);

	    // prepare views
        iView = View.inflate(aContext, R.layout.layout_ads_window, null);
	    // Registered before setContentView, so onViewAttachedToWindow fires when the activity puts
	    // the view on screen.
	    iView.addOnAttachStateChangeListener(this);
	    iActivity.setContentView(iView);

	    // init
        prepareLayout();
    }

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Service-hosted variant. The view is only inflated here and appears once attachWindow adds it
	 * to aManager.
	 */
	public AdsWindowLayout(AdsWindowService aContext, WindowManager aManager)
    {
        iContext = aContext;
        iManager = aManager;

	    iView = View.inflate(aContext, R.layout.layout_ads_window, null);
	    iView.addOnAttachStateChangeListener(this);

        prepareLayout();
    }

	/**
	 * Returns false without touching the window manager when overlay permission is missing, and
	 * also returns false when addView throws.
	 */
	public boolean attachWindow()
	{
		if (!canDrawOverOverlays()){
			Log.i(TAG, "canDrawOverOverlays returned false. Can not attach the window.");
			return false;
		}

        int lWindowWidth, lWindowHeight;
        {
            int lScreenWidth;
            int lScreenHeight;

	        boolean isVerticalScreen;
	        {
		        Point lDisplaySize = new Point();
		        iManager.getDefaultDisplay().getSize(lDisplaySize);

		        lScreenWidth = lDisplaySize.x;
		        lScreenHeight = lDisplaySize.y;

		        // The width takes the shorter screen side so the window fits in either
		        // orientation; for example, a 1080x1920 display gives 1080.
		        isVerticalScreen = lScreenWidth < lScreenHeight;
		        lWindowWidth = Math.min(lScreenWidth, lScreenHeight);
	        }
	        // On large tablets both orientations use 60 percent of that side, so 1600 becomes 960;
	        // the compound assignment truncates the double result back to int.
	        if (Utils.isTabletLarge(iContext)){
		        if (isVerticalScreen) {
			        lWindowWidth *= 0.6;
		        }
		        else {
			        // in landscape mode. width is a "screen height" now. this window is scaleable in width dimension.
			        lWindowWidth *= 0.6;
		        }
	        }
	        lWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.CENTER;
		if (Utils.isAndroidOreoAndAbove()) {
			// add this window AS SYSTEM-LEVEL window, (in order to appear above all windows).
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			// add this window AS SYSTEM-LEVEL window, (in order to appear above all windows), pre Oreo.
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
        params.width = lWindowWidth;
        params.height = lWindowHeight;
        params.alpha = 1f;
        params.packageName = iContext.getPackageName();
        params.windowAnimations = 0;
        // Not focusable, so key input stays with whatever is behind; not touch-modal, so touches
        // outside the window pass through to other windows.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.TRANSLUCENT;

        try
        {
            iManager.addView(iView, params);
            return true;
        }
        catch (Throwable err)
        {
            // A removal is attempted and any error from it is swallowed, so the method still
            // returns false.
            try
            {
                iManager.removeView(iView);
            } catch (Throwable e){}

            return false;
        }
	}

	/**
	 * Looks up views through the local findViewById on iView and sets the no-ads default: ad slot
	 * and credit hidden, fallback part shown. It then hooks up the buttons and, when ads are
	 * enabled for the ADS_WINDOW part, starts an ad request.
	 */
	private void prepareLayout()
	{
		lblBatteryPercent = (TextView) this.findViewById(R.id.lblBatteryPercent);
		lblRemainTimeTitle = (TextView) this.findViewById(R.id.lblRemainTimeTitle);
		lblRemainTimeText = (TextView) this.findViewById(R.id.lblRemainTimeText);
		imageBatteryLevel = (ClippedImageView)this.findViewById(R.id.imageBatteryLevel);
		imageBatteryChargingRipples = this.findViewById(R.id.imageBatteryChargingRipples);
		lblProvidedBy = this.findViewById(R.id.lblProvidedBy);

		adWindow = this.findViewById(R.id.adWindow);
		adWindow.setVisibility(View.GONE);
		lblProvidedBy.setVisibility(View.GONE);
		viewLowerNoAdsPart = this.findViewById(R.id.viewLowerNoAdsPart);
		viewLowerNoAdsPart.setVisibility(View.VISIBLE);
		adButton = this.findViewById(R.id.adButton);

		btnClose = this.findViewById(R.id.btnClose);
		btnSettings = this.findViewById(R.id.btnSettings);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				finish("Abort");
			}
		});
		// Uses removeWindow rather than finish, so no exit animation plays and the reported action
		// is Settings.
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// first remove the current window, then raise the settings window.
				removeWindow("Settings");
				openSettingsWindow();
			}
		});

		// init battery info
		lblBatteryPercent.setText("");
		// The ripples stay hidden until the first battery update makes them visible and starts
		// their animation.
		imageBatteryChargingRipples.setVisibility(View.INVISIBLE);

        // With ads disabled, iAdsManager stays null and iFinishAdsManager stays false, so the
        // detach callback never touches the manager.
        if (Definitions.ENABLE_ADS)
        {
            iAdsManager = new AdsManager(iContext.getApplicationContext());
	        // Uses the same ADS_WINDOW key that loadAd later requests with.
	        iAdsOn = iAdsManager.isAdsAvailableForAppPart("ADS_WINDOW");
	        iFinishAdsManager = true;
        }
        else
            iAdsOn = false;

		// ask for ads
		if (iAdsOn){
			loadAd();
		}
	}

	/**
	 * invoked on view attach after prepareLayout() was called.
	 */
	@Override
	public void onViewAttachedToWindow(View aView) {
		iIsAttachedToWindow = true;
		// Visibility is set at attach time, so a show call made before attachment takes effect
		// here.
		iView.setVisibility(iDefaultShownState ? View.VISIBLE : View.GONE);

		if (iDefaultShownState) {
			startFinishTimeout();
		}

		// The last cached reading fills the labels at once; the listener then keeps them current
		// until detach.
		updateBatteryInfo(BatteryMonitor.getInstance().getLastBatteryParams());
		BatteryMonitor.getInstance().addOnBattreyChangeListener(this);

		// start object animation
		{
			Animation bottomUp = AnimationUtils.loadAnimation(iContext, R.anim.ginger_sdk_ads_window_enter);
			iView.findViewById(R.id.parent).startAnimation(bottomUp);
		}

		iOpenedTime = System.currentTimeMillis();
	}

	@Override
	public void onViewDetachedFromWindow(View aView) {
	    // Read before any cleanup: only a view that is still visible at detach counts as
	    // dismissed, so a layout that was never shown does not run the dismiss listener.
	    boolean dismissed = aView.getVisibility() == View.VISIBLE;
		// Removes any pending auto-finish so it cannot fire after the view has left the window.
		stopFinishTimeout();
		iIsAttachedToWindow = false;
		BatteryMonitor.getInstance().removeOnBattreyChangeListener(this);
		stopRippleAnimation();
		if (dismissed && onDismissLayoutListener != null){
			onDismissLayoutListener.run();
		}

		// The flag makes this a single call, even if the view is attached and detached again.
		if (iFinishAdsManager){
			iAdsManager.finishProviders();
			iFinishAdsManager = false;
		}
	}

	@Override
	public void OnBattreyChange(BatteryMonitor.BatteryParams aBatParams) {
		updateBatteryInfo(aBatParams);
	}

	private void updateBatteryInfo(BatteryMonitor.BatteryParams aBatParams)
	{
		if (aBatParams == null)
			return;

		// update battery percent level (-1 means unknown)
		if (aBatParams.getBatteryLevel() != -1) {
			lblBatteryPercent.setText(String.format("%d", aBatParams.getBatteryLevel()));

			boolean animate = iRunBatteryClipAnim;
			int newLevel = aBatParams.getBatteryLevel();
			// While the clip animation is still running, a new level updates only the text; the
			// image takes the level from a later update.
			if (!imageBatteryLevel.isRunningAnimation())
			{
				imageBatteryLevel.setClippedPercentLevel(newLevel, animate);
				iRunBatteryClipAnim = false; // animate only the first time.
			}
		}

		// update battery current charging status
		if (imageBatteryChargingRipples.getVisibility() != View.VISIBLE) {
			imageBatteryChargingRipples.setVisibility(View.VISIBLE);
			startRippleAnimation();
		}

		// While charging, the title names AC or USB; any other charge source leaves the title
		// blank.
		if (aBatParams.isCharging())
		{
			lblRemainTimeText.setText(R.string.ads_window_estimated_battery_charging);
			if (aBatParams.isAcCharge())
				lblRemainTimeTitle.setText(R.string.ads_window_estimated_battery_ac_charge);
			else if (aBatParams.isUsbCharge())
				lblRemainTimeTitle.setText(R.string.ads_window_estimated_battery_usb_charge);
			else
				lblRemainTimeTitle.setText("");
		}
		else
		{
			// Example: 5,430,000 ms gives hours 5430000/3600000 = 1 and minutes
			// (5430000-3600000)/60000 = 30, so the text reads 1H 30 MIN; 5 minutes would be padded
			// to 05.
			if (aBatParams.getLeftBatteryTimeMS() > 0) {
				long leftMS = aBatParams.getLeftBatteryTimeMS();
				long hours = leftMS / (1000L * 60L * 60L);
				long minutes = ((leftMS - (hours * 1000L * 60 * 60)) / (1000L * 60L));

				String sHours = String.valueOf(hours);
				String sMinutes = String.valueOf(minutes);
				if (sMinutes.length() == 1)
					sMinutes = "0" + sMinutes;// add one zero to few minutes
				String sTimeString = String.format("%sH %s MIN", sHours,sMinutes);

				lblRemainTimeTitle.setText(R.string.ads_window_estimated_battery_time_left);
				lblRemainTimeText.setText(sTimeString);
			}
			else
			{
				lblRemainTimeTitle.setText(R.string.ads_window_estimated_battery_time_left);
				lblRemainTimeText.setText(R.string.ads_window_estimated_battery_time_left_unknown);
			}
		}
	}

	/**
	 * Scales from 30 to 80 percent about the view's center over 1.8 s. A fade from opaque to clear
	 * starts 0.8 s in and lasts 1 s, so both parts end together at 1.8 s.
	 */
	private void startRippleAnimation()
	{
		if (imageBatteryChargingRipples == null)
			return;

		// false means the children do not share one interpolator.
		AnimationSet lAniSet = new AnimationSet( false );
		Animation scale;
		{
			float startScale = 0.3f;
			float endScale = 0.8f;
			scale = new ScaleAnimation(startScale,endScale,startScale,endScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scale.setDuration(1800);
			lAniSet.addAnimation(scale);
		}

		Animation fade;
		{
			fade = new AlphaAnimation( 1, 0 );
			fade.setStartOffset( 800 );
			fade.setDuration( 1000 );
			lAniSet.addAnimation(fade);
		}

		scale.setRepeatCount(Animation.INFINITE);
		fade.setRepeatCount(Animation.INFINITE);
		imageBatteryChargingRipples.startAnimation(lAniSet);
	}

	/**
	 * Called on detach; clearing the animation stops the infinitely repeating ripples.
	 */
	private void stopRippleAnimation()
	{
		if (imageBatteryChargingRipples == null)
			return;
		imageBatteryChargingRipples.clearAnimation();
	}

	/**
	 * Lookups are scoped to the inflated root, so they work the same way in the activity and
	 * overlay hosts.
	 */
	private View findViewById(int aId)
	{
		View v = iView.findViewById(aId);
		return v;
	}

	/**
	 * Does nothing when ads are off. Otherwise it requests one ad into the adWindow slot, then
	 * sets the status to RequestingAd and stamps the time that getAdStatus uses for its 15-second
	 * limit.
	 */
	public void loadAd() {
		if (!iAdsOn)
			return;

		// set error and success listeners
		List<AdsRequestObject> adsRequestObjects = new ArrayList<AdsRequestObject>();
		AdsRequestObject curAdsRequestObject = new AdsRequestObject(adWindow, new AdsListenerEx() {
			// Removes the window at once, with no exit animation.
			@Override
			public void onAdClicked(View aViewGroup, AdProperties aAdProperties) {
				// remove this ads window from system.
				removeWindow("ClickOnAd");
			}

			@Override
			public void onSuccess(View aViewGroup, AdProperties aAdProperties) {
				// The receive time starts the 45-minute expiry checked by getAdStatus; the ad slot
				// and credit label then replace the fallback part.
				adStatus = AdStatus.AdAvailable;
				iAdRecvTime = System.currentTimeMillis();

				// ad available, show it and hide our app message
				aViewGroup.setVisibility(View.VISIBLE);
				lblProvidedBy.setVisibility(View.VISIBLE);
				viewLowerNoAdsPart.setVisibility(View.GONE);
			}
			@Override
			public void onError(View aViewGroup, String error) {
				// Only the status changes, so the no-ads part stays on screen.
				adStatus = AdStatus.AdUnavailable;
			}
		});

		// optimizations
		curAdsRequestObject.prefetchAdImageBeforeViewAttachToWindow = true;
		curAdsRequestObject.unmanagedBitmap = true;
		adsRequestObjects.add(curAdsRequestObject);

		// request the ads manager to get the AD for us
		int adImageSize = (int)iContext.getResources().getDimension(R.dimen.ads_window_ad_image_width);
		iAdsManager.getAd("ADS_WINDOW", adsRequestObjects, adImageSize, false);
		adStatus = AdStatus.RequestingAd;
		iRequestTime = System.currentTimeMillis();
	}

	public boolean isAttached()
	{
		// Reflects the attach and detach callbacks, so it is false before the view is added and
		// after it is removed.
		return iView != null && iIsAttachedToWindow;
	}

	public void setOnDismissLayoutListener(Runnable onDismissLayoutListener) {
		this.onDismissLayoutListener = onDismissLayoutListener;
	}

	public boolean isShown()
	{
		// View.isShown also requires every ancestor of the view to be visible.
		return isAttached() && iView.isShown();
	}

    /**
     * Plays the exit animation on the parent view and removes the window only when that animation
     * ends. If loading or starting the animation throws, removal happens immediately. aBiAction is
     * passed through to the report.
     */
    public void finish(final String aBiAction)
	{
		if (iView == null)
			return;

		try
		{
			// animate then close this layout
			View parentWnd = this.iView.findViewById(R.id.parent);
			Animation bottomDown = AnimationUtils.loadAnimation(iContext, R.anim.ginger_sdk_ads_window_exit);
			bottomDown.setAnimationListener(new ViewUtils.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// continue with the finish sequence after animation ended
					removeWindow(aBiAction);
				}
			});
			parentWnd.startAnimation(bottomDown);
		}
		catch (Throwable err)
		{
			// on start animation error. well, just close the window.
			removeWindow(aBiAction);
		}
    }

	/**
	 * An activity host is finished and a service host has its view removed, and then the open time
	 * is reported in whole seconds; for example, 12,900 ms reports 12. Any exception is logged,
	 * and the report is skipped if the removal throws first.
	 */
	private void removeWindow(String aBiAction)
	{
		if (iView == null)
			return;

		try
		{
			if (iActivity != null) // not on a service.
			{
				iActivity.finish();
			}
			else if (iManager != null) // AdsWindowLayout running on a service.
			{
				iManager.removeView(iView);
			}

			BIEvents.sendOpenAdsWindow((System.currentTimeMillis() - iOpenedTime)/1000, aBiAction);
		}
		catch (Throwable err)
		{
            Log.e(TAG, "Error on finish().", err);
		}
	}

	/**
	 * Looks up the settings activity by class name at runtime. A missing class or a failed start
	 * shows a long toast with the error instead of throwing. NEW_TASK is set because iContext is
	 * either a service or the application context, not an activity.
	 */
	private void openSettingsWindow() {
		try {

			Intent i = new Intent(iContext, Class.forName("org.pocketworkstation.pckeyboard.PrefScreenAds"));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			iContext.startActivity(i);
		} catch (Throwable th) {
			Toast.makeText(iContext, "open settings window failed.\n" + th.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before attachment, it only records the request so the attach callback can show the view and
	 * start the timer. After attachment, it does both at once.
	 */
	public void show() {
		if (!isAttached()) {
			iDefaultShownState = true;
			return;
		}

		// show this layout
		iView.setVisibility(View.VISIBLE);

		startFinishTimeout();
	}

	/**
	 * Applies from the next startFinishTimeout; a countdown that is already running keeps its old
	 * delay.
	 */
	public void setAutoFinishTimeout(long timeout) {
		autoFinishTimeout = timeout;
	}

	/**
	 * The automatic close goes through finish, so it animates out and is reported as
	 * ClosedAutomatic.
	 */
	private final Runnable iFinishRunnable = new Runnable() {
		@Override
		public void run() {
			finish("ClosedAutomatic");
		}
	};
	/**
	 * Removes the window when the finger lifts, and returns false so the event is not consumed.
	 */
	private final View.OnTouchListener iFinishOnTouchUp = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				removeWindow("ClickOnAd");
			}
			return false;
		}
	};

	/**
	 * Any pending run is cleared first, so repeated calls restart the countdown instead of queuing
	 * several finishes.
	 */
	private void startFinishTimeout() {
		if (autoFinishTimeout > 0) {
			stopFinishTimeout();
			handler.postDelayed(iFinishRunnable, autoFinishTimeout);
		}
	}

	private void stopFinishTimeout() {
		handler.removeCallbacks(iFinishRunnable);
	}

	public void setDefaultShownState(boolean aDefaultShownState) {
		iDefaultShownState = aDefaultShownState;
	}

	private boolean canDrawOverOverlays() {
		// a special permission is required to display a system-window
		return Settings.canDrawOverlays(iContext);
	}

	/**
	 * The status is aged each time it is read. For example, a request sent at t=0 reads
	 * RequestingAd up to 15,000 ms and AdUnavailable after that. An ad received at time t reads
	 * AdExpired after t+2,700,000 ms. Both checks use strict less-than, so the old state still
	 * holds exactly at the limit.
	 */
	public AdStatus getAdStatus() {

		if (adStatus == AdStatus.RequestingAd && (iRequestTime + MAX_AD_REQUEST_WAIT_TIME) < System.currentTimeMillis()){
			adStatus = AdStatus.AdUnavailable;
		}

		if (adStatus == AdStatus.AdAvailable && (iAdRecvTime + AD_EXPIRATION_TIME) < System.currentTimeMillis()){
			adStatus = AdStatus.AdExpired;
		}

		return adStatus;
	}
}
