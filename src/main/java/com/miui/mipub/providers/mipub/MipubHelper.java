/*
 * Empty package-private class with no members or behaviour.
 */
package com.miui.mipub.providers.mipub;

class MipubHelper {

}
