package com.miui.mipub.ui.controls.ImageViewer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture file read as a stream: each get() opens it anew, close() closes the last one.
 */
public class ImageSource {

    private final String path;
    private InputStream stream;

    public ImageSource(String path) {
        this.path = path;
    }

    public InputStream get() throws IOException {
        close();
        stream = new FileInputStream(path);
        return stream;
    }

    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // already closed
            }
            stream = null;
        }
    }
}
