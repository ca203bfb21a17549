package com.miui.mipub.ui;

public interface MessageSelectionListener {
    boolean canSelect(MessageItemRef item);

    void onItemSelected(MessageItemRef item);

    boolean onItemLongPress(MessageItemRef item);
}
