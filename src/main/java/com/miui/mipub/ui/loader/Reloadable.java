/*
 * Lets a caller ask an object to reload its content on demand.
 */
package com.miui.mipub.ui.loader;

public interface Reloadable {
    void reload();
}
