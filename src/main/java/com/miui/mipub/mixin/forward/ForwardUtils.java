package com.miui.mipub.mixin.forward;

import android.content.Context;

import com.miui.mipub.mixin.forward.util.AccountUtils;

/**
 * Service settings for the forward module: a service's value is the account's token for it (for
 * "galaxy-fds", the file storage's credential).
 */
public final class ForwardUtils {

    private ForwardUtils() {
    }

    public static String getConfigValue(Context context, String serviceId) {
        return ServiceTokenHelper.getServiceToken(context, serviceId);
    }

    public static final class ServiceTokenHelper {

        private ServiceTokenHelper() {
        }

        public static String getServiceToken(Context context, String serviceId) {
            return AccountUtils.getAuthToken(context, serviceId);
        }
    }
}
