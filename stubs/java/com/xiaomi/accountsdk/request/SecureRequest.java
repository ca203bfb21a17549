// Stand-in for the vendor account SDK's signed request: the stand-in server takes the parameters plain,
// so this sends them as SimpleRequest does, with the cookies.
package com.xiaomi.accountsdk.request;

import java.io.IOException;
import java.util.Map;

public class SecureRequest {

    public static SimpleRequest.MapContent getAsMap(String url, Map params, Map cookies, boolean readBody, String security)
            throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SimpleRequest.getAsMap(url, params, cookies, readBody);
    }

    public static SimpleRequest.MapContent postAsMap(String url, Map params, Map cookies, boolean readBody, String security)
            throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SimpleRequest.postAsMap(url, params, cookies, readBody);
    }
}
