/*
 * Reads the device's Xiaomi account from the MIUI ExtraAccountManager; hasLogin treats any
 * non-null account as logged in.
 */
package com.miui.mipub.utils;

import android.accounts.Account;
import android.content.Context;

import miui.accounts.ExtraAccountManager;

public class XiaomiAccount {
    public static Account getAccount(Context context) {
        return ExtraAccountManager.getXiaomiAccount(context);
    }

    public static boolean hasLogin(Context context) {
        return getAccount(context) != null;
    }
}
