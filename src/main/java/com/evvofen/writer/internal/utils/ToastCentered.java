/*
 * Keeps one shared toast, centred on screen and built from the application context of any context
 * passed in. Both makeText overloads follow the same path. If a toast exists for the same
 * application context, only its text changes and it is returned at once. Otherwise a new toast is
 * made, its view's focus listener is cleared and it gets centre gravity. The toast and its context
 * sit in static fields shared by every caller.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Shows toasts centered on the screen.<br>
 * Pass your context to the method, this class will use the Application<br>
 * context and reuse the current {@link Toast} while that context stays the same.
 *
 */
public class ToastCentered {
//  current toast    
  static Toast sCurrentToast;
  private static WeakReference<Context> sContext;
  
  public static Toast makeText(Context context, CharSequence text, int duration) {
    // Activities of one app return the same application context, so callers on different screens
    // end up reusing one toast.
    context = context.getApplicationContext();
    initWeakRefContext(context);
    if (sCurrentToast==null) {
      sContext = new WeakReference<Context>(context);
      sCurrentToast = Toast.makeText(context, text, duration);
    } else {
      if (context.equals(sContext.get())) {
        // On reuse the duration argument is not applied; the toast keeps the duration and centre
        // gravity it was made with.
        sCurrentToast.setText(text);
        return sCurrentToast;
      } else {
        sContext = new WeakReference<Context>(context);
        sCurrentToast = Toast.makeText(context, text, duration);
      }
    }
    setUpToast();
    return sCurrentToast;
  }

  public static Toast makeText(Context context, int resId, int duration) {
    context = context.getApplicationContext();
    initWeakRefContext(context);
    if (sCurrentToast==null) {
      sContext = new WeakReference<Context>(context);
      sCurrentToast = Toast.makeText(context, resId, duration);
    } else {
      if (context.equals(sContext.get())) {
        sCurrentToast.setText(resId);
        return sCurrentToast;
      } else {
        sContext = new WeakReference<Context>(context);
        sCurrentToast = Toast.makeText(context, resId, duration);
      }
    }
    setUpToast();
    return sCurrentToast;
  }
  
  private static void initWeakRefContext(Context context) {
    if (sContext==null) {
      sContext = new WeakReference<Context>(context);
    }
  }

  private static void setUpToast() {
    View view = sCurrentToast.getView();
    if (view != null) {
      view.setOnFocusChangeListener(null);
      sCurrentToast.setView(view);
    }
    setItCentered(sCurrentToast);
  }

  private static void setItCentered(Toast toast) {
    toast.setGravity(Gravity.CENTER, 0, 0);
  }
}
