/*
 * Describes a device as ten optional protobuf-micro fields: mostly strings and integers, plus a
 * nested LogConfig at field 9. Every setter raises a presence flag. writeTo and getSerializedSize
 * walk the same fields in ascending number, so the bytes written match the size cached in
 * cachedSize. mergeFrom reads tags until the input ends, passes each known one to its setter, and
 * builds a fresh LogConfig for the nested field.
 */
package com.xiaomi.push.proto;

import com.google.protobuf.micro.CodedOutputStreamMicro;

import java.io.IOException;

public final class DeviceInfo extends com.google.protobuf.micro.MessageMicro {
    /**
     * There is one presence flag per field. writeTo, getSerializedSize and the has methods read
     * only these flags, not the values, to decide whether a field exists.
     */
    private boolean osVersionSet;
    private boolean networkTypeSet;
    private boolean carrierSet;
    private boolean hostSet;
    private boolean localeSet;
    private boolean extraSet;
    private boolean modeSet;
    private boolean modelSet;
    private boolean manufacturerSet;
    /**
     * This flag shares its name with the hasVersion() method; Java keeps fields and methods in
     * separate namespaces, so both resolve.
     */
    private boolean hasVersion;
    private int version = 0;
    private String model = "";
    private String manufacturer = "";
    private String osVersion = "";
    private int networkType = 0;
    private String carrier = "";
    private String host = "";
    private String locale = "";
    /**
     * Stays null until setExtra is called, so getExtra returns null while hasExtra is false.
     */
    private LogConfig extra = null;
    private int mode = 0;
    /**
     * -1 marks the size as not yet computed; only getSerializedSize replaces it, and the setters
     * do not clear it.
     */
    private int cachedSize = -1;

    public int getVersion() {
        return this.version;
    }

    public boolean hasVersion() {
        return this.hasVersion;
    }

    public DeviceInfo setVersion(int value) {
        this.hasVersion = true;
        this.version = value;
        return this;
    }

    public String getModel() {
        return this.model;
    }

    public boolean hasModel() {
        return this.modelSet;
    }

