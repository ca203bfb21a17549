/*
 * Runnable that deletes the message rows matching a stored selection through the content resolver,
 * so a caller can hand the delete to a task executor.
 */
package com.miui.mipub.mixin.forward;

import android.content.ContentResolver;

import com.miui.mipub.providers.base.MipubMsgContract;

final class DeleteMessagesTask implements Runnable {
    final ContentResolver resolver;
    final String where;

    DeleteMessagesTask(ContentResolver resolver, String where) {
        this.resolver = resolver;
        this.where = where;
    }

    @Override
    public void run() {
        resolver.delete(MipubMsgContract.CONTENT_URI, this.where, null);
    }
}
