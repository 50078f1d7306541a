/*
 * Tests DbxSyncService. Clients keep the service bound while they are active, and it counts
 * explicit starts through EXTRA_START_COUNT_INCREMENT, stopping itself once the count is back to
 * zero with nothing bound. It also checks that the count can't go below zero. A further test
 * checks that an upload queued offline waits until the network returns and then reaches the
 * server. Each test links an account on a fresh server folder and clears the recorded service
 * starts first.
 */
package com.dropbox.sync.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DbxSyncServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private DbxAccountManager acctMgr;
    private DbxAccount acct;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        acctMgr = TestSupport.linkedManager(folder.newFolder("server"));
        acct = acctMgr.getLinkedAccount();
        // Drops the service starts recorded while linking, so the first test's loop sees only
        // those that follow.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        acctMgr.unlinkAll();
    }

    /**
     * An intent that moves the service's start count by increment, which may be negative.
     */
    private static Intent startCount(int increment) {
        return new Intent().putExtra(DbxSyncService.EXTRA_START_COUNT_INCREMENT, increment);
    }

    @Test
    public void activeClientsBindTheServiceWhichCountsStartsAndStopsWhenUnused() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        DbxDatastoreManager mgr = DbxDatastoreManager.forAccount(acct);
        DbxDatastore ds = mgr.openDefaultDatastore();
        // Opening a datastore makes the manager bind the service; the binding happens off this
        // thread, hence the wait.
        TestSupport.waitFor("a bound service", () -> 1 == shadowApp.getBoundServiceConnections().size());

        // Connected with nothing to send or fetch, the manager is active: bound, not started.
        for (Intent i = shadowApp.getNextStartedService(); null != i; i = shadowApp.getNextStartedService()) {
            assertFalse(i.hasExtra(DbxSyncService.EXTRA_START_COUNT_INCREMENT));
        }

        // Closing the datastore and shutting the manager down releases the binding.
        ds.close();
        mgr.shutDown();
        assertEquals(0, shadowApp.getBoundServiceConnections().size());

        ServiceController<DbxSyncService> service = Robolectric.buildService(DbxSyncService.class).create();
        service.bind();
        // The count goes from 0 to 1, so unbinding next leaves the service running.
        service.withIntent(startCount(1)).startCommand(0, 1);
        service.unbind();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The -1 start brings the count back to 0 with nothing bound, so the service stops itself
        // with that start's id, 2.
        service.withIntent(startCount(-1)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(2, shadowOf(service.get()).getStopSelfResultId());
    }

    @Test
    public void countsBelowZeroAreRefused() {
        DbxSyncService service = Robolectric.buildService(DbxSyncService.class).create().get();
        try {
            // Unbinding with nothing bound would drop the count below zero and throws Internal.
            service.onUnbind(new Intent());
            fail();
        } catch (DbxRuntimeException.Internal expected) {
        }
        try {
            // A -1 start from a count of 0 is refused the same way.
            service.onStartCommand(startCount(-1), 0, 1);
            fail();
        } catch (DbxRuntimeException.Internal expected) {
        }
    }

    @Test
    public void aNetworkChangeHoldsBackThenLetsThroughTheServerWork() throws Exception {
        DbxFileSystem fs = DbxFileSystem.forAccount(acct);
        fs.awaitFirstSync();

        // Offline, as the service's receiver tells it; the service isn't running.
        TestSupport.setConnected(app, false);
        // Makes the shared network status read the disconnected state now, rather than waiting for
        // a broadcast.
        CoreNetworkStatus.getInstance().updateNetworkStatus(app);
        DbxFile f = fs.create(new DbxPath("/offline.txt"));
        f.writeString("written offline");
        assertEquals(DbxFileStatus.PendingOperation.UPLOAD, f.getSyncStatus().pending);
        f.close();
        // Gives the upload attempt time to fail against the offline status.
        Thread.sleep(100);
        DbxSyncStatus status = fs.getSyncStatus();
        assertTrue(status.upload.failure instanceof DbxException.NetworkConnection);
        assertFalse(status.upload.inProgress);
        try {
            // An explicit sync fails at once with NetworkConnection while offline.
            fs.syncNowAndWait();
            fail();
        } catch (DbxException.NetworkConnection expected) {
        }
        File server = new File(folder.getRoot(), "server/users/1001/files.json");
        // The server's record for user 1001 must not yet contain the file.
        assertFalse(server.exists() && new String(java.nio.file.Files.readAllBytes(server.toPath())).contains("offline"));

        // The waiting upload keeps the file system bound, so the service it creates lives to hear the network return.
        TestSupport.waitFor("a bound service", () -> 1 == shadowOf(app).getBoundServiceConnections().size());
        ServiceController<DbxSyncService> service = Robolectric.buildService(DbxSyncService.class).create();

        // Reconnects and sends a broadcast; the test then waits for the upload to finish with no
        // failure left.
        TestSupport.setConnected(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestSupport.waitFor("the upload", () -> null == fs.getSyncStatus().upload.failure
                && !fs.getSyncStatus().upload.inProgress);
        // A second copy with its own cache shows the file reached the server.
        DbxFileSystem other = TestSupport.secondCopy(DbxFileSystem.class, acct, folder.newFolder());
        other.awaitFirstSync();
        assertTrue(other.isFile(new DbxPath("/offline.txt")));
        other.shutDown();

        // With the service destroyed, a disconnect broadcast must not leave a metadata sync
        // failure.
        service.destroy();
        TestSupport.setConnected(app, false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idleMain();
        assertNull(fs.getSyncStatus().metadata.failure);
    }
}
