// Stand-in for the vendor push SDK's IQ type.
package com.xiaomi.smack.packet;

public enum d {
    CR("get"), CS("set"), CT("result"), CU("error");

    private final String value;

    d(String value) {
        this.value = value;
    }

    public static d fromString(String value) {
        for (d type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
