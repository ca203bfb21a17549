/*
 * Value object for one mipub account: id, name, icon names, address, menu, block status, menu
 * status and yellowpage id. It is built either directly or from a response map through fromMap,
 * and the setters return this so calls can be chained. Equality covers only the identity and
 * display fields, and hashing uses only the id. Because of that, two details that differ in
 * address, menu or statuses still count as the same entry in a set or map.
 */
package com.miui.mipub.model;

import android.text.TextUtils;

import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.util.Logger;
import com.miui.mipub.utils.Tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MipubDetail {

    private long mMipubId;
    private String mName;
    private String mThumbnailUrl;
    private String mAuthIconName;
    private String mAddress;
    private String mMenu;
    private MipubDetailInfo.MessageBlockStatus mMessageBlockStatus;
    private MipubDetailInfo.MenuStatus mMenuStatus;

    private long mYellowpageId;

    public MipubDetail(long mipubId, String name, String thumbnailUrl, String authIcon, String menu) {
        mMipubId = mipubId;
        mName = name;
        mThumbnailUrl = thumbnailUrl;
        mAuthIconName = authIcon;
        mMenu = menu;
    }

    public long getId() {
        return mMipubId;
    }

    public String getName() {
        return mName;
    }

    public MipubDetail setName(String name) {
        mName = name;
        return this;
    }

    public MipubDetail setAddress(String addr) {
        mAddress = addr;
        return this;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getThumbnailName() {
        return mThumbnailUrl;
    }

    public String getAuthIconName() {
        return mAuthIconName;
    }

    public String getMenu() {
        return mMenu;
    }

    public MipubDetail setMessageBlockStatus(MipubDetailInfo.MessageBlockStatus status) {
        mMessageBlockStatus = status;
        return this;
    }

    public MipubDetailInfo.MessageBlockStatus getMessageBlockStatus() {
        return mMessageBlockStatus;
    }

    public MipubDetail setYellowpageId(long yellowpageId) {
        mYellowpageId = yellowpageId;
        return this;
    }

    public long getYellowpageId() {
        return mYellowpageId;
    }

    public MipubDetail setMenuStatus(MipubDetailInfo.MenuStatus status) {
        mMenuStatus = status;
        return this;
    }

    /**
     * Compares id, name, thumbnail, auth icon and yellowpage id, and ignores address, menu and
     * both statuses. The instanceof test comes first, so a null or a foreign type returns false
     * before any field is read.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof MipubDetail)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        MipubDetail rhs = (MipubDetail) obj;

        return new EqualsBuilder()
                .append(mMipubId, rhs.mMipubId)
                .append(mName, rhs.mName)
                .append(mThumbnailUrl, rhs.mThumbnailUrl)
                .append(mAuthIconName, rhs.mAuthIconName)
                .append(mYellowpageId, rhs.mYellowpageId)
                .isEquals();
    }

    /**
     * Hashes the id alone. This stays consistent with equals, because equal objects always share
     * an id. Details with the same id but different names land in the same bucket and are then
     * told apart by equals.
     */
    public int hashCode() {
        return new HashCodeBuilder(17, 31).append(mMipubId).toHashCode();
    }

    /**
     * Returns null for a null map, a missing "mipubId" key or a non-numeric id. Other keys default
     * to an empty string, and the menu is always null. Example: {"mipubId": "42", "name": "A"}
     * gives id 42, name "A", empty icon names and a yellowpage id of 0.
     */
    public static MipubDetail fromMap(final Map mipubDetailMap) {
        if (mipubDetailMap == null || !mipubDetailMap.containsKey("mipubId")) {
            return null;
        }

        long mipubId;

        try {
            mipubId = Long.parseLong(mipubDetailMap.get("mipubId").toString());
        } catch (NumberFormatException e) {
            Logger.e("MipubModel", "Invalid mipubId number format: %s", mipubDetailMap.get("mipubId").toString());
            return null;
        }

        final String name = Tools.getOrDefault(mipubDetailMap, "name", "");
        final String thumbnailUrl = Tools.getOrDefault(mipubDetailMap,
                "iconUrl", "");
        String authIcon = Tools.getOrDefault(mipubDetailMap,
                "vipIconUrl", "");
        String yellowpageId = Tools.getOrDefault(mipubDetailMap,
                "yellowpageId", "");

        // Address, block status and menu status stay unset here, so callers that need them must
        // chain the setters onto the result.
        MipubDetail detail = new MipubDetail(mipubId, name, thumbnailUrl, authIcon, null);
        // A missing yellowpage id keeps the default of 0.
        if (!TextUtils.isEmpty(yellowpageId)) {
            detail.setYellowpageId(Long.valueOf(yellowpageId));
        }

        return detail;
    }

    /**
     * Builds the detail from an info response: the fields fromMap reads, under "data".
     */
    public static MipubDetail fromJson(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, data.opt(key));
        }
        return fromMap(map);
    }
}
