/*
 * Runs web dialogs for other processes. Binding returns a Stub whose calls report this process's
 * id, post a request to open a WebDialog on the main thread, or close the current dialog. Only one
 * dialog is tracked, and an open request is ignored while a dialog is showing. Unbinding closes
 * the dialog and then ends the process with System.exit, while onDestroy only closes it.
 */
package com.evvofen.writer.webdialog;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

public class WebDialogService extends Service
{
	private static final String TAG = WebDialogService.class.getSimpleName();
	private static final boolean DBG = false;

    /**
     * Binder calls arrive on binder threads, so openDialog re-posts its work to iHandler and the
     * dialog is created on the thread that ran onCreate.
     */
    private final IWebDialogService.Stub mBinder = new IWebDialogService.Stub()
    {
		@Override
		public int getPid()
		{
			// Lets a client learn the pid of the process that hosts the service.
			return android.os.Process.myPid();
		}

		@Override
		public void openDialog(String aUrl, String aTitle, IBinder aWindowToken) throws RemoteException
		{
			WebDialogService.this.openWebBrowserDialog(aUrl, aTitle, aWindowToken);
		}

		@Override
		public boolean closeDialog() throws RemoteException
		{
			return WebDialogService.this.closeWebBrowserDialog();
		}
    };
    
    private WebDialog iWebBrowserDialog;
    
    private final Runnable iOnDialogDetachedFromWindowListener = new Runnable()
    {
		@Override
		public void run()
		{
			WebDialogService.this.stopService("Dialog detached from window.");
		}
    };
    
    
    
    private Handler iHandler;
    
    @Override
	public void onCreate()
	{
		super.onCreate();
		// Created in onCreate, which runs on the main thread, so the handler uses the main looper;
		// openWebBrowserDialog posts to it.
		iHandler = new Handler();
	}

	@Override
    public IBinder onBind(Intent aIntent) 
    {
        return mBinder;
    }
	@Override
	public boolean onUnbind(Intent intent)
	{
		closeWebBrowserDialog();
		
		killServiceProcess();
		
		// Returning false asks the system not to call onRebind.
		return false;
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		closeWebBrowserDialog();
	}
    
	private void openWebBrowserDialog(final String aUrl, final String aTitle, final IBinder aWindowToken)
	{
		iHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A request that arrives while a dialog is showing is dropped, and a dismissed
				// dialog is replaced by a fresh one.
				if ((iWebBrowserDialog != null) && (iWebBrowserDialog.isShowing() == true))
				{
					return;
				}
				iWebBrowserDialog = new WebDialog(WebDialogService.this);
				iWebBrowserDialog.show(aUrl, aTitle, aWindowToken, iOnDialogDetachedFromWindowListener);
			}
		});
	}

	private boolean closeWebBrowserDialog()
	{
		// Returns true only when a showing dialog was dismissed, and clears the field in both
		// cases.
		if ((iWebBrowserDialog == null) || (iWebBrowserDialog.isShowing() == false))
		{
			iWebBrowserDialog = null;
			return false;
		}
		
		iWebBrowserDialog.dismiss();
		iWebBrowserDialog = null;
		
		return true;
	}
	
	private void killServiceProcess()
	{
		System.exit(0);
	}
	
	private void stopService(String aReason)
	{
	}
}
