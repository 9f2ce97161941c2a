package com.galvolix.videoeditor.activity;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.videoeditor.R;

/**
 * Shows one error dialog on the owner and replaces any earlier one. When finishActivity is true, both
 * OK and any dismissal finish the owner.
 */
class ErrorDialog implements Runnable {
    final boolean finishActivity;
    final AudioExtractor owner;
    final String message;

    ErrorDialog(AudioExtractor owner, String message, boolean finishActivity) {
        this.owner = owner;
        this.message = message;
        this.finishActivity = finishActivity;
    }

    @Override
    public void run() {
        if (this.owner.alertDialog != null) {
            // Replacing the dialog is no dismissal by the user, so it does not finish the owner.
            this.owner.alertDialog.setOnDismissListener(null);
            this.owner.alertDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.owner, R.style.customAlert);
        builder.setMessage(this.message).setPositiveButton(this.owner.getString(android.R.string.ok), new OkClickListener(this)).setCancelable(true);
        this.owner.alertDialog = builder.create();
        this.owner.alertDialog.setOnDismissListener(new DismissListener(this));
        // A finishing activity cannot show a window, so showing is skipped then.
        if (!this.owner.isFinishing()) {
            this.owner.alertDialog.show();
        }
    }
}
