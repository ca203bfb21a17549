package com.miui.mipub.mixin.forward;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.miui.mipub.R;
import com.miui.mipub.util.Logger;
import com.miui.mipub.mixin.forward.account.AccountUtils;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.ui.MipubConversationActivity;

/**
 * receive mipub:// protocol path messages and start corresponding activity
 * according to parameters in Uri
 */
public class MipubMessageRouterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = null;
        Intent intent = getIntent();
        // Any other action leaves data null, so nothing is started.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            data = intent.getData();
            Logger.i(MipubMessageRouterActivity.class.getSimpleName(), "cur data is %s", data);
        }

        Intent convIntent = null;
        if (data != null) {
            convIntent = buildConversationIntent(data);
        }

        if (convIntent != null) {
            startActivity(convIntent);
        }
        // Finishes in every case, whether or not a conversation was started.
        this.finish();
    }

    /**
     * Returns null when the scheme or host, compared case-insensitively, does not match, or when
     * the id is empty after trimming.
     */
    private Intent buildConversationIntent(Uri data) {
        String mipubAddress = null;
        Intent convIntent = null;
        Logger.i(MipubMessageRouterActivity.class.getSimpleName(), "hanldeMipubUri %s", data.toString());
        // which implies path of Mipub
        if ("mipub".equalsIgnoreCase(data.getScheme())
                && "message".equalsIgnoreCase(data.getHost())) {

            // mipub://message?id=xxx&msg=xxx
            mipubAddress = data.getQueryParameter("id");
            if (!TextUtils.isEmpty(mipubAddress)) {
                // Trimming turns " 123 " into "123", and an id of only spaces becomes empty, which
                // leads to the error toast.
                mipubAddress = Uri.decode(mipubAddress).trim();
            }

            if (TextUtils.isEmpty(mipubAddress)) {
                // In this case no intent is built and null is returned.
                Toast.makeText(this, getString(R.string.hms_uri_param_err),
                        Toast.LENGTH_SHORT).show();
            } else {
                convIntent = new Intent();

                convIntent.setClass(this, MipubConversationActivity.class);
                convIntent.putExtra("mi_id",
                        mipubAddress);
                // sets thread id while start activity
                long threadId = MipubDbInfo.getOrCreateThreadId(this, AccountUtils.normalizeAccount(mipubAddress));

                // The thread id is looked up from the normalized address, while mi_id keeps the
                // trimmed address as written.
                convIntent.putExtra("thread_id",
                        threadId);

                // The msg parameter is optional and is added only when it is non-empty after
                // trimming.
                String message = data.getQueryParameter("msg");
                if (!TextUtils.isEmpty(message)) {
                    message = Uri.decode(message).trim();
                }
                if (!TextUtils.isEmpty(message)) {
                    convIntent.putExtra("message", message);
                }
                // param added for user enter conversation from mipub://message
                convIntent.putExtra("extra_is_new_conv", true);
                // Marks the launch origin for the conversation screen, along with the
                // new-conversation flag above.
                convIntent.putExtra("open_cv_from", "webview");
            }
        }
        return convIntent;
    }
}
