/*
 * Runs the synced file system of a linked account from end to end. It covers creating, reading,
 * moving and deleting files and folders, the errors each refuses with, share links, thumbnails,
 * notices of newer versions, path and status listeners, and the file cache limit. setUp links an
 * account on a fresh server folder and waits for the first sync, so each test starts from a synced
 * listing. Changes reach the server only after syncNowAndWait, and a second copy with its own
 * cache folder reads them back as another device would. Extra clients go into started so tearDown
 * can shut them down after unlinking.
 */
package com.dropbox.sync.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DbxFileSystemTest {
    /**
     * Gives each test its own server folder and cache folders, removed afterwards, so no files
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private DbxAccountManager acctMgr;
    private DbxAccount acct;
    /**
     * Assigned only after awaitFirstSync returns, so each test sees a file system that has already
     * listed the server.
     */
    private DbxFileSystem fs;
    /**
     * Clients that tearDown shuts down itself: second copies, and the file system built after a
     * restart.
     */
    private final List<CoreClient> started = new ArrayList<CoreClient>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Points the server at a folder of this test's own and links an account through the
        // sign-in activities.
        acctMgr = TestSupport.linkedManager(folder.newFolder("server"));
        acct = acctMgr.getLinkedAccount();
        fs = DbxFileSystem.forAccount(acct);
        // Blocks until the first listing arrives; without it a test could look at files before the
        // file system knows of them.
        fs.awaitFirstSync();
    }

    @After
    public void tearDown() {
        acctMgr.unlinkAll();
        for (CoreClient client : started) {
            client.shutDown(false);
        }
    }

    /** A second copy of the same user's files, as another device would have. */
    private DbxFileSystem otherCopy() throws Exception {
        // Builds the client through the class's FACTORY with a separate cache folder, so it shares
        // nothing local with fs and can only learn files from the server.
        DbxFileSystem other = TestSupport.secondCopy(DbxFileSystem.class, acct, folder.newFolder());
        started.add(other);
        // Waits for its first sync so callers see the server's state straight away.
        other.awaitFirstSync();
        return other;
    }

    private static DbxPath p(String path) {
        return new DbxPath(path);
    }

    /**
     * Uses create, so it throws DbxException.Exists when the path is already taken.
     */
    private static void write(DbxFileSystem fs, String path, String text) throws Exception {
        DbxFile f = fs.create(p(path));
        f.writeString(text);
        f.close();
    }

    private static String read(DbxFileSystem fs, String path) throws Exception {
        DbxFile f = fs.open(p(path));
        try {
            return f.readString();
        } finally {
            f.close();
        }
    }

    @Test
    public void oneFileSystemPerLinkedAccount() throws Exception {
        // forAccount hands back the same instance while it runs; only after shutDown does it build
        // a new one.
        assertSame(fs, DbxFileSystem.forAccount(acct));
        assertTrue(fs.hasSynced());
        fs.shutDown();
        assertTrue(fs.isShutDown());
        DbxFileSystem again = DbxFileSystem.forAccount(acct);
        assertNotSame(fs, again);
        // Unlinking shuts down the current file system, and forAccount then refuses the account
        // with Unauthorized.
        acct.unlink();
        assertTrue(again.isShutDown());
        try {
            DbxFileSystem.forAccount(acct);
            fail();
        } catch (DbxException.Unauthorized expected) {
        }
    }

    @Test
    public void filesAreWrittenReadAndReachTheServer() throws Exception {
        DbxFile f = fs.create(p("/Notes.txt"));
        f.writeString("hello");
        assertEquals("hello", f.readString());
        f.appendString(" world");
        FileOutputStream out = f.getAppendStream();
        out.write("!".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("hello world!", f.readString());
        // Size counts bytes: 5 for "hello", 6 for " world" and 1 for "!" make 12.
        assertEquals(12, f.getInfo().size);
        // Paths compare without case, so the file created as /Notes.txt equals /notes.txt.
        assertEquals(p("/notes.txt"), f.getInfo().path);
        f.close();

        File local = folder.newFile("local.txt");
        Files.write(local.toPath(), "from a file".getBytes(StandardCharsets.UTF_8));
        DbxFile copy = fs.create(p("/copy.txt"));
        // With false the local file is copied and stays where it is.
        copy.writeFromExistingFile(local, false);
        assertTrue(local.exists());
        copy.close();
        DbxFile stolen = fs.create(p("/stolen.txt"));
        // With true the file system takes the local file itself, so it no longer exists
        // afterwards.
        stolen.writeFromExistingFile(local, true);
        assertFalse(local.exists());
        FileInputStream in = stolen.getReadStream();
        assertEquals("from a file", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();
        stolen.close();

        // Pushes the changes first, then builds a new manager from the same core config, so the
        // reads below can only come from the server.
        fs.syncNowAndWait();
        fs.shutDown();
        DbxAccount restarted = new DbxAccountManager(app, acctMgr.getCoreConfig()).getLinkedAccount();
        DbxFileSystem fresh = DbxFileSystem.forAccount(restarted);
        started.add(fresh);
        fresh.awaitFirstSync();
        assertEquals("hello world!", read(fresh, "/notes.txt"));
        assertEquals("from a file", read(fresh, "/stolen.txt"));
    }

    @Test
    public void openFilesKeepTheStreamRules() throws Exception {
        write(fs, "/a.txt", "a");
        try {
            // create never opens an existing file; it fails with Exists.
            fs.create(p("/a.txt"));
            fail();
        } catch (DbxException.Exists expected) {
        }
        try {
            fs.open(p("/missing.txt"));
            fail();
        } catch (DbxException.NotFound expected) {
        }
        DbxFile f = fs.open(p("/a.txt"));
        InputStream in = f.getReadStream();
        try {
            // An open read stream shuts out a write stream until it is closed.
            f.getWriteStream();
            fail();
        } catch (DbxFile.StreamExclusionException expected) {
        }
        in.close();
        FileOutputStream out = f.getWriteStream();
        try {
            f.getReadStream();
            fail();
        } catch (DbxFile.StreamExclusionException expected) {
        }
        try {
            // While writing, update is refused as well as reading.
            f.update();
            fail();
        } catch (DbxFile.StreamExclusionException expected) {
        }
        out.close();
        f.close();
        try {
            // After close, reading throws the unchecked DbxRuntimeException.Closed.
            f.readString();
            fail();
        } catch (DbxRuntimeException.Closed expected) {
        }
    }

    @Test
    public void foldersAreListedMadeDeletedAndMoved() throws Exception {
        // createFolder also makes the missing parents /a and /a/b.
        fs.createFolder(p("/a/b/c"));
        write(fs, "/a/b/file.txt", "x");
        // listFolder gives only direct children, so /a/b/c does not appear under /a.
        assertEquals(Arrays.asList(p("/a/b")), paths(fs.listFolder(p("/a"))));
        assertEquals(new HashSet<DbxPath>(Arrays.asList(p("/a/b/c"), p("/a/b/file.txt"))),
                new HashSet<DbxPath>(paths(fs.listFolder(p("/a/b")))));
        assertTrue(fs.getFileInfo(p("/a/b")).isFolder);
        // Lookups ignore case, and the size is 1 for the one-byte "x".
        assertEquals(1, fs.getFileInfo(p("/A/B/File.txt")).size);
        assertTrue(fs.isFolder(p("/a/b/c")) && fs.isFile(p("/a/b/file.txt")) && fs.exists(p("/a")));
        assertFalse(fs.isFile(p("/a")) || fs.isFolder(p("/a/b/file.txt")) || fs.exists(p("/z")));

        fs.move(p("/a/b/file.txt"), p("/a/moved.txt"));
        // Moving a folder carries its contents, so /a/b/c becomes /b/c.
        fs.move(p("/a/b"), p("/b"));
        assertTrue(fs.isFolder(p("/b/c")));
        assertFalse(fs.exists(p("/a/b")));
        assertEquals("x", read(fs, "/a/moved.txt"));
        // Deleting a folder removes everything below it.
        fs.delete(p("/b"));
        assertFalse(fs.exists(p("/b/c")));

        fs.syncNowAndWait();
        DbxFileSystem other = otherCopy();
        // After the moves and the delete, the server holds only /a at the root.
        assertEquals(new HashSet<DbxPath>(Arrays.asList(p("/a"))), new HashSet<DbxPath>(paths(other.listFolder(DbxPath.ROOT))));
        assertEquals("x", read(other, "/a/moved.txt"));
    }

    @Test
    public void missingPathsParentsInTheWayAndExistingTargetsAreRefused() throws Exception {
        write(fs, "/file.txt", "x");
        fs.createFolder(p("/dir"));
        try {
            fs.getFileInfo(p("/nothing"));
            fail();
        } catch (DbxException.NotFound expected) {
        }
        // A missing parent and a parent that is a file both give DbxException.Parent.
        for (String path : new String[] {"/no/such/parent.txt", "/file.txt/child.txt"}) {
            try {
                fs.create(p(path));
                fail(path);
            } catch (DbxException.Parent expected) {
            }
        }
        try {
            fs.createFolder(p("/file.txt/sub"));
            fail();
        } catch (DbxException.Parent expected) {
        }
        try {
            // A move onto an existing folder is refused with Exists rather than moving the file
            // into the folder.
            fs.move(p("/file.txt"), p("/dir"));
            fail();
        } catch (DbxException.Exists expected) {
        }
        try {
            fs.move(p("/file.txt"), p("/no/such/parent.txt"));
            fail();
        } catch (DbxException.Parent expected) {
        }
        try {
            fs.delete(p("/nothing"));
            fail();
        } catch (DbxException.NotFound expected) {
        }
    }

    /**
     * Keeps the listing's order, so callers can compare either lists or sets.
     */
    private static List<DbxPath> paths(List<DbxFileInfo> infos) {
        List<DbxPath> paths = new ArrayList<DbxPath>();
        for (DbxFileInfo info : infos) paths.add(info.path);
        return paths;
    }

    @Test
    public void shareLinksComeFromTheServer() throws Exception {
        write(fs, "/report.txt", "r");
        try {
            // A missing path fails with NotFound even before any sync.
            fs.fetchShareLink(p("/missing.txt"), false);
            fail();
        } catch (DbxException.NotFound expected) {
        }
        // The file must reach the server before it can have a link.
        fs.syncNowAndWait();
        String link = fs.fetchShareLink(p("/report.txt"), false).toString();
        // Case doesn't change the link, because all three spellings name one file; true asks for
        // the short form, which must be shorter than the full link.
        String shortLink = fs.fetchShareLink(p("/REPORT.txt"), true).toString();
        assertEquals(link, fs.fetchShareLink(p("/Report.txt"), false).toString());
        assertTrue(shortLink.length() < link.length());
        assertTrue(link.startsWith("https://localhost/"));
        // Each path has its own link, so the root's differs from the file's.
        assertNotEquals(link, fs.fetchShareLink(DbxPath.ROOT, false).toString());
    }

    @Test
    public void thumbnailsAreScaledByTheServer() throws Exception {
        // A blank 300 by 200 image; only its size matters here.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        DbxFile f = fs.create(p("/pic.png"));
        FileOutputStream out = f.getWriteStream();
        out.write(png.toByteArray());
        out.close();
        f.close();
        write(fs, "/text.txt", "no image");
        fs.syncNowAndWait();
        // Once synced, the image is marked as having a thumbnail; the text file gets none and is
        // refused with NoThumb below.
        assertTrue(fs.getFileInfo(p("/pic.png")).thumbExists);

        DbxFile thumb = fs.openThumbnail(p("/pic.png"), DbxFileSystem.ThumbSize.M, DbxFileSystem.ThumbFormat.PNG);
        assertTrue(thumb.isThumb());
        BufferedImage scaled = ImageIO.read(thumb.getReadStream());
        // Size M scales the width to 128 and keeps the ratio: 200 × 128 / 300 is 85.33, giving a
        // height of 85.
        assertEquals(128, scaled.getWidth());
        assertEquals(85, scaled.getHeight());
        thumb.close();
        thumb = fs.openThumbnail(p("/pic.png"), DbxFileSystem.ThumbSize.XS, DbxFileSystem.ThumbFormat.JPG);
        byte[] jpg = thumb.getReadStream().readAllBytes();
        thumb.close();
        // The first two bytes are the JPEG start-of-image marker, showing the server honoured
        // ThumbFormat.JPG.
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
        // Size XS gives a width of 32.
        assertEquals(32, ImageIO.read(new ByteArrayInputStream(jpg)).getWidth());

        try {
            fs.openThumbnail(p("/text.txt"), DbxFileSystem.ThumbSize.S, DbxFileSystem.ThumbFormat.PNG);
            fail();
        } catch (DbxException.NoThumb expected) {
        }
    }

    @Test
    public void aNewerVersionFromAnotherCopyIsAnnouncedAndTakenByUpdate() throws Exception {
        write(fs, "/shared.txt", "v1");
        fs.syncNowAndWait();
        DbxFile f = fs.open(p("/shared.txt"));
        DbxFileStatus status = f.getSyncStatus();
        // Freshly synced, the open file is cached and current with nothing pending, so there is no
        // newer version yet.
        assertTrue(status.isCached && status.isLatest);
        assertEquals(DbxFileStatus.PendingOperation.NONE, status.pending);
        assertNull(f.getNewerStatus());
        List<DbxFile> heard = new ArrayList<DbxFile>();
        // Records each file the listener is told about, to prove the change was announced.
        f.addListener(heard::add);

        DbxFileSystem other = otherCopy();
        DbxFile theirs = other.open(p("/shared.txt"));
        theirs.writeString("v2");
        theirs.close();
        other.syncNowAndWait();

        // Waits until the newer version is announced, already downloaded, and the listener has
        // heard of f.
        TestSupport.waitFor("the newer version", () -> {
            DbxFileStatus newer = f.getNewerStatus();
            return null != newer && newer.isCached && heard.contains(f);
        });
        assertFalse(f.getSyncStatus().isLatest);
        // The open file keeps showing v1 until update is called.
        assertEquals("v1", f.readString());
        // update returns true when it takes a newer version and false when there is none.
        assertTrue(f.update());
        assertEquals("v2", f.readString());
        assertTrue(f.getSyncStatus().isLatest);
        assertFalse(f.update());
        f.close();
    }

    @Test
    public void pathListenersHearWhatTheyWatchAndNothingElse() throws Exception {
        fs.createFolder(p("/d/x"));
        Set<String> heard = Collections.synchronizedSet(new HashSet<String>());
        // Four listeners: exactly /d/x, /d with its direct children, /d with everything below it,
        // and /e, which no step touches.
        fs.addPathListener((fsys, path, mode) -> heard.add("only"), p("/d/x"), DbxFileSystem.PathListener.Mode.PATH_ONLY);
        fs.addPathListener((fsys, path, mode) -> heard.add("child"), p("/d"), DbxFileSystem.PathListener.Mode.PATH_OR_CHILD);
        fs.addPathListener((fsys, path, mode) -> heard.add("descendant"), p("/d"), DbxFileSystem.PathListener.Mode.PATH_OR_DESCENDANT);
        fs.addPathListener((fsys, path, mode) -> heard.add("other"), p("/e"), DbxFileSystem.PathListener.Mode.PATH_OR_DESCENDANT);
        List<DbxFileSystem> statusHeard = new ArrayList<DbxFileSystem>();
        fs.addSyncStatusListener(statusHeard::add);
        // Lets the notices from creating /d/x arrive and then forgets them, so each step below
        // starts from nothing heard.
        Thread.sleep(100);
        TestSupport.idleMain();
        heard.clear();

        // /d/x/y is a grandchild of /d and a child of /d/x, so only the descendant listener hears
        // it.
        fs.createFolder(p("/d/x/y"));
        expectHeard(heard, "descendant");
        // /d/f.txt is a direct child of /d, so the child and descendant listeners hear it.
        write(fs, "/d/f.txt", "f");
        expectHeard(heard, "child", "descendant");
        // Deleting /d/x touches the watched path itself and a child of /d, so all three /d
        // listeners hear it.
        fs.delete(p("/d/x"));
        expectHeard(heard, "only", "child", "descendant");
        assertFalse(statusHeard.isEmpty());

        // A change already on its way when its last listener goes is dropped, not a crash.
        DbxFileSystem.PathListener gone = (fsys, path, mode) -> heard.add("gone");
        fs.addPathListener(gone, p("/g"), DbxFileSystem.PathListener.Mode.PATH_ONLY);
        // Holding the file system's monitor keeps the callback thread blocked in pathCallback, so
        // the listener is removed while its change is still in flight.
        synchronized (fs) {
            fs.createFolder(p("/g"));
            TestSupport.waitFor("a path change waiting for the file system", () -> waitingIn("pathCallback"));
            fs.removePathListener(gone, p("/g"), DbxFileSystem.PathListener.Mode.PATH_ONLY);
        }
        // With no names given, this only checks that nothing was heard.
        expectHeard(heard);

        // So is a status change already on its way when the file system shuts down.
        synchronized (ReflectionHelpers.getField(fs, "mStatusUpdateLock")) {
            // The status callback stays blocked on this lock until shutDown has returned.
            write(fs, "/late.txt", "late");
            TestSupport.waitFor("a status change waiting for the file system", () -> waitingIn("syncStatusCallback"));
            fs.shutDown();
        }
        expectHeard(heard);
    }

    /** Whether a thread is blocked in the named method of DbxFileSystem. */
    private static boolean waitingIn(String method) {
        // True when some thread is BLOCKED with a DbxFileSystem frame whose method name contains
        // the given text.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> Thread.State.BLOCKED == t.getKey().getState()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().endsWith(".DbxFileSystem") && f.getMethodName().contains(method)));
    }

    /**
     * Waits until every expected name is heard, then waits 100 ms more and runs the main looper so
     * any extra notices also land before the exact comparison. It clears the set for the next
     * step.
     */
    private static void expectHeard(Set<String> heard, String... expected) throws Exception {
        Set<String> want = new HashSet<String>(Arrays.asList(expected));
        TestSupport.waitFor("listeners " + want, () -> heard.containsAll(want));
        Thread.sleep(100);
        TestSupport.idleMain();
        assertEquals(want, new HashSet<String>(heard));
        heard.clear();
    }

    @Test
    public void theCacheKeepsToItsLimitAndDownloadsAgainWhatItDropped() throws Exception {
        // A limit of 0 doesn't evict: three 1000-byte files stay cached, 3000 in all.
        assertEquals(0, fs.getMaxFileCacheSize());
        try {
            // A negative limit is refused with IllegalArgument.
            fs.setMaxFileCacheSize(-1);
            fail();
        } catch (DbxRuntimeException.IllegalArgument expected) {
        }
        String thousand = "x".repeat(1000);
        for (String name : new String[] {"/1.txt", "/2.txt", "/3.txt"}) write(fs, name, thousand);
        fs.syncNowAndWait();
        assertEquals(3000, fs.getFileCacheSize());

        // Lowering the limit to 1500 evicts at once: two files would take 2000, so only one
        // 1000-byte file stays.
        fs.setMaxFileCacheSize(1500);
        assertEquals(1500, fs.getMaxFileCacheSize());
        assertEquals(1000, fs.getFileCacheSize());
        // Reading each file downloads it again if it was dropped, and it counts as cached while
        // open.
        for (String name : new String[] {"/1.txt", "/2.txt", "/3.txt"}) {
            DbxFile f = fs.open(p(name));
            assertEquals(thousand, f.readString());
            assertTrue(f.getSyncStatus().isCached);
            f.close();
        }
        // The limit still holds after the downloads: one file, 1000 bytes.
        assertEquals(1000, fs.getFileCacheSize());
    }
}
