/*
 * Abstract receiver for the number that ContactLookup.postNumber finds for an id.
 */
package com.miui.mipub.data;

public abstract class NumberCallback {
    public abstract void onNumber(String number);
}
