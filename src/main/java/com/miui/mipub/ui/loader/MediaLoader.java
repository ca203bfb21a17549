/*
 * Loads image bytes through a ContentResolver on a six-thread pool and binds the decoded bitmaps
 * to ImageViews on the main thread. load shows a placeholder, tags the view with its Image and
 * starts a LoadImageRunnable; the runnable reads bytes, calls storeBytes and posts a message that
 * handleMessage turns into listener callbacks and dispatchLoadedImage. memoryCache holds one
 * ImageHolder per Image with its state, raw bytes and a soft reference to the decoded bitmap, so a
 * cleared bitmap is re-decoded from the bytes rather than read again. Each access to memoryCache
 * and waitingViews, here and in LoadImageRunnable, happens while holding lock because worker
 * threads share them.
 */
package com.miui.mipub.ui.loader;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.WindowManager;
import android.widget.ImageView;

import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.providers.mipub.MediaLoadProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description: the general media loader.
 */
public class MediaLoader implements Handler.Callback {

    /**
     * Single process-wide loader created by getInstance; it keeps the first Context it was given.
     */
    private static MediaLoader instance;

    /**
     * Guards memoryCache, waitingViews and the holders inside them, which worker threads and the
     * main thread both change.
     */
    Object lock = new Object();

    /**
     * Bound to the main looper, so handleMessage and the view updates it triggers run on the UI
     * thread.
     */
    Handler handler;
    private ExecutorService executor;
    private Context mContext;
    /**
     * While true, startLoading submits nothing and the requesting view stays in pendingViews.
     */
    private volatile boolean paused;

    /**
     * sizeOf counts each holder's bytes, so this caps the cache at 10 MB of image bytes.
     */
    final LruCache memoryCache = new LruCache(10 * 1024 * 1024) {
        @Override
        protected int sizeOf(Object key, Object value) {
            byte[] bytes = ((ImageHolder) value).mBytes;
            return bytes == null ? 0 : bytes.length;
        }
    };

    // ViewImageMap:save the mapping relation of imageview and image
    private final Map processedBitmaps = new WeakHashMap();
    /**
     * Views whose load was requested but not submitted to the executor; dispatchLoadedImage skips
     * them.
     */
    private final Set pendingViews = new LinkedHashSet();
    /**
     * Last Image each view asked for; a loaded image is bound only to views still mapped to it, so
     * a view reused for another image is not overwritten with a stale bitmap.
     */
    private final Map viewImageMap = new HashMap();
    /**
     * Maps an Image to the ImageViews waiting for it; LoadImageRunnable fills it and
     * dispatchLoadedImage empties the list after binding.
     */
    final Map waitingViews = new HashMap();

    /**
     * Screen size in pixels used as the decode target; 0 means not measured yet.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    private MediaLoader(Context context) {
        handler = new Handler(context.getMainLooper(), this);
        // The pool caps concurrent reads at six; further tasks wait in the executor's queue.
        executor = Executors.newFixedThreadPool(6);
        mContext = context;
    }

    /**
     * Synchronized so two threads cannot create two instances; once created, the context argument
     * of later calls is ignored.
     */
    public static synchronized MediaLoader getInstance(Context context) {
        if (instance == null) {
            instance = new MediaLoader(context);
        }
        return instance;
    }

    /**
     * Loads the image, showing the given resource until it is loaded.
     * @param view The ImageView
     * @param image The image Object.
     * @param defaultRes The default resource id.
     */
    public void load(ImageView view, Image image, int defaultRes) {
        loadInternal(view, image, null, defaultRes);
    }

    /**
     * Loads the image with default Bitmap.
     * @param view The ImageView.
     * @param image The image Object.
     * @param defaultImage The default Bitmap.
     */
    public void load(ImageView view, Image image, Bitmap defaultImage) {
        loadInternal(view, image, defaultImage, 0);
    }

