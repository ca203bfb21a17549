/*
 * Starts the login activity through an implicit intent carrying a fixed service token and a login
 * type, and login always asks for the account type. The new-task flag lets a context that is not
 * an activity start it.
 */
package com.miui.mipub.mixin.forward;

import android.content.Context;
import android.content.Intent;

public final class MultiDeviceUtils {

    private static void startLogin(Context activity, String loginType) {
        Intent intent = new Intent();
        intent.putExtra("service_token_id", "spbook");

        intent.setAction("com.miui.yellowpage.action.LOGIN");

        intent.putExtra("com.miui.yellowpage.extra.LOGIN_TYPE", loginType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void login(Context activity) {
        startLogin(activity, "account");
    }
}
