/*
 * Sends authenticated GET or POST requests through the account SDK's SecureRequest and returns the
 * response as a map. sendRequest finds the device account and gets a token from getAuthToken,
 * which keeps the token and account in static fields shared by every caller. It then builds
 * cookies from the account's encrypted user id and the service token. Any failure, checked or not,
 * reaches the caller unchanged through sneakyThrow.
 */
package com.miui.mipub.request;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.text.TextUtils;

import com.miui.mipub.util.DeviceInfo;
import com.miui.mipub.util.PermissionHelper;
import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.SecureRequest;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;

import miui.accounts.ExtraAccountManager;
import miui.cloud.CloudManager;

public class AccountRequest {
    private static Account cachedAccount = null;
    private static ExtendedAuthToken cachedToken = null;

    static {
        // Runs once when the class loads, before any request, so SDK calls carry the cloud user
        // agent.
        XMPassportSettings.setUserAgent(CloudManager.getUserAgent());
    }

    public static SimpleRequest.MapContent postRequest(Context context, String url, EasyMap params, boolean needEncrypt) throws AuthenticationFailureException {
        return sendRequest(true, context, url, params, needEncrypt);
    }

    public static SimpleRequest.MapContent getRequest(Context context, String url, EasyMap params, boolean needEncrypt) throws AuthenticationFailureException {
        return sendRequest(false, context, url, params, needEncrypt);
    }

    protected static SimpleRequest.MapContent sendRequest(boolean isPost, Context context, String url, EasyMap params, boolean needEncrypt) throws AuthenticationFailureException {
        try {
            Account account = null;
            // Without GET_ACCOUNTS the account stays null, and the request fails with an
            // AuthenticatorException.
            if (PermissionHelper.hasPermissions(context, new String[]{"android.permission.GET_ACCOUNTS"})) {
                account = ExtraAccountManager.getXiaomiAccount(context);
            }
            if (account == null) {
                throw new AuthenticatorException("can not get account");
            }
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            ExtendedAuthToken token = getAuthToken(context, account, needEncrypt);
            String userId = accountManager.getUserData(account, "encrypted_user_id");
            if (TextUtils.isEmpty(userId)) {
                throw new AuthenticatorException("can not get account's user id");
            }
            EasyMap cookies = new EasyMap().easyPut("cUserId", userId).easyPut("serviceToken", token.authToken);
            // Adds the app version as cv only when the caller has not set it. This writes into the
            // caller's params map.
            if (!params.containsKey("cv")) {
                params.easyPut("cv", String.valueOf(DeviceInfo.getAppVersionCode(context)));
            }
            if (isPost) {
                return SecureRequest.postAsMap(url, params, cookies, true, token.security);
            }
            return SecureRequest.getAsMap(url, params, cookies, true, token.security);
        } catch (Throwable e) {
            // Every throwable, including the AuthenticatorExceptions above, is rethrown as it is,
            // not wrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * The method locks AccountRequest.class, so only one thread updates the cache at a time.
     */
    protected static synchronized ExtendedAuthToken getAuthToken(Context context, Account account, boolean isForce) {
        try {
            // A new token is fetched when nothing is cached, when the account differs by reference
            // from the cached one, or when isForce is true. Otherwise the cached token is reused.
            if (cachedAccount == null || account != cachedAccount || isForce) {
                AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
                if (cachedToken != null) {
                    // The old token is invalidated first, so the account manager hands back a
                    // fresh token rather than the cached one.
                    accountManager.invalidateAuthToken("com.xiaomi", cachedToken.toPlain());
                }
                // getResult() blocks until the account manager answers, so this must not run on
                // the main thread. The false argument asks for no failure notification.
                cachedToken = ExtendedAuthToken.parse(accountManager.getAuthToken(account, "spbook", false, null, null).getResult().getString("authtoken"));
                cachedAccount = account;
            }
            return cachedToken;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable leaves the method. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
