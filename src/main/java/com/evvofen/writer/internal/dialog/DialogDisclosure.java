/*
 * Confirmation DialogFragment built as an AlertDialog. newInstance puts the sign-in type in the
 * arguments bundle, which survives re-creation, and keeps the listener only in a field, which does
 * not; onCreateDialog restores the listener from the activity when it can. The message names the
 * data source from the type, and the Agree button passes that same type back.
 */
package com.evvofen.writer.internal.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * The data disclosure shown before a sign-in. Agree hands the sign-in type ("FACEBOOK", "GOOGLE",
 * "MAIL") to the listener; Decline only closes the dialog.
 */
public class DialogDisclosure extends DialogFragment {

    public interface DialogDisclosureListener {
        void onDialogDisclosureAgree(String type);
    }

    private static final String ARG_TYPE = "type";

    private DialogDisclosureListener iListener;

    public static DialogDisclosure newInstance(DialogDisclosureListener listener, String type) {
        DialogDisclosure dialog = new DialogDisclosure();
        // Not saved in the arguments, so a fragment re-created by the system starts with this
        // field null.
        dialog.iListener = listener;
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String type = getArguments().getString(ARG_TYPE);
        // After a re-creation only the hosting activity can be the listener.
        if (iListener == null && getActivity() instanceof DialogDisclosureListener) {
            iListener = (DialogDisclosureListener) getActivity();
        }
        // Any type other than FACEBOOK or GOOGLE, for example MAIL, uses the form wording.
        String source = "FACEBOOK".equals(type) ? "your Facebook profile"
                : "GOOGLE".equals(type) ? "your Google account" : "the form you fill in";
        return new AlertDialog.Builder(getActivity())
                .setTitle("Before you sign in")
                .setMessage("To sign in, Writer uses your name and email address from " + source
                        + " to create your account and keep your saved texts and settings. Do you agree?")
                .setPositiveButton("Agree", (d, which) -> {
                    // The listener can still be null when the activity does not implement the
                    // interface; Agree then only closes the dialog.
                    if (iListener != null) {
                        iListener.onDialogDisclosureAgree(type);
                    }
                })
                .setNegativeButton("Decline", null)
                .create();
    }
}
