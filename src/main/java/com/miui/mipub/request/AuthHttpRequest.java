/*
 * Sends authenticated GET or POST requests on behalf of the device account. httpRequest finds the
 * account, gets an extended token from getAuthToken and reads the encrypted_user_id user data. It
 * then sends these as the cUserId and serviceToken cookies and passes the token's security value
 * to SecureRequest, which returns the response as a map. The token and its account are cached in
 * static fields that all callers share, and getAuthToken is synchronized. The static initializer
 * sets the user agent once, when the class loads, before any request is sent.
 */
package com.miui.mipub.request;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SecureRequest;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;

import java.io.IOException;

import miui.accounts.ExtraAccountManager;
import miui.cloud.CloudManager;

public class AuthHttpRequest {

	/**
	 * Holds the last token fetched and the account it belongs to; they are written only inside the
	 * synchronized getAuthToken.
	 */
	private static ExtendedAuthToken sCurAuthToken = null;
    private static Account sCurAccount = null;

	static {
		XMPassportSettings.setUserAgent(CloudManager.getUserAgent());
	}

	/**
	 * Setting useNewToken makes getAuthToken drop the cached token and fetch a fresh one.
	 */
	public static SimpleRequest.MapContent httpRequestPost(Context context, String url,
			EasyMap<String, String> params, boolean useNewToken)
					throws AuthenticatorException, OperationCanceledException,
					IOException, AccessDeniedException, InvalidResponseException,
					CipherException, AuthenticationFailureException {
		return httpRequest(true, context, url, params, useNewToken);
	}

	public static SimpleRequest.MapContent httpRequestGet(Context context, String url,
			EasyMap<String, String> params, boolean useNewToken)
            throws AuthenticatorException, OperationCanceledException,
                    IOException, AccessDeniedException, InvalidResponseException,
                    CipherException, AuthenticationFailureException {
	    return httpRequest(false, context, url, params, useNewToken);
	}

	protected static SimpleRequest.MapContent httpRequest(boolean post, Context context, String url,
            EasyMap<String, String> params, boolean useNewToken)
                    throws AuthenticatorException, OperationCanceledException,
                    IOException, AccessDeniedException, InvalidResponseException,
                    CipherException, AuthenticationFailureException {
	    Account account = ExtraAccountManager.getXiaomiAccount(context);
	    if (account == null) {
            throw new AuthenticatorException("can not get account");
        }
	    AccountManager accountManager = (AccountManager)
                context.getSystemService(Context.ACCOUNT_SERVICE);
	    ExtendedAuthToken extToken = getAuthToken(context, account, useNewToken);
	    String encryptedUserId = accountManager.getUserData(account,
                    "encrypted_user_id");
	    // The token is fetched before this check, so a missing user id still triggers a token
	    // fetch and then fails with AuthenticatorException.
	    if (TextUtils.isEmpty(encryptedUserId)) {
	        throw new AuthenticatorException("can not get account's user id");
	    }
	    EasyMap<String, String> cookies = new EasyMap<String, String>()
                .easyPut("cUserId", encryptedUserId)
                .easyPut("serviceToken", extToken.authToken);

	    SimpleRequest.MapContent mapContent;
	    if (post) {
	        mapContent = SecureRequest.postAsMap(url, params, cookies, true, extToken.security);
	    } else {
	        mapContent = SecureRequest.getAsMap(url, params, cookies, true, extToken.security);
	    }
	    return mapContent;
    }

    /**
     * Returns the cached token unless none is cached, the account is a different object from the
     * cached one, or update is true. In those cases it first invalidates the old token, then
     * blocks on getResult for a new "spbook" token without prompting the user, parses it and
     * caches it. Because getResult blocks, this must not run on the main thread.
     */
    protected static synchronized ExtendedAuthToken getAuthToken(Context context, Account account,
            boolean update) throws AuthenticatorException, OperationCanceledException, IOException {
        if (sCurAccount == null || account != sCurAccount || update) {
            AccountManager accountManager = (AccountManager)
                    context.getSystemService(Context.ACCOUNT_SERVICE);
            if (sCurAuthToken != null) {
                accountManager.invalidateAuthToken("com.xiaomi",
                        sCurAuthToken.toPlain());
            }
            AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account,
                    "spbook",
                    false, null, null);
            // An exception here propagates before the cache is touched, so the previous account
            // and token stay in place.
            String extTokenStr = future.getResult()
                    .getString(AccountManager.KEY_AUTHTOKEN);
            ExtendedAuthToken extToken = ExtendedAuthToken.parse(extTokenStr);
            sCurAccount = account;
            sCurAuthToken = extToken;
        }
        return sCurAuthToken;
    }
}
