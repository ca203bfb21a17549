/*
 * Builds a message-provider row for a message whose first attachment may carry text, an image, a
 * video or audio, then inserts it or writes it over an existing row. The base class fills the
 * thread, flag, date, address and type columns. fillContent then adds the text, snippet, media
 * kind and rich extension JSON, all taken from the first item only. Both persist and updateUri
 * call fillValues first, so the shared values map is filled before any provider call.
 */
package com.miui.mipub.mixin.forward;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.R;
import com.miui.mipub.model.AttachmentItem;
import com.miui.mipub.model.AttachmentList;
import com.miui.mipub.model.TextItem;
import com.miui.mipub.util.Logger;

import org.json.JSONObject;

public class GraphicMessagePersister extends MessagePersister {

    public GraphicMessagePersister(Context context, String address, AttachmentList attachments, int type) {
        super();
        mContext = context;
        this.address = address;
        data = attachments;
        this.mType = type;
    }


    @Override
    public Uri persist() {
        fillValues();
        // values stays empty when the base class could not resolve a thread id, so nothing is
        // inserted and null reports the failure.
        if (values.size() <= 0) {
            return null;
        }
        return insertValues();
    }


    @Override
    public void fillValues() {
        super.fillValues();
        if (values.size() > 0) {
            fillContent((AttachmentList) data, values);
        }
    }

    /**
     * Only index 0 of parts is read. mx_extension is put even when that item is null, as an empty
     * string if toRichExtension returns null.
     */
    protected void fillContent(AttachmentList parts, ContentValues values) {
        AttachmentItem data = parts.get(0);
        if (data != null) {
            if (data.getTextItem() != null) {
                values.put("mx_content", data.getTextItem().getText());
            }
            values.put("snippet", getSnippet(data));
            values.put("mx_type", getMessageType(data));
        }
        JSONObject richExtension = MipubMessageHelper.toRichExtension(data);
        values.put("mx_extension", richExtension != null ? richExtension.toString()
                : "");
    }


    /**
     * Tries three sources in order: the item's text, then a picture label when there is no text
     * but there is an image, then a generic no-subject label. For example, an item with neither
     * text nor image gets the no-subject label.
     */
    private String getSnippet(AttachmentItem item) {
        String snippet = null;
        TextItem textItem = item.getTextItem();
        if (textItem != null) {
            snippet = textItem.getText();
        }
        if (TextUtils.isEmpty(snippet) && item.getImageItem() != null) {
            snippet = mContext.getResources().getString(R.string.snippet_picture);
        }
        if (TextUtils.isEmpty(snippet)) {
            snippet = mContext.getResources().getString(R.string.no_subject_view);
        }
        return snippet;
    }

    /**
     * Refills the values and writes them to the row addressed by uri, with no extra selection.
     */
    public void updateUri(Uri uri) {
        fillValues();
        mContext.getContentResolver().update(uri, values, null, null);
        Logger.info("MipubGraphicMessagePersister", "this uri be updated by : %s", uri);
    }


    /**
     * Image outranks video, and video outranks audio. For example, an item holding both an image
     * and audio gets 3, and an item with none of the three stays 0.
     */
    private int getMessageType(AttachmentItem data) {
        int type = 0;
        if (data.hasImage()) {
            type = 3;
        } else if (data.hasVideo()) {
            type = 2;
        } else if (data.hasAudio()) {
            type = 4;
        }
        return type;
    }

    
}
