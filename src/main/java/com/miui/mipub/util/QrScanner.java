/*
 * Starts a barcode scanner through the android.intent.action.scanbarcode intent, and turns the
 * scan result that comes back into a browsable VIEW intent for the scanned text. When no app can
 * handle that, the text goes to com.miui.mipub.action_view_qr_result instead.
 */
package com.miui.mipub.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import miui.app.Activity;

public class QrScanner {
    public static void startQrScanner(Context context, boolean backToThirdApp, boolean needBackToScanner) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.scanbarcode");
            // With backToThirdApp set, needBackToScanner is ignored and the scanner is started for
            // a result with request code 0, which needs an Activity; otherwise any Context starts
            // it.
            if (backToThirdApp) {
                intent.putExtra("isBackToThirdApp", true);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 0);
                } else {
                    Logger.e("QRScanner", "invalid context which is not Activity!");
                }
            } else {
                intent.putExtra("needBackToScanner", needBackToScanner);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception from building or starting the intent is logged and swallowed, so a
            // caller gets no sign of failure.
            Logger.d("QRScanner", "failed to start qr scanner! %s", e);
        }
    }

    public static void handleQrResult(Context context, Intent intent) {
        String result = intent.getStringExtra("result");
        Intent i = new Intent("android.intent.action.VIEW");
        Uri uri = Uri.parse(result);
        i.addCategory("android.intent.category.BROWSABLE");
        i.setData(uri);
        // When canResolveIntent is false, the raw text goes to the app's own result action.
        if (ImageUtils.canResolveIntent(context, i)) {
            context.startActivity(i);
            return;
        }
        Intent resultIntent = new Intent("com.miui.mipub.action_view_qr_result");
        resultIntent.putExtra("result", result);
        context.startActivity(resultIntent);
    }
}
