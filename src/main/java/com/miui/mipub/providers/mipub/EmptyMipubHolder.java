/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.miui.mipub.providers.mipub;

class EmptyMipubHolder {
}
