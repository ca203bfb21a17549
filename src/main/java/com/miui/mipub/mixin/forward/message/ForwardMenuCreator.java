/*
 * Rebuilds ForwardMenu objects through their Parcel constructor and allocates typed arrays,
 * serving as the public CREATOR field.
 */
package com.miui.mipub.mixin.forward.message;

import android.os.Parcel;
import android.os.Parcelable;

final class ForwardMenuCreator implements Parcelable.Creator<ForwardMenu> {
    ForwardMenuCreator() {
    }

    @Override
    public ForwardMenu[] newArray(int size) {
        return new ForwardMenu[size];
    }

    @Override
    public ForwardMenu createFromParcel(Parcel source) {
        return new ForwardMenu(source);
    }
}
