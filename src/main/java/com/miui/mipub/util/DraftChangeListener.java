/*
 * Callback that receives a draft's id and whether that draft is valid.
 */
package com.miui.mipub.util;

public interface DraftChangeListener {
    void onDraftChanged(long draftId, boolean valid);
}
