/*
 * Empty column interface carrying only the BaseColumns _ID and _COUNT names.
 */
package com.miui.mipub.providers.base;

import android.provider.BaseColumns;

public interface AddressColumns extends BaseColumns {
}
