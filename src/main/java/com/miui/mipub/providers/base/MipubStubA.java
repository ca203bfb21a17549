/*
 * Empty final class; it declares no fields, methods or constructors.
 */
package com.miui.mipub.providers.base;

public final class MipubStubA {
}
