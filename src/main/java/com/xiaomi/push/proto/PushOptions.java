/*
 * Encodes push settings as four optional scalar protobuf-micro fields plus a repeated string
 * field, number 5, that holds tags. The scalars carry presence flags that writeTo and
 * getSerializedSize check, while each tag is written as its own field-5 entry in insertion order.
 * mergeFrom appends one tag per field-5 entry it reads and routes the rest through the scalar
 * setters. The two parseFrom overloads start from a new instance, one reading bytes and one
 * reading an already open input stream.
 */
package com.xiaomi.push.proto;

import com.google.protobuf.micro.CodedOutputStreamMicro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class PushOptions extends com.google.protobuf.micro.MessageMicro {
    private boolean prioritySet;
    private boolean enabledSet;
    private boolean retryCountSet;
    private boolean compressedSet;
    private int priority = 0;
    private boolean enabled = false;
    private int retryCount = 0;
    private boolean compressed = false;
    /**
     * Starts as the shared immutable empty list; addTag swaps in an ArrayList before the first
     * add, because adding to Collections.emptyList() throws UnsupportedOperationException.
     */
    private List tags = Collections.emptyList();
    private int cachedSize = -1;

    public int getPriority() {
        return this.priority;
    }

    public boolean hasPriority() {
        return this.prioritySet;
    }

    public PushOptions setPriority(int value) {
        this.prioritySet = true;
        this.priority = value;
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean hasEnabled() {
        return this.enabledSet;
    }

    public PushOptions setEnabled(boolean value) {
        this.enabledSet = true;
        this.enabled = value;
        return this;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public boolean hasRetryCount() {
        return this.retryCountSet;
    }

    public PushOptions setRetryCount(int value) {
        this.retryCountSet = true;
        this.retryCount = value;
        return this;
    }

    public boolean isCompressed() {
        return this.compressed;
    }

    public boolean hasCompressed() {
        return this.compressedSet;
    }

    public PushOptions setCompressed(boolean value) {
        this.compressedSet = true;
        this.compressed = value;
        return this;
    }

    /**
     * Returns the stored list itself, not a copy, so until a tag has been added it is the
     * immutable empty list.
     */
    public List getTagList() {
        return this.tags;
    }

    public int getTagCount() {
        return this.tags.size();
    }

    public PushOptions addTag(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        // This is also true for an ArrayList that a caller emptied through getTagList, in which
        // case a new list replaces it; a non-empty list is appended to in place.
        if (this.tags.isEmpty()) {
            this.tags = new ArrayList();
        }
        this.tags.add(value);
        return this;
    }

    @Override
    public void writeTo(CodedOutputStreamMicro output) throws IOException {
        if (hasPriority()) {
            output.c(1, getPriority());
        }
        if (hasEnabled()) {
            output.writeBool(2, isEnabled());
        }
        if (hasRetryCount()) {
            output.b(3, getRetryCount());
        }
        if (hasCompressed()) {
            output.writeBool(4, isCompressed());
        }
        // Tags repeat field 5 once per element rather than being packed, so three tags produce
        // three tag-prefixed strings.
        Iterator tag = getTagList().iterator();
        while (tag.hasNext()) {
            output.writeString(5, (String) tag.next());
        }
    }

    @Override
    public int getCachedSize() {
        if (this.cachedSize < 0) {
            getSerializedSize();
        }
        return this.cachedSize;
    }

    @Override
    public int getSerializedSize() {
        int size = 0;
        if (hasPriority()) {
            size = 0 + CodedOutputStreamMicro.e(1, getPriority());
        }
        if (hasEnabled()) {
            size += CodedOutputStreamMicro.computeBoolSize(2, isEnabled());
        }
        if (hasRetryCount()) {
            size += CodedOutputStreamMicro.d(3, getRetryCount());
        }
        if (hasCompressed()) {
            size += CodedOutputStreamMicro.computeBoolSize(4, isCompressed());
        }
        Iterator tag = getTagList().iterator();
        int dataSize = 0;
        while (tag.hasNext()) {
            // computeStringSizeNoTag counts the length prefix plus the UTF-8 bytes, so for tags
            // "a" and "bc" that is 2 + 3 = 5, and one tag byte each gives 7. One byte is enough
            // because the field-5 tag value, 42, is below 128.
            dataSize += CodedOutputStreamMicro.computeStringSizeNoTag((String) tag.next());
        }
        // Each repeated tag entry adds one byte for its field tag.
        this.cachedSize = (size + dataSize) + (getTagList().size() * 1);
        return this.cachedSize;
    }

    @Override
    public PushOptions mergeFrom(com.google.protobuf.micro.CodedInputStreamMicro input) {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // A tag of 0 marks the end of the input.
                case 0:
                    return this;
                case 8:
                    setPriority(input.py());
                    break;
                case 16:
                    setEnabled(input.readBool());
                    break;
                case 24:
                    setRetryCount(input.pw());
                    break;
                case 32:
                    setCompressed(input.readBool());
                    break;
                // Tag 42 is field 5 with wire type 2. Each occurrence appends, so repeated entries
                // accumulate in the order read rather than overwriting.
                case 42:
                    addTag(input.readString());
                    break;
                default:
                    if (parseUnknownField(input, tag)) {
                        continue;
                    } else {
                        return this;
                    }
            }
        }
    }

    public static PushOptions parseFrom(byte[] data) {
        return (PushOptions) new PushOptions().mergeFrom(data);
    }

    public static PushOptions parseFrom(com.google.protobuf.micro.CodedInputStreamMicro input) {
        // Reads from the stream's current position until an end tag or an unknown field that
        // parseUnknownField declines.
        return new PushOptions().mergeFrom(input);
    }
}
