/*
 * Closes the activity that showed the error dialog when its OK button is pressed, but only if the
 * ErrorDialogTask was created with finish set.
 */
package com.galvolix.videoeditor.activity;

import android.content.DialogInterface;

// Handles the click on the dialog's button
class ErrorClickListener implements DialogInterface.OnClickListener {

    final ErrorDialogTask task;

    public ErrorClickListener(ErrorDialogTask errorDialogTask) {
        this.task = errorDialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(this.task.finish){
            this.task.owner.finish();
        }
    }
}
