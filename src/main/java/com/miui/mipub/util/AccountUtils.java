/*
 * Fetches the account through ExtraAccountManager; hasXiaomiAccount is true exactly when that
 * lookup returns a non-null Account.
 */
package com.miui.mipub.util;

import android.accounts.Account;
import android.content.Context;

import miui.accounts.ExtraAccountManager;

public class AccountUtils {
    public static Account getXiaomiAccount(Context context) {
        return ExtraAccountManager.getXiaomiAccount(context);
    }

    public static boolean hasXiaomiAccount(Context context) {
        return getXiaomiAccount(context) != null;
    }
}
