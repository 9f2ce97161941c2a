package com.galvolix.videoeditor.activity;

import android.content.DialogInterface;

/**
 * Finishes the owner on any dismissal, including the one in onStop, when finishActivity is set.
 */
class DismissListener implements DialogInterface.OnDismissListener {
    final ErrorDialog errorDialog;

    DismissListener(ErrorDialog errorDialog) {
        this.errorDialog = errorDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.errorDialog.finishActivity) {
            this.errorDialog.owner.finish();
        }
    }
}
