/*
 * Opens another app named by the data URI of the launching intent, then finishes without showing
 * anything.
 */
package com.miui.mipub.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.mipub.mixin.forward.MipubPersister;

public class OpenThirdApp extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String packageName = MipubPersister.parsePackageName(uri);
            if (!TextUtils.isEmpty(packageName)) {
                // The store flag comes from the accessAppStore extra, default false; the download
                // flag is set only when the _mp_startDownload query parameter is exactly "true".
                MipubPersister.launchApp(this, packageName, intent.getBooleanExtra("accessAppStore", false), "true".equals(uri.getQueryParameter("_mp_startDownload")));
            }
        }

        finish();
    }

}
