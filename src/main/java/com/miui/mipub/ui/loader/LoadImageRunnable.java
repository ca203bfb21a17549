/*
 * Performs one background image load for the ImageView tagged with an Image, on MediaLoader's
 * thread pool. Under the loader's lock it queues the view in waitingViews and claims the image in
 * memoryCache by marking it LOADING, so later tasks for the same image only queue their views. The
 * read runs outside the lock, then storeBytes caches the result and a message is posted to the
 * main-thread handler.
 */
package com.miui.mipub.ui.loader;

import android.os.Message;
import android.widget.ImageView;

import java.util.LinkedList;

/**
 * @Description: the LoadImageRunnable.
 */
class LoadImageRunnable implements Runnable {

    private ImageView imageView;
    final MediaLoader loader;

    public LoadImageRunnable(MediaLoader loader, ImageView imageView) {
        this.loader = loader;
        this.imageView = imageView;
    }

    @Override
    public void run() {

        byte[] bytes = null;
        Image tag = (Image) imageView.getTag();
        if ( (imageView != null) && (tag != null) ) {

            synchronized (loader.lock) {
                LinkedList urls = (LinkedList) loader.waitingViews.get(tag);
                if (urls == null) {
                    urls = new LinkedList();
                    loader.waitingViews.put(tag, urls);
                }
                urls.add(imageView);


                ImageHolder holder = (ImageHolder) loader.memoryCache.get(tag);

                if (holder == null) { // never load
                } else if (holder.state == State.LOADING) {
                    // Another task is already reading this image; its message will also serve this
                    // view, which was just queued.
                    return;
                } else if (holder.state == State.LOADED) {
                    // The bytes are already cached, so the view is served without reading again.
                    notifyHandler(tag, true);
                    return;
                }

                if (holder == null) {
                    holder = new ImageHolder();
                }
                // Covers both a brand-new holder and one left as NEEDED by an earlier failed read.
                holder.state = State.LOADING;
                loader.memoryCache.put(tag, holder);
            }

            // Kept outside the lock so slow I/O does not block other tasks or the main thread.
            bytes = loader.readImageBytes(tag);

            // store the bytes into the memory cache
            loader.storeBytes(tag, bytes);

            notifyHandler(tag, bytes != null);

        }
    }

    private void notifyHandler(Image image, boolean isSucess) {
        // What 1 is the only code handleMessage acts on; arg1 carries 1 for success and 0 for
        // failure.
        Message msg = loader.handler.obtainMessage(1);
        msg.obj = image;
        msg.arg1 = isSucess ? 1 : 0;
        loader.handler.sendMessage(msg);
    }
}