    /**
     * Either replaced or placeholder supplies the temporary image; the public load methods pass
     * null or 0 for the one not used.
     */
    private void loadInternal(ImageView view, Image image, Bitmap replaced, int placeholder) {
        if (image != null && image.isValid()) {
            // GetLoadState has already put the cached bitmap on the view when it returns LOADED.
            State state = getLoadState(view, image);
            if (state == State.LOADED) {
                // A cache hit drops any earlier request for this view, so an older load finishing
                // later will not overwrite it.
                pendingViews.remove(view);
                viewImageMap.remove(view);
                image.notifyListeners(true);
            } else {
                showImage(view, image, replaced, placeholder);
                if (state != State.LOADED) { // go load the image
                    // The tag is how LoadImageRunnable learns which image to read for this view.
                    view.setTag(image);
                    // Added before starting and removed only if the task was submitted, so a
                    // paused loader leaves the view marked pending.
                    pendingViews.add(view);

                    boolean success = startLoading(view);
                    if (success) {
                        pendingViews.remove(view);
                    }
                }
            }
        } else if (image == null) {// debug reminder
            Logger.e("ImageLoader", "loadImage: the image is null!");
        } else {
            Logger.d("ImageLoader", "loadImage: invalid image : %s", image.getUri());
            // An image with an empty path or MIME type is not loaded; the view only gets the
            // placeholder and loses any earlier request.
            pendingViews.remove(view);
            viewImageMap.remove(view);
            showImage(view, image, replaced, placeholder);
        }
    }

    private State getLoadState(ImageView view, Image image) {
        synchronized (lock) {
            ImageHolder holder = (ImageHolder) memoryCache.get(image);
            if (holder != null && holder.state == State.LOADED) {
                if (holder.bitmapRef.get() == null) { // lazy load and decode the bits

                    decodeHolder(image, holder);
                }

                // DecodeHolder always leaves bitmapRef non-null, so get() is safe here; a failed
                // decode yields null and setBitmapOnView then leaves the view as it was.
                setBitmapOnView(view, (Bitmap) holder.bitmapRef.get(), image);
                return State.LOADED;
            } else if (holder != null) {// loading or other
                // LOADING means a task is already running; NEEDED means an earlier read failed, so
                // the caller starts a new one.
                return holder.state;
            } else { // not stored in the memory cache
                return State.NEEDED;
            }
        }
    }
    
    /**
     * Store the byte data into cache.
     * @param image The Image.
     * @param bytes The byte data.
     */
    void storeBytes(Image image, byte[] bytes) {
        synchronized (lock) {
            // The holder can be missing if the LruCache evicted it while the read was running.
            ImageHolder holder = (ImageHolder) memoryCache.get(image);
            if (holder == null) {
                holder = new ImageHolder();
                memoryCache.put(image, holder);
            }
            if (bytes != null) {
                holder.state = State.LOADED;
                holder.mBytes = bytes;
                // put again, so the cache counts the bytes
                memoryCache.put(image, holder);
                decodeHolder(image, holder);
            } else {
                // Resetting to NEEDED lets the next load call retry instead of seeing LOADING and
                // skipping the image.
                holder.state = State.NEEDED;
                Logger.d("ImageLoader", "LoadImageRunnable:%s load error", image.toString());
            }
        }
    }

    /**
     * Decodes the bytes, runs the image's processor and wraps the result in a SoftReference the
     * garbage collector may clear under memory pressure; the bytes stay in the holder for a later
     * re-decode.
     */
    private void decodeHolder(Image image, ImageHolder holder) {
        try {
            if (holder.mBytes != null) {
                Bitmap bm = decodeBitmap(holder.mBytes);
                holder.bitmapRef = new SoftReference(image.proccessImage(bm));
            } else {
                Logger.e("ImageLoader", "The holder's bytes should not be null");
            }
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        } finally {
            // An OutOfMemoryError during decoding is swallowed; this guarantees bitmapRef is
            // non-null afterwards, so callers can call get() without a null check.
            if (holder.bitmapRef == null) {
                holder.bitmapRef = new SoftReference(null);
            }
        }
    }

