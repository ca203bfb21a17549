/*
 * Lets a uri handler load a SimpleRequest.MapContent either inline through query or in the
 * background through startQuery, whose QueryTask runs doQuery off the main thread and passes a
 * non-null result to handleQueryResult. The request helpers wrap the account GET and POST calls
 * into a {content, status} array, retrying once on an authentication failure, and checkResultCode
 * folds the body's code field into that status.
 */
package com.miui.mipub.providers.base;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.miui.mipub.request.AccountRequest;
import com.miui.mipub.util.Logger;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;

/**
 * Base for uris whose data is loaded in a background task and then handed
 * back to the subclass on the UI thread. Subclasses override doQuery and
 * handleQueryResult.
 */
public class CacheUriBase {

    /**
     * Returns at once; the arguments go to a new QueryTask, and handleQueryResult runs later only
     * if doQuery returned non-null.
     */
    public void startQuery(Uri uri, String[] projection,
                                  String selection, String[] selectionArgs,
                                  String sortOrder) {
        new QueryTask(this, uri, projection, selection, selectionArgs, sortOrder)
                .execute();
    }

    /**
     * Runs the query on the calling thread.
     */
    public SimpleRequest.MapContent query(final Uri uri, final String[] projection,
                                           final String selection, final String[] selectionArgs,
                                           final String sortOrder) {

        return doQuery(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Loads the data for the uri; the base class returns nothing.
     */
    protected SimpleRequest.MapContent doQuery(final Uri uri, final String[] projection,
                                              final String selection, final String[] selectionArgs,
                                              final String sortOrder) {
        return null;
    }

    protected int handleQueryResult(
            final Uri url, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder, SimpleRequest.MapContent result) {
        return 0;
    }

    /**
     * The base class handles no deletion and reports -100; update does the same.
     */
    public int delete(final Uri uri, final String where, final String[] selectArgs) {
        return -100;
    }

    public int update(final Uri uri, final ContentValues values,
                      final String where, final String[] whereArgs) {
        return -100;
    }

    /**
     * Takes executeRequest's array. A status of 0 becomes -103 when the body's code is nonzero,
     * e.g. code 5 gives -103; other statuses pass through. With status 0, slot 0 must hold a body
     * whose code is an Integer.
     */
    protected int checkResultCode(Object[] requestResult) {
        SimpleRequest.MapContent mapContent = (SimpleRequest.MapContent) requestResult[0];
        int resultCode = ((Integer) requestResult[1]).intValue();
        if (resultCode == 0) {
            int httpResponseCode = ((Integer) mapContent.getFromBody("code")).intValue();
            if (httpResponseCode != 0) {
                // server reported an error
                resultCode = -103;
            }
        }
        return resultCode;
    }

    protected Object[] executeGetRequest(Context context, String url, EasyMap requestBodyMap, boolean isRetry) {
        return executeRequest(true, context, url, requestBodyMap, isRetry);
    }

    protected Object[] executePostRequest(Context context, String url, EasyMap requestBodyMap, boolean isRetry) {
        return executeRequest(false, context, url, requestBodyMap, isRetry);
    }

    /**
     * Status is 0 on success, -101 when authentication fails on a retry attempt, and -102 for any
     * other exception; on failure the content slot is null.
     */
    protected Object[] executeRequest(boolean isGet, Context context, String url, EasyMap requestBodyMap, boolean isRetry) {
        int resultCode = 0;
        Object[] requestResult = new Object[2];
        SimpleRequest.MapContent result = null;
        try {
            if (isGet) {
                result = AccountRequest.getRequest(context, url, requestBodyMap, isRetry);
            } else {
                result = AccountRequest.postRequest(context, url, requestBodyMap, isRetry);
            }
        } catch (AuthenticationFailureException e) {
            Logger.d("CacheUriBase", "Failed to execute the http request.", e);
            // A first authentication failure repeats the call once with isRetry true and returns
            // that array directly, so a caller passing false gets at most two attempts.
            if (!isRetry) {
                return executeRequest(isGet, context, url, requestBodyMap, true);
            }
            resultCode = -101;
        } catch (Exception e) {
            resultCode = -102;
            Logger.d("CacheUriBase", "Failed to execute the http request.", e);
        }
        Logger.verbose("CacheUriBase", "get http result, mapContent=%s", result);
        // Slot 1 is boxed to an Integer, which checkResultCode casts back.
        requestResult[0] = result;
        requestResult[1] = resultCode;
        return requestResult;
    }

}
