/*
 * Holds logging settings as four optional protobuf-micro fields: a boolean debug mode at field 1
 * and three integers at fields 3, 4 and 5, with number 2 unused. Setters mark presence, and
 * writeTo and getSerializedSize emit or count only present fields in the same order. mergeFrom
 * decodes tags back through the setters. DeviceInfo embeds this message as its field 9, and
 * parseFrom decodes a standalone byte array into a new instance.
 */
package com.xiaomi.push.proto;

import com.google.protobuf.micro.CodedOutputStreamMicro;

import java.io.IOException;

public final class LogConfig extends com.google.protobuf.micro.MessageMicro {
    private boolean debugModeSet;
    private boolean levelSet;
    private boolean maxSizeSet;
    private boolean timeoutSet;
    private boolean debugMode = false;
    private int level = 0;
    private int maxSize = 0;
    private int timeout = 0;
    /**
     * Stays -1 until getSerializedSize first runs; getCachedSize triggers that computation on
     * demand.
     */
    private int cachedSize = -1;

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public boolean hasDebugMode() {
        return this.debugModeSet;
    }

    public LogConfig setDebugMode(boolean value) {
        this.debugModeSet = true;
        this.debugMode = value;
        return this;
    }

    public int getLevel() {
        return this.level;
    }

    public boolean hasLevel() {
        return this.levelSet;
    }

    public LogConfig setLevel(int value) {
        this.levelSet = true;
        this.level = value;
        return this;
    }

    public int getMaxSize() {
        return this.maxSize;
    }

    public boolean hasMaxSize() {
        return this.maxSizeSet;
    }

    public LogConfig setMaxSize(int value) {
        this.maxSizeSet = true;
        this.maxSize = value;
        return this;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public boolean hasTimeout() {
        return this.timeoutSet;
    }

    public LogConfig setTimeout(int value) {
        this.timeoutSet = true;
        this.timeout = value;
        return this;
    }

    @Override
    public void writeTo(CodedOutputStreamMicro output) throws IOException {
        if (hasDebugMode()) {
            output.writeBool(1, isDebugMode());
        }
        // Because the field numbers skip 2, the level goes out as field 3, which mergeFrom reads
        // back as tag 24.
        if (hasLevel()) {
            output.b(3, getLevel());
        }
        if (hasMaxSize()) {
            output.b(4, getMaxSize());
        }
        if (hasTimeout()) {
            output.b(5, getTimeout());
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
        // For example, with only debug mode set, the size is computeBoolSize(1, true) = 1 tag byte
        // + 1 value byte = 2.
        if (hasDebugMode()) {
            size = 0 + CodedOutputStreamMicro.computeBoolSize(1, isDebugMode());
        }
        if (hasLevel()) {
            size += CodedOutputStreamMicro.d(3, getLevel());
        }
        if (hasMaxSize()) {
            size += CodedOutputStreamMicro.d(4, getMaxSize());
        }
        if (hasTimeout()) {
            size += CodedOutputStreamMicro.d(5, getTimeout());
        }
        this.cachedSize = size;
        return size;
    }

    @Override
    public LogConfig mergeFrom(com.google.protobuf.micro.CodedInputStreamMicro input) {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // A tag of 0 marks the end of the input.
                case 0:
                    return this;
                // These varint fields have tag = field * 8 + wire type 0: 8 for field 1, and 24,
                // 32 and 40 for fields 3 to 5. A field 2 tag (16) has no case and goes to
                // parseUnknownField.
                case 8:
                    setDebugMode(input.readBool());
                    break;
                case 24:
                    setLevel(input.pw());
                    break;
                case 32:
                    setMaxSize(input.pw());
                    break;
                case 40:
                    setTimeout(input.pw());
                    break;
                default:
                    // When parseUnknownField returns false, the loop ends early and returns the
                    // fields read so far.
                    if (parseUnknownField(input, tag)) {
                        continue;
                    } else {
                        return this;
                    }
            }
        }
    }

    public static LogConfig parseFrom(byte[] data) {
        return (LogConfig) new LogConfig().mergeFrom(data);
    }
}
