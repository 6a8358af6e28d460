/*
 * Wraps a cancelable AlertDialog with a title, a message and a single cancel button, built on the
 * application's top activity.
 */
package com.altero.pugpig.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;

public class AlertView implements DialogInterface.OnClickListener {

    private AlertDialog dialog;

    /**
     * When there is no top activity, no dialog is built and show() does nothing.
     */
    public AlertView(String title, String message, Object delegate, String cancelButtonTitle, String... otherButtonTitles) {
        Context context = Application.topActivity();
        if (context != null) {
            AlertDialog.Builder db = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setCancelable(true)
                    .setMessage(message)
                    .setNegativeButton(cancelButtonTitle, this);
            dialog = db.create();
        }
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Implemented to conform to DialogInterface.OnClickListener
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The cancel button is the only button, and pressing it cancels the dialog.
        dialogInterface.cancel();
    }

}
