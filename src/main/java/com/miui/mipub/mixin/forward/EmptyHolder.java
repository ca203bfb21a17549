/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.miui.mipub.mixin.forward;

class EmptyHolder {
}
