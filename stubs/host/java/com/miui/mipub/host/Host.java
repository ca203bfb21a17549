package com.miui.mipub.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;

/**
 * Stand-in for the device's part, shared by the start and the tests: the stand-in server, the
 * signed-in account of type com.xiaomi with its tokens, the granted permissions, the older app's
 * message store, and running the services the app starts.
 */
public final class Host {

    private Host() {
    }

    /** Starts a fresh stand-in server, signs the user in and grants the manifest's permissions. */
    public static StubServer start() throws Exception {
        StubServer server = StubServer.startDefault();
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account(server.userId(), "com.xiaomi");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAuthenticator("com.xiaomi");
        shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "encrypted_user_id", server.encryptedUserId());
        accounts.setAuthToken(account, "spbook", server.spbookToken());
        accounts.setAuthToken(account, "mipub", server.pushToken());
        accounts.setAuthToken(account, "galaxy-fds", server.spbookToken());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Robolectric.setupContentProvider(HmsProvider.class, "hms");
        return server;
    }

    /**
     * Runs the services the app starts, and what they start in turn, with the main looper, until
     * nothing new has happened for a while or the time is up.
     */
    public static void runServices(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            // Main-looper time moves with the wall clock, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(50);
                continue;
            }
            quietSince = System.currentTimeMillis();
            ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : resolved == null ? null : resolved.serviceInfo.name;
            if (name != null) {
                Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
