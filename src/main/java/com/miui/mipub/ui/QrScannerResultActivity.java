/*
 * Shows a scan result, passed in the launching intent's "result" extra, under a scan-result title.
 */
package com.miui.mipub.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.miui.mipub.R;

import miui.app.Activity;

public class QrScannerResultActivity extends Activity {

    private TextView resultView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_qr_scanner_result);
        getActionBar().setTitle(R.string.scan_result);
        Intent intent = getIntent();
        String res = intent.getStringExtra("result");
        // A null or empty result leaves the text view as the layout inflated it.
        if (!TextUtils.isEmpty(res)) {
            resultView = (TextView) findViewById(R.id.qr_result);
            resultView.setText(res);
        }
    }

}
