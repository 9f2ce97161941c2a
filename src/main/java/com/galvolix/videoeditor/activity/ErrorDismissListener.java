/*
 * Closes the owning activity whenever the error dialog is dismissed, by OK or by cancelling, if
 * the ErrorDialogTask's finish flag is set.
 */
package com.galvolix.videoeditor.activity;

import android.content.DialogInterface;

class ErrorDismissListener implements DialogInterface.OnDismissListener {

    final ErrorDialogTask task;

    public ErrorDismissListener(ErrorDialogTask errorDialogTask) {
        this.task = errorDialogTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(this.task.finish){
            this.task.owner.finish();
        }
    }
}
