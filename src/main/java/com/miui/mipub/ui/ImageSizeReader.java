/*
 * Reads a picture's pixel bounds once, in the constructor, by decoding only its header through the
 * content resolver. It later reopens the same URI to make a JPEG within pixel and byte limits. The
 * bounds read at construction gate getCompressedBytes: while either is zero or less, nothing is
 * decoded again. Compression first subsamples by powers of two while decoding, then shrinks the
 * bitmap and lowers the quality step by step until the output fits.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.miui.mipub.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picture's pixel size, and compresses it to JPEG within pixel and byte limits.
 */
public class ImageSizeReader {

    private final Context context;
    private final Uri uri;
    /**
     * -1 marks a size that was never read because opening or decoding the stream failed;
     * getCompressedBytes treats any value of zero or less as unreadable.
     */
    private int width = -1;
    private int height = -1;

    public ImageSizeReader(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
            width = options.outWidth;
            height = options.outHeight;
        } catch (IOException | RuntimeException e) {
            Logger.w("ImageSizeReader", "cannot read %s", uri, e);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The picture scaled to fit maxWidth x maxHeight, as JPEG, at the best quality that stays
     * within maxBytes; null when it cannot be read or made small enough.
     */
    public byte[] getCompressedBytes(int maxWidth, int maxHeight, int maxBytes) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles while the decoded picture would be more than twice a limit, so
        // the decoder never loads far more pixels than needed. For example, 4000x3000 with limits
        // 640x480 gives 4000/2=2000>1280, so the size doubles to 4; then 1000≤1280 and 750≤960, so
        // it stays at 4.
        while (width / options.inSampleSize > maxWidth * 2 || height / options.inSampleSize > maxHeight * 2) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // Fits the decoded bitmap into the limits without enlarging it; a 1000x750 bitmap with
        // limits 640x480 gives min(0.64, 0.64)=0.64.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        // Up to eight rounds. Each round tries quality 90, 70 and 50 and returns the first output
        // within maxBytes; at scale 1 the decoded bitmap itself is compressed without a scaled
        // copy.
        for (int attempt = 0; attempt < 8; attempt++) {
            Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true) : bitmap;
            for (int quality = 90; quality >= 50; quality -= 20) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
                if (out.size() <= maxBytes) {
                    return out.toByteArray();
                }
            }
            // Each failed round shrinks by a quarter, e.g. 0.64, 0.48, 0.36; a round at scale 1
            // drops to 0.75, so the next round really scales.
            scale *= 0.75f;
        }
        return null;
    }
}
