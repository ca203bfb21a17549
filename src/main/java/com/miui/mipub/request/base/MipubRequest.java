/*
 * Collects form parameters; execute then sends them to the url with the given method and reads the
 * JSON reply's "code" into status, with a short text summary in result. Before execute, and after
 * any failure, status is -1.
 */
package com.miui.mipub.request.base;

import android.content.Context;

import com.miui.mipub.util.Logger;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain HTTP form request. The response body is JSON with a "code" (0 means success).
 */
public class MipubRequest {

    private final Context context;
    private final String url;
    private final EasyMap<String, String> params = new EasyMap<String, String>();
    private int status = -1;
    private String response;
    private String result;

    public MipubRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void addParam(String key, String value) {
        params.easyPut(key, value);
    }

    public void execute(String method) {
        try {
            response = SimpleRequest.request(method, url, params, null);
            // A reply without "code" gives -1. For example, {"code":0} gives status 0 and result
            // "ok", and {"code":3} gives status 3 and result "code 3".
            status = new JSONObject(response).optInt("code", -1);
            result = status == 0 ? "ok" : "code " + status;
        } catch (JSONException e) {
            status = -1;
            result = "invalid response: " + e.getMessage();
        } catch (Exception e) {
            status = -1;
            result = String.valueOf(e);
            Logger.d("MipubRequest", "request to %s failed", url, e);
        }
    }

    public int getStatus() {
        return status;
    }

    public String getResponse() {
        return response;
    }

    public String getResult() {
        return result;
    }
}