    private Bitmap decodeBitmap(byte[] bytes) {
        Bitmap bitmap = null;
        if (bytes != null && bytes.length > 0) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // First pass fills only the dimensions into opt, without allocating pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
            // Targets the full screen size, so images are downsampled only when larger than the
            // display.
            opt.inSampleSize = calculateInSampleSize(opt,getScreenWidth(mContext),getScreenHeight(mContext));
            opt.inJustDecodeBounds = false;
            opt.inPurgeable = true;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
        }
        return bitmap;
    }

    private int getScreenWidth(Context context){
        // Measured once on first use; the static fields are shared by every caller.
        if( screenWidth == 0 ){
            initScreenSize(context);
        }
        return screenWidth;
    }

    private int getScreenHeight(Context context){
        if( screenHeight == 0 ){
            initScreenSize(context);
        }
        return screenHeight;
    }

    /**
     * Reads the default display's metrics through WindowManager and writes both fields together.
     */
    private static void initScreenSize(Context context)
    {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
    }

    /**
     * Calculate the sample size in the bitmap.
     * @param options The BitmapFactory Options object.
     * @param reqWidth The request width.
     * @param reqHeight The request height.
     * @return int The sample size.
     */
    private int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight){
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // An image that fits within the screen in both directions keeps sample size 1.
        if(height > reqHeight || width > reqWidth){
            final int hRatio = Math.round((float)height/reqHeight);
            final int wRatio = Math.round((float)width/reqWidth);
            // Example: a 3000x4000 image on a 1080x1920 screen gives hRatio round(2.08)=2 and
            // wRatio round(2.78)=3, and the smaller, 2, is used.
            inSampleSize = hRatio < wRatio ? hRatio :wRatio;
        }
        return inSampleSize;
    }

    /**
     * Records the view's current tag as its wanted image before submitting so dispatchLoadedImage
     * can match them; returns false without doing anything while paused.
     */
    private boolean startLoading(ImageView view) {
        boolean success = false;
        if (!paused) {
            viewImageMap.put(view, (Image) view.getTag());
            executor.execute(new LoadImageRunnable(this, view));
            success = true;
        }
        return success;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (msg.obj != null) {
                    Image image = (Image) msg.obj;
                    boolean isSuccess = (msg.arg1 == 1);
                    // Listeners hear about failures too; only successful loads go on to bind
                    // bitmaps.
                    image.notifyListeners(isSuccess);
                    if (isSuccess) {
                        dispatchLoadedImage(msg);
                    }
                }
                break;
            default:
                break;

        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    /* dispatch the loaded data 
    */
    private void dispatchLoadedImage(Message msg) {
        Image image = (Image) msg.obj;
        synchronized (lock) {
            // LoadImageRunnable registers a list before it posts, and lists are cleared rather
            // than removed, so a list is present for any posted image.
            List viewList = (List) waitingViews.get(image);
            for (Iterator iterator = viewList.iterator(); iterator.hasNext();) {
                ImageView view = (ImageView) iterator.next();
                if (image != null) {
                    // Views whose load was never submitted are skipped.
                    if (pendingViews.contains(view)) {
                        continue;
                    }
                } else {
                    continue;
                }

                if (image.equals(viewImageMap.get(view))) {
                    viewImageMap.remove(view);

                    ImageHolder holder = (ImageHolder) memoryCache.get(image);

                    if (holder != null && holder.state == State.LOADED) {
                        if (holder.bitmapRef.get() == null) {
                            decodeHolder(image, holder); // lazy decode

                        }
                        setBitmapOnView(view, (Bitmap) holder.bitmapRef.get(), image);
                        Logger.log("ImageLoader",
                                "handleMessage:ImageView with image %s binded", image.toString());
                    } else {
                        Logger.log("ImageLoader",
                                "handleMessage:image %s was garbaged", image.toString());
                        // The holder was evicted or reset since the message was posted, so the
                        // load is submitted again for this view.
                        startLoading(view);
                    }
                }
            }
            // Clearing after each dispatch means a later load of the same image queues its views
            // afresh.
            viewList.clear();
        }
    }

    private void setBitmapOnView(ImageView view, Bitmap bitmap, Image image) {
        // A null bitmap leaves the view's current content, such as the placeholder, in place.
        if (view != null && bitmap != null && image != null) {
            view.setImageBitmap(bitmap);
        }
    }

    private void showImage(ImageView view, Image image, Bitmap replaced, int placeholder) {
        // Processed placeholders are cached per Image in a WeakHashMap, so the processor runs once
        // per image and entries can go once the Image is no longer referenced.
        Bitmap bitmap = (Bitmap) processedBitmaps.get(image);
        if (bitmap == null) {
            try {
                if (replaced != null) {
                    bitmap = image.proccessImage(replaced);
                } else if (placeholder != 0) {
                    // The resource must be a BitmapDrawable; any other drawable type throws
                    // ClassCastException, which is not caught here.
                    bitmap = image.proccessImage(((BitmapDrawable) mContext.getResources()
                            .getDrawable(placeholder)).getBitmap());
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                processedBitmaps.put(image, bitmap);
            }
        }
        // If neither replaced nor placeholder gave a bitmap, this clears the view's image.
        view.setImageBitmap(bitmap);
    }

    /**
     * Reads the bytes from image file.
     * @param image The image  Object.
     * @return byte[] The bytes.
     */
    byte[] readImageBytes(Image image) {
        // Runs on worker threads; returns null for an invalid image, missing data, a failed
        // download or any exception.
        byte[] buff = null;
        if (image != null && image.isValid()) {
            FileInputStream in = null;
            ByteArrayOutputStream out = null;
            AssetFileDescriptor asset = null;
            Cursor c = null;

            try {
                out = new ByteArrayOutputStream();
                asset = openAssetFileDescriptor(image.getUri(), "r");

                // A missing or empty descriptor triggers a query of the same Uri, whose first
                // column is read as a download status code.
                if (asset == null || asset.getLength() == 0){ // for the mipub provider image
                    Uri uri = image.getUri();
                    c = mContext.getContentResolver().query(uri, null, null, null, null);
                    
                    if (c.moveToFirst()) {
                        int statusCode = c.getInt(0);
                        if (MediaLoadProvider.DOWNLOAD_FILE_STATUS.FAILED.ordinal() == statusCode) { // download failed, give up

                            // A FAILED status or an empty cursor ends the attempt with null;
                            // otherwise the descriptor is opened a second time below.
                            return buff;
                        }
                    } else {
                        return buff;
                    }
                    // close the current asset
                    CommonTools.closeQuietly(asset);
                    asset = openAssetFileDescriptor(image.getUri(), "r");
                }

                if (asset != null && asset.getLength() > 0) {
                    in = asset.createInputStream();
                    // Copies in 1 KB chunks; a stream that yields nothing still returns null.
                    byte[] temp = new byte[1024];
                    int count = 0;

                    while ((count = in.read(temp)) != -1) {
                        out.write(temp, 0, count);
                    }

                    if (out.size() > 0) {
                        buff = out.toByteArray();
                    } else {
                        Logger.log("ImageLoader", "read file error:%s", image.getPathOrUrl());
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Every resource is closed on each path, including the early returns above.
                CommonTools.closeQuietly(asset);
                CommonTools.closeQuietly(out);
                CommonTools.closeQuietly(in);
                CommonTools.closeQuietly(c);
            }
        } else { // debug reminder
            Logger.d("ImageLoader", "loadImage: the image is not valid...");
        }

        return buff;
    }

    /**
     * A FileNotFoundException from the provider becomes null, which readImageBytes handles as no
     * data available yet.
     */
    private AssetFileDescriptor openAssetFileDescriptor(Uri uri, String mode) {
        AssetFileDescriptor asset = null;
        try {
            asset = mContext.getContentResolver().openAssetFileDescriptor(uri, mode);
        } catch (FileNotFoundException e) {
            Logger.d("ImageLoader", "The mipub provider's image can not be write now", e);
        }
        return asset;
    }
}
