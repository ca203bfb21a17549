/*
 * Wraps a stream so that, after the first end-of-stream, reads never reach the wrapped stream
 * again.
 */
package com.miui.mipub.util.download;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps returning -1 once the wrapped stream has reported its end.
 */
public class StickyEofInputStream extends FilterInputStream {

    private boolean done;

    public StickyEofInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // FilterInputStream.read(byte[]) delegates to this method, so HttpDownloader's read loop
        // goes through it too.
        if (!done) {
            int n = super.read(buffer, byteOffset, byteCount);
            if (n != -1) {
                return n;
            }
        }
        done = true;
        return -1;
    }
}
