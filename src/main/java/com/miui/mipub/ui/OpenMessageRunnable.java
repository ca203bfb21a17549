/*
 * Deferred action that opens the list item's message, with its link info, through ActivityUtils
 * using the item view's context.
 */
package com.miui.mipub.ui;

class OpenMessageRunnable implements Runnable{
    final MessageListItem item;
    final LinkInfo thread;

    OpenMessageRunnable(MessageListItem item, LinkInfo thread){
        this.item = item;
        this.thread = thread;
    }

    public void run(){
        ActivityUtils.openMessage(item.getContext(), thread, item.messageItem);
    }
}
