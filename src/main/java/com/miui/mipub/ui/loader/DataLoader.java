package com.miui.mipub.ui.loader;

/**
 * Single-method callback for components that can reload their data on request.
 */
public interface DataLoader {
    /**
     * reload the data
     */
    void reload();
}
