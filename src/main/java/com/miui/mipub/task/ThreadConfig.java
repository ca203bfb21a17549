package com.miui.mipub.task;

import com.miui.mipub.MipubApp;
import com.miui.mipub.util.ImageUtils;

public class ThreadConfig {
    /**
     * Computed once at class load, so MipubApp's context must exist by then.
     */
    public static final int DEFAULT_POOL_SIZE = ImageUtils.dpToPx(MipubApp.getAppContext(), 100);
    public static final int DEFAULT_PART_SIZE = ImageUtils.dpToPx(MipubApp.getAppContext(), 100);

}
