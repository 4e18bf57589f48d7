/*
 * Builds the first-run dialog that explains rephrasing from a layout. Its single button dismisses
 * the dialog, records in preferences that the user confirmed it, and saves the preferences at once
 * so the choice lasts across restarts. The caller must show the returned dialog itself.
 */
package com.evvofen.writer.internal.view.rephrase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.ui.TextViewRoboto;

public class RephraseFTUEDialog {


    public static Dialog build(final Context aContext) {
        AlertDialog.Builder bld = new AlertDialog.Builder(aContext);
        View dialogView = LayoutInflater.from(aContext).inflate(R.layout.rephrase_ftue_dialog_layout, null);
        bld.setView(dialogView);
        final Dialog dialog = bld.create();

        // The view held in retry is the btnGotIt button; the flag is saved with the context passed
        // to build.
        TextViewRoboto retry = (TextViewRoboto) dialogView.findViewById(R.id.btnGotIt);
        retry.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Pref.getPref().setConfirmedFTUERephraseDialog(true);
                Pref.getPref().savePreferences(aContext);
            }
        });
        return dialog;
    }

}
