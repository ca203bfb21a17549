package com.miui.mipub.providers.base;

import android.provider.BaseColumns;

/**
 * Mipub conversation colum definition.
 *
 */
public interface ThreadColumns extends BaseColumns {
}
