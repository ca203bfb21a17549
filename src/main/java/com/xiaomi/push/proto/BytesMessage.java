/*
 * Wraps one optional byte-string field, number 1, as a protobuf-micro message. setData raises a
 * presence flag that writeTo and getSerializedSize both check, so an unset field adds no bytes.
 * mergeFrom reads tags until the input ends and fills the field, and parseFrom runs it on a fresh
 * instance.
 */
package com.xiaomi.push.proto;

import com.google.protobuf.micro.CodedOutputStreamMicro;

import java.io.IOException;

public final class BytesMessage extends com.google.protobuf.micro.MessageMicro {
    private boolean dataSet;
    private com.google.protobuf.micro.ByteStringMicro data = com.google.protobuf.micro.ByteStringMicro.EMPTY;
    /**
     * -1 means no size has been computed yet; getSerializedSize overwrites it on each call, and
     * setData leaves it alone.
     */
    private int cachedSize = -1;

    public com.google.protobuf.micro.ByteStringMicro getData() {
        return this.data;
    }

    public boolean hasData() {
        return this.dataSet;
    }

    public BytesMessage setData(com.google.protobuf.micro.ByteStringMicro value) {
        this.dataSet = true;
        this.data = value;
        return this;
    }

    @Override
    public void writeTo(CodedOutputStreamMicro output) throws IOException {
        if (hasData()) {
            output.writeBytes(1, getData());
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
        if (hasData()) {
            size = 0 + CodedOutputStreamMicro.computeBytesSize(1, getData());
        }
        this.cachedSize = size;
        return size;
    }

    @Override
    public BytesMessage mergeFrom(com.google.protobuf.micro.CodedInputStreamMicro input) {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // A tag of 0 marks the end of the input.
                case 0:
                    return this;
                // Tag 10 is field 1 shifted left three bits, combined with wire type 2
                // (length-delimited): (1 << 3) | 2 = 10.
                case 10:
                    setData(input.readBytes());
                    break;
                default:
                    // Other tags go to the base class; a false result ends parsing and returns the
                    // fields read so far.
                    if (parseUnknownField(input, tag)) {
                        continue;
                    } else {
                        return this;
                    }
            }
        }
    }

    public static BytesMessage parseFrom(byte[] data) {
        return (BytesMessage) new BytesMessage().mergeFrom(data);
    }
}
