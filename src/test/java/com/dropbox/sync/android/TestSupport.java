package com.dropbox.sync.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dropbox.client2.android.AuthActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests do in place of the system: the stand-in server's folder, the app's manifest,
 * the activities of a link, and the main looper.
 */
final class TestSupport {
    static final String APP_KEY = "testappkey";
    static final String APP_SECRET = "testappsecret";

    private TestSupport() {
    }

    /** Points the stand-in server at a fresh folder and names the user the sign-in signs in. */
    static void useServer(File dir, String userId) {
        // System properties last for the whole JVM, so every test that links sets them again
        // rather than inheriting another test's server.
        System.setProperty("sync.server.dir", dir.getPath());
        System.setProperty("auth.user.id", userId);
    }

    /** The app's manager, with user 1001 linked through the sign-in, online. */
    static DbxAccountManager linkedManager(File serverDir) {
        useServer(serverDir, "1001");
        Context app = RuntimeEnvironment.getApplication();
        // Without this declaration checkAppBeforeAuth answers false and the link can't start.
        declareSignIn(app);
        DbxAccountManager mgr = DbxAccountManager.getInstance(app, APP_KEY, APP_SECRET);
        // false lets the sign-in complete, so the account is linked on return.
        link(Robolectric.buildActivity(Activity.class).setup().get(), mgr, false);
        // The last reading outlives a test; start from the device's own (connected) state.
        CoreNetworkStatus.getInstance().updateNetworkStatus(app);
        return mgr;
    }

    /**
     * A second client of the account's kind ({@code DbxFileSystem} or {@code DbxDatastoreManager})
     * in a cache folder of its own, as another device would have.
     */
    static <T extends CoreClient> T secondCopy(Class<T> kind, DbxAccount acct, File cacheDir) throws DbxException {
        // Each client class must hold a static FACTORY field; the reflective read fails otherwise.
        CoreClient.Factory<T> factory = ReflectionHelpers.getStaticField(kind, "FACTORY");
        return factory.create(acct, acct.getNativeApp(), cacheDir);
    }

    /** Declares the sign-in activity, as the app's manifest would. */
    static void declareSignIn(Context context) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = context.getPackageName();
        info.name = AuthActivity.class.getName();
        shadowOf(context.getPackageManager()).addOrUpdateActivity(info);
    }

    /**
     * Runs the activities that startLink starts, as the system would, and returns the result code
     * the app's activity gets.
     */
    static int link(Activity host, DbxAccountManager mgr, boolean cancelSignIn) {
        // 42 is only the request code the host's result is matched by.
        mgr.startLink(host, 42);
        Intent linkIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        DbxAuthActivity auth = Robolectric.buildActivity(DbxAuthActivity.class, linkIntent).setup().get();
        Intent signInIntent = shadowOf(auth).getNextStartedActivityForResult().intent;
        if (cancelSignIn) {
            // A cancelled sign-in hands back no result intent.
            shadowOf(auth).receiveResult(signInIntent, Activity.RESULT_CANCELED, null);
        } else {
            AuthActivity signIn = Robolectric.buildActivity(AuthActivity.class, signInIntent).setup().get();
            shadowOf(auth).receiveResult(signInIntent, shadowOf(signIn).getResultCode(),
                    shadowOf(signIn).getResultIntent());
        }
        // Runs work the auth activity posted, which is what lets it finish.
        idleMain();
        if (!auth.isFinishing()) fail("DbxAuthActivity didn't finish.");
        return shadowOf(auth).getResultCode();
    }

    /** Connects the device to Wi-Fi, or disconnects it. */
    static void setConnected(Context context, boolean connected) {
        // A null active network is how the device reads as disconnected.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)
                : null);
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main looper, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 1001 waits of 10 ms each plus looper time, about ten seconds.
        for (int tries = 0; !condition.call(); tries++) {
            if (tries > 1000) fail("Timed out waiting for " + what);
            idleMain();
            Thread.sleep(10);
        }
        // One more pass runs work posted by the change that made the condition true.
        idleMain();
    }
}
