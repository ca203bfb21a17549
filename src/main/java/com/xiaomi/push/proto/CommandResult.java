/*
 * Carries a command outcome as four optional protobuf-micro fields: a boolean result at field 1
 * and three strings at fields 2 to 4. Each setter marks its field present. writeTo and
 * getSerializedSize emit or count only present fields, in ascending field order, and must stay in
 * step so the cached size matches the bytes written. mergeFrom decodes tags in a loop into the
 * same setters, and parseFrom applies it to a new instance.
 */
package com.xiaomi.push.proto;

import com.google.protobuf.micro.CodedOutputStreamMicro;

import java.io.IOException;

public final class CommandResult extends com.google.protobuf.micro.MessageMicro {
    /**
     * Presence flags are kept apart from the values, so a field explicitly set to its default,
     * such as setResult(false), is still written, while an untouched field is skipped.
     */
    private boolean resultSet;
    private boolean errorMessageSet;
    private boolean errorDetailSet;
    private boolean requestIdSet;
    private boolean result = false;
    private String errorMessage = "";
    private String errorDetail = "";
    private String requestId = "";
    /**
     * Stays -1 until getSerializedSize runs; getCachedSize uses that value to decide whether to
     * compute the size first.
     */
    private int cachedSize = -1;

    public boolean getResult() {
        return this.result;
    }

    public boolean hasResult() {
        return this.resultSet;
    }

    public CommandResult setResult(boolean value) {
        this.resultSet = true;
        this.result = value;
        return this;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public boolean hasErrorMessage() {
        return this.errorMessageSet;
    }

    public CommandResult setErrorMessage(String value) {
        this.errorMessageSet = true;
        this.errorMessage = value;
        return this;
    }

    public String getErrorDetail() {
        return this.errorDetail;
    }

    public boolean hasErrorDetail() {
        return this.errorDetailSet;
    }

    public CommandResult setErrorDetail(String value) {
        this.errorDetailSet = true;
        this.errorDetail = value;
        return this;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public boolean hasRequestId() {
        return this.requestIdSet;
    }

    public CommandResult setRequestId(String value) {
        this.requestIdSet = true;
        this.requestId = value;
        return this;
    }

    @Override
    public void writeTo(CodedOutputStreamMicro output) throws IOException {
        if (hasResult()) {
            output.writeBool(1, getResult());
        }
        if (hasErrorMessage()) {
            output.writeString(2, getErrorMessage());
        }
        if (hasErrorDetail()) {
            output.writeString(3, getErrorDetail());
        }
        if (hasRequestId()) {
            output.writeString(4, getRequestId());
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
        // A boolean is varint-encoded, so computeBoolSize(1, x) counts one tag byte plus one value
        // byte, giving 2.
        if (hasResult()) {
            size = 0 + CodedOutputStreamMicro.computeBoolSize(1, getResult());
        }
        if (hasErrorMessage()) {
            size += CodedOutputStreamMicro.computeStringSize(2, getErrorMessage());
        }
        if (hasErrorDetail()) {
            size += CodedOutputStreamMicro.computeStringSize(3, getErrorDetail());
        }
        if (hasRequestId()) {
            size += CodedOutputStreamMicro.computeStringSize(4, getRequestId());
        }
        this.cachedSize = size;
        return size;
    }

    @Override
    public CommandResult mergeFrom(com.google.protobuf.micro.CodedInputStreamMicro input) {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // A tag of 0 marks the end of the input.
                case 0:
                    return this;
                // A tag is the field number times 8 plus the wire type. 8 is field 1 as a varint,
                // and 18, 26 and 34 are fields 2, 3 and 4 with wire type 2 for strings.
                case 8:
                    setResult(input.readBool());
                    break;
                case 18:
                    setErrorMessage(input.readString());
                    break;
                case 26:
                    setErrorDetail(input.readString());
                    break;
                case 34:
                    setRequestId(input.readString());
                    break;
                default:
                    // A true result means the unknown field was consumed and the loop reads the
                    // next tag; false stops parsing with whatever fields were already set.
                    if (parseUnknownField(input, tag)) {
                        continue;
                    } else {
                        return this;
                    }
            }
        }
    }

    public static CommandResult parseFrom(byte[] data) {
        return (CommandResult) new CommandResult().mergeFrom(data);
    }
}
