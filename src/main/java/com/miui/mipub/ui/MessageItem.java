/*
 * Read-only model of one message row taken from a cursor, plus the display state that a list
 * adapter sets on it. Only type "hms" is accepted; any other type throws MipubException. The
 * constructor reads fixed column positions, builds the content URI, looks up the contact, and
 * parses the chat data as incoming or outgoing extension data depending on the box type.
 * updateDisplayType stores the per-row view flags and maps the box, restriction and error state to
 * a numeric display type, which the package-private range checks then group.
 */
package com.miui.mipub.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.R;
import com.miui.mipub.data.Contact;
import com.miui.mipub.exception.MipubException;
import com.miui.mipub.mixin.forward.MipubMessageHelper;
import com.miui.mipub.mixin.forward.xmppmsg.MipubExtensionData;
import com.miui.mipub.mixin.forward.xmppmsg.OutMipubExtensionData;
import com.miui.mipub.providers.base.MipubMsgContract;

import java.util.ArrayList;

public class MessageItem {

    public enum DeliveryStatus {
        NONE, INFO, FAILED, PENDING, SENT, RECEIVED, REJECTED
    }

    private final Context mContext;
    private final long id;
    private final int boxType;
    private final long threadId;
    private final String mType;
    private final long flags;

    private Uri uri;
    private Contact contact;
    private String address;
    private boolean locked;
    private boolean isReadOnly;
    private boolean isOtherThread;
    private boolean isRestricted;
    private long timestamp;
    private int messageType;
    private String subject;
    private long deliveryTime;
    private int errorCode;
    private int sendStatus;
    private boolean read;
    private DeliveryStatus deliveryStatus;

    private int pendingCount;
    private String warning;
    private int progress;
    private ArrayList attachments;
    private ArrayList parts;

    /**
     * Starts at -1, so none of the display-type range checks matches until updateDisplayType runs.
     */
    private int displayType = -1;

    private int selectionMode = 0;

    private boolean highlighted = false;
    private boolean showDivider = true;
    private boolean showTypeLabel = true;

    private MipubExtensionData extensionData = null;
    private String extraData;
    private OutMipubExtensionData outExtensionData = null;
    private String body = null;

    public long getId() {
        return id;
    }

    public int getBoxType() {
        return boxType;
    }

