package com.miui.mipub.mixin.forward.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.miui.mipub.util.Logger;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;

/**
 * The signed-in account's identity and its service tokens ("authToken,security"), as the channel
 * and the file storage use them.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    public static boolean hasAccount(Context context) {
        return com.miui.mipub.util.AccountUtils.hasXiaomiAccount(context);
    }

    /** The account's user id: its name. */
    public static String getUserId(Context context) {
        Account account = com.miui.mipub.util.AccountUtils.getXiaomiAccount(context);
        return account == null ? null : account.name;
    }

    /** The token the account manager holds for the service, without asking for a new one. */
    public static String getCachedAuthToken(Context context, String serviceId) {
        Account account = com.miui.mipub.util.AccountUtils.getXiaomiAccount(context);
        return account == null ? null : AccountManager.get(context).peekAuthToken(account, serviceId);
    }

    /** The service's token; blocks, so it must not run on the main thread. Null without one. */
    public static ExtendedAuthToken getExtendedAuthToken(Context context, String serviceId) {
        Account account = com.miui.mipub.util.AccountUtils.getXiaomiAccount(context);
        if (account == null) {
            return null;
        }
        try {
            return ExtendedAuthToken.parse(AccountManager.get(context).blockingGetAuthToken(account, serviceId, true));
        } catch (Exception e) {
            Logger.w("AccountUtils", "failed to get the token of %s", serviceId, e);
            return null;
        }
    }

    public static String getAuthToken(Context context, String serviceId) {
        ExtendedAuthToken token = getExtendedAuthToken(context, serviceId);
        return token == null ? null : token.authToken;
    }

    public static String getSecurity(Context context, String serviceId) {
        ExtendedAuthToken token = getExtendedAuthToken(context, serviceId);
        return token == null ? null : token.security;
    }
}
