/*
 * Creates the intent that opens the login page through the com.miui.yellowpage.action.LOGIN
 * action, tagged with a login type, and can start it from any context. openAccountLogin uses the
 * "account" type and the clear-top variant.
 */
package com.miui.mipub.mixin.forward;

import android.content.Context;
import android.content.Intent;

/**
 * Builds and starts intents for the login page
 */
public final class LoginIntents {

    /**
     * 生成一个拉起登录页面
     */
    private static void startLoginActivity(Context context, String type) {
        context.startActivity(createLoginIntentClearTop(type));
    }

    /**
     * 生成一个拉起登录页面
     */
    public static void openAccountLogin(Context context) {
        startLoginActivity(context, "account");
    }

    public static Intent createLoginIntentClearTop(String type) {
        Intent intent = createLoginIntent(type);
        // NEW_TASK lets a non-activity Context, such as the application context, start the
        // activity. CLEAR_TOP closes activities above an existing login activity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Create an intent to start a login page
     */
    public static Intent createLoginIntent(String type) {
        Intent loginIntent = new Intent();
        // Every login intent carries the same "spbook" token id, whatever its login type.
        loginIntent.putExtra("service_token_id", "spbook");
        loginIntent.setAction("com.miui.yellowpage.action.LOGIN");
        loginIntent.putExtra("com.miui.yellowpage.extra.LOGIN_TYPE", type);
        return loginIntent;
    }
}
