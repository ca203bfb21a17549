/*
 * Sets up the app's shared singletons at process start and exposes the application context
 * statically. onCreate first stores this object in a static field. It then initializes contacts,
 * drafts, conversations, sizing, tasks, persistence, sending, statistics and the contact lookup in
 * a fixed order, and registers a new r instance last. getAppContext reads the stored field, so it
 * depends on onCreate having run.
 */
package com.miui.mipub;

import com.miui.mipub.data.ContactLookup;
import com.miui.mipub.data.Contact;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.mixin.forward.MipubPersister;
import com.miui.mipub.mixin.forward.MipubSenderManager;
import com.miui.mipub.task.TaskManager;
import com.miui.mipub.ui.sizing.SizingManager;
import com.miui.mipub.util.DraftCache;
import com.miui.mipub.util.StatHelper;
import com.xiaomi.push.service.aQ;

import miui.external.i;

public class MipubApp extends i {

    private ContactLookup contactLookup;

    private static MipubApp instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any init call, so getAppContext works from here on; before onCreate
        // runs, instance is null and getAppContext would dereference it.
        instance = this;
        Contact.init(this);
        DraftCache.init(this);
        Conversation.init(this);
        SizingManager.init(this);
        TaskManager.initialize(this);
        MipubPersister.getInstance().init();
        MipubSenderManager.initialize();
        aQ.cP(null);
        StatHelper.startStat(this);
        contactLookup = ContactLookup.getInstance();

        new com.xiaomi.push.service.r().register();
    }

    /**
     * Callable only after onCreate; the static lock serializes concurrent callers but does not
     * wait for initialization.
     */
    public static synchronized android.app.Application getAppContext() {
        return instance.kv();
    }
}
