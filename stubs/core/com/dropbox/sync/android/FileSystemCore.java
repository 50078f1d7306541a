/*
 * Part of the stand-in for the native core (see README): a file system client. It keeps the
 * user's tree as last synced plus the local changes, which apply at once and wait in a queue for
 * the server. Downloaded versions live in the cache folder under their revision, with new contents
 * waiting to upload beside them; the cache keeps under its size limit by dropping the least
 * recently used versions that no open file needs. Its thread, while online, sends the queue,
 * brings in the server's tree, fetches newer versions of open files, and tells the Java side of
 * each change to the sync status, a watched path or an open file.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@DoNotInstrument
final class FileSystemCore {
    static final int OP_NONE = 0;
    static final int OP_DOWNLOAD = 1;
    static final int OP_UPLOAD = 2;

    private FileSystemCore() {
    }

    /** A file or folder in the client's tree. */
    static final class Node {
        String path;
        final boolean folder;
        String rev;
        long size;
        long mtime;
        /** New contents waiting to upload, or null. */
        File pending;

        Node(String path, boolean folder, String rev, long size, long mtime) {
            this.path = path;
            this.folder = folder;
            this.rev = rev;
            this.size = size;
            this.mtime = mtime;
        }

        /** The newest contents: the waiting ones, else the revision. */
        Object newest() {
            return (null != pending) ? pending : rev;
        }
    }

    /** An open file: one version of it, or its thumbnail. */
    static final class Handle {
        long id;
        final String canon;
        final String path;
        String rev;
        File local;
        long size;
        long mtime;
        final int thumbSize;
        final boolean png;
        File thumb;
        boolean listener;
        int readers;
        String lastSignature;

        Handle(Node node, int thumbSize, boolean png) {
            this.canon = FileServer.canon(node.path);
            this.path = node.path;
            this.thumbSize = thumbSize;
            this.png = png;
            setVersion(node);
        }

        void setVersion(Node node) {
            rev = node.rev;
            local = node.pending;
            size = node.size;
            mtime = node.mtime;
        }

        Object version() {
            return (null != local) ? local : rev;
        }
    }

    static final class Fs {
        final ShadowNativeApp.App app;
        final File cacheRoot;
        final File cacheDir;
        final File pendingDir;
        final NativeFileSystem javaFs;
        final TreeMap<String, Node> tree = new TreeMap<String, Node>();
        /** Downloaded versions by revision, least recently used first. */
        final LinkedHashMap<String, File> cache = new LinkedHashMap<String, File>(16, 0.75f, true);
        final List<Object[]> queue = new ArrayList<Object[]>();
        final Map<String, Object[]> pathListeners = new TreeMap<String, Object[]>();
        final Set<Handle> handles = new LinkedHashSet<Handle>();
        final Set<String> changed = new LinkedHashSet<String>();
        long maxCacheSize;
        boolean live = true;
        boolean synced;
        boolean statusCallback;
        String lastStatus;
        int serverErr;
        String serverMsg = "";

        Fs(ShadowNativeApp.App app, NativeFileSystem.Config config, NativeFileSystem javaFs) {
            this.app = app;
            this.cacheRoot = new File(config.cacheRoot);
            this.cacheDir = new File(cacheRoot, "cache");
            this.pendingDir = new File(cacheRoot, "pending");
            this.javaFs = javaFs;
            this.maxCacheSize = config.cacheSizeLimit;
            cacheDir.mkdirs();
            pendingDir.mkdirs();
            File[] cached = cacheDir.listFiles();
            if (null != cached) {
                for (File f : cached) cache.put(f.getName(), f);
            }
        }

        void checkLive(String context) {
            if (!live) throw NativeHandles.fail(DbxError.SHUTDOWN, context, "File system is shut down.");
        }

        boolean online() {
            return app.env.isOnline();
        }

        Node node(String canon) {
            return canon.equals("/") ? new Node("/", true, null, 0, 0) : tree.get(canon);
        }

        /** The contents of a version, if they are here. */
        File contents(Object version) {
            if (version instanceof File) return (File) version;
            return (null == version) ? null : cache.get(version);
        }
    }

    // ---- local changes

    /** Checks that the path's parent is a folder here. */
    static void checkParent(Fs fs, String path, String context) {
        Node parent = fs.node(FileServer.canon(FileServer.parent(path)));
        if (null == parent) throw NativeHandles.fail(DbxError.PARENT, context, "No parent folder.");
        if (!parent.folder) throw NativeHandles.fail(DbxError.PARENT, context, "The parent is a file.");
    }

    static void createFolders(Fs fs, String path) {
        synchronized (fs) {
            fs.checkLive("createFolder");
            if (null != fs.node(FileServer.canon(path))) {
                throw NativeHandles.fail(DbxError.EXISTS, "createFolder", "Already exists.");
            }
            List<String> missing = new ArrayList<String>();
            for (String p = path; !p.equals("/"); p = FileServer.parent(p)) {
                Node n = fs.node(FileServer.canon(p));
                if (null != n && !n.folder) throw NativeHandles.fail(DbxError.PARENT, "createFolder", "A file is in the way.");
                if (null == n) missing.add(0, p);
            }
            for (String p : missing) {
                fs.tree.put(FileServer.canon(p), new Node(p, true, null, 0, System.currentTimeMillis()));
                fs.changed.add(p);
            }
            fs.queue.add(new Object[] {"mkdir", path});
        }
    }

    static void delete(Fs fs, String path) {
        synchronized (fs) {
            fs.checkLive("delete");
            String canon = FileServer.canon(path);
            if (canon.equals("/")) throw NativeHandles.fail(DbxError.INVALID_OPERATION, "delete", "Can't delete the root.");
            if (null == fs.node(canon)) throw NativeHandles.fail(DbxError.NOT_FOUND, "delete", "Nothing to delete.");
            for (Iterator<Node> it = fs.tree.values().iterator(); it.hasNext(); ) {
                Node n = it.next();
                String c = FileServer.canon(n.path);
                if (c.equals(canon) || FileServer.isUnder(c, canon)) {
                    fs.changed.add(n.path);
                    it.remove();
                }
            }
            fs.queue.add(new Object[] {"delete", path});
        }
    }

    static void move(Fs fs, String src, String dst) {
        synchronized (fs) {
            fs.checkLive("move");
            String cs = FileServer.canon(src);
            String cd = FileServer.canon(dst);
            if (cs.equals("/") || null == fs.node(cs)) throw NativeHandles.fail(DbxError.NOT_FOUND, "move", "Nothing to move.");
            if (!cd.equals(cs) && null != fs.node(cd)) throw NativeHandles.fail(DbxError.EXISTS, "move", "Target exists.");
            if (FileServer.isUnder(cd, cs)) {
                throw NativeHandles.fail(DbxError.INVALID_OPERATION, "move", "Can't move a folder into itself.");
            }
            checkParent(fs, dst, "move");
            List<Node> moved = new ArrayList<Node>();
            for (Iterator<Node> it = fs.tree.values().iterator(); it.hasNext(); ) {
                Node n = it.next();
                String c = FileServer.canon(n.path);
                if (c.equals(cs) || FileServer.isUnder(c, cs)) {
                    fs.changed.add(n.path);
                    n.path = dst + n.path.substring(src.length());
                    fs.changed.add(n.path);
                    moved.add(n);
                    it.remove();
                }
            }
            for (Node n : moved) fs.tree.put(FileServer.canon(n.path), n);
            fs.queue.add(new Object[] {"move", src, dst});
        }
    }

    /** Opens a file, making it for the create flags; thumbnails are made by the server. */
    static Handle open(Fs fs, String path, int flags) {
        int thumbSize = (flags & NativeFileSystem.FILE_OPEN_THUMB_SIZE_MASK) / NativeFileSystem.FILE_OPEN_THUMB_XS - 1;
        boolean png = 0 != (flags & NativeFileSystem.FILE_OPEN_THUMB_PNG);
        synchronized (fs) {
            fs.checkLive("open");
            String canon = FileServer.canon(path);
            Node node = fs.node(canon);
            if (NativeFileSystem.isOpenThumbFlags(flags)) {
                if (null == node) throw NativeHandles.fail(DbxError.NOT_FOUND, "openThumbnail", "No such file.");
                if (node.folder || null == node.rev) {
                    throw NativeHandles.fail(DbxError.NO_THUMB, "openThumbnail", "No thumbnail for this.");
                }
                Handle h = new Handle(node, Math.max(0, thumbSize), png);
                makeThumb(fs, h);
                return register(fs, h);
            }
            boolean create = 0 != (flags & NativeFileSystem.FILE_OPEN_CREATE);
            boolean exclusive = (flags & NativeFileSystem.FILE_OPEN_CREATE_EXCL) == NativeFileSystem.FILE_OPEN_CREATE_EXCL;
            if (null != node) {
                if (exclusive) throw NativeHandles.fail(DbxError.EXISTS, "create", "Already exists.");
                if (node.folder) throw NativeHandles.fail(DbxError.INVALID_OPERATION, "open", "It is a folder.");
            } else {
                if (!create) throw NativeHandles.fail(DbxError.NOT_FOUND, "open", "No such file.");
                checkParent(fs, path, "create");
                node = new Node(path, false, null, 0, System.currentTimeMillis());
                node.pending = newPendingFile(fs);
                fs.tree.put(canon, node);
                fs.queue.add(new Object[] {"upload", node});
                fs.changed.add(path);
            }
            return register(fs, new Handle(node, -1, false));
        }
    }

    private static Handle register(Fs fs, Handle h) {
        h.id = NativeHandles.put(h);
        fs.handles.add(h);
        return h;
    }

    private static File newPendingFile(Fs fs) {
        File f = new File(fs.pendingDir, DatastoreCore.newId(16));
        try {
            if (!f.createNewFile()) throw new IOException("exists");
        } catch (IOException e) {
            throw NativeHandles.fail(DbxError.FILE_IO, "write", e.toString());
        }
        return f;
    }

    private static void makeThumb(Fs fs, Handle h) {
        synchronized (StandInServer.class) {
            fs.app.checkServer("openThumbnail");
            byte[] image = FileServer.thumbnail(fs.app.userId, h.rev, h.thumbSize, h.png);
            if (null == image) throw NativeHandles.fail(DbxError.NO_THUMB, "openThumbnail", "The file is no image.");
            h.thumb = new File(fs.cacheRoot, "thumb-" + h.rev + "-" + h.thumbSize + (h.png ? ".png" : ".jpg"));
            try {
                Files.write(h.thumb.toPath(), image);
            } catch (IOException e) {
                throw NativeHandles.fail(DbxError.FILE_IO, "openThumbnail", e.toString());
            }
            h.size = image.length;
        }
    }

    static void close(Fs fs, Handle h) {
        synchronized (fs) {
            fs.handles.remove(h);
        }
        NativeHandles.remove(h.id);
    }

    /** Makes the open version's contents local, downloading them if need be. */
    static void awaitReady(Fs fs, Handle h) {
        synchronized (fs) {
            fs.checkLive("awaitFileReady");
            if (null != h.thumb || null != fs.contents(h.version())) return;
            download(fs, h.rev);
        }
    }

    /** Returns the local file of the open version and keeps it while it is read. */
    static File read(Fs fs, Handle h) {
        synchronized (fs) {
            File f = (null != h.thumb) ? h.thumb : fs.contents(h.version());
            if (null == f) throw NativeHandles.fail(DbxError.NOT_CACHED, "readFile", "The file isn't cached.");
            h.readers++;
            return f;
        }
    }

    static void releaseRead(Fs fs, Handle h) {
        synchronized (fs) {
            h.readers--;
            evict(fs);
        }
    }

    /** New contents for the open file; they wait in the cache folder until uploaded. */
    static void write(Fs fs, Handle h, File contents, boolean move) {
        synchronized (fs) {
            fs.checkLive("writeFile");
            if (null != h.thumb) throw NativeHandles.fail(DbxError.INVALID_OPERATION, "writeFile", "A thumbnail is read-only.");
            Node node = fs.tree.get(h.canon);
            if (null == node || node.folder) throw NativeHandles.fail(DbxError.NOT_FOUND, "writeFile", "The file was deleted.");
            File dest = new File(fs.pendingDir, DatastoreCore.newId(16));
            try {
                if (move) {
                    Files.move(contents.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.copy(contents.toPath(), dest.toPath());
                }
            } catch (IOException e) {
                throw NativeHandles.fail(DbxError.FILE_IO, "writeFile", e.toString());
            }
            node.pending = dest;
            node.size = dest.length();
            node.mtime = System.currentTimeMillis();
            h.setVersion(node);
            fs.queue.add(new Object[] {"upload", node});
            fs.changed.add(node.path);
        }
    }

    /** Moves the open file to its newest version, if that is here. */
    static boolean update(Fs fs, Handle h) {
        synchronized (fs) {
            fs.checkLive("update");
            Node node = fs.tree.get(h.canon);
            if (null != h.thumb || null == node || Objects.equals(node.newest(), h.version())
                    || null == fs.contents(node.newest())) {
                return false;
            }
            h.setVersion(node);
            return true;
        }
    }

    // ---- status

    /** isCached, isLatest, pending op, error, bytes done, bytes in all; null for no newer version. */
    static Object[] fileStatus(Fs fs, Handle h, boolean newer) {
        Node node = fs.tree.get(h.canon);
        Object version = h.version();
        long size = h.size;
        File pendingOfNode = (null == node) ? null : node.pending;
        if (newer) {
            if (null == node || null != h.thumb || Objects.equals(node.newest(), version)) return null;
            version = node.newest();
            size = node.size;
        }
        boolean cached = (null != h.thumb && !newer) || null != fs.contents(version);
        boolean latest = null == node || Objects.equals(node.newest(), version) || null != h.thumb;
        int op = (null != pendingOfNode && pendingOfNode.equals(version)) ? OP_UPLOAD : cached ? OP_NONE : OP_DOWNLOAD;
        int err = (OP_NONE != op && !fs.online()) ? DbxError.CONNECTION.getNativeCode() : 0;
        return new Object[] {cached, latest, op, err, (0 == err) ? "" : "No network connection.",
                (OP_NONE == op) ? size : 0L, size};
    }

    /** isSyncActive, then progress, error and message for metadata, downloads and uploads. */
    static Object[] syncStatus(Fs fs) {
        boolean online = fs.online();
        boolean uploads = !fs.queue.isEmpty();
        boolean downloads = !wantedDownloads(fs).isEmpty();
        boolean metadata = !fs.synced;
        int offline = online ? 0 : DbxError.CONNECTION.getNativeCode();
        int metaErr = (0 != offline) ? offline : fs.serverErr;
        String msg = (0 != offline) ? "No network connection." : fs.serverMsg;
        return new Object[] {uploads || downloads || metadata,
                online && metadata, metaErr, (0 == metaErr) ? "" : msg,
                online && downloads, downloads ? offline : 0, downloads && 0 != offline ? msg : "",
                online && uploads, uploads ? metaErr : 0, uploads && 0 != metaErr ? msg : ""};
    }

    /** The revisions open files need that aren't here: newer versions of open files. */
    private static Set<String> wantedDownloads(Fs fs) {
        Set<String> wanted = new HashSet<String>();
        for (Handle h : fs.handles) {
            Node node = fs.tree.get(h.canon);
            if (null == h.thumb && null != node && null == node.pending && null != node.rev
                    && !node.rev.equals(h.rev) && !fs.cache.containsKey(node.rev)) {
                wanted.add(node.rev);
            }
        }
        return wanted;
    }

    // ---- server work

    private static void download(Fs fs, String rev) {
        synchronized (StandInServer.class) {
            fs.app.checkServer("download");
            File dest = new File(fs.cacheDir, rev);
            try {
                Files.copy(FileServer.blob(fs.app.userId, rev).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw NativeHandles.fail(DbxError.SERVER, "download", e.toString());
            }
            fs.cache.put(rev, dest);
        }
        evict(fs);
    }

    /** Sends the waiting changes, brings in the server's tree and the versions open files want. */
    static void serverWork(Fs fs) {
        synchronized (fs) {
            fs.checkLive("sync");
            try {
                synchronized (StandInServer.class) {
                    fs.app.checkServer("sync");
                    String uid = fs.app.userId;
                    while (!fs.queue.isEmpty()) {
                        Object[] op = fs.queue.get(0);
                        if (op[0].equals("upload")) {
                            upload(fs, (Node) op[1]);
                        } else if (op[0].equals("mkdir")) {
                            FileServer.createFolder(uid, (String) op[1]);
                        } else if (op[0].equals("delete")) {
                            FileServer.delete(uid, (String) op[1]);
                        } else {
                            FileServer.move(uid, (String) op[1], (String) op[2]);
                        }
                        fs.queue.remove(0);
                    }
                    TreeMap<String, Node> fresh = new TreeMap<String, Node>();
                    for (Map.Entry<String, FileServer.Entry> e : FileServer.index(uid).entrySet()) {
                        FileServer.Entry v = e.getValue();
                        fresh.put(e.getKey(), new Node(v.path, v.folder, v.rev, v.size, v.mtime));
                    }
                    for (String c : union(fs.tree.keySet(), fresh.keySet())) {
                        Node was = fs.tree.get(c);
                        Node now = fresh.get(c);
                        if (null == was || null == now || was.folder != now.folder || !Objects.equals(was.rev, now.rev)
                                || !was.path.equals(now.path)) {
                            fs.changed.add((null != now ? now : was).path);
                        }
                    }
                    fs.tree.clear();
                    fs.tree.putAll(fresh);
                    fs.synced = true;
                    for (String rev : wantedDownloads(fs)) download(fs, rev);
                    fs.serverErr = 0;
                    fs.serverMsg = "";
                }
            } catch (Exception e) {
                if (!(e instanceof DbxException.Network)) {
                    fs.serverErr = (e instanceof DbxException.Unauthorized) ? DbxError.AUTH.getNativeCode()
                                                                            : DbxError.SERVER.getNativeCode();
                    fs.serverMsg = e.getMessage();
                }
                throw NativeHandles.rethrow(e);
            }
        }
    }

    private static Set<String> union(Set<String> a, Set<String> b) {
        Set<String> u = new LinkedHashSet<String>(a);
        u.addAll(b);
        return u;
    }

    /** Uploads a file's waiting contents, which then stay in the cache under the new revision. */
    private static void upload(Fs fs, Node node) {
        File pending = node.pending;
        if (null == pending || fs.tree.get(FileServer.canon(node.path)) != node) return;
        String rev = FileServer.upload(fs.app.userId, node.path, pending);
        File cached = new File(fs.cacheDir, rev);
        try {
            Files.copy(pending.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw NativeHandles.fail(DbxError.FILE_IO, "upload", e.toString());
        }
        fs.cache.put(rev, cached);
        node.rev = rev;
        node.pending = null;
        for (Handle h : fs.handles) {
            if (pending.equals(h.local)) {
                h.rev = rev;
                h.local = null;
            }
        }
        fs.changed.add(node.path);
        evict(fs);
    }

    static long cacheSize(Fs fs) {
        long size = 0;
        for (File f : fs.cache.values()) size += f.length();
        return size;
    }

    /** Drops the least recently used versions no open file needs until the cache fits its limit. */
    static void evict(Fs fs) {
        if (fs.maxCacheSize <= 0) return;
        Set<String> needed = new HashSet<String>();
        for (Handle h : fs.handles) {
            needed.add(h.rev);
            Node node = fs.tree.get(h.canon);
            if (null != node) needed.add(node.rev);
        }
        long size = cacheSize(fs);
        for (Iterator<Map.Entry<String, File>> it = fs.cache.entrySet().iterator(); it.hasNext() && size > fs.maxCacheSize; ) {
            Map.Entry<String, File> e = it.next();
            if (needed.contains(e.getKey())) continue;
            size -= e.getValue().length();
            e.getValue().delete();
            it.remove();
        }
    }

    // ---- the loop and callbacks

    static final ShadowNativeThreads.RunFuncs RUN_FUNCS = new ShadowNativeThreads.RunFuncs() {
        @Override
        public String[] threadNames() {
            return new String[] {"FileSync"};
        }

        @Override
        public int priority(int threadIndex) {
            return 0;
        }

        @Override
        public void run(long clientHandle, int threadIndex) throws InterruptedException {
            Fs fs = NativeHandles.get(clientHandle, Fs.class);
            while (true) {
                // Local changes are told before the server work that follows them.
                dispatch(fs);
                synchronized (fs) {
                    if (!fs.live) return;
                    if (fs.online()) {
                        try {
                            serverWork(fs);
                        } catch (Exception e) {
                            // Kept in the status; tried again next time.
                        }
                    }
                }
                dispatch(fs);
                Thread.sleep(20);
            }
        }
    };

    /** Calls the Java side for each change since the last call, outside the lock. */
    static void dispatch(Fs fs) {
        List<Object[]> calls = new ArrayList<Object[]>();
        List<Long> pathHandles = new ArrayList<Long>();
        synchronized (fs) {
            if (!fs.live) return;
            for (Object[] key : fs.pathListeners.values()) {
                String watched = (String) key[1];
                int mode = (Integer) key[2];
                for (String p : fs.changed) {
                    String c = FileServer.canon(p);
                    if (c.equals(watched)
                            || (mode >= NativeFileSystem.PathListenerKey.MODE_PATH_AND_CHILDREN && FileServer.canon(FileServer.parent(p)).equals(watched) && !c.equals("/"))
                            || (mode == NativeFileSystem.PathListenerKey.MODE_PATH_AND_DESCENDANTS && FileServer.isUnder(c, watched))) {
                        long ph = ShadowNativeLib.nativeCreatePath((String) key[0]);
                        pathHandles.add(ph);
                        calls.add(new Object[] {"pathCallback", ClassParameter.from(long.class, ph), ClassParameter.from(int.class, mode)});
                        break;
                    }
                }
            }
            fs.changed.clear();
            for (Handle h : fs.handles) {
                String signature = java.util.Arrays.toString(fileStatus(fs, h, false)) + java.util.Arrays.toString(fileStatus(fs, h, true));
                if (h.listener && null != h.lastSignature && !signature.equals(h.lastSignature)) {
                    calls.add(new Object[] {"fileCallback", ClassParameter.from(long.class, h.id)});
                }
                h.lastSignature = signature;
            }
            String status = java.util.Arrays.toString(syncStatus(fs));
            if (fs.statusCallback && !status.equals(fs.lastStatus)) calls.add(new Object[] {"syncStatusCallback"});
            fs.lastStatus = status;
        }
        for (Object[] call : calls) {
            ClassParameter<?>[] args = new ClassParameter<?>[call.length - 1];
            for (int i = 1; i < call.length; i++) args[i - 1] = (ClassParameter<?>) call[i];
            ReflectionHelpers.callInstanceMethod(fs.javaFs, (String) call[0], args);
        }
        for (long ph : pathHandles) ShadowNativeLib.nativePathDecRef(ph);
    }

    static String iconName(Node node) {
        if (node.folder) return "folder";
        String name = node.path.toLowerCase(Locale.ROOT);
        return hasThumb(node) ? "image" : name.endsWith(".txt") ? "text" : "file";
    }

    static boolean hasThumb(Node node) {
        String name = node.path.toLowerCase(Locale.ROOT);
        return !node.folder && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".gif") || name.endsWith(".bmp"));
    }
}
