/*
 * Deferred action that turns the host activity's pull list view back on when it runs.
 */
package com.miui.mipub.ui;

class SetListEnabledRunnable implements Runnable{
    final MessageListHost owner;

    SetListEnabledRunnable(MessageListHost host){
        owner = host;
    }

    public void run(){
        owner.activity.pullListView.setListEnabled(true);
    }
}
