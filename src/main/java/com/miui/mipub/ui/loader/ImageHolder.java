package com.miui.mipub.ui.loader;

import java.lang.ref.Reference;

/**
 * @Description: the image holder.
 */
class ImageHolder {

    /**
     * Bytes stay cached while the decoded bitmap is softly held and can be rebuilt.
     */
    State state;
    byte[] mBytes;
    Reference bitmapRef;
}
