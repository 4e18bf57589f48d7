/*
 * Opens and closes the web dialog through an IWebDialogService binder, with connection setup
 * routed through a BillingClient from the Play Billing library. bindService calls initialize,
 * which builds the client with this object as purchase listener and starts its connection. A
 * successful setup calls onServiceReady, which runs any pending open request at once. openDialog
 * calls the binder directly when one is held; otherwise it stores a retry in iOpenDialogRunnable.
 * closeDialog asks the binder to close the dialog and can drop the connection.
 */
package com.evvofen.writer.webdialog;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class WebDialogServiceConnector implements PurchasesUpdatedListener
{
	protected static final String TAG = WebDialogServiceConnector.class.getSimpleName();
	protected static final boolean DBG = false;
	
	/**
	 * Handler on the constructing thread's looper that carries the delayed retry of openDialog.
	 * Handler() throws on a thread without a looper, so the connector must be created on a thread
	 * that has one.
	 */
	private final Handler iHandler = new Handler();
	private IWebDialogService iWebDialogServiceBinder;
	private boolean iIsBound;
	private final Context iContext;
	/**
	 * Pending open request, set when openDialog finds no binder and cleared by the runnable itself
	 * when it runs.
	 */
	private Runnable iOpenDialogRunnable;
	
	public WebDialogServiceConnector(Context aContext)
	{
		iContext = aContext;
	}

	private BillingClient billingClient;
	public void initialize() {
		billingClient = BillingClient.newBuilder(iContext)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.setListener(this)
				.build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				// Only an OK setup result triggers the pending request; any other code leaves it
				// waiting for the timeout.
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					onServiceReady();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A lost billing connection drops the binder reference, so isConnected reports
				// false afterwards.
				iWebDialogServiceBinder = null;
				onServiceLost();
			}
		});
	}
	
	/**
	 * Returns true whether or not a connection results, so callers check isBound afterwards.
	 */
	private synchronized boolean bindService()
	{
		if (iIsBound)
		{
			return true;
		}

		initialize();
		return true;
	}
	
	private synchronized void unbindService()
	{
		if (iIsBound == false)
		{
			return;
		}
		
		// Detach our existing connection.
		billingClient.endConnection();
		// The bound flag and the binder are cleared after the billing connection ends, so later
		// calls start from an unbound state.
		iIsBound = false;
		iWebDialogServiceBinder = null;
	}
	
	private Context getContext()
	{
		return iContext;
	}
	
	protected void onServiceReady()
	{
		// Removes the delayed copy before running it now, so the request runs once and not again
		// at the timeout.
		if (iOpenDialogRunnable != null)
		{
			iHandler.removeCallbacks(iOpenDialogRunnable);
			iOpenDialogRunnable.run();
		}
	}
	protected void onServiceLost()
	{
	}
	
	public void prepareService()
	{
		bindService();
	}
	public interface RemoteServiceResultListener
	{
		public void onSuccess(Object aResponse);
		public void onFailure(String aFailureReason);
	}
	/**
	 * Throws at once for a null URL or window token; a null title and a null listener are allowed.
	 */
	public void openDialog(final String aUrl, final String aTitle, final IBinder aWindowToken, final long aConnectTimeout, final RemoteServiceResultListener aListener)
	{
		if (aUrl == null)
		{
			throw new NullPointerException("aUrl is null!");
		}
		
		if (aWindowToken == null)
		{
			throw new NullPointerException("aWindowToken is null!");
		}
		
		bindService();
		
		if (isBound() == false)
		{
			if (aListener != null) { aListener.onFailure("Unable to bind service"); }
			return;
		}
		
		if (isConnected() == false)
		{
			// With aConnectTimeout 3000, the retry runs after 3000 ms unless it runs earlier. If a
			// binder is held by then, it calls openDialog again with the same arguments; otherwise
			// it unbinds and reports a failure that names the timeout.
			iOpenDialogRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// Cleared first so that onServiceReady does not run the same request a second
					// time.
					iOpenDialogRunnable = null;
					if (isConnected())
					{
						openDialog(aUrl, aTitle, aWindowToken, aConnectTimeout, aListener);
					}
					else
					{
						// Could not connect in time
						unbindService();
						if (aListener != null) { aListener.onFailure("Unable to connect to service. Timeout is: " + aConnectTimeout + "ms"); }
					}
				}
			};

			// Retried on timeout, or run earlier from onServiceReady()
			iHandler.postDelayed(iOpenDialogRunnable, aConnectTimeout);
			
			return;
		}
		
		try
		{
			// On success the listener gets onSuccess with a null response. A failed IPC call
			// unbinds and reports the exception text.
			iWebDialogServiceBinder.openDialog(aUrl, aTitle, aWindowToken);
			if (aListener != null) { aListener.onSuccess(null); }
		}
		catch (Throwable aException)
		{
			unbindService();
			if (aListener != null) { aListener.onFailure("Unable to execute openDialog IPC call!\n" + "Error: " + aException.toString()); }
			return;
		}
	}
	
	private boolean isConnected()
    {
    	return iWebDialogServiceBinder != null;
    }
    private boolean isBound()
    {
    	return iIsBound;
    }
	/**
	 * Returns the service's answer, or false when not connected or when the call throws. Without
	 * both a bound flag and a binder, it unbinds no matter what aTerminateServiceAfterClose says.
	 */
	public boolean closeDialog(boolean aTerminateServiceAfterClose)
	{
		boolean result = false;
		
		boolean isBound = isBound();
		if (isBound && isConnected())
		{
			try
			{
				result = iWebDialogServiceBinder.closeDialog();
			}
			catch (Throwable aException)
			{
				// Ignored; the dialog is reported as not closed
			}
			
			if (aTerminateServiceAfterClose == true)
			{
				unbindService();
			}
		}
		else
		{
			unbindService();
		}
		return result;
	}

	/**
	 * Required by PurchasesUpdatedListener; purchase updates are ignored here.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

	}
}