    public boolean isLocked() {
        return locked;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Contact getContact() {
        return contact;
    }

    public boolean isRestricted() {
        return isRestricted;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public Uri getUri() {
        return uri;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getSubject() {
        return subject;
    }

    public boolean hasDeliveryTime() {
        return deliveryTime > 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasError() {
        return errorCode != 0;
    }

    /**
     * Same as the full constructor with a null login name, which leaves extraData null.
     */
    public MessageItem(Context context, String type, Cursor cursor,
            boolean isRestricted, boolean isReadonly, long currentSec) throws MipubException {
        this(context, type, cursor, isRestricted, isReadonly, currentSec, null);
    }

    /**
     * The cursor must be positioned on a row. Columns are read by index: 0 id, 1 thread id, 2
     * address, 3 timestamp, 6 body, 7 send status, 8 chat data, 9 box type.
     */
    public MessageItem(Context context, String type, Cursor cursor, boolean isRestricted,
            boolean isReadonly, long currentSec, String loginName) throws MipubException {
        mContext = context;
        this.extraData = loginName;

        // The type check comes first, so an unknown type throws before any final field is used.
        if ("hms".equals(type)) {
            id = cursor.getLong(0);
            threadId = cursor.getLong(1);
            flags = 0L;
        } else {
            throw new MipubException("Unknown type of the message: " + type);
        }
        mType = type;
        this.isRestricted = isRestricted;
        this.isReadOnly = isReadonly;
        // Example: with currentSec 0 the result is always false; with currentSec 42 and thread id
        // 7 it is true.
        isOtherThread = (currentSec > 0 && threadId != currentSec);
        pendingCount = 0;
        parts = new ArrayList();
        attachments = new ArrayList();
        progress = 0;
        warning = null;

        if ("hms".equals(type)) {
            boxType = cursor.getInt(9);
            address = cursor.getString(2);
            timestamp = cursor.getLong(3);
            sendStatus = cursor.getInt(7);
            body = cursor.getString(6);
            uri = ContentUris.withAppendedId(MipubMsgContract.CONTENT_URI, id);
            // The contact is resolved from the address column and refreshed with both flags false.
            contact = Contact.findByNumber(address).refresh(false, false);
            String chatData = cursor.getString(8);
            // Box type 1 holds incoming messages, all others outgoing data.
            if (boxType == 1) {
                // Only one of the two extension fields is filled from the chat data; the other
                // stays null.
                extensionData = MipubExtensionData.fromString(chatData);
            } else {
                outExtensionData = OutMipubExtensionData.fromString(chatData);
            }
        } else {
            throw new MipubException("Unknown type of the message: " + type);
        }
    }

    public int getDisplayType() {
        return displayType;
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isShowDivider() {
        return showDivider;
    }

    /**
     * Returns null when the type label is turned off. Otherwise errorCode decides between the two
     * label strings.
     */
    public String getTypeLabel() {
        if (!showTypeLabel) {
            return null;
        }
        return (errorCode != 0) ?
                mContext.getString(R.string.ex_type_mx) : mContext.getString(R.string.ex_type_sms);
    }

    public MipubExtensionData getExtensionData() {
        return extensionData;
    }

    public OutMipubExtensionData getOutExtensionData() {
        return outExtensionData;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public boolean isHmsType() {
        return "hms".equals(mType);
    }

    /**
     * True for box types 4, 5 and 6 only.
     */
    public boolean isMultimediaBox() {
        return (boxType == 5) || (boxType == 4)
                || (boxType == 6);
    }

    /**
     * Also true for box type 2, and for rows flagged restricted or read-only.
     */
    public boolean isRestrictedOrReadOnly() {
        return isMultimediaBox() || (boxType == 2) || isRestricted
                || isReadOnly;
    }

    /**
     * Box-type grouping is delegated to MipubMessageHelper, and only for hms rows.
     */
    public boolean isExtensionMessage() {
        return isHmsType()
                && (MipubMessageHelper.isRichType(boxType)
                || MipubMessageHelper.isOutgoingType(boxType));
    }

    public boolean isMultimediaVisible() {
        return !isErrorState() && isMultimediaBox();
    }

    public boolean isErrorState() {
        // Only this exact error code counts as the error state. It also hides multimedia in
        // isMultimediaVisible.
        return errorCode == 131073;
    }

    /**
     * Example: list style with box type 1 and no restriction gives 0. Another style with box type
     * 5, restricted and not in error, gives 5, or 6 when the bubble is reversed. Another style
     * with an unrestricted row gives 9, or 10 for extension messages.
     */
    public void updateDisplayType(String style, boolean showDivider,
            int selectionMode, boolean showTypeLabel, boolean highlighted, boolean isReverseBubble) {
        this.showDivider = showDivider;
        this.showTypeLabel = showTypeLabel;
        this.selectionMode = selectionMode;
        this.highlighted = highlighted;
        // List style uses display types 0 to 2, the other styles 5 to 10.
        if (MessageListItem.Style.list.toString().equals(style)) {
            if (isRestrictedOrReadOnly()) {
                if (isRestricted() && isMultimediaVisible()) {
                    displayType = 1;
                } else if (isErrorState()) {
                    displayType = 2;
                } else {
                    // In list style, restricted multimedia and other restricted rows that are not
                    // in error both end up as 1.
                    displayType = 1;
                }
            } else {
                displayType = 0;
            }
        } else {
            if (isRestrictedOrReadOnly()) {
                if (isRestricted() && isMultimediaVisible()) {
                    displayType = isReverseBubble ? 6 : 5;
                } else if (isErrorState()) {
                    displayType = isReverseBubble ? 8 : 7;
                } else {
                    displayType = 10;
                }
            } else {
                if (!isExtensionMessage()) {
                    displayType = 9;
                } else {
                    displayType = 10;
                }
            }
        }
    }

    boolean isTextDisplayType() {
        return displayType >= 0 && displayType <= 2;
    }

    boolean isMediaDisplayType() {
        // Values 5 to 10 pass both this check and isOutgoingDisplayType.
        return displayType >= 3 && displayType <= 10;
    }

    boolean isOutgoingDisplayType() {
        return displayType >= 5 && displayType <= 10;
    }

    boolean isSpecialDisplayType() {
        return displayType == 11;
    }

    boolean hasText() {
        // Requires both a non-empty body and the hms type.
        return !TextUtils.isEmpty(body) && isHmsType();
    }

    @Override
    public String toString() {
        return "type: " + mType + " box: " + boxType + " uri: " + uri
                + " address: " +
                address + " read: " + read + " delivery status: " + deliveryStatus;
    }
}
