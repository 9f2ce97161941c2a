package com.galvolix.videoeditor.activity;

import android.content.DialogInterface;

/**
 * Finishes the owner on OK when finishActivity is set. The dismissal after OK also runs DismissListener.
 */
class OkClickListener implements DialogInterface.OnClickListener {
    final ErrorDialog errorDialog;

    OkClickListener(ErrorDialog errorDialog) {
        this.errorDialog = errorDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.errorDialog.finishActivity) {
            this.errorDialog.owner.finish();
        }
    }
}
