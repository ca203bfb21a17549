/*
 * Handles an incoming URI that carries a numeric mipubId query parameter and turns it into an
 * account string by appending "@account.example". When AccountUtils.hasXiaomiAccount is true, it
 * hands that string to a HandleUrlTask on the thread pool and stays open. Otherwise it opens the
 * yellowpage details screen and finishes. A missing URI or a non-numeric id is logged and the
 * activity finishes. showFollowDialog shows a follow prompt whose custom title is the inflated
 * popup view, and downloadImage fetches a bitmap into mBitmap.
 */
package com.miui.mipub.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.util.AccountUtils;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.PermissionHelper;

import java.io.InputStream;
import java.net.URL;

import miui.graphics.BitmapFactory;
import miui.yellowpage.ContactThumbnailProcessor;

public class HandleURLActivity extends Activity {
    private View mView = null;
    ImageView contactPreview = null;
    private TextView subjectView = null;
    String thumbnailUrl = null;
    long mipubId;
    String subjectText = null;
    Bitmap mBitmap = null;
    ContactThumbnailProcessor thumbnailProcessor = null;
    private HandleUrlTask downloadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionHelper.requestDefaultPermissions(this);
        Intent intent = getIntent();
        // The title view is inflated before any branch so showFollowDialog can later use it as the
        // dialog's custom title.
        this.mView = getLayoutInflater().inflate(R.layout.follow_popup_custom_title, null);
        this.subjectView = (TextView) this.mView.findViewById(R.id.mipub_business_subject);
        this.contactPreview = (ImageView) this.mView.findViewById(R.id.mipub_contact_preview);
        this.thumbnailProcessor = new ContactThumbnailProcessor(this);
        Uri uri = intent.getData();
        if (uri != null) {
            try {
                this.mipubId = Long.parseLong(uri.getQueryParameter("mipubId"));
                if (AccountUtils.hasXiaomiAccount(this)) {
                    this.downloadTask = new HandleUrlTask(this);
                    this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(this.mipubId) + "@account.example");
                    // Returns without finishing, so the activity stays open while the task runs.
                    return;
                }
                openYellowPage(String.valueOf(this.mipubId) + "@account.example");
                finish();
            } catch (NumberFormatException e) {
                Logger.v("HandleURLActivity", "Invalid mipubId");
                finish();
            }
        } else {
            Logger.v("HandleURLActivity", "Failed to get data from intent!");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.downloadTask != null) {
            // Cancels with interruption allowed, then drops the reference so a later destroy does
            // not cancel it again.
            this.downloadTask.cancel(true);
        }
        this.downloadTask = null;
    }

    final void openYellowPage(String mipubAccount) {
        Uri dataUri = Uri.parse("yellowpage://details?vipid=" + mipubAccount);
        Intent intent = new Intent("android.intent.action.VIEW", dataUri);
        // Asks the yellowpage screen to require login, since this path is taken when no account is
        // present.
        intent.putExtra("needLogin", true);
        startActivity(intent);
    }

    final void showFollowDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The subject is filled in only when both the text and the view exist. Otherwise the
        // layout's own text stays.
        if (!(this.subjectText == null || this.subjectView == null)) {
            this.subjectView.setText(this.subjectText);
        }
        // The preview always shows the default yellowpage picture passed through the thumbnail
        // processor. mBitmap is not used here.
        this.contactPreview.setImageBitmap(this.thumbnailProcessor.processImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_yellowpage_default_pic)));
        builder.setCustomTitle(this.mView);
        builder.setMessage(R.string.remind_follow);
        builder.setPositiveButton(android.R.string.ok, new FollowConfirmListener(this)).setNegativeButton(android.R.string.cancel, new FollowCancelListener(this)).setOnDismissListener(new FollowDismissListener(this));
        builder.show();
    }

    /**
     * Does blocking network I/O, so it must run off the main thread. On any exception it logs, and
     * mBitmap keeps its previous value. The stream is closed in every case.
     */
    final void downloadImage(String URL) {
        InputStream in = null;
        try {
            in = new URL(URL).openStream();
            this.mBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.d("HandleURLActivity", "Error in DownloadImageTask ", e);
            e.printStackTrace();
        } finally {
            CommonTools.closeQuietly(in);
        }
    }
}
