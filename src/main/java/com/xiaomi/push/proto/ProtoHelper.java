/*
 * Has no members, and its private constructor blocks instantiation.
 */
package com.xiaomi.push.proto;

public final class ProtoHelper {
    private ProtoHelper() {
    }
}
