/*
 * Fetches a yellow-page entry off the main thread and acts on the activity according to the result
 * code. fetchYellowPage returns 1 for a found page, 0 for a missing one and -1 when network access
 * is denied. onPostExecute skips every case once the activity is finishing. Otherwise 0 shows a
 * network-error toast and finishes, -1 opens the yellow page for mipubId with a fixed domain
 * suffix and finishes, and 1 processes the downloaded bitmap and shows it in the preview.
 */
package com.miui.mipub.ui;

import android.os.AsyncTask;
import android.widget.Toast;

import com.miui.mipub.R;
import com.miui.mipub.util.Logger;

import miui.yellowpage.HostManager;
import miui.yellowpage.MiPubUtils;
import miui.yellowpage.YellowPage;

class HandleUrlTask extends AsyncTask<String, Integer, Integer> {
    final HandleURLActivity activity;

    HandleUrlTask(HandleURLActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(String... params) {
        return fetchYellowPage(params);
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (!this.activity.isFinishing()) {
            if (result == 0) {
                Toast.makeText(this.activity.getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                this.activity.finish();
            } else if (result == -1) {
                this.activity.openYellowPage(this.activity.mipubId + "@vendor.example");
                this.activity.finish();
            } else if (result == 1) {
                // Skipped when no thumbnail bitmap was set or the preview view is absent.
                if (this.activity.mBitmap != null && this.activity.contactPreview != null) {
                    // The processed bitmap replaces mBitmap, so the activity keeps only the
                    // processed copy.
                    this.activity.mBitmap = this.activity.thumbnailProcessor.processImage(this.activity.mBitmap);
                    this.activity.contactPreview.setImageBitmap(this.activity.mBitmap);
                }
            } else {
                // Any other code is only logged; the activity stays open.
                Logger.e("HandleURLActivity", "Unknown result");
            }
        }
    }

    protected Integer fetchYellowPage(String... params) {
        YellowPage page;
        try {
            // Only the first argument is used, so the task must be run with at least one.
            page = MiPubUtils.getYellowPageThrowException(this.activity, params[0]);
        } catch (MiPubUtils.NetworkAccessDeniedException e) {
            e.printStackTrace();
            return -1;
        }
        if (page != null) {
            this.activity.subjectText = page.getName();
            // publishProgress with no values runs onProgressUpdate on the main thread. That shows
            // the follow dialog as soon as the name is stored, before the thumbnail work starts.
            publishProgress();
            this.activity.thumbnailUrl = HostManager.getYellowPageThumbnail(this.activity, page.getThumbnailName());
            // A null thumbnail URL skips the download, but the page still counts as found and 1 is
            // returned.
            if (this.activity.thumbnailUrl != null) {
                this.activity.downloadImage(this.activity.thumbnailUrl);
            }
            return 1;
        }
        return 0;
    }

    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (!this.activity.isFinishing()) {
            this.activity.showFollowDialog();
        }
    }
}
