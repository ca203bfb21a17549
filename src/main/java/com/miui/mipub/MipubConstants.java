/*
 * Declares an empty final class whose only member is a public no-argument constructor.
 */
package com.miui.mipub;

public final class MipubConstants {

    public MipubConstants() {
    }

}
