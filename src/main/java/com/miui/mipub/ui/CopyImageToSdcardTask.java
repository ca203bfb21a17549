/*
 * Copies an image's file to external storage off the main thread, then reports the outcome in an
 * alert. doInBackground resolves the file through the activity and passes it to
 * MxMessageUtils.saveAttachmentToDisk. The String that call returns is fed to onPostExecute, where
 * a non-null value fills the success message and null shows the failure message.
 */
package com.miui.mipub.ui;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.miui.mipub.R;
import com.miui.mipub.ui.loader.Image;
import com.miui.mipub.util.MxMessageUtils;

import java.io.File;

class CopyImageToSdcardTask extends AsyncTask<Void, Void, String> {
    private Image mImage = null;
    final ImageViewActivity activity;

    CopyImageToSdcardTask(ImageViewActivity activity, Image image) {
        this.activity = activity;
        this.mImage = image;
    }

    @Override
    protected String doInBackground(Void... args) {
        return copyImage(args);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    protected String copyImage(Void... args) {
        // Returns null when the activity's copyTask has been cancelled.
        if (this.activity.copyTask.isCancelled()) {
            // Cancellation, a null file and a file that does not exist all end as null, and each
            // shows the failure message.
            return null;
        }
        File file = this.activity.imageFile(this.mImage);
        if (file == null || !file.exists()) {
            return null;
        }
        return MxMessageUtils.saveAttachmentToDisk(this.activity, file);
    }

    /**
     * Runs on the main thread through onPostExecute, so building and showing the dialog here is
     * allowed.
     */
    protected void showResult(String result) {
        AlertDialog.Builder title = new AlertDialog.Builder(this.activity).setTitle(R.string.copy_to_sdcard);
        title.setPositiveButton(android.R.string.ok, null);
        title.setIconAttribute(android.R.attr.alertDialogIcon);
        if (result != null) {
            // result is inserted as the format argument of the success string.
            title.setMessage(this.activity.getString(R.string.copy_to_sdcard_success, result));
        } else {
            title.setMessage(R.string.copy_to_sdcard_fail);
        }
        title.show();
    }
}