    public DeviceInfo setModel(String value) {
        this.modelSet = true;
        this.model = value;
        return this;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public boolean hasManufacturer() {
        return this.manufacturerSet;
    }

    public DeviceInfo setManufacturer(String value) {
        this.manufacturerSet = true;
        this.manufacturer = value;
        return this;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public boolean hasOsVersion() {
        return this.osVersionSet;
    }

    public DeviceInfo setOsVersion(String value) {
        this.osVersionSet = true;
        this.osVersion = value;
        return this;
    }

    public int getNetworkType() {
        return this.networkType;
    }

    public boolean hasNetworkType() {
        return this.networkTypeSet;
    }

    public DeviceInfo setNetworkType(int value) {
        this.networkTypeSet = true;
        this.networkType = value;
        return this;
    }

    public String getCarrier() {
        return this.carrier;
    }

    public boolean hasCarrier() {
        return this.carrierSet;
    }

    public DeviceInfo setCarrier(String value) {
        this.carrierSet = true;
        this.carrier = value;
        return this;
    }

    public String getHost() {
        return this.host;
    }

    public boolean hasHost() {
        return this.hostSet;
    }

    public DeviceInfo setHost(String value) {
        this.hostSet = true;
        this.host = value;
        return this;
    }

    public String getLocale() {
        return this.locale;
    }

    public boolean hasLocale() {
        return this.localeSet;
    }

    public DeviceInfo setLocale(String value) {
        this.localeSet = true;
        this.locale = value;
        return this;
    }

    public boolean hasExtra() {
        return this.extraSet;
    }

    public LogConfig getExtra() {
        return this.extra;
    }

    /**
     * Null is rejected with a NullPointerException before the flag is touched, so hasExtra never
     * reports true while extra is null.
     */
    public DeviceInfo setExtra(LogConfig value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.extraSet = true;
        this.extra = value;
        return this;
    }

    public int getMode() {
        return this.mode;
    }

    public boolean hasMode() {
        return this.modeSet;
    }

    public DeviceInfo setMode(int value) {
        this.modeSet = true;
        this.mode = value;
        return this;
    }

    @Override
    public void writeTo(CodedOutputStreamMicro output) throws IOException {
        // Fields are written in ascending field number, 1 through 10, in the same order
        // getSerializedSize counts them. Each write is guarded by its presence flag, so unset
        // fields cost no bytes.
        if (hasVersion()) {
            output.c(1, getVersion());
        }
        if (hasModel()) {
            output.writeString(2, getModel());
        }
        if (hasManufacturer()) {
            output.writeString(3, getManufacturer());
        }
        if (hasOsVersion()) {
            output.writeString(4, getOsVersion());
        }
        if (hasNetworkType()) {
            output.b(5, getNetworkType());
        }
        if (hasCarrier()) {
            output.writeString(6, getCarrier());
        }
        if (hasHost()) {
            output.writeString(7, getHost());
        }
        if (hasLocale()) {
            output.writeString(8, getLocale());
        }
        if (hasExtra()) {
            output.a(9, getExtra());
        }
        if (hasMode()) {
            output.b(10, getMode());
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
        if (hasVersion()) {
            size = 0 + CodedOutputStreamMicro.e(1, getVersion());
        }
        // Each present field adds its tag size plus its encoded value. For example, setModel("ab")
        // contributes computeStringSize(2, "ab") = 1 tag byte + 1 length byte + 2 UTF-8 bytes = 4.
        if (hasModel()) {
            size += CodedOutputStreamMicro.computeStringSize(2, getModel());
        }
        if (hasManufacturer()) {
            size += CodedOutputStreamMicro.computeStringSize(3, getManufacturer());
        }
        if (hasOsVersion()) {
            size += CodedOutputStreamMicro.computeStringSize(4, getOsVersion());
        }
        if (hasNetworkType()) {
            size += CodedOutputStreamMicro.d(5, getNetworkType());
        }
        if (hasCarrier()) {
            size += CodedOutputStreamMicro.computeStringSize(6, getCarrier());
        }
        if (hasHost()) {
            size += CodedOutputStreamMicro.computeStringSize(7, getHost());
        }
        if (hasLocale()) {
            size += CodedOutputStreamMicro.computeStringSize(8, getLocale());
        }
        if (hasExtra()) {
            size += CodedOutputStreamMicro.b(9, getExtra());
        }
        if (hasMode()) {
            size += CodedOutputStreamMicro.d(10, getMode());
        }
        // The total is stored so getCachedSize can return it without recomputing until this method
        // runs again.
        this.cachedSize = size;
        return size;
    }

    @Override
    public DeviceInfo mergeFrom(com.google.protobuf.micro.CodedInputStreamMicro input) {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // A tag of 0 marks the end of the input.
                case 0:
                    return this;
                // Tag 8 is field 1 with wire type 0 (varint). The other cases follow the same
                // rule, tag = field * 8 + wire type: 40 and 80 are varint fields 5 and 10, and 18
                // through 74 are length-delimited fields 2 through 9.
                case 8:
                    setVersion(input.py());
                    break;
                case 18:
                    setModel(input.readString());
                    break;
                case 26:
                    setManufacturer(input.readString());
                    break;
                case 34:
                    setOsVersion(input.readString());
                    break;
                case 40:
                    setNetworkType(input.pw());
                    break;
                case 50:
                    setCarrier(input.readString());
                    break;
                case 58:
                    setHost(input.readString());
                    break;
                case 66:
                    setLocale(input.readString());
                    break;
                case 74:
                    // Field 9 is decoded into a new LogConfig each time. If the tag appears twice,
                    // the later message replaces the earlier one instead of merging into it.
                    LogConfig localLogConfig = new LogConfig();
                    input.readMessage(localLogConfig);
                    setExtra(localLogConfig);
                    break;
                case 80:
                    setMode(input.pw());
                    break;
                default:
                    // Unrecognised tags are handed to the base class; when it returns false, the
                    // loop ends and the partly filled message is returned.
                    if (parseUnknownField(input, tag)) {
                        continue;
                    } else {
                        return this;
                    }
            }
        }
    }
}
