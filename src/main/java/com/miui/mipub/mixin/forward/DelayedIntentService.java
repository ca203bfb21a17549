package com.miui.mipub.mixin.forward;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Works like an IntentService, queuing requests on the {@link Looper} of a
 * {@link HandlerThread}, except that an intent carrying the
 * "intent_delay_millis" extra is delivered only after that delay.
 */
public abstract class DelayedIntentService extends Service {

    private String mName;

    private boolean redeliverIntent;

    private volatile Looper looper;

    private volatile ServiceHandler handler;

    public DelayedIntentService(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread per service instance, so requests run one at a time in message order.
        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(this, looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Null intents are ignored and queue no message.
        if (intent != null) {
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            // A missing extra reads as 0, and zero or negative delays queue the intent at once.
            long delayMillis = intent.getLongExtra("intent_delay_millis", 0);
            if (delayMillis > 0) {
                handler.sendMessageDelayed(msg, delayMillis);
            } else { 
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // With redeliverIntent unset, a killed service is not restarted to redeliver pending
        // intents.
        return redeliverIntent ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops queued messages, including delayed ones not yet due.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This method invoked on the worker thread with a request to process. Only
     * one Intent is processed at a time, but the processing happens on a worker
     * thread that runs independently from other application logic. So, if this
     * code takes a long time, it will hold up other requests to the same
     * DelayedIntentService, but it will not hold up anything else.
     * 
     * @param intent The value passed to {@link
     *            android.content.Context#startService(Intent)}.
     */
    protected abstract void onHandleIntent(Intent intent);
}
