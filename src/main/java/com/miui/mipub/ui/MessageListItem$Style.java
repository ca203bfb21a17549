package com.miui.mipub.ui;

/**
 * Row presentation styles. The lower-case constant names are what name() returns.
 */
enum MessageListItem$Style {
    bubble,
    list
}
