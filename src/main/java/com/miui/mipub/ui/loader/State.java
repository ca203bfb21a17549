package com.miui.mipub.ui.loader;

/**
 * @Description: the image load state's enum.
 */
enum State{
    /**
     * NEEDED: not cached or last read failed; LOADING: being read; LOADED: bytes cached.
     */
    NEEDED, LOADED, LOADING;
}
