/*
 * Part of the stand-in for the native core (see README): NativeDatastore's natives, over
 * DatastoreCore. Datastore ids are 1 to 64 characters of lower-case letters, digits and "_-.",
 * not starting with '.'.
 */
package com.dropbox.sync.android;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@DoNotInstrument
@Implements(NativeDatastore.class)
public class ShadowNativeDatastore {
    private static final Pattern ID = Pattern.compile("[a-z0-9_\\-][a-z0-9_\\-.]{0,63}");

    @RealObject
    private NativeDatastore mReal;

    static DatastoreCore.Opened opened(long handle) {
        return NativeHandles.get(handle, DatastoreCore.Opened.class);
    }

    @Implementation
    protected static boolean nativeIsValidId(String id) {
        return ID.matcher(id).matches();
    }

    @Implementation
    protected void nativeInit(long handle) {
        DatastoreCore.Opened opened = opened(handle);
        synchronized (opened.mgr) {
            opened.javaDs = mReal;
            // The status as of now is the starting point: only later changes are announced.
            opened.ds.lastStatus = DatastoreCore.reportedStatus(opened.ds, opened.mgr);
        }
    }

    @Implementation
    protected static void nativeDeinit(long handle) {
        DatastoreCore.Opened opened = opened(handle);
        synchronized (opened.mgr) {
            opened.open = false;
        }
    }

    @Implementation
    protected static void nativeFree(long handle) {
        NativeHandles.remove(handle);
    }

    @Implementation
    protected static String nativeGetId(long handle) {
        return opened(handle).ds.id;
    }

    @Implementation
    protected static long nativeGetTable(long handle, String tableId) {
        DatastoreCore.Opened opened = opened(handle);
        synchronized (opened.mgr) {
            opened.use("getTable");
        }
        return NativeHandles.put(new DatastoreCore.TableRef(opened, tableId));
    }

    @Implementation
    protected void nativeGetTables(long handle, DbxDatastore ds, Set<DbxTable> out) {
        DatastoreCore.Opened opened = opened(handle);
        Object[] tableIds;
        synchronized (opened.mgr) {
            tableIds = opened.use("getTables").local.tables.keySet().toArray();
        }
        for (Object tableId : tableIds) {
            ReflectionHelpers.callInstanceMethod(mReal, "addTable",
                    ClassParameter.from(Set.class, out),
                    ClassParameter.from(DbxDatastore.class, ds),
                    ClassParameter.from(String.class, tableId),
                    ClassParameter.from(long.class, NativeHandles.put(new DatastoreCore.TableRef(opened, (String) tableId))));
        }
    }

    @Implementation
    protected static String nativeGetTitle(long handle) {
        DatastoreCore.Opened opened = opened(handle);
        synchronized (opened.mgr) {
            return opened.use("getTitle").local.title;
        }
    }

    @Implementation
    protected void nativeSetTitle(long handle, final String title) {
        DatastoreCore.change(opened(handle), "setTitle", new DatastoreCore.Change() {
            @Override
            public void apply(DatastoreCore.Data data) {
                data.title = title;
            }
        });
    }

    @Implementation
    protected static long nativeGetMtime(long handle) {
        DatastoreCore.Opened opened = opened(handle);
        synchronized (opened.mgr) {
            return opened.use("getMtime").mtime;
        }
    }

    @Implementation
    protected static long nativeGetSize(long handle) {
        DatastoreCore.Opened opened = opened(handle);
        synchronized (opened.mgr) {
            return DatastoreCore.datastoreSize(opened.use("getSize").local);
        }
    }

    @Implementation
    protected static long nativeGetRecordCount(long handle) {
        DatastoreCore.Opened opened = opened(handle);
        synchronized (opened.mgr) {
            return opened.use("getRecordCount").local.recordCount();
        }
    }

    @Implementation
    protected static long nativeGetUnsyncedChangesSize(long handle) {
        DatastoreCore.Opened opened = opened(handle);
        synchronized (opened.mgr) {
            DatastoreCore.Ds ds = opened.use("getUnsyncedChangesSize");
            return DatastoreCore.unsyncedSize(ds.local, ds.base);
        }
    }

    @Implementation
    protected void nativeSync(long handle, DbxDatastore ds, Map<String, Set<DbxRecord>> out) {
        DatastoreCore.Opened opened = opened(handle);
        List<String[]> touched = DatastoreCore.sync(opened);
        for (String[] record : touched) {
            ReflectionHelpers.callInstanceMethod(mReal, "addRecord",
                    ClassParameter.from(Map.class, out),
                    ClassParameter.from(DbxDatastore.class, ds),
                    ClassParameter.from(String.class, record[0]),
                    ClassParameter.from(long.class,
                            NativeHandles.put(new DatastoreCore.RecordRef(opened, record[0], record[1]))));
        }
    }

    @Implementation
    protected static DbxDatastoreStatus nativeGetStatus(long handle,
            @ClassName("com.dropbox.sync.android.NativeDatastore$DatastoreStatusBuilder") Object builder) {
        DatastoreCore.Opened opened = opened(handle);
        int flags;
        int downErr;
        int upErr;
        String downMsg;
        String upMsg;
        synchronized (opened.mgr) {
            DatastoreCore.Ds ds = opened.use("getStatus");
            flags = DatastoreCore.status(ds, opened.mgr);
            downErr = ds.downErr;
            downMsg = ds.downMsg;
            upErr = ds.upErr;
            upMsg = ds.upMsg;
        }
        return ReflectionHelpers.callInstanceMethod(builder, "createStatus",
                ClassParameter.from(int.class, flags),
                ClassParameter.from(int.class, downErr),
                ClassParameter.from(String.class, downMsg),
                ClassParameter.from(int.class, upErr),
                ClassParameter.from(String.class, upMsg));
    }
}
