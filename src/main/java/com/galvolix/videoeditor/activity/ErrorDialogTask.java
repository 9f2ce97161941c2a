/*
 * Runnable that VideoTrimmer posts through runOnUiThread to show an error message in a cancelable
 * alert with an OK button. ErrorClickListener and ErrorDismissListener both read its finish flag,
 * so the activity closes whether the user presses OK or cancels the dialog.
 */
package com.galvolix.videoeditor.activity;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.videoeditor.R;

class ErrorDialogTask implements Runnable {

        final VideoTrimmer owner;
        final String msg;
        final boolean finish;

        ErrorDialogTask(VideoTrimmer owner, String message, boolean finish){
            this.owner = owner;
            msg = message;
            this.finish = finish;
        }

        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner, R.style.customAlert);
            builder.setMessage(msg).setPositiveButton(owner.getString(R.string.ok), new ErrorClickListener(this))
                    .setCancelable(true);

            Dialog dialog = builder.create();
            dialog.setOnDismissListener(new ErrorDismissListener(this));
            if(!owner.isFinishing()) {
                dialog.show();
            }
        }
    }
