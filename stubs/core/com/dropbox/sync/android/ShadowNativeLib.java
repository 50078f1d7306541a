/*
 * Part of the stand-in for the native core (see README): NativeLib's natives. Paths are checked
 * and kept in three forms: the original (runs of '/' joined, no trailing '/'), the canonical
 * (lower case, as the server compares names without case) and the hashed one for logs (each
 * name replaced by a short hash of its canonical form).
 */
package com.dropbox.sync.android;

import java.io.File;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(NativeLib.class)
public class ShadowNativeLib {
    static final class NativePath {
        final String original;
        final String canonical;
        final String hashed;
        int refs = 1;

        NativePath(String original) {
            this.original = original;
            this.canonical = original.toLowerCase(Locale.ROOT);
            StringBuilder sb = new StringBuilder();
            for (String name : canonical.substring(1).split("/")) {
                if (!name.isEmpty()) sb.append('/').append(hash(name));
            }
            this.hashed = (sb.length() == 0) ? "/" : sb.toString();
        }
    }

    /** The core keeps no temp or log files of its own; it only checks the folders exist. */
    @Implementation
    protected static void nativeSetTempDir(String dir) {
        checkDir(dir);
    }

    @Implementation
    protected static void nativeSetLogDir(String dir) {
        checkDir(dir);
    }

    private static void checkDir(String dir) {
        if (!new File(dir).isDirectory()) {
            throw NativeHandles.fail(DbxError.FILE_IO, "setDir", "Not a directory: " + dir);
        }
    }

    @Implementation
    protected static long nativeCreatePath(String path) {
        if (null == path) {
            throw NativeHandles.fail(DbxError.ILLEGAL_ARGUMENT, "createPath", "Path is null.");
        }
        if (!path.startsWith("/")) {
            throw NativeHandles.fail(DbxError.ILLEGAL_ARGUMENT, "createPath", "Path isn't absolute.");
        }
        String original = path.replaceAll("/+", "/");
        if (original.length() > 1 && original.endsWith("/")) {
            original = original.substring(0, original.length() - 1);
        }
        for (String name : original.substring(1).split("/")) {
            if (name.equals(".") || name.equals("..")) {
                throw NativeHandles.fail(DbxError.ILLEGAL_ARGUMENT, "createPath", "Path has a '.' or '..' name.");
            }
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (c < 0x20 || c == 0x7f || c == '\\') {
                    throw NativeHandles.fail(DbxError.ILLEGAL_ARGUMENT, "createPath",
                            "Path has an illegal character.");
                }
            }
        }
        return NativeHandles.put(new NativePath(original));
    }

    static NativePath path(long handle) {
        return NativeHandles.get(handle, NativePath.class);
    }

    @Implementation
    protected static String nativeGetOriginalPath(long handle) {
        return path(handle).original;
    }

    @Implementation
    protected static String nativeGetCanonicalPath(long handle) {
        return path(handle).canonical;
    }

    @Implementation
    protected static String nativeGetHashedPath(long handle) {
        return path(handle).hashed;
    }

    @Implementation
    protected static void nativePathIncRef(long handle) {
        NativePath p = path(handle);
        synchronized (p) {
            p.refs++;
        }
    }

    @Implementation
    protected static void nativePathDecRef(long handle) {
        NativePath p = path(handle);
        synchronized (p) {
            if (--p.refs == 0) {
                NativeHandles.remove(handle);
            }
        }
    }

    private static String hash(String name) {
        return FileServer.sha256(name).substring(0, 8);
    }
}
