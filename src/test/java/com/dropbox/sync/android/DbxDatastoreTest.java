/*
 * Robolectric tests that drive a linked account's datastore manager through each step of its work:
 * opening, listing, creating, deleting and uncaching datastores; storing and reading each value
 * kind; size accounting and size limits; syncing and conflict rules between two copies; migration
 * from a local manager; and refusal of bad input. setUp links a manager to a fresh server folder
 * for each test. Tests that need a second device call otherCopy, which records the copy in started
 * so that tearDown can shut it down after unlinking and stopping the local manager. Datastores are
 * closed before they are reopened, because opening one that is already open throws AlreadyOpen.
 */
package com.dropbox.sync.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbxDatastoreTest {
    /**
     * Gives each test its own scratch directory for the server and for second copies, so no data
     * carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private DbxAccountManager acctMgr;
    private DbxAccount acct;
    /**
     * Second copies and restarted managers made during a test. tearDown shuts each of them down
     * because acctMgr does not reach them.
     */
    private final List<CoreClient> started = new ArrayList<CoreClient>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server folder for each test keeps every test's datastores separate.
        acctMgr = TestSupport.linkedManager(folder.newFolder("server"));
        acct = acctMgr.getLinkedAccount();
    }

    /** Stops the managers' threads before the next test. */
    @After
    public void tearDown() {
        acctMgr.unlinkAll();
        DbxDatastoreManager.localManager(acctMgr).shutDown();
        // Copies are shut down last, after the account is unlinked and the local manager is
        // stopped.
        for (CoreClient client : started) {
            client.shutDown(false);
        }
    }

    /** A second copy of the same user's datastores, as another device would have. */
    private DbxDatastoreManager otherCopy() throws Exception {
        // Each call uses a new folder, so a copy shares no local files with the first device or
        // with other copies.
        DbxDatastoreManager other = TestSupport.secondCopy(DbxDatastoreManager.class, acct, folder.newFolder());
        started.add(other);
        return other;
    }

    /**
     * Runs r and fails the test unless it throws IllegalArgument. Any other exception escapes and
     * also fails the test.
     */
    private static void expectIllegal(Runnable r) {
        try {
            r.run();
            fail();
        } catch (DbxRuntimeException.IllegalArgument expected) {
        }
    }

    @Test
    public void managersOpenListCreateDeleteAndUncacheDatastores() throws Exception {
        DbxDatastoreManager mgr = DbxDatastoreManager.forAccount(acct);
        // forAccount hands back the same manager while it runs. The end of this test shows that a
        // new one is made after shutDown.
        assertSame(mgr, DbxDatastoreManager.forAccount(acct));
        List<DbxDatastoreManager> heard = new ArrayList<DbxDatastoreManager>();
        // The listener records each callback. The test waits for one below instead of checking at
        // once.
        mgr.addListListener(heard::add);

        DbxDatastore ds = DbxDatastore.openDefault(acct);
        assertEquals("default", ds.getId());
        ds.setTitle("Notes");
        ds.getTable("notes").insert(new DbxFields().set("text", "hi"));
        // This sync puts the title and the "hi" note on the server as rev 1, which uncaching later
        // restores.
        ds.sync();
        DbxDatastore created = mgr.createDatastore();
        DbxDatastore created2 = mgr.createDatastore();
        assertNotEquals(created.getId(), created2.getId());
        // Ids from createDatastore are generated, differ between calls and pass isValidId.
        assertTrue(DbxDatastore.isValidId(created.getId()));
        created2.close();

        Map<String, DbxDatastoreInfo> infos = mgr.listDatastoreInfo();
        // The closed created2 is still listed, so listing covers datastores whether they are open
        // or not.
        assertEquals(new HashSet<String>(Arrays.asList("default", created.getId(), created2.getId())), infos.keySet());
        assertEquals("Notes", infos.get("default").title);
        assertEquals(1, infos.get("default").rev);
        // listDatastores holds the same infos as the values of the map from listDatastoreInfo.
        assertEquals(new HashSet<DbxDatastoreInfo>(infos.values()), mgr.listDatastores());
        TestSupport.waitFor("a list callback", () -> !heard.isEmpty());

        // An unknown id throws the checked NotFound instead of creating a datastore.
        try {
            mgr.openDatastore("missing");
            fail();
        } catch (DbxException.NotFound expected) {
        }
        mgr.deleteDatastore(created2.getId());
        assertFalse(mgr.listDatastoreInfo().containsKey(created2.getId()));

        // Uncached, the datastore comes back from the server as it was last synced.
        ds.getTable("notes").insert(new DbxFields().set("text", "unsynced"));
        ds.close();
        mgr.uncacheDatastore("default");
        ds = mgr.openDatastore("default");
        // The "unsynced" insert never reached the server, so after uncaching only "hi" remains: a
        // count of 1, not 2.
        assertEquals(1, ds.getTable("notes").query().count());
        assertEquals("hi", ds.getTable("notes").query().asList().get(0).getString("text"));
        ds.close();
        created.close();

        mgr.shutDown();
        assertTrue(mgr.isShutDown());
        // Once shut down, the manager is no longer handed out for the account.
        assertNotSame(mgr, DbxDatastoreManager.forAccount(acct));
    }

    @Test
    public void datastoresTablesAndRecordsHoldEveryKindOfData() throws Exception {
        DbxDatastore ds = DbxDatastoreManager.forAccount(acct).openDefaultDatastore();
        DbxTable people = ds.getTable("people");
        // getTable alone records nothing: no tables are listed and mtime stays null until a record
        // is written.
        assertEquals(Collections.emptySet(), ds.getTables());
        assertNull(ds.getMtime());

        DbxRecord ann = people.insert(new DbxFields().set("name", "Ann").set("age", 30L));
        DbxRecord bob = people.getOrInsert("bob", new DbxFields().set("name", "Bob").set("age", 30L));
        // getOrInsert with an existing id returns that record and ignores the new fields, so Bob
        // keeps his name.
        assertEquals(bob, people.getOrInsert("bob", new DbxFields().set("name", "Other")));
        assertFalse(bob.equals(null));
        assertEquals("Bob", people.get("bob").getString("name"));
        assertNull(people.get("nobody"));
        DbxRecord empty = ds.getTable("misc").insert();
        assertEquals(Collections.emptySet(), empty.fieldNames());
        // insert with no fields makes an empty record, and getOrInsert finds it by its generated
        // id.
        assertEquals(empty, ds.getTable("misc").getOrInsert(empty.getId()));

        ann.set("flag", true).set("score", 1.5).set("photo", new byte[] {1, 2}).set("born", new Date(5000))
           .setAll(new DbxFields().set("city", "Oslo"));
        DbxList tags = ann.getOrCreateList("tags");
        // Trace: "a","c" gives [a,c]; add(1,"b") gives [a,b,c]; set(0,"A") gives [A,b,c]; 7 gives
        // [A,b,c,7]; move(3,0) gives [7,A,b,c]; remove(1) gives [7,b,c].
        tags.add("a").add("c").add(1, "b").set(0, "A").add(7L);
        tags.move(3, 0);
        tags.remove(1);
        assertEquals(new DbxList().add(7L).add("b").add("c"), ann.getList("tags"));
        assertTrue(ann.getBoolean("flag"));
        assertEquals(1.5, ann.getDouble("score"), 0);
        assertArrayEquals(new byte[] {1, 2}, ann.getBytes("photo"));
        assertEquals(new Date(5000), ann.getDate("born"));
        assertEquals(DbxFields.ValueType.LIST, ann.getFieldType("tags"));
        assertEquals(new HashSet<String>(Arrays.asList("name", "age", "flag", "score", "photo", "born", "city", "tags")),
                ann.fieldNames());
        ann.deleteField("city");
        assertFalse(ann.hasField("city"));
        // Clearing empties the list but keeps the field.
        ann.getList("tags").clear();
        assertTrue(ann.getList("tags").isEmpty());

        assertEquals(2, people.query().count());
        // The double 30.0 matches the long 30 in both records, so queries compare numbers by value
        // across long and double.
        assertEquals(2, people.query(new DbxFields().set("age", 30.0)).count());
        assertEquals(Arrays.asList(bob), people.query(new DbxFields().set("name", "Bob").set("age", 30L)).asList());
        assertEquals(2, ds.getTables().size());
        // The record count spans tables: Ann and Bob plus the empty misc record.
        assertEquals(3, ds.getRecordCount());
        assertNotNull(ds.getMtime());

        bob.deleteRecord();
        assertTrue(bob.isDeleted());
        // A deleted record drops out of queries, and the object is still there and reports
        // isDeleted.
        assertEquals(Arrays.asList(ann), people.query().asList());

        // Closed and opened again, and after the app restarts, the data is still there.
        String annId = ann.getId();
        ds.close();
        assertFalse(ds.isOpen());
        ds = DbxDatastoreManager.forAccount(acct).openDefaultDatastore();
        assertEquals("Ann", ds.getTable("people").get(annId).getString("name"));
        ds.close();
        DbxDatastoreManager.forAccount(acct).shutDown();
        // A new account manager built on the same core config, after the old datastore manager is
        // shut down, still finds Ann's date.
        DbxAccount restarted = new DbxAccountManager(app, acctMgr.getCoreConfig()).getLinkedAccount();
        // The restarted manager goes into started so that tearDown shuts it down.
        started.add(DbxDatastoreManager.forAccount(restarted));
        ds = DbxDatastoreManager.forAccount(restarted).openDefaultDatastore();
        assertEquals(new Date(5000), ds.getTable("people").get(annId).getDate("born"));
        ds.close();
    }

    @Test
    public void sizesFollowTheBaseConstants() throws Exception {
        DbxDatastore ds = DbxDatastoreManager.forAccount(acct).openDefaultDatastore();
        assertEquals(DbxDatastore.BASE_DATASTORE_SIZE, ds.getSize());
        assertEquals(0, ds.getUnsyncedChangesSize());
        DbxRecord r = ds.getTable("t").insert(new DbxFields().set("s", "abc").set("l", new DbxList().add("xy")));
        // Worked size: one record base, two field bases, 3 bytes for "abc", one list item base and
        // 2 bytes for "xy".
        long recordSize = DbxRecord.BASE_RECORD_SIZE + 2 * DbxFields.BASE_FIELD_SIZE + 3 + DbxList.BASE_ITEM_SIZE + 2;
        assertEquals(recordSize, r.getSize());
        assertEquals(DbxDatastore.BASE_DATASTORE_SIZE + recordSize, ds.getSize());
        // The unsynced size counts a base, one change base and the record's contents without its
        // record base.
        assertEquals(DbxDatastore.BASE_UNSYNCED_CHANGES_SIZE + DbxDatastore.BASE_CHANGE_SIZE
                + recordSize - DbxRecord.BASE_RECORD_SIZE, ds.getUnsyncedChangesSize());
        ds.sync();
        // A sync clears all unsynced changes, taking the size back to 0 and not to a base.
        assertEquals(0, ds.getUnsyncedChangesSize());
        ds.close();
    }

    @Test
    public void passingALimitThrowsAndKeepsTheData() throws Exception {
        DbxDatastore ds = DbxDatastoreManager.forAccount(acct).openDefaultDatastore();
        DbxTable t = ds.getTable("t");
        DbxRecord r = t.insert(new DbxFields().set("s", "x"));
        // The limits are static and shared, so they are saved and then restored in finally.
        // Without this, a failure here would leave them lowered for later tests.
        long[] saved = {DbxRecord.RECORD_SIZE_LIMIT, DbxDatastore.DATASTORE_SIZE_LIMIT,
                DbxDatastore.UNSYNCED_CHANGES_SIZE_LIMIT, DbxDatastore.RECORD_COUNT_LIMIT};
        try {
            DbxRecord.RECORD_SIZE_LIMIT = 300;
            // Each limit is lowered only for its own step and reset before the next step, so each
            // SizeLimit comes from that one limit.
            expectSizeLimit(() -> r.set("s", "y".repeat(200)));
            DbxRecord.RECORD_SIZE_LIMIT = saved[0];
            DbxDatastore.DATASTORE_SIZE_LIMIT = 1300;
            expectSizeLimit(() -> t.insert(new DbxFields().set("s", "y")));
            DbxDatastore.DATASTORE_SIZE_LIMIT = saved[1];
            DbxDatastore.UNSYNCED_CHANGES_SIZE_LIMIT = 400;
            expectSizeLimit(() -> r.getOrCreateList("l").add("z".repeat(100)));
            DbxDatastore.UNSYNCED_CHANGES_SIZE_LIMIT = saved[2];
            DbxDatastore.RECORD_COUNT_LIMIT = 1;
            expectSizeLimit(() -> t.insert());
        } finally {
            DbxRecord.RECORD_SIZE_LIMIT = saved[0];
            DbxDatastore.DATASTORE_SIZE_LIMIT = saved[1];
            DbxDatastore.UNSYNCED_CHANGES_SIZE_LIMIT = saved[2];
            DbxDatastore.RECORD_COUNT_LIMIT = saved[3];
        }
        // After every refused write the record still holds "x", has no list and the count is still
        // 1, so no refused change is partly applied.
        assertEquals("x", r.getString("s"));
        assertFalse(r.hasField("l"));
        assertEquals(1, ds.getRecordCount());
        ds.close();
    }

    /**
     * Same as expectIllegal but expects SizeLimit.
     */
    private static void expectSizeLimit(Runnable r) {
        try {
            r.run();
            fail();
        } catch (DbxRuntimeException.SizeLimit expected) {
        }
    }

    @Test
    public void syncSendsLocalChangesAndReturnsTheRecordsIncomingChangesTouched() throws Exception {
        DbxDatastore mine = DbxDatastoreManager.forAccount(acct).openDefaultDatastore();
        List<DbxDatastore> heard = new ArrayList<DbxDatastore>();
        mine.addSyncStatusListener(heard::add);
        DbxRecord note = mine.getTable("notes").getOrInsert("n1", new DbxFields().set("text", "mine"));
        assertTrue(mine.getSyncStatus().hasOutgoing);
        // sync returns the records that incoming changes touched, by table. With only outgoing
        // changes the result is empty.
        assertTrue(mine.sync().isEmpty());
        assertFalse(mine.getSyncStatus().hasOutgoing);
        assertTrue(mine.getSyncStatus().isConnected);

        // The second copy reads n1 from the server, which shows the earlier sync reached it.
        DbxDatastore theirs = otherCopy().openDefaultDatastore();
        assertEquals("mine", theirs.getTable("notes").get("n1").getString("text"));
        theirs.getTable("notes").get("n1").set("text", "theirs");
        theirs.getTable("todo").getOrInsert("t1");
        theirs.sync();

        // heard is cleared so the wait below only counts a status callback that comes after the
        // other copy's sync.
        heard.clear();
        TestSupport.waitFor("incoming changes to be heard", () -> mine.getSyncStatus().hasIncoming && heard.contains(mine));
        Map<String, Set<DbxRecord>> changed = mine.sync();
        assertEquals(new HashSet<String>(Arrays.asList("notes", "todo")), changed.keySet());
        assertEquals(new HashSet<DbxRecord>(Arrays.asList(note)), changed.get("notes"));
        // note itself now reads "theirs", so incoming changes update the records already held.
        assertEquals("theirs", note.getString("text"));
        assertFalse(mine.getSyncStatus().hasIncoming);
        mine.close();
        theirs.close();
    }

    @Test
    public void conflictsAreSettledByEachTablesResolutionRule() throws Exception {
        DbxDatastore mine = DbxDatastoreManager.forAccount(acct).openDefaultDatastore();
        DbxRecord r = mine.getTable("t").getOrInsert("r", new DbxFields()
                .set("remote", 1L).set("local", 1L).set("max", 5L).set("min", 5L).set("sum", 10L).set("sumd", 1.0));
        mine.sync();
        DbxDatastore theirs = otherCopy().openDefaultDatastore();
        theirs.getTable("t").get("r").set("remote", 2L).set("local", 2L).set("max", 9L).set("min", 9L)
                .set("sum", 13L).set("sumd", 1.5);
        theirs.sync();

        DbxTable t = mine.getTable("t");
        // Rules are set on this copy after the other copy synced and before the conflicting
        // writes. "remote" has no rule set here and takes the other copy's value.
        t.setResolutionRule("local", DbxTable.ResolutionRule.LOCAL);
        t.setResolutionRule("max", DbxTable.ResolutionRule.MAX);
        t.setResolutionRule("min", DbxTable.ResolutionRule.MIN);
        t.setResolutionRule("sum", DbxTable.ResolutionRule.SUM);
        t.setResolutionRule("sumd", DbxTable.ResolutionRule.SUM);
        r.set("remote", 3L).set("local", 3L).set("max", 7L).set("min", 7L).set("sum", 11L).set("sumd", 3.0);
        mine.sync();

        assertEquals(2L, r.getLong("remote"));
        assertEquals(3L, r.getLong("local"));
        assertEquals(9L, r.getLong("max"));
        assertEquals(7L, r.getLong("min"));
        // SUM adds both changes to the synced base: 10 + (13 - 10) + (11 - 10) = 14, and for the
        // double 1.0 + 0.5 + 2.0 = 3.5.
        assertEquals(14L, r.getLong("sum"));
        assertEquals(3.5, r.getDouble("sumd"), 0);
        theirs.sync();
        // After its own sync, the other copy also holds the summed 14.
        assertEquals(14L, theirs.getTable("t").get("r").getLong("sum"));
        mine.close();
        theirs.close();
    }

    @Test
    public void localDatastoresMigrateToALinkedAccount() throws Exception {
        DbxDatastoreManager local = DbxDatastoreManager.localManager(acctMgr);
        // localManager gives back the same manager for the same account manager.
        assertSame(local, DbxDatastoreManager.localManager(acctMgr));
        DbxDatastore ds = DbxDatastore.openDefaultLocal(acctMgr);
        ds.getTable("t").getOrInsert("r", new DbxFields().set("v", 1L));
        assertTrue(ds.sync().isEmpty());
        // Local datastores have no server: sync returns nothing and reports not connected.
        assertFalse(ds.getSyncStatus().isConnected);

        // Migration is refused while a local datastore is open.
        try {
            local.migrateToAccount(acct);
            fail();
        } catch (DbxRuntimeException.BadState openDatastore) {
        }
        ds.close();
        DbxDatastoreManager linked = DbxDatastoreManager.forAccount(acct);
        // It is refused while the account already has a running manager, and on a manager that is
        // not local.
        try {
            local.migrateToAccount(acct);
            fail();
        } catch (DbxRuntimeException.BadState accountHasAManager) {
        }
        try {
            linked.migrateToAccount(acct);
            fail();
        } catch (DbxRuntimeException.BadState notLocal) {
        }
        // Shutting down the linked manager clears the way for migration.
        linked.shutDown();

        DbxDatastoreManager migrated = local.migrateToAccount(acct);
        assertTrue(local.isShutDown());
        // Migration shuts down the local manager and makes the new manager the account's own.
        assertSame(migrated, DbxDatastoreManager.forAccount(acct));
        ds = migrated.openDefaultDatastore();
        assertEquals(1L, ds.getTable("t").get("r").getLong("v"));
        // The migrated data is pending as outgoing until sync sends it, and then a second copy can
        // read it.
        assertTrue(ds.getSyncStatus().hasOutgoing);
        ds.sync();
        ds.close();
        ds = otherCopy().openDefaultDatastore();
        assertEquals(1L, ds.getTable("t").get("r").getLong("v"));
        ds.close();
    }

    @Test
    public void badIdsNamesTypesAndIndexesClosedDatastoresAndDeletedRecordsAreRefused() throws Exception {
        DbxDatastoreManager mgr = DbxDatastoreManager.forAccount(acct);
        DbxDatastore ds = mgr.openDefaultDatastore();
        DbxTable t = ds.getTable("t");
        DbxRecord r = t.getOrInsert("r", new DbxFields().set("n", 1L));
        r.getOrCreateList("l").add(1L);

        expectIllegal(() -> ds.getTable("bad table"));
        // The test only needs getTable or the insert to throw IllegalArgument.
        expectIllegal(() -> ds.getTable(":reserved").insert());
        // getOrInsert and openDatastore throw checked exceptions. Wrapping them in AssertionError
        // lets the Runnable compile and stops a checked failure from passing as the expected
        // refusal.
        expectIllegal(() -> {
            try {
                t.getOrInsert("bad id");
            } catch (DbxException e) {
                throw new AssertionError(e);
            }
        });
        expectIllegal(() -> r.set("bad name", 1L));
        expectIllegal(() -> r.set(":reserved", 1L));
        expectIllegal(() -> r.getOrCreateList("reading list"));
        expectIllegal(() -> {
            try {
                mgr.openDatastore("Bad Id");
            } catch (DbxException e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(DbxTable.isValidId("a b"));
        // Record ids accept a dash and a dot. Table ids refuse a space.
        assertTrue(DbxRecord.isValidId("a-b.c"));
        try {
            r.getString("n");
            fail();
        } catch (DbxRuntimeException.BadType expected) {
        }
        try {
            r.getOrCreateList("n");
            fail();
        } catch (DbxRuntimeException.BadType expected) {
        }
        try {
            // List l has one item, so index 1 is out of range for set.
            r.getList("l").set(1, 2L);
            fail();
        } catch (DbxRuntimeException.BadIndex expected) {
        }
        try {
            // The default datastore is already open above, so a second open throws.
            mgr.openDefaultDatastore();
            fail();
        } catch (DbxException.AlreadyOpen expected) {
        }

        r.deleteRecord();
        try {
            // After deleteRecord, writes through the old object throw Deleted.
            r.set("n", 2L);
            fail();
        } catch (DbxRuntimeException.Deleted expected) {
        }
        ds.close();
        try {
            // The table object outlives its datastore, but any write after close throws Closed.
            t.insert();
            fail();
        } catch (DbxRuntimeException.Closed expected) {
        }
    }

    @Test
    public void unlinkingShutsDownTheAccountsManager() throws Exception {
        DbxDatastoreManager mgr = DbxDatastoreManager.forAccount(acct);
        // The datastore is left open. Unlinking shuts the manager down anyway.
        mgr.openDefaultDatastore();
        acct.unlink();
        assertTrue(mgr.isShutDown());
        try {
            // After unlink the account no longer gets a manager and throws Unauthorized.
            DbxDatastoreManager.forAccount(acct);
            fail();
        } catch (DbxException.Unauthorized expected) {
        }
    }
}
