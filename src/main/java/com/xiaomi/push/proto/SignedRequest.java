/*
 * Holds six optional string fields, numbered 1 to 6, that describe a request together with a
 * signature value. Each setter raises its presence flag. writeTo emits present fields in ascending
 * number, and getSerializedSize counts the same set and caches the total for getCachedSize.
 * mergeFrom reads tags until the input ends and sends each known one to its setter, so a decoded
 * message reports has only for fields actually present in the input.
 */
package com.xiaomi.push.proto;

import com.google.protobuf.micro.CodedOutputStreamMicro;

import java.io.IOException;

public final class SignedRequest extends com.google.protobuf.micro.MessageMicro {
    /**
     * There is one flag per field, so a field set to the same value as its default is still
     * written, whereas an untouched field is skipped.
     */
    private boolean tokenSet;
    private boolean appIdSet;
    private boolean methodSet;
    private boolean pathSet;
    private boolean bodySet;
    private boolean signatureSet;
    private String token = "";
    private String appId = "";
    private String method = "";
    private String path = "";
    private String body = "";
    private String signature = "";
    /**
     * -1 marks the size as not yet computed; getSerializedSize overwrites it on every call, and
     * the setters leave it unchanged.
     */
    private int cachedSize = -1;

    public String getToken() {
        return this.token;
    }

    public boolean hasToken() {
        return this.tokenSet;
    }

    public SignedRequest setToken(String value) {
        this.tokenSet = true;
        this.token = value;
        return this;
    }

    public String getAppId() {
        return this.appId;
    }

    public boolean hasAppId() {
        return this.appIdSet;
    }

    public SignedRequest setAppId(String value) {
        this.appIdSet = true;
        this.appId = value;
        return this;
    }

    public String getMethod() {
        return this.method;
    }

    public boolean hasMethod() {
        return this.methodSet;
    }

    public SignedRequest setMethod(String value) {
        this.methodSet = true;
        this.method = value;
        return this;
    }

    public String getPath() {
        return this.path;
    }

    public boolean hasPath() {
        return this.pathSet;
    }

    public SignedRequest setPath(String value) {
        this.pathSet = true;
        this.path = value;
        return this;
    }

    public String getBody() {
        return this.body;
    }

    public boolean hasBody() {
        return this.bodySet;
    }

    public SignedRequest setBody(String value) {
        this.bodySet = true;
        this.body = value;
        return this;
    }

    public String getSignature() {
        return this.signature;
    }

    public boolean hasSignature() {
        return this.signatureSet;
    }

    public SignedRequest setSignature(String value) {
        this.signatureSet = true;
        this.signature = value;
        return this;
    }

    @Override
    public void writeTo(CodedOutputStreamMicro output) throws IOException {
        // Every field here is a length-delimited string, so the order on the wire follows these
        // checks: token, appId, method, path, body, signature.
        if (hasToken()) {
            output.writeString(1, getToken());
        }
        if (hasAppId()) {
            output.writeString(2, getAppId());
        }
        if (hasMethod()) {
            output.writeString(3, getMethod());
        }
        if (hasPath()) {
            output.writeString(4, getPath());
        }
        if (hasBody()) {
            output.writeString(5, getBody());
        }
        if (hasSignature()) {
            output.writeString(6, getSignature());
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
        // Each present string adds 1 tag byte, a varint length and its UTF-8 bytes. For example, a
        // 3-character ASCII method adds 1 + 1 + 3 = 5.
        if (hasToken()) {
            size = 0 + CodedOutputStreamMicro.computeStringSize(1, getToken());
        }
        if (hasAppId()) {
            size += CodedOutputStreamMicro.computeStringSize(2, getAppId());
        }
        if (hasMethod()) {
            size += CodedOutputStreamMicro.computeStringSize(3, getMethod());
        }
        if (hasPath()) {
            size += CodedOutputStreamMicro.computeStringSize(4, getPath());
        }
        if (hasBody()) {
            size += CodedOutputStreamMicro.computeStringSize(5, getBody());
        }
        if (hasSignature()) {
            size += CodedOutputStreamMicro.computeStringSize(6, getSignature());
        }
        // Stored for getCachedSize, which returns it without recomputing once it is non-negative.
        this.cachedSize = size;
        return size;
    }

    @Override
    public SignedRequest mergeFrom(com.google.protobuf.micro.CodedInputStreamMicro input) {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // A tag of 0 marks the end of the input.
                case 0:
                    return this;
                // Every tag here is field * 8 + 2, for wire type 2: 10, 18, 26, 34, 42 and 50 map
                // to fields 1 through 6. A field read twice keeps the later value.
                case 10:
                    setToken(input.readString());
                    break;
                case 18:
                    setAppId(input.readString());
                    break;
                case 26:
                    setMethod(input.readString());
                    break;
                case 34:
                    setPath(input.readString());
                    break;
                case 42:
                    setBody(input.readString());
                    break;
                case 50:
                    setSignature(input.readString());
                    break;
                default:
                    // A false result from parseUnknownField stops the loop and returns the message
                    // with whatever fields were set before that tag.
                    if (parseUnknownField(input, tag)) {
                        continue;
                    } else {
                        return this;
                    }
            }
        }
    }
}
