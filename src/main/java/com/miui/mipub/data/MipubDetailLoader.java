/*
 * Loads public-account details and menus off the main thread and hands the results back to
 * observers on the main thread. loadMipubDetail and loadMipubMenu queue a runnable on a shared
 * six-thread pool. The detail path first queries a network content URI so the provider refreshes
 * its stored row, then reads that row back through getMipubDetailFromDb. The menu path asks
 * MipubDetailProvider directly. Results are posted through a Handler on the main looper, and
 * observers are called only when something was found, so a failed or empty load produces no
 * callback.
 */
package com.miui.mipub.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.providers.base.Utils;
import com.miui.mipub.providers.mipub.MipubDetailProvider;
import com.miui.mipub.utils.Tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MipubDetailLoader {
    private static MipubDetailLoader sLoader = null;
    /**
     * Static so that the static getMipubDetailFromDb can reach a ContentResolver without an
     * instance; it is taken from the application object when the class loads.
     */
    private static Context mContext = MipubApp.getApp();
    /**
     * Bound to the main looper, so every observer callback posted through it runs on the main
     * thread.
     */
    private Handler mMainThreadHandler = new Handler(mContext.getMainLooper());
    /**
     * Up to six loads run at once, so callbacks for separate requests may arrive in a different
     * order from the calls.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(6);

    /**
     * Lazily creates the single instance; synchronized so two threads racing on the first call
     * cannot each build their own pool and handler.
     */
    public synchronized static MipubDetailLoader getInstance() {
        if (sLoader == null) {
            sLoader = new MipubDetailLoader();
        }
        return sLoader;
    }

    private MipubDetailLoader() {
    }

    public void loadMipubDetail(String mipubAddress, MipubDetailObserver observer) {
        this.mExecutor.execute(new LoadRunnable(mipubAddress, observer));
    }

    public void loadMipubMenu(String mipubAddress, MipubMenuObserver observer) {
        this.mExecutor.execute(new LoadMenuRunnable(mipubAddress, observer));
    }

    /**
     * Runs on a pool thread. A detail is posted only when the service step returned true and the
     * database then holds a row for the address.
     */
    private void loadMipubDetailInBackground(String mipubAddress, MipubDetailObserver observer) {
        MipubDetail detail = null;

        // Refresh the local record from the service first, then read it back from the database
        if (loadMipubDetailBackgroundFromService(mipubAddress)) {
            detail = getMipubDetailFromDb(mipubAddress);
        }

        if (detail != null && observer != null) {
            this.mMainThreadHandler.post(new NotifyRunnable(observer, detail));
        }
    }

    private void loadMipubMenuInBackground(String mipubAddress, MipubMenuObserver observer) {
        // Blocking call made on the pool thread; a null or empty menu leaves the observer
        // uncalled.
        String menu = MipubDetailProvider.getMenuFromYP(mContext, mipubAddress);

        if (TextUtils.isEmpty(menu)) {
        } else if (observer != null) {
            this.mMainThreadHandler.post(new NotifyMenuRunnable(observer, menu));
        }
    }

    /**
     * Reads the first row matching the address from the local detail table and returns null when
     * none exists. It does blocking provider I/O, so callers keep it off the main thread, as
     * loadMipubDetailInBackground does.
     */
    public static MipubDetail getMipubDetailFromDb(String address) {
        MipubDetail result = null;
        Uri uri = MipubDetailInfo.CONTENT_URI_MIPUB_DETAIL_ITEM;
        String where = "address = ?";
        String[] whereArgs = { address };
        ContentResolver cr = mContext.getContentResolver();

        Cursor cursor = null;
        try {
            cursor = cr.query(uri, null, where, whereArgs, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                int messageBlockPos = cursor.getColumnIndex("messageBlock");
                int yellowpageIdPos = cursor.getColumnIndex("yellowpageId");
                int namePos = cursor.getColumnIndex("name");
                int iconPos = cursor.getColumnIndex("iconUrl");
                int menuPos = cursor.getColumnIndex("menu");
                int mipubIdPos = cursor.getColumnIndex("mipubId");
                int menuStatusPos = cursor.getColumnIndex("menuStatus");

                int messageBlockStatusOrl = cursor.getInt(messageBlockPos);
                int menuStatusOrl = cursor.getInt(menuStatusPos);
                // The status columns store enum ordinals, so a stored 1 maps to the second
                // constant; reordering these enums would change how existing rows decode.
                MipubDetailInfo.MessageBlockStatus messageBlockStatus = MipubDetailInfo.MessageBlockStatus.values()[messageBlockStatusOrl];
                MipubDetailInfo.MenuStatus menuStatus = MipubDetailInfo.MenuStatus.values()[menuStatusOrl];
                long yellowpageId = cursor.getLong(yellowpageIdPos);
                long mipubId = cursor.getLong(mipubIdPos);
                String name = cursor.getString(namePos);
                String menu = cursor.getString(menuPos);
                String iconUrl = cursor.getString(iconPos);
                // The fourth constructor argument is left null, and the address is set from the
                // caller's argument rather than from a column.
                result = new MipubDetail(mipubId, name, iconUrl, null, menu);
                result.setMessageBlockStatus(messageBlockStatus);
                result.setYellowpageId(yellowpageId);
                result.setMenuStatus(menuStatus);
                result.setAddress(address);
            }
        } finally {
            // Runs even if the query or a getter throws, so the cursor is released on every path.
            Tools.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Returns false only when the address yields no positive mipub id. Otherwise it returns true
     * whatever the query produced, so the caller always goes on to read the database.
     */
    private boolean loadMipubDetailBackgroundFromService(String serviceNumber) {
        long mipubId = Utils.getMipubIdFromAddress(serviceNumber);
        if (mipubId <= 0L) {
            return false;
        }
        String subMipubId = Utils.getSubMipubIdFromAddress(serviceNumber);

        Uri uri = getMipubDetailUri(mipubId, subMipubId, MipubDetailInfo.CONTENT_URI_MIPUB_DETAIL_ITEM_NET);
        ContentResolver cr = mContext.getContentResolver();

        // Querying the network URI makes the provider fetch and store the detail
        Cursor cursor = null;
        try {
            // The cursor's contents are never read; only the provider's side effect of the query
            // matters here.
            cursor = cr.query(uri, null, null, null, null);
        } finally {
            Tools.closeQuietly(cursor);
        }
        return true;
    }

    /**
     * Builds baseUri plus the mipub id as a path segment. A further segment made of "?subId=" and
     * the sub id is added only when the sub id is non-empty, so id 42 with no sub id gives
     * baseUri/42.
     */
    private Uri getMipubDetailUri(long mipubId, String subMipubId, Uri baseUri) {
        Uri itemUri = Uri.withAppendedPath(baseUri, String.valueOf(mipubId));
        if (TextUtils.isEmpty(subMipubId)) {
            return itemUri;
        }
        itemUri = Uri.withAppendedPath(itemUri, "?subId=" + subMipubId);
        return itemUri;
    }

    /**
     * Delivers a menu string on the main thread; it is posted by loadMipubMenuInBackground.
     */
    private class NotifyMenuRunnable implements Runnable {
        private MipubMenuObserver mObserver;
        private String mMenu;

        public NotifyMenuRunnable(MipubMenuObserver observer, String menu) {
            this.mObserver = observer;
            this.mMenu = menu;
        }

        public void run() {
            this.mObserver.onMenuLoaded(this.mMenu);
        }
    }

    /**
     * Delivers a loaded detail on the main thread; it is posted by loadMipubDetailInBackground.
     */
    private class NotifyRunnable implements Runnable {
        private MipubDetailObserver mObserver;
        private MipubDetail mMipubDetail;

        public NotifyRunnable(MipubDetailObserver observer, MipubDetail mipubDetail) {
            this.mObserver = observer;
            this.mMipubDetail = mipubDetail;
        }

        public void run() {
            this.mObserver.onMipubDetailLoaded(this.mMipubDetail);
        }
    }

    /**
     * Pool job that carries the address and observer into loadMipubMenuInBackground.
     */
    private class LoadMenuRunnable implements Runnable {
        private String mMipubAddress;
        private MipubMenuObserver mObserver;

        public LoadMenuRunnable(String mipubAddress, MipubMenuObserver observer) {
            this.mMipubAddress = mipubAddress;
            this.mObserver = observer;
        }

        public void run() {
            MipubDetailLoader.this.loadMipubMenuInBackground(this.mMipubAddress, this.mObserver);
        }
    }

    /**
     * Pool job that carries the address and observer into loadMipubDetailInBackground.
     */
    private class LoadRunnable implements Runnable {
        private String mMipubAddress;
        private MipubDetailObserver mObserver;

        public LoadRunnable(String mipubAddress, MipubDetailObserver observer) {
            this.mMipubAddress = mipubAddress;
            this.mObserver = observer;
        }

        public void run() {
            MipubDetailLoader.this.loadMipubDetailInBackground(this.mMipubAddress, this.mObserver);
        }
    }
}
