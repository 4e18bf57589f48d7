/*
 * Callback base that shows a centred, long no-internet toast for any failure, leaving success
 * handling to subclasses. It keeps only the application context. If it was built with a null
 * context, failures are silently ignored.
 */
package com.evvofen.writer.app.ws;

import android.content.Context;
import android.widget.Toast;

import com.evvofen.writer.R;
import com.evvofen.writer.internal.lib.ws.GingerWSCallback;
import com.evvofen.writer.internal.utils.ToastCentered;

public abstract class GingerWSCallbackWithErrorNotifications implements GingerWSCallback {

	private Context iContext;
	
	public GingerWSCallbackWithErrorNotifications(Context aContext) {
		
		if(aContext != null) {
    		// Holding the application context keeps the callback from holding on to a
    		// shorter-lived Context such as an Activity.
    		iContext = aContext.getApplicationContext();
    	}
	}
	
	@Override
	public void onFailure(Throwable th) {
		
		if(iContext == null) {
			return;
		}

		ToastCentered.makeText(iContext, iContext.getString(R.string.toast_no_internet_connection), Toast.LENGTH_LONG).show();
	}
}
