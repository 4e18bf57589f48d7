/*
 * Builds and shows modal dialogs from layout resources: a message box with an optional title and
 * link, a text-input box that hands its value to a listener, a two-button query box, and plain
 * AlertDialog messages. The custom boxes share one sequence: inflate the layout into a Dialog,
 * fill the labels (message text parsed as HTML), wire each button or link to dismiss the dialog
 * before running its callback, then set the window's dim, animation, token and width just before
 * show(). A non-null IBinder attaches the dialog to the window it identifies. With a null IBinder
 * the dialog is left unattached, and the message and query boxes are sized to three quarters of
 * the display width.
 */
package com.evvofen.writer.internal.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvofen.writer.internal.R;

public class GingerUXUtils {
    /**
     * Log tag for the show() failures caught below.
     */
    private final static String TAG = "GingerUXUtils";
    private static final boolean DBG = false;

    /**
     * Delegates with a null title, so the title row is hidden.
     */
    public static void showGingerDialog(final Context context,
                                        IBinder activity,
                                        String massageHTML,
                                        String buttonText,
                                        String linkText) {

        showGingerDialog(context, activity, null, massageHTML, buttonText, linkText);
    }


    /**
     * Delegates with a null callback, so OK only dismisses the box.
     */
    public static void showGingerDialog(final Context context,
                                        IBinder activity, String title,
                                        String massageHTML,
                                        String buttonText,
                                        String linkText) {
        showGingerDialog(context, activity, title, massageHTML, buttonText, linkText, null);
    }

