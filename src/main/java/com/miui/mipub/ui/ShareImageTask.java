/*
 * Background task that resolves the image's local file off the UI thread. It then opens a system
 * chooser to share that file as an image stream, or does nothing when no file exists.
 */
package com.miui.mipub.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.miui.mipub.R;
import com.miui.mipub.ui.loader.Image;

import java.io.File;

class ShareImageTask extends AsyncTask<Void, Void, File> {
    private Image mImage = null;
    final ImageViewActivity activity;

    ShareImageTask(ImageViewActivity activity, Image img) {
        this.activity = activity;
        mImage = img;
    }

    /**
     * resolve the local file of the image to share
     */
    protected File decodeShareFile(Void... unused) {
        // This checks the task stored on the activity. When that task is cancelled, the result is
        // null and shareFile does nothing.
        if (activity.shareTask.isCancelled()) {
            return null;
        }
        return activity.imageFile(mImage);
    }

    /**
     * launch share intent
     */
    protected void shareFile(File file) {
        // A null or missing file means no chooser is shown.
        if (file == null || !file.exists()) return;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(null, "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(
                Intent.createChooser(intent,
                        activity.getResources().getText(R.string.share_img)));
    }

    /**
     * resolve the file in background
     */
    @Override
    protected File doInBackground(Void... objects) {
        return decodeShareFile(objects);
    }

    @Override
    protected void onPostExecute(File result) {
        shareFile(result);
    }
}
