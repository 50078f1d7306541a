/*
 * Part of the stand-in for the native core (see README): DbxTable's natives, over DatastoreCore.
 * Table ids follow the same rule as field names.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Most natives here turn their handle into a TableRef, read under the manager's lock or write
 * through DatastoreCore.change, and give back a fresh record handle from NativeHandles for each
 * record they yield, even one handed out before. Value handles of 0 are left out of the field maps
 * built from arguments, and a query with no values matches every record in the table.
 */
@DoNotInstrument
@Implements(DbxTable.class)
public class ShadowDbxTable {
    static DatastoreCore.TableRef table(long handle) {
        return NativeHandles.get(handle, DatastoreCore.TableRef.class);
    }

    private static long recordHandle(DatastoreCore.TableRef t, String id) {
        return NativeHandles.put(new DatastoreCore.RecordRef(t.opened, t.table, id));
    }

    private static TreeMap<String, DbxValue> fields(String[] names, long[] values) {
        TreeMap<String, DbxValue> fields = new TreeMap<String, DbxValue>();
        for (int i = 0; i < names.length; i++) {
            if (0 != values[i]) fields.put(names[i], ShadowNativeValue.value(values[i]));
        }
        return fields;
    }

    @Implementation
    protected static long nativeFree(long handle) {
        NativeHandles.remove(handle);
        return 0;
    }

    @Implementation
    protected static boolean nativeIsValidId(String id) {
        return ShadowDbxRecord.NAME.matcher(id).matches();
    }

    /** Rules hold for this run of the app only. */
    @Implementation
    protected static long nativeSetSimplePattern(long handle, String fieldName, String ruleName) {
        DatastoreCore.TableRef t = table(handle);
        DbxTable.ResolutionRule rule = DbxTable.ResolutionRule.valueOf(ruleName.toUpperCase(java.util.Locale.ROOT));
        synchronized (t.opened.mgr) {
            Map<String, Map<String, DbxTable.ResolutionRule>> rules = t.opened.use("setResolutionRule").rules;
            if (!rules.containsKey(t.table)) rules.put(t.table, new HashMap<String, DbxTable.ResolutionRule>());
            rules.get(t.table).put(fieldName, rule);
        }
        return 0;
    }

    @Implementation
    protected static long nativeGet(long handle, String id) {
        DatastoreCore.TableRef t = table(handle);
        synchronized (t.opened.mgr) {
            if (null == t.opened.use("get").local.record(t.table, id)) return 0;
        }
        return recordHandle(t, id);
    }

    @Implementation
    protected static long nativeGetOrInsertEmpty(long handle, String id) {
        return nativeGetOrInsert(handle, id, new String[0], new long[0]);
    }

    @Implementation
    protected static long nativeGetOrInsert(long handle, final String id, String[] names, long[] values) {
        final DatastoreCore.TableRef t = table(handle);
        final TreeMap<String, DbxValue> fields = fields(names, values);
        DatastoreCore.change(t.opened, "getOrInsert", new DatastoreCore.Change() {
            @Override
            public void apply(DatastoreCore.Data data) {
                if (null == data.record(t.table, id)) data.putRecord(t.table, id, fields);
            }
        });
        return recordHandle(t, id);
    }

    @Implementation
    protected static long nativeInsertEmpty(long handle) {
        return nativeInsert(handle, new String[0], new long[0]);
    }

    @Implementation
    protected static long nativeInsert(long handle, String[] names, long[] values) {
        final DatastoreCore.TableRef t = table(handle);
        final TreeMap<String, DbxValue> fields = fields(names, values);
        final String id = DatastoreCore.newId(20);
        DatastoreCore.change(t.opened, "insert", new DatastoreCore.Change() {
            @Override
            public void apply(DatastoreCore.Data data) {
                data.putRecord(t.table, id, fields);
            }
        });
        return recordHandle(t, id);
    }

    @Implementation
    protected static long[] nativeQueryAll(long handle) {
        return nativeQuery(handle, new String[0], new long[0]);
    }

    /** The records whose fields equal every given value. */
    @Implementation
    protected static long[] nativeQuery(long handle, String[] names, long[] values) {
        DatastoreCore.TableRef t = table(handle);
        TreeMap<String, DbxValue> wanted = fields(names, values);
        List<String> ids = new ArrayList<String>();
        synchronized (t.opened.mgr) {
            TreeMap<String, TreeMap<String, DbxValue>> records = t.opened.use("query").local.tables.get(t.table);
            if (null != records) {
                for (Map.Entry<String, TreeMap<String, DbxValue>> r : records.entrySet()) {
                    boolean match = true;
                    for (Map.Entry<String, DbxValue> w : wanted.entrySet()) {
                        match &= w.getValue().equals(r.getValue().get(w.getKey()));
                    }
                    if (match) ids.add(r.getKey());
                }
            }
        }
        long[] handles = new long[ids.size()];
        for (int i = 0; i < handles.length; i++) handles[i] = recordHandle(t, ids.get(i));
        return handles;
    }
}
