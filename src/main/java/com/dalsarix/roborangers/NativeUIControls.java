/*
 * Shows dialogs over an activity: an indeterminate spinner while updating, and a non-cancelable
 * update notice whose OK button asks the renderer to call a named javascript function on the page.
 */
package com.dalsarix.roborangers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class NativeUIControls {

    private Activity ctx;
    private NativeRenderer renderer;

    private ProgressDialog updatingDialog;
    private AlertDialog alertDialog;

    public NativeUIControls(Activity ctx, NativeRenderer renderer) {
        this.ctx = ctx;
        this.renderer = renderer;
        this.updatingDialog = null;
        this.alertDialog = null;
    }

    public void showLoadingIndicator() {
        // Each call replaces the stored reference, so hideLoadingIndicator dismisses only the
        // newest spinner.
        updatingDialog = ProgressDialog.show(ctx, "", "Updating. Please wait...", true);
    }

    /**
     * Requires a prior showLoadingIndicator; the field is null until then.
     */
    public void hideLoadingIndicator() {
        updatingDialog.dismiss();
    }

    public void showUpdateAvailableMessage(final String fnName) {

        // Built once and reused, so the OK button keeps the callback name from the first call;
        // names passed later are ignored.
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("Update")
                .setMessage("An update is available! Please update to the latest version to play " +
                    "online.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        renderer.sendJavascriptCallback(fnName);
                    }
                });
            alertDialog = builder.create();
        }
        alertDialog.show();
    }

}
