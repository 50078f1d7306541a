/*
 * Part of the stand-in for the native core (see README): NativeDatastoreManager's natives, over
 * DatastoreCore. A user's manager has one background thread that watches the server.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@DoNotInstrument
@Implements(NativeDatastoreManager.class)
public class ShadowNativeDatastoreManager {
    private static long sRunFuncs = 0;

    @RealObject
    private NativeDatastoreManager mReal;

    static DatastoreCore.Manager mgr(long handle) {
        return NativeHandles.get(handle, DatastoreCore.Manager.class);
    }

    @Implementation
    protected long nativeInit(long appHandle, String dir) {
        ShadowNativeApp.App app = ShadowNativeApp.app(appHandle);
        return NativeHandles.put(new DatastoreCore.Manager(new File(dir), app, app.env, mReal));
    }

    @Implementation
    protected long nativeInitLocal(long envHandle, String dir) {
        return NativeHandles.put(new DatastoreCore.Manager(new File(dir), null,
                NativeHandles.get(envHandle, ShadowNativeEnv.Env.class), mReal));
    }

    @Implementation
    protected static synchronized long nativeGetRunFuncs() {
        if (0 == sRunFuncs) sRunFuncs = NativeHandles.put(DatastoreCore.RUN_FUNCS);
        return sRunFuncs;
    }

    @Implementation
    protected static void nativeShutDown(long handle) {
        DatastoreCore.Manager mgr = mgr(handle);
        synchronized (mgr) {
            mgr.live = false;
        }
    }

    @Implementation
    protected static void nativeFree(long handle) {
        NativeHandles.remove(handle);
    }

    @Implementation
    protected static int nativeGetSyncStatus(long handle) {
        DatastoreCore.Manager mgr = mgr(handle);
        synchronized (mgr) {
            return DatastoreCore.managerStatus(mgr);
        }
    }

    @Implementation
    protected static boolean nativeAllDatastoresClosed(long handle) {
        DatastoreCore.Manager mgr = mgr(handle);
        synchronized (mgr) {
            for (DatastoreCore.Ds ds : mgr.datastores.values()) {
                if (null != ds.opened && ds.opened.open) return false;
            }
            return true;
        }
    }

    @Implementation
    protected void nativeListDsInfo(long handle, Map<String, DbxDatastoreInfo> out) {
        for (Map.Entry<String, Object[]> e : DatastoreCore.list(mgr(handle)).entrySet()) {
            ReflectionHelpers.callInstanceMethod(mReal, "addDbInfo",
                    ClassParameter.from(Map.class, out),
                    ClassParameter.from(String.class, e.getKey()),
                    ClassParameter.from(String.class, e.getValue()[0]),
                    ClassParameter.from(long.class, e.getValue()[1]));
        }
    }

    @Implementation
    protected static long nativeOpenDs(long handle, String id) {
        return NativeHandles.put(DatastoreCore.open(mgr(handle), id, false));
    }

    @Implementation
    protected static long nativeOpenOrCreateDs(long handle, String id) {
        return NativeHandles.put(DatastoreCore.open(mgr(handle), id, true));
    }

    @Implementation
    protected static void nativeDeleteDs(long handle, String id) {
        DatastoreCore.delete(mgr(handle), id, true);
    }

    /** Drops the local copy, unsynced changes and all; the server keeps the synced data. */
    @Implementation
    protected static void nativeUncacheDs(long handle, String id) {
        DatastoreCore.delete(mgr(handle), id, false);
    }

    @Implementation
    protected static void nativeSetOrClearListCallback(long handle, boolean enabled) {
        DatastoreCore.Manager mgr = mgr(handle);
        synchronized (mgr) {
            mgr.listCallback = enabled;
            mgr.lastList = enabled ? DatastoreCore.listing(mgr) : null;
        }
    }
}
