/*
 * Part of the stand-in for the native core (see README): NativeFileSystem's natives, over
 * FileSystemCore. The Java side's builders and callbacks are called the way JNI code calls them.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@DoNotInstrument
@Implements(NativeFileSystem.class)
public class ShadowNativeFileSystem {
    private static final String METADATA_BUILDER = "com.dropbox.sync.android.NativeFileSystem$MetadataBuilder";
    private static long sRunFuncs = 0;

    @RealObject
    private NativeFileSystem mReal;

    static FileSystemCore.Fs fs(long handle) {
        return NativeHandles.get(handle, FileSystemCore.Fs.class);
    }

    static FileSystemCore.Handle file(long handle) {
        return NativeHandles.get(handle, FileSystemCore.Handle.class);
    }

    private static String path(long pathHandle) {
        return ShadowNativeLib.path(pathHandle).original;
    }

    @Implementation
    protected static synchronized long nativeGetRunFuncs() {
        if (0 == sRunFuncs) sRunFuncs = NativeHandles.put(FileSystemCore.RUN_FUNCS);
        return sRunFuncs;
    }

    @Implementation
    protected long nativeInit(long appHandle, NativeFileSystem.Config config) {
        return NativeHandles.put(new FileSystemCore.Fs(ShadowNativeApp.app(appHandle), config, mReal));
    }

    /** With clearUserStateData, the cached files go too. */
    @Implementation
    protected void nativeDeinit(long handle, boolean clearUserStateData) {
        FileSystemCore.Fs fs = fs(handle);
        synchronized (fs) {
            fs.live = false;
            if (clearUserStateData) {
                File[] children = fs.cacheRoot.listFiles();
                if (null != children) {
                    for (File f : children) CoreFileUtil.recursiveDelete(f);
                }
            }
        }
    }

    @Implementation
    protected void nativeFree(long handle) {
        NativeHandles.remove(handle);
    }

    @Implementation
    protected long nativeGetFileCacheSize(long handle) {
        FileSystemCore.Fs fs = fs(handle);
        synchronized (fs) {
            return FileSystemCore.cacheSize(fs);
        }
    }

    @Implementation
    protected long nativeGetMaxFileCacheSize(long handle) {
        FileSystemCore.Fs fs = fs(handle);
        synchronized (fs) {
            return fs.maxCacheSize;
        }
    }

    @Implementation
    protected void nativeSetMaxFileCacheSize(long handle, long maxBytes) {
        FileSystemCore.Fs fs = fs(handle);
        synchronized (fs) {
            fs.maxCacheSize = maxBytes;
            FileSystemCore.evict(fs);
        }
    }

    @Implementation
    protected boolean nativeHasSynced(long handle) {
        FileSystemCore.Fs fs = fs(handle);
        synchronized (fs) {
            return fs.synced;
        }
    }

    @Implementation
    protected void nativeAwaitFirstSync(long handle) {
        FileSystemCore.Fs fs = fs(handle);
        synchronized (fs) {
            if (fs.synced) return;
            FileSystemCore.serverWork(fs);
        }
        FileSystemCore.dispatch(fs);
    }

    @Implementation
    protected void nativeSyncNowAndWait(long handle) {
        FileSystemCore.Fs fs = fs(handle);
        FileSystemCore.serverWork(fs);
        FileSystemCore.dispatch(fs);
    }

    @Implementation
    protected DbxSyncStatus nativeGetSyncStatus(long handle,
            @ClassName("com.dropbox.sync.android.NativeFileSystem$SyncStatusBuilder") Object builder) {
        FileSystemCore.Fs fs = fs(handle);
        Object[] s;
        synchronized (fs) {
            s = FileSystemCore.syncStatus(fs);
        }
        return ReflectionHelpers.callInstanceMethod(builder, "createStatus",
                ClassParameter.from(boolean.class, s[0]),
                ClassParameter.from(boolean.class, s[1]), ClassParameter.from(int.class, s[2]),
                ClassParameter.from(String.class, s[3]),
                ClassParameter.from(boolean.class, s[4]), ClassParameter.from(int.class, s[5]),
                ClassParameter.from(String.class, s[6]),
                ClassParameter.from(boolean.class, s[7]), ClassParameter.from(int.class, s[8]),
                ClassParameter.from(String.class, s[9]));
    }

    @Implementation
    protected void nativeSetOrClearSyncStatusCallback(long handle, boolean doIt) {
        FileSystemCore.Fs fs = fs(handle);
        synchronized (fs) {
            fs.statusCallback = doIt;
        }
    }

    @Implementation
    protected void nativeSetOrClearPathCallback(long handle, long pathHandle, int mode, boolean doIt) {
        FileSystemCore.Fs fs = fs(handle);
        String path = path(pathHandle);
        String key = FileServer.canon(path) + "\n" + mode;
        synchronized (fs) {
            if (doIt) {
                fs.pathListeners.put(key, new Object[] {path, FileServer.canon(path), mode});
            } else {
                fs.pathListeners.remove(key);
            }
        }
    }

    @Implementation
    protected void nativeSetOrClearFileCallback(long handle, long fileHandle, boolean doIt) {
        FileSystemCore.Fs fs = fs(handle);
        synchronized (fs) {
            file(fileHandle).listener = doIt;
        }
    }

    /** Calls the builder's adder (or creator) with the node's metadata. */
    private static Object metadata(Object builder, String method, FileSystemCore.Node node) {
        long pathHandle = ShadowNativeLib.nativeCreatePath(node.path);
        try {
            return ReflectionHelpers.callInstanceMethod(builder, method,
                    ClassParameter.from(long.class, pathHandle),
                    ClassParameter.from(boolean.class, node.folder),
                    ClassParameter.from(long.class, node.size),
                    ClassParameter.from(long.class, node.mtime / 1000),
                    ClassParameter.from(long.class, node.mtime / 1000),
                    ClassParameter.from(boolean.class, FileSystemCore.hasThumb(node)),
                    ClassParameter.from(String.class, FileSystemCore.iconName(node)));
        } finally {
            ShadowNativeLib.nativePathDecRef(pathHandle);
        }
    }

    @Implementation
    protected void nativeListFolder(long handle, long pathHandle, @ClassName(METADATA_BUILDER) Object builder) {
        FileSystemCore.Fs fs = fs(handle);
        String canon = FileServer.canon(path(pathHandle));
        List<FileSystemCore.Node> children = new ArrayList<FileSystemCore.Node>();
        synchronized (fs) {
            fs.checkLive("listFolder");
            FileSystemCore.Node folder = fs.node(canon);
            if (null == folder) throw NativeHandles.fail(DbxError.NOT_FOUND, "listFolder", "No such folder.");
            if (!folder.folder) throw NativeHandles.fail(DbxError.INVALID_OPERATION, "listFolder", "Not a folder.");
            for (FileSystemCore.Node n : fs.tree.values()) {
                if (FileServer.canon(FileServer.parent(n.path)).equals(canon)) children.add(n);
            }
        }
        for (FileSystemCore.Node n : children) metadata(builder, "addMetadata", n);
    }

    @Implementation
    protected DbxFileInfo nativeGetFileInfoFromPath(long handle, long pathHandle,
            @ClassName(METADATA_BUILDER) Object builder) {
        FileSystemCore.Fs fs = fs(handle);
        FileSystemCore.Node node;
        synchronized (fs) {
            fs.checkLive("getFileInfo");
            node = fs.node(FileServer.canon(path(pathHandle)));
        }
        return (null == node) ? null : (DbxFileInfo) metadata(builder, "createMetadata", node);
    }

    @Implementation
    protected DbxFileInfo nativeGetFileInfoFromHandle(long handle, long fileHandle,
            @ClassName(METADATA_BUILDER) Object builder) {
        FileSystemCore.Handle h = file(fileHandle);
        FileSystemCore.Node version = new FileSystemCore.Node(h.path, false, h.rev, h.size, h.mtime);
        return (DbxFileInfo) metadata(builder, "createMetadata", version);
    }

    @Implementation
    protected DbxFileStatus nativeGetFileStatus(long handle, long fileHandle,
            @ClassName("com.dropbox.sync.android.NativeFileSystem$FileStatusBuilder") Object builder, boolean newer) {
        FileSystemCore.Fs fs = fs(handle);
        Object[] s;
        synchronized (fs) {
            s = FileSystemCore.fileStatus(fs, file(fileHandle), newer);
        }
        if (null == s) return null;
        return ReflectionHelpers.callInstanceMethod(builder, "createStatus",
                ClassParameter.from(boolean.class, s[0]), ClassParameter.from(boolean.class, s[1]),
                ClassParameter.from(int.class, s[2]), ClassParameter.from(int.class, s[3]),
                ClassParameter.from(String.class, s[4]), ClassParameter.from(long.class, s[5]),
                ClassParameter.from(long.class, s[6]));
    }

    @Implementation
    protected long nativeOpenFile(long handle, long pathHandle, int flags) {
        return FileSystemCore.open(fs(handle), path(pathHandle), flags).id;
    }

    @Implementation
    protected void nativeCloseFile(long handle, long fileHandle) {
        FileSystemCore.close(fs(handle), file(fileHandle));
    }

    @Implementation
    protected boolean nativeUpdateFile(long handle, long fileHandle) {
        return FileSystemCore.update(fs(handle), file(fileHandle));
    }

    @Implementation
    protected void nativeAwaitFileReady(long handle, long fileHandle) {
        FileSystemCore.awaitReady(fs(handle), file(fileHandle));
    }

    @Implementation
    protected String nativeReadFile(long handle, long fileHandle) {
        return FileSystemCore.read(fs(handle), file(fileHandle)).getPath();
    }

    @Implementation
    protected void nativeReadFileRelease(long handle, long fileHandle) {
        FileSystemCore.releaseRead(fs(handle), file(fileHandle));
    }

    @Implementation
    protected void nativeWriteFile(long handle, long fileHandle, String localPath, boolean isMove) {
        FileSystemCore.write(fs(handle), file(fileHandle), new File(localPath), isMove);
    }

    @Implementation
    protected void nativeCreateFolders(long handle, long pathHandle) {
        FileSystemCore.createFolders(fs(handle), path(pathHandle));
    }

    @Implementation
    protected void nativeRecursiveDelete(long handle, long pathHandle) {
        FileSystemCore.delete(fs(handle), path(pathHandle));
    }

    @Implementation
    protected void nativeRecursiveMove(long handle, long srcPathHandle, long dstPathHandle) {
        FileSystemCore.move(fs(handle), path(srcPathHandle), path(dstPathHandle));
    }

    /** The server makes the link, so the path must exist there. */
    @Implementation
    protected String nativeFetchShareLink(long handle, long pathHandle, boolean shortLink) {
        FileSystemCore.Fs fs = fs(handle);
        String path = path(pathHandle);
        synchronized (StandInServer.class) {
            fs.app.checkServer("fetchShareLink");
            String canon = FileServer.canon(path);
            FileServer.Entry entry = FileServer.index(fs.app.userId).get(canon);
            if (!canon.equals("/") && null == entry) {
                throw NativeHandles.fail(DbxError.NOT_FOUND, "fetchShareLink", "No such file on the server.");
            }
            return FileServer.shareLink(fs.app.userId, fs.app.env.config.webHost,
                    (null == entry) ? "/" : entry.path, shortLink);
        }
    }
}
