/*
 * Supplies the object that by() returns, which is a new MipubApp on each call.
 */
package com.miui.mipub;

import miui.external.i;
import miui.external.j;

public class Application extends j {
    @Override
    public i by() {
        return new MipubApp();
    }
}
