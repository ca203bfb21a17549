package com.miui.mipub.mixin.forward.utils;

import com.miui.mipub.mixin.forward.MipubPersister;
import com.miui.mipub.mixin.forward.account.AccountUtils;

/**
 * The addresses packets are sent from: the signed-in user's own, or the one of a given id.
 */
public final class Channels {

    private Channels() {
    }

    public static String defaultFrom() {
        return buildFrom(MipubPersister.getUserId(MipubPersister.getContext()));
    }

    public static String buildFrom(String id) {
        return AccountUtils.normalizeAccount(id);
    }
}
