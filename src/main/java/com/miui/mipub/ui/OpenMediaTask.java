/*
 * Opens the first media attachment of the activity's working message in an external viewer while a
 * progress dialog is shown. onPreExecute shows the dialog under the tag view_progress_dialog.
 * doInBackground builds and starts an ACTION_VIEW intent. onPostExecute finds the dialog by that
 * tag and dismisses it, whether or not anything was opened.
 */
package com.miui.mipub.ui;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.miui.mipub.data.AttachmentInfo;
import com.miui.mipub.model.AttachmentItem;
import com.miui.mipub.model.AttachmentList;
import com.miui.mipub.model.MediaModel;
import com.miui.mipub.util.Logger;

class OpenMediaTask extends AsyncTask<Void, Void, Void> {
    final AttachmentProcessor host;

    OpenMediaTask(AttachmentProcessor processor) {
        this.host = processor;
    }

    protected void onPreExecute() {
        FragmentTransaction transaction = host.activity.getFragmentManager().beginTransaction();
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        // Not cancelable, so back cannot close it while the intent is prepared.
        progressDialog.setCancelable(false);
        progressDialog.show(transaction, "view_progress_dialog");
    }

    protected Void doInBackground(Void... args) {
        AttachmentInfo workingMessage = host.activity.getWorkingMessage();
        // The loading flag is cleared before the attachment checks, so it ends false even when
        // nothing opens.
        workingMessage.setLoading(false);
        AttachmentList attList = workingMessage.getAttachments();
        // Nothing opens when the list is null or empty or the message is still downloading. Only
        // the first attachment is considered, and it must be media with a model.
        if (null != attList && attList.size() != 0 && !workingMessage.isDownloading()) {
            AttachmentItem attachment = attList.get(0);
            MediaModel mediaModel = null;
            if (attachment.isMedia()) {
                mediaModel = attachment.getMediaModel();
            }
            if (mediaModel != null) {
                Intent intent = new Intent("android.intent.action.VIEW");
                // Lets the receiving app read the media URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String contentType = mediaModel.getContentType();
                intent.setDataAndType(mediaModel.getUri(), contentType);
                String name = mediaModel.getSrc();
                if (!TextUtils.isEmpty(name)) {
                    // The source name travels as display_name only when it is not empty.
                    intent.putExtra("display_name", name);
                }
                try {
                    host.activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the content type: a warning is logged, and the dialog is
                    // still dismissed afterwards.
                    Logger.w("OpenMediaTask", "nothing opens %s", contentType);
                }
            }
        }
        return null;
    }

    protected void onPostExecute(Void result) {
        // Found by tag rather than kept in a field; if the fragment is gone, nothing is dismissed.
        DialogFragment dialog = (DialogFragment) host.activity.getFragmentManager().findFragmentByTag("view_progress_dialog");
        if (dialog != null) {
            // dismissAllowingStateLoss avoids the exception a normal commit throws after the
            // activity has saved its state.
            dialog.dismissAllowingStateLoss();
        }
    }
}
