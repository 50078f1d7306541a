/*
 * Tests DbxAccountManager under Robolectric against a server whose state lives in a temporary
 * folder. Each test signs in through TestSupport.link, then checks linked accounts, listener
 * calls, stored preferences, cache folders, and whether the server still accepts a token. Some of
 * this work runs in the background, so the tests poll with TestSupport.waitFor or run the main
 * looper with TestSupport.idleMain before asserting.
 */
package com.dropbox.sync.android;

import static com.dropbox.sync.android.TestSupport.APP_KEY;
import static com.dropbox.sync.android.TestSupport.APP_SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;

import com.dropbox.client2.android.AuthActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DbxAccountManagerTest {
    /**
     * Its root is handed to TestSupport.useServer, and per-user token files are read from under
     * it.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private Application app;
    private Activity host;
    private final List<DbxAccount> heard = new ArrayList<DbxAccount>();

    @Before
    public void setUp() {
        // 1001 is the user id the sign-in reports, and auth.user.name sets the display name that
        // the account info later returns.
        TestSupport.useServer(server.getRoot(), "1001");
        System.setProperty("auth.user.name", "Ann Example");
        app = RuntimeEnvironment.getApplication();
        TestSupport.declareSignIn(app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Gets the app's manager and records in heard every account its listener is told about, in
     * order.
     */
    private DbxAccountManager manager() {
        DbxAccountManager mgr = DbxAccountManager.getInstance(app, APP_KEY, APP_SECRET);
        mgr.addListener(heard::add);
        return mgr;
    }

    /**
     * Probes a token by building a NativeApp with it. A token the server refuses makes
     * construction throw Unauthorized, which becomes false; any other failure propagates.
     */
    private boolean serverAccepts(DbxAccount acct) throws DbxException {
        NativeEnv onlineEnv = DbxAccountManager.getInstance(app, APP_KEY, APP_SECRET).getLocalAccount().getNativeEnv();
        try {
            new NativeApp(NativeLib.getInstance(), onlineEnv, acct.getUserId(), acct.getToken(), null, null);
            return true;
        } catch (DbxException.Unauthorized e) {
            return false;
        }
    }

    @Test
    public void linkingGivesTheLinkedAccountAndItsInfo() {
        DbxAccountManager mgr = manager();
        assertSame(mgr, DbxAccountManager.getInstance());
        // host's application context is the same app, so this returns the existing manager rather
        // than making a new one.
        assertSame(mgr, DbxAccountManager.getInstance(host, APP_KEY, APP_SECRET));
        assertFalse(mgr.hasLinkedAccount());

        // Passing false lets the sign-in complete; passing true cancels it, as the cancel test
        // shows.
        assertEquals(Activity.RESULT_OK, TestSupport.link(host, mgr, false));

        DbxAccount acct = mgr.getLinkedAccount();
        assertTrue(mgr.hasLinkedAccount());
        assertEquals("1001", acct.getUserId());
        assertTrue(acct.isLinked());
        assertEquals(Arrays.asList(acct), heard);
        assertEquals("Ann Example", acct.getAccountInfo().displayName);
    }

    @Test
    public void startLinkWorksFromFragments() {
        DbxAccountManager mgr = manager();
        // The support fragment is attached only through onAttach, while the platform fragment is
        // committed at once with commitNow. Each startLink must start DbxAuthActivity for a result
        // from host.
        android.support.v4.app.Fragment supportFragment = new android.support.v4.app.Fragment();
        supportFragment.onAttach(host);
        mgr.startLink(supportFragment, 1);
        assertEquals(DbxAuthActivity.class.getName(),
                shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());

        android.app.Fragment fragment = new android.app.Fragment();
        host.getFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        mgr.startLink(fragment, 2);
        assertEquals(DbxAuthActivity.class.getName(),
                shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aRestartedManagerFindsLinkedAccountsAndDropsWhatNoAccountClaims() throws Exception {
        DbxAccountManager mgr = manager();
        TestSupport.link(host, mgr, false);
        DbxAccount acct = mgr.getLinkedAccount();
        acct.getAccountInfo();
        // One cache folder belongs to the linked user and the other to a user id that no account
        // has.
        File claimed = mgr.getCacheDirForClient("1001", "datastores");
        File stray = mgr.getCacheDirForClient("2002", null);
        assertTrue(claimed.mkdirs() && stray.mkdirs());
        SharedPreferences prefs = app.getSharedPreferences("DbxAccountManager-accounts", 0);
        JSONArray stored = new JSONArray(prefs.getString("accounts", null));
        // Adds two entries the restart must ignore: one holding only a version, and a copy of the
        // real entry with version 0 and another user id.
        stored.put(new JSONObject().put("version", 1));
        stored.put(new JSONObject(stored.getJSONObject(0).toString()).put("version", 0).put("userId", "3003"));
        prefs.edit().putString("accounts", stored.toString()).commit();

        // Builds a second manager directly on the same config, bypassing getInstance, so it loads
        // what the first one stored.
        DbxAccountManager restarted = new DbxAccountManager(app, mgr.getCoreConfig());

        assertEquals(1, restarted.getLinkedAccounts().size());
        DbxAccount found = restarted.getLinkedAccount();
        assertNotSame(acct, found);
        assertEquals("1001", found.getUserId());
        assertEquals(acct.getToken(), found.getToken());
        assertEquals("Ann Example", found.getAccountInfo().displayName);
        assertTrue(claimed.isDirectory());
        // The folder for the unclaimed id 2002 is deleted, while the linked user's folder stays.
        assertFalse(stray.exists());

        // The same app without its secret can't use the stored OAuth 1 token.
        DbxAccountManager noSecret = new DbxAccountManager(app, new CoreConfig(app, new DbxConfig(APP_KEY, null)));
        assertFalse(noSecret.hasLinkedAccount());
    }

    @Test
    public void linkingTheSameUserAgainKeepsTheFirstAccount() throws Exception {
        DbxAccountManager mgr = manager();
        TestSupport.link(host, mgr, false);
        DbxAccount first = mgr.getLinkedAccount();

        // Adding a user who is already linked returns null and leaves the first account in place.
        assertNull(mgr.addLinkedAcct("1001", first.getToken(), null));
        assertEquals(Activity.RESULT_OK, TestSupport.link(host, mgr, false));

        assertSame(first, mgr.getLinkedAccount());
        assertEquals(1, mgr.getLinkedAccounts().size());
        assertEquals(Arrays.asList(first), heard);
        File tokens = new File(server.getRoot(), "users/1001/tokens");
        // The second sign-in's token is revoked in the background, so the test polls until the
        // server's token file holds one line, then checks the first token still works.
        TestSupport.waitFor("the second token's revocation",
                () -> Files.readAllLines(tokens.toPath()).size() == 1);
        assertTrue(serverAccepts(first));
    }

    @Test
    public void unlinkDeletesCachesAndTellsListenersAndTheServer() throws Exception {
        DbxAccountManager mgr = manager();
        TestSupport.link(host, mgr, false);
        DbxAccount acct = mgr.getLinkedAccount();
        File cache = mgr.getCacheDirForClient("1001", "datastores");
        assertTrue(cache.mkdirs() && new File(cache, "data").createNewFile());
        heard.clear();

        // unlink deletes the cache folder before it returns. Listeners hear of it only once the
        // main looper runs, and the server is told later still.
        acct.unlink();

        assertFalse(acct.isLinked());
        assertFalse(cache.exists());
        assertFalse(mgr.hasLinkedAccount());
        TestSupport.idleMain();
        assertEquals(Arrays.asList(acct), heard);
        TestSupport.waitFor("the server to be told", () -> !acct.getNativeApp().isInitialized());
        assertFalse(serverAccepts(acct));

        TestSupport.link(host, mgr, false);
        // The next sign-in returns user 2002, which gives two linked accounts.
        System.setProperty("auth.user.id", "2002");
        TestSupport.link(host, mgr, false);
        List<DbxAccount> linked = mgr.getLinkedAccounts();
        assertEquals(2, linked.size());
        heard.clear();
        mgr.unlinkAll();
        assertFalse(mgr.hasLinkedAccount());
        assertFalse(linked.get(0).isLinked() || linked.get(1).isLinked());
        TestSupport.idleMain();
        assertEquals(2, heard.size());
        // unlinkAll reports each account to the listener once; the order isn't checked.
        assertTrue(heard.containsAll(linked));
    }

    @Test
    public void anUnlinkTheServerMissedIsSentAtTheNextStart() throws Exception {
        DbxAccountManager mgr = manager();
        TestSupport.link(host, mgr, false);
        DbxAccount acct = mgr.getLinkedAccount();
        // With the network off, the unlink's call to the server fails and CoreBackgroundProcessor
        // logs the failure.
        TestSupport.setConnected(app, false);

        acct.unlink();
        TestSupport.waitFor("the failed attempt", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CoreBackgroundProcessor.class.getName())) {
                if (item.msg.startsWith("Failed to tell the server")) return true;
            }
            return false;
        });
        TestSupport.setConnected(app, true);
        CoreNetworkStatus.getInstance().updateNetworkStatus(app);
        // The token still works, which shows the server never heard of the unlink.
        assertTrue(serverAccepts(acct));

        // A new manager on the same config sends the pending unlink, after which the token stops
        // working.
        new DbxAccountManager(app, mgr.getCoreConfig());
        TestSupport.waitFor("the pending unlink to be sent", () -> !serverAccepts(acct));
    }

    @Test
    public void anAccountWhoseTokenTheServerDropsEndsUnlinked() throws Exception {
        DbxAccountManager mgr = manager();
        TestSupport.link(host, mgr, false);
        DbxAccount acct = mgr.getLinkedAccount();
        // Another copy of the app revokes the same token.
        new NativeApp(NativeLib.getInstance(), acct.getNativeEnv(), "1001", acct.getToken(), null, null).unlinkAuth();

        assertNull(acct.getAccountInfo());

        TestSupport.waitFor("the unlink to be heard", () -> 2 == heard.size());
        assertFalse(acct.isLinked());
        assertFalse(mgr.hasLinkedAccount());
        // heard holds the account twice: once for the link and once for the unlink that followed
        // the revocation.
        assertEquals(Arrays.asList(acct, acct), heard);
    }

    @Test
    public void theLocalAccountExistsWithoutLinking() {
        DbxAccountManager mgr = manager();
        // The local account exists before any sign-in, has no user id, counts as linked, and can't
        // be unlinked.
        DbxAccount local = mgr.getLocalAccount();
        assertNull(local.getUserId());
        assertTrue(local.isLinked());
        assertNull(local.getAccountInfo());
        assertNotNull(local.getNativeEnv());
        try {
            local.unlink();
            fail();
        } catch (DbxRuntimeException.IllegalArgument expected) {
        }
        TestSupport.link(host, mgr, false);
        mgr.unlinkAll();
        // unlinkAll leaves this same local account in place and still linked.
        assertSame(local, mgr.getLocalAccount());
        assertTrue(local.isLinked());
    }

    @Test
    public void aCancelledSignInOrAnAppNotSetUpLinksNothing() {
        DbxAccountManager mgr = manager();
        assertEquals(Activity.RESULT_CANCELED, TestSupport.link(host, mgr, true));
        assertFalse(mgr.hasLinkedAccount());

        shadowOf(app).clearNextStartedActivities();
        // With AuthActivity removed from the package manager, startLink must start no activity at
        // all.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, AuthActivity.class));
        mgr.startLink(host, 1);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void badAppKeysAndTokensThatDontFitTheSecretAreRefused() throws Exception {
        // A null secret is allowed. This first call fixes the key that the later calls are checked
        // against.
        DbxAccountManager noSecret = DbxAccountManager.getInstance(app, APP_KEY, null);
        try {
            DbxAccountManager.getInstance(app, null, APP_SECRET);
            fail();
        } catch (NullPointerException expected) {
        }
        // Each of these is refused: a key containing a space, an empty secret, and a well-formed
        // key other than the existing manager's.
        for (String[] keys : new String[][] {{"bad key", null}, {APP_KEY, ""}, {"otherkey", null}}) {
            try {
                DbxAccountManager.getInstance(app, keys[0], keys[1]);
                fail("Accepted " + Arrays.toString(keys));
            } catch (DbxRuntimeException.IllegalArgument expected) {
            }
        }
        try {
            // Using an OAuth 1 token on the environment of a manager without a secret is an
            // Internal error.
            new NativeApp(NativeLib.getInstance(), noSecret.getLocalAccount().getNativeEnv(), "1001",
                    new DbxToken.OAuth1("key", "secret"), null, null);
            fail();
        } catch (DbxRuntimeException.Internal expected) {
        }
    }
}