    public static void showGingerDialog(final Context context,
                                        IBinder activity, String title,
                                        String massageHTML,
                                        String buttonText,
                                        String linkText,
                                        final Runnable onButtonClick) {
        // The views below are looked up by id, so the layout must contain lblMessage, lblTitle,
        // lblLink and btnOK.
        final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popup = inflater.inflate(R.layout.ginger_sdk_message_box, null);
        dialog.setContentView(popup);
        // Neither a touch outside nor the back key closes this box; only the OK button or the link
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // SET TEXTS
        ((TextView)popup.findViewById(R.id.lblMessage)).setText(Html.fromHtml(massageHTML));
        // When Utils.hasContent rejects the title, the row is set GONE so it takes no layout
        // space.
        if (Utils.hasContent(title)) {
            ((TextView)popup.findViewById(R.id.lblTitle)).setText(title);
            ((TextView)popup.findViewById(R.id.lblTitle)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)popup.findViewById(R.id.lblTitle)).setVisibility(View.GONE);
        }
        final TextView textView = ((TextView)popup.findViewById(R.id.lblLink));
        // The link row appears only when linkText has content; the shown text is also the link
        // target and is underlined to look clickable.
        if (Utils.hasContent(linkText)) {
            textView.setText(linkText);
            textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first closes the box even when no app can open the target.
                    dialog.dismiss();
                    String text = textView.getText().toString();
                    Intent i;
                    // Any text containing "@" is treated as a mail address and prefixed with
                    // "mailto:"; other text is parsed as a URI unchanged, with no scheme added.
                    if (text.contains("@")) {
                        i = new Intent(Intent.ACTION_VIEW);
                        Uri data = Uri.parse("mailto:" + text);
                        i.setData(data);
                    } else {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                    }
                    // The context may be one that is not an activity, and starting an activity
                    // from such a context needs FLAG_ACTIVITY_NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Launch failures, such as no app handling the URI, are swallowed because the
                    // dialog is already gone.
                    try {
                        context.startActivity(i);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } else {
            textView.setVisibility(View.GONE);
        }

        Button buttonOK = ((Button)popup.findViewById(R.id.btnOK));
        // A null buttonText keeps the label defined in the layout.
        if (buttonText != null) {
            buttonOK.setText(buttonText);
        }
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs after dismiss, so it sees this box already closed.
                dialog.dismiss();
                if (onButtonClick != null) {
                    onButtonClick.run();
                }
            }
        });

        // take care of actual dialog properties
        Window window = dialog.getWindow();
        // Dims the content behind the dialog, to half strength through dimAmount below.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.5f;
        lp.windowAnimations = R.style.PopupDialogAnimation;
        // With a token, TYPE_APPLICATION_ATTACHED_DIALOG makes the dialog a sub-window of the
        // window that token identifies, and the width is left to the theme and layout.
        boolean showAsKeyboard = activity != null;
        if (showAsKeyboard) {
            lp.token = activity;
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        } else {
            // Without a token the width is forced to 75% of the display width, truncated: a
            // 1080-pixel display gives 810. "window" is the value of Context.WINDOW_SERVICE.
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            int width = windowManager.getDefaultDisplay().getWidth(); // returns deprecated value but it suites our needs
            lp.width = (int) ((double)width * 0.75);
        }
        // Nothing set on lp takes effect until it is written back here.
        window.setAttributes(lp);

        // A failed show, for example with an invalid token, is logged and not thrown, so the
        // caller gets no signal.
        try {
            dialog.show();
        } catch (Throwable e) {
            Log.e(TAG, "GingerUXUtils Dialog Fail:", e);
        }
    }

    /**
     * @param context activity to host the Dialog
     * @param massage dialog text
     */
    public static void showDefaultDialog(Context context, String massage) {
        // A message-only AlertDialog with one button labelled by the platform's "yes" string.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        // The empty listener is enough because AlertDialog dismisses itself after a button click.
        builder.setMessage(massage).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        // Errors from create or show are logged and not thrown.
        try {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Throwable e) {
            Log.e(TAG, "GingerUXUtils Dialog Fail:", e);
        }
    }

    /**
     * @param context activity to host the Dialog
     * @param title   dialog title
     * @param massage dialog text
     */
    public static void showDefaultDialog(Context context, String title, String massage) {
        // Same as the one-argument variant, plus a title.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(title).setMessage(massage).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        try {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Throwable e) {
            Log.e(TAG, "GingerUXUtils Dialog Fail:", e);
        }
    }

    /**
     * Callback of showGingerDialogWithEditText, called only with text that Utils.hasContent
     * accepts.
     */
    public static interface GingerDialogWithEditTextEvents {
        void onGingerDialogWithEditText(String editTextValue);
    }

    /**
     * Unlike the other boxes, this one closes on the back key or an outside touch without calling
     * the listener. It also returns the Dialog so the caller can dismiss it. Title and message are
     * both parsed as HTML, and exceptions from show() reach the caller.
     */
    public static Dialog showGingerDialogWithEditText(final Context context,
                                               IBinder activity,
                                               String titleHTML,
                                               String messageHTML,
                                               String initialValue,
                                               String buttonText,
                                               final GingerDialogWithEditTextEvents listener) {
        final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popup = inflater.inflate(R.layout.ginger_sdk_message_box_with_edit_text, null);
        dialog.setContentView(popup);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        // SET TEXTS
        ((TextView)popup.findViewById(R.id.lblTitle)).setText(Html.fromHtml(titleHTML));
        ((TextView)popup.findViewById(R.id.lblMessage)).setText(Html.fromHtml(messageHTML));

        EditText editText = ((EditText)popup.findViewById(R.id.txtInput));
        editText.setText(initialValue);
        // initialValue must not be null, since its length is read here.
        editText.setSelection(initialValue.length()); // puts the selection (cursor) at the end of the string
        final EditText finalEditText = editText;

        // listen to "work done" event of the edittext
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either a hardware Enter key event or the input method's Done action;
                // empty text is ignored and the box stays open.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = v.getText().toString();
                    if (Utils.hasContent(text)) {
                        // The listener runs before dismiss, so it is called while the dialog is
                        // still showing.
                        listener.onGingerDialogWithEditText(text);
                        dialog.dismiss();
                    }
                }
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        Button buttonOK = ((Button)popup.findViewById(R.id.btnOK));
        if (buttonText != null) {
            buttonOK.setText(buttonText);
        }
        // Applies the same content check as the Done action, so both paths deliver text to the
        // listener the same way.
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = finalEditText.getText().toString();
                if (Utils.hasContent(text)) {
                    listener.onGingerDialogWithEditText(text);
                    dialog.dismiss();
                }
            }
        });


        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.5f;
        lp.windowAnimations = R.style.PopupDialogAnimation;
        boolean showAsKeyboard = activity != null;
        // Only the token case changes the window; without a token no width is set here, unlike the
        // other boxes.
        if (showAsKeyboard) {
            lp.token = activity;
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }

        window.setAttributes(lp);

        // show the soft keyboard once the dialog is visible
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utils.showKeyboard(finalEditText.getContext(), finalEditText, true);
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Yes and no each dismiss the box and then run their own optional Runnable. The back key
     * closes it without running either, and outside touches are ignored. Link and window handling
     * match the message box.
     */
    public static void showGingerDialogQuery(final Context context,
                                        IBinder activity, String title,
                                        String massageHTML,
                                        String yesText, String noText,
                                        String linkText,
                                        final Runnable onYesClick,
                                        final Runnable onNoClick) {
        final Dialog dialog = new Dialog(context, R.style.Theme_CustomDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popup = inflater.inflate(R.layout.ginger_sdk_message_box_query, null);
        dialog.setContentView(popup);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        // SET TEXTS
        ((TextView)popup.findViewById(R.id.lblMessage)).setText(Html.fromHtml(massageHTML));
        if (Utils.hasContent(title)) {
            ((TextView)popup.findViewById(R.id.lblTitle)).setText(title);
            ((TextView)popup.findViewById(R.id.lblTitle)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)popup.findViewById(R.id.lblTitle)).setVisibility(View.GONE);
        }
        final TextView textView = ((TextView)popup.findViewById(R.id.lblLink));
        if (Utils.hasContent(linkText)) {
            textView.setText(linkText);
            textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    String text = textView.getText().toString();
                    Intent i;
                    if (text.contains("@")) {
                        i = new Intent(Intent.ACTION_VIEW);
                        Uri data = Uri.parse("mailto:" + text);
                        i.setData(data);
                    } else {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(i);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } else {
            textView.setVisibility(View.GONE);
        }

        Button buttonOK = ((Button)popup.findViewById(R.id.btnOK));
        if (yesText != null) {
            buttonOK.setText(yesText);
        }
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onYesClick != null) {
                    onYesClick.run();
                }
            }
        });

        // A null noText keeps the label from the layout.
        Button buttonNo = ((Button)popup.findViewById(R.id.btnNo));
        if (noText != null) {
            buttonNo.setText(noText);
        }
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onNoClick != null) {
                    onNoClick.run();
                }
            }
        });

        // take care of actual dialog properties
        Window window = dialog.getWindow();
        // Only this box adds FLAG_ALT_FOCUSABLE_IM; for a focusable window it means the window
        // does not need to interact with the input method.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.5f;
        lp.windowAnimations = R.style.PopupDialogAnimation;
        boolean showAsKeyboard = activity != null;
        if (showAsKeyboard) {
            lp.token = activity;
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        } else {
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            int width = windowManager.getDefaultDisplay().getWidth(); // returns deprecated value but it suites our needs
            lp.width = (int) ((double)width * 0.75);
        }
        window.setAttributes(lp);

        dialog.show();
    }

}
