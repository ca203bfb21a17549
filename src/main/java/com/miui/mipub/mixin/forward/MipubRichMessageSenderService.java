/*
 * Service that uploads and sends image messages. sendImageMessage packs a URI and a message id
 * into a package-local service intent, and onStartCommand passes it to handleIntent. For a
 * positive id, handleIntent runs an ImageSendRunnable at low priority on TaskManager. Each
 * runnable gets this service so it can share one lazily created FileUploader through getSender.
 */
package com.miui.mipub.mixin.forward;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.miui.mipub.task.TaskManager;
import com.miui.mipub.util.Logger;
import com.miui.mipub.filecache.FileUploader;

public class MipubRichMessageSenderService extends Service {

    private FileUploader sender = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        // START_NOT_STICKY: a killed service is not restarted just to get a null intent, and a
        // null intent is skipped anyway.
        return Service.START_NOT_STICKY;
    }

    /* package */
    final synchronized FileUploader getSender(String token) {
        // Synchronized, so concurrent runnables get the same single FileUploader. Only the first
        // caller's token is used, and later tokens are ignored.
        if (sender == null) {
            sender = new FileUploader(token);
        }
        return sender;
    }

    private void handleIntent(Intent intent) {
        if (intent.getAction().equalsIgnoreCase(ACTION_SEND_IMAGE_MESSAGE)) {
            String uri = intent.getStringExtra(ARGS_FDS_URI);
            final long msgId = intent.getLongExtra(ARGS_FDS_HMS_ID, -1);
            // The id defaults to -1 when absent, so a missing id, or an id of 0 or below, is
            // logged and nothing is sent.
            if (msgId > 0) {
                TaskManager.execute(new ImageSendRunnable(this, uri, msgId), TaskManager.TASK_LEVEL_LOW);
            } else {
                Logger.error(TAG, "handleIntent get error, uri=%s, msg=%s", uri, msgId);
            }
        }
    }

    private static final String TAG = "MipubRichMessageSenderService";

    private static final String ACTION_SEND_IMAGE_MESSAGE = "com.miui.mipub.action.SEND_IMAGE_MESSAGE";

    public static final String ARGS_FDS_HMS_ID = "ARGS_FDS_HMS_ID";
    public static final String ARGS_FDS_URI = "ARGS_FDS_URI";

    /**
     * Created along with the service, so it is tied to the looper of the thread that constructs
     * the service.
     */
    Handler handler = new Handler();

    public static void sendImageMessage(Context context, long msgId, String finalUri) {
        Intent intent = new Intent(ACTION_SEND_IMAGE_MESSAGE);
        intent.putExtra(ARGS_FDS_URI, finalUri);
        intent.putExtra(ARGS_FDS_HMS_ID, msgId);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }
}
