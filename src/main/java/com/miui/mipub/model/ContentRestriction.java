/*
 * Contract for checks that throw ContentRestrictionException when a message's size, under given
 * width and height limits, or an image content type is rejected.
 */
package com.miui.mipub.model;

import android.content.ContentResolver;

import com.miui.mipub.exception.ContentRestrictionException;

public interface ContentRestriction {
    public void checkMessageSize(
            int widthLimit, int heightLimit, ContentResolver resolver) throws ContentRestrictionException;

    public void checkImageContentType(String contentType) throws ContentRestrictionException;
}
