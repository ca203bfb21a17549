/*
 * Carries one menu action aimed at an address. It is built from an intent or from JSON, flattened
 * into a Parcel for transfer, and turned into an outgoing packet through
 * IqFactory.createMenuPacket.
 */
package com.miui.mipub.mixin.forward.message;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.mipub.mixin.forward.date.CryptoUtils;
import com.xiaomi.smack.packet.g;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardMenu implements Parcelable {
    public static final Creator<ForwardMenu> CREATOR = new ForwardMenuCreator();

    private String mType;
    private String mKey;
    private String mName;
    private String mBuzId;
    private String mOrigin;

    public ForwardMenu(String type, String key, String name, String buzId, String origin) {
        mType = type;
        mKey = key;
        mName = name;
        mBuzId = buzId;
        mOrigin = origin;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, so changing one order without
     * the other shifts every value.
     */
    public ForwardMenu(Parcel source) {
        mType = source.readString();
        mKey = source.readString();
        mName = source.readString();
        mBuzId = source.readString();
        mOrigin = source.readString();
    }

    public String getType() {
        return mType;
    }

    public String getKey() {
        return mKey;
    }

    public String getAddress() {
        return mBuzId;
    }

    public String getOrigin() {
        return mOrigin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mKey);
        dest.writeString(mName);
        dest.writeString(mBuzId);
        dest.writeString(mOrigin);
    }

    /**
     * A missing "type" or "name" makes getString throw JSONException. The key falls back to the
     * "url" field, and null is returned when the input is empty or when type or key ends up empty.
     * When decrypt is set, the text first passes through CryptoUtils.decrypt.
     */
    static public ForwardMenu fromJson(String json, String address, String origin, boolean decrypt) throws JSONException {
        if (!TextUtils.isEmpty(json)) {
            String effectiveJson = null;
            if (decrypt) {
                effectiveJson = CryptoUtils.decrypt(json);
            } else {
                effectiveJson = json;
            }
            JSONObject item = new JSONObject(effectiveJson);
            String type = item.getString("type");
            String name = item.getString("name");
            String key = item.optString("key");
            if (TextUtils.isEmpty(key)) {
                key = item.optString("url");
            }
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(key)) {
                return new ForwardMenu(type, key, name, address, origin);
            }
        }
        return null;
    }

    /**
     * Needs non-empty "menu" and "menu_origin" extras and always decrypts the menu. The "mi_id"
     * extra becomes the address and may be null.
     */
    static public ForwardMenu fromIntent(Intent intent) throws JSONException {
        String menuStr = intent.getStringExtra("menu");
        String menuOrigin = intent.getStringExtra("menu_origin");
        String address = intent.getStringExtra("mi_id");
        if (!TextUtils.isEmpty(menuStr) && !TextUtils.isEmpty(menuOrigin)) {
            return fromJson(menuStr, address, menuOrigin, true);
        }
        return null;
    }

    /**
     * The arguments are passed in a different order from the constructor's, and the name is not
     * sent.
     */
    public g toPacket() {
        return IqFactory.createMenuPacket(mBuzId, mKey, mOrigin, mType);
    }
}
