/*
 * Empty column interface; MmsPlaceHolderContract gets its _ID through it.
 */
package com.miui.mipub.providers.base;

import android.provider.BaseColumns;

public interface PlaceHolderColumns extends BaseColumns {
}
