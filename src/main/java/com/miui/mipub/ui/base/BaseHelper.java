/*
 * Declares an empty package-private class with no members.
 */
package com.miui.mipub.ui.base;

class BaseHelper {
}
