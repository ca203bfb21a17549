/*
 * Resolves an image's file off the main thread, then toggles the activity's image-info panel. If
 * the file exists and the panel is GONE, the panel is filled by showFileInfo and made visible. If
 * the panel is in any other state, it is hidden. A null file or a file that does not exist leaves
 * the panel unchanged.
 */
package com.miui.mipub.ui;

import android.os.AsyncTask;
import android.view.View;

import com.miui.mipub.R;
import com.miui.mipub.ui.loader.Image;

import java.io.File;

class ImageInfoTask extends AsyncTask<Void, Void, File> {
    private Image mImage = null;
    final ImageViewActivity activity;

    ImageInfoTask(ImageViewActivity activity, Image image) {
        this.activity = activity;
        this.mImage = image;
    }

    @Override
    protected File doInBackground(Void... args) {
        return resolveImageFile(args);
    }

    @Override
    protected void onPostExecute(File file) {
        showImageInfo(file);
    }

    protected File resolveImageFile(Void... args) {
        // Returns null when the activity's infoTask has been cancelled.
        if (this.activity.infoTask.isCancelled()) {
            // A null result leaves the panel untouched in showImageInfo.
            return null;
        }
        return this.activity.imageFile(this.mImage);
    }

    protected void showImageInfo(File file) {
        if (file != null && file.exists()) {
            // Looked up again on each run and stored in the activity's field.
            this.activity.imageInfoView = this.activity.findViewById(R.id.image_info);
            // 8 is View.GONE. An INVISIBLE panel does not match, so it is set to GONE rather than
            // shown.
            if (this.activity.imageInfoView.getVisibility() == 8) {
                this.activity.showFileInfo(file);
                this.activity.imageInfoView.setVisibility(View.VISIBLE);
                return;
            }
            this.activity.imageInfoView.setVisibility(View.GONE);
        }
    }
}
