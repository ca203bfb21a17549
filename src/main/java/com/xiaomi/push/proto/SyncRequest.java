/*
 * Describes a sync request as six optional protobuf-micro fields numbered 1 to 6: two strings, two
 * 64-bit integers, a boolean and an int. Setters raise presence flags. writeTo and
 * getSerializedSize both go through the fields in number order, writing or counting only present
 * ones, and the size lands in cachedSize for getCachedSize. mergeFrom turns tags back into setter
 * calls until the input ends, and parseFrom applies it to a fresh instance.
 */
package com.xiaomi.push.proto;

import com.google.protobuf.micro.CodedOutputStreamMicro;

import java.io.IOException;

public final class SyncRequest extends com.google.protobuf.micro.MessageMicro {
    /**
     * The flags are declared in a different order from the wire fields; only the has methods read
     * them, so their declaration order has no effect on encoding.
     */
    private boolean forceSet;
    private boolean maxRetriesSet;
    private boolean urlSet;
    private boolean startSet;
    private boolean endSet;
    private boolean tokenSet;
    private String url = "";
    private String token = "";
    /**
     * start and end are 64-bit values carried as fields 3 and 4; both stay 0 and absent until set.
     */
    private long start = 0;
    private long end = 0;
    private boolean force = false;
    private int maxRetries = 0;
    /**
     * -1 means not yet computed; getSerializedSize replaces it on every call, while the setters
     * never reset it.
     */
    private int cachedSize = -1;

    public String getUrl() {
        return this.url;
    }

    public boolean hasUrl() {
        return this.urlSet;
    }

    public SyncRequest setUrl(String value) {
        this.urlSet = true;
        this.url = value;
        return this;
    }

    public String getToken() {
        return this.token;
    }

    public boolean hasToken() {
        return this.tokenSet;
    }

    public SyncRequest setToken(String value) {
        this.tokenSet = true;
        this.token = value;
        return this;
    }

    public long getStart() {
        return this.start;
    }

    public boolean hasStart() {
        return this.startSet;
    }

    public SyncRequest setStart(long value) {
        this.startSet = true;
        this.start = value;
        return this;
    }

    public long getEnd() {
        return this.end;
    }

    public boolean hasEnd() {
        return this.endSet;
    }

    public SyncRequest setEnd(long value) {
        this.endSet = true;
        this.end = value;
        return this;
    }

    public boolean isForce() {
        return this.force;
    }

    public boolean hasForce() {
        return this.forceSet;
    }

    public SyncRequest setForce(boolean value) {
        this.forceSet = true;
        this.force = value;
        return this;
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public boolean hasMaxRetries() {
        return this.maxRetriesSet;
    }

    public SyncRequest setMaxRetries(int value) {
        this.maxRetriesSet = true;
        this.maxRetries = value;
        return this;
    }

    @Override
    public void writeTo(CodedOutputStreamMicro output) throws IOException {
        if (hasUrl()) {
            output.writeString(1, getUrl());
        }
        if (hasToken()) {
            output.writeString(2, getToken());
        }
        // The two long fields go out after the strings and before force and maxRetries, as fields
        // 3 and 4, which mergeFrom expects as tags 24 and 32.
        if (hasStart()) {
            output.a(3, getStart());
        }
        if (hasEnd()) {
            output.a(4, getEnd());
        }
        if (hasForce()) {
            output.writeBool(5, isForce());
        }
        if (hasMaxRetries()) {
            output.b(6, getMaxRetries());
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
        if (hasUrl()) {
            // With only url = "abc" set, computeStringSize(1, "abc") gives 1 tag byte + 1 length
            // byte + 3 = 5.
            size = 0 + CodedOutputStreamMicro.computeStringSize(1, getUrl());
        }
        if (hasToken()) {
            size += CodedOutputStreamMicro.computeStringSize(2, getToken());
        }
        if (hasStart()) {
            size += CodedOutputStreamMicro.c(3, getStart());
        }
        if (hasEnd()) {
            size += CodedOutputStreamMicro.c(4, getEnd());
        }
        if (hasForce()) {
            size += CodedOutputStreamMicro.computeBoolSize(5, isForce());
        }
        if (hasMaxRetries()) {
            size += CodedOutputStreamMicro.d(6, getMaxRetries());
        }
        this.cachedSize = size;
        return size;
    }

    @Override
    public SyncRequest mergeFrom(com.google.protobuf.micro.CodedInputStreamMicro input) {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // A tag of 0 marks the end of the input.
                case 0:
                    return this;
                // A tag is field * 8 + wire type: 10 and 18 are length-delimited strings at fields
                // 1 and 2, and 24, 32, 40 and 48 are varints at fields 3 to 6.
                case 10:
                    setUrl(input.readString());
                    break;
                case 18:
                    setToken(input.readString());
                    break;
                case 24:
                    setStart(input.pu());
                    break;
                case 32:
                    setEnd(input.pu());
                    break;
                case 40:
                    setForce(input.readBool());
                    break;
                case 48:
                    setMaxRetries(input.pw());
                    break;
                default:
                    // A false return stops parsing and returns the fields already decoded; true
                    // moves on to the next tag.
                    if (parseUnknownField(input, tag)) {
                        continue;
                    } else {
                        return this;
                    }
            }
        }
    }

    public static SyncRequest parseFrom(byte[] data) {
        return (SyncRequest) new SyncRequest().mergeFrom(data);
    }
}
