/*
 * Part of the stand-in for the native core (see README): the registry that gives the core's
 * objects their long handles, and the way the core throws its errors.
 */
package com.dropbox.sync.android;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
final class NativeHandles {
    private static final Map<Long, Object> sObjects = new HashMap<Long, Object>();
    private static long sNextHandle = 1;

    private NativeHandles() {
    }

    /** Returns a new handle for the object; 0 is never a handle. */
    static synchronized long put(Object o) {
        long handle = sNextHandle++;
        sObjects.put(handle, o);
        return handle;
    }

    /** Returns the object behind a live handle, failing as the core does for a stale one. */
    static synchronized <T> T get(long handle, Class<T> type) {
        Object o = sObjects.get(handle);
        if (!type.isInstance(o)) {
            throw fail(DbxError.INTERNAL, "handle", "Invalid " + type.getSimpleName() + " handle " + handle);
        }
        return type.cast(o);
    }

    static synchronized void remove(long handle) {
        sObjects.remove(handle);
    }

    /**
     * Throws the exception the Java side builds for a native error, checked or not. The return
     * type lets callers write {@code throw fail(...)}.
     */
    static RuntimeException fail(DbxError err, String context, String message) {
        return rethrow((Throwable) NativeLib.exceptionFrom(context, err.getNativeCode(), message, null));
    }

    /** Throws a caught exception again, checked or not. */
    static RuntimeException rethrow(Throwable t) {
        NativeHandles.<RuntimeException>sneakyThrow(t);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }
}
