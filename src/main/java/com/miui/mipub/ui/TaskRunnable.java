/*
 * Runs an ImageCompressTask's callback with that task's uri and output path.
 */
package com.miui.mipub.ui;

class TaskRunnable implements Runnable {
    final ImageCompressTask target;

    TaskRunnable(ImageCompressTask info) {
        this.target = info;
    }

    @Override
    public void run() {
        target.callback.process(target.uri, target.outputPath);
    }
}
