/*
 * Part of the stand-in for the native core (see README): DbxRecord's natives, over DatastoreCore.
 * Field names and record ids are 1 to 64 characters of letters, digits and "_-/.+=", optionally
 * after a leading ':' that marks a reserved name. Every change goes through DatastoreCore.change,
 * so limits hold and the manager's file is kept.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Most natives here turn their handle into a RecordRef through NativeHandles, then either copy the
 * record's fields under the manager's lock to read them or pass DatastoreCore.change a callback
 * that edits the live field map, failing with DELETED once the record is gone. List calls copy the
 * stored list, edit the copy and store it back as a new DbxListValue, so a failed index check
 * leaves that field's map entry untouched; a move removes first, so moving index 0 to 2 in [a,b,c]
 * gives [b,c,a].
 */
@DoNotInstrument
@Implements(DbxRecord.class)
public class ShadowDbxRecord {
    static final Pattern NAME = Pattern.compile(":?[A-Za-z0-9_\\-/.+=]{1,64}");

    static DatastoreCore.RecordRef record(long handle) {
        return NativeHandles.get(handle, DatastoreCore.RecordRef.class);
    }

    /** Runs a read of the record's fields under the manager's lock. */
    private static TreeMap<String, DbxValue> read(DatastoreCore.RecordRef r, String context) {
        synchronized (r.opened.mgr) {
            return new TreeMap<String, DbxValue>(r.fields(context));
        }
    }

    /** A change to the record's fields, which must exist. */
    private interface FieldsChange {
        void apply(TreeMap<String, DbxValue> fields);
    }

    private static void change(final DatastoreCore.RecordRef r, final String context, final FieldsChange change) {
        DatastoreCore.change(r.opened, context, new DatastoreCore.Change() {
            @Override
            public void apply(DatastoreCore.Data data) {
                TreeMap<String, DbxValue> fields = data.record(r.table, r.id);
                if (null == fields) throw NativeHandles.fail(DbxError.DELETED, context, "Record " + r.id + " is deleted.");
                change.apply(fields);
            }
        });
    }

    /** A change to one list field; a missing field counts as an empty list. */
    private interface ListChange {
        void apply(List<DbxAtom> list);
    }

    private static void changeList(DatastoreCore.RecordRef r, final String name, final String context,
                                   final ListChange change) {
        if (!NAME.matcher(name).matches()) {
            throw NativeHandles.fail(DbxError.ILLEGAL_ARGUMENT, context, "Illegal field name '" + name + "'.");
        }
        change(r, context, new FieldsChange() {
            @Override
            public void apply(TreeMap<String, DbxValue> fields) {
                List<DbxAtom> list = new ArrayList<DbxAtom>(list(fields.get(name), context));
                change.apply(list);
                fields.put(name, new DbxListValue(list));
            }
        });
    }

    private static List<DbxAtom> list(DbxValue v, String context) {
        if (null == v) return new ArrayList<DbxAtom>();
        if (DbxFields.ValueType.LIST != v.valueType) {
            throw NativeHandles.fail(DbxError.BAD_TYPE, context, "Field is not a list.");
        }
        return v.asList();
    }

    private static void checkIndex(int index, int size, String context) {
        if (index < 0 || index >= size) {
            throw NativeHandles.fail(DbxError.BAD_INDEX, context, "Index " + index + " of list of size " + size + ".");
        }
    }

    @Implementation
    protected static boolean nativeIsValidFieldName(String name) {
        return NAME.matcher(name).matches();
    }

    @Implementation
    protected static boolean nativeIsValidId(String id) {
        return NAME.matcher(id).matches();
    }

    @Implementation
    protected static void nativeFree(long handle) {
        NativeHandles.remove(handle);
    }

    @Implementation
    protected static String nativeGetId(long handle) {
        return record(handle).id;
    }

    @Implementation
    protected static void nativeGetFields(long handle, Map<String, DbxValue> out) {
        out.putAll(read(record(handle), "getFields"));
    }

    @Implementation
    protected static void nativeGetFieldNames(long handle, Set<String> out) {
        out.addAll(read(record(handle), "getFieldNames").keySet());
    }

    @Implementation
    protected static int nativeGetFieldType(long handle, String name) {
        DbxValue v = read(record(handle), "getFieldType").get(name);
        return (null == v) ? 0 : v.valueType.ordinal() + 1;
    }

    @Implementation
    protected static DbxValue nativeGetField(long handle, String name) {
        return read(record(handle), "getField").get(name);
    }

    @Implementation
    protected static boolean nativeHasField(long handle, String name) {
        return read(record(handle), "hasField").containsKey(name);
    }

    /** A value handle of 0 removes the field. */
    @Implementation
    protected static void nativeUpdate(long handle, final String[] names, long[] values) {
        final DbxValue[] newValues = new DbxValue[values.length];
        for (int i = 0; i < values.length; i++) {
            newValues[i] = (0 == values[i]) ? null : ShadowNativeValue.value(values[i]);
        }
        change(record(handle), "update", new FieldsChange() {
            @Override
            public void apply(TreeMap<String, DbxValue> fields) {
                for (int i = 0; i < names.length; i++) {
                    if (null == newValues[i]) {
                        fields.remove(names[i]);
                    } else {
                        fields.put(names[i], newValues[i]);
                    }
                }
            }
        });
    }

    @Implementation
    protected static void nativeDeleteRecord(long handle) {
        final DatastoreCore.RecordRef r = record(handle);
        DatastoreCore.change(r.opened, "deleteRecord", new DatastoreCore.Change() {
            @Override
            public void apply(DatastoreCore.Data data) {
                if (null == data.record(r.table, r.id)) {
                    throw NativeHandles.fail(DbxError.DELETED, "deleteRecord", "Record " + r.id + " is deleted.");
                }
                data.removeRecord(r.table, r.id);
            }
        });
    }

    @Implementation
    protected static boolean nativeIsDeleted(long handle) {
        DatastoreCore.RecordRef r = record(handle);
        synchronized (r.opened.mgr) {
            return null == r.opened.use("isDeleted").local.record(r.table, r.id);
        }
    }

    @Implementation
    protected static long nativeGetSize(long handle) {
        return DatastoreCore.recordSize(read(record(handle), "getSize"));
    }

    @Implementation
    protected static int nativeListSize(long handle, String name) {
        return list(read(record(handle), "listSize").get(name), "listSize").size();
    }

    @Implementation
    protected static DbxAtom nativeListGet(long handle, String name, int index) {
        List<DbxAtom> list = list(read(record(handle), "listGet").get(name), "listGet");
        checkIndex(index, list.size(), "listGet");
        return list.get(index);
    }

    @Implementation
    protected static void nativeListAppend(long handle, String name, long atomHandle) {
        final DbxAtom atom = ShadowNativeValue.atom(atomHandle);
        changeList(record(handle), name, "listAppend", new ListChange() {
            @Override
            public void apply(List<DbxAtom> list) {
                list.add(atom);
            }
        });
    }

    @Implementation
    protected static void nativeListInsert(long handle, String name, final int index, long atomHandle) {
        final DbxAtom atom = ShadowNativeValue.atom(atomHandle);
        changeList(record(handle), name, "listInsert", new ListChange() {
            @Override
            public void apply(List<DbxAtom> list) {
                checkIndex(index, list.size() + 1, "listInsert");
                list.add(index, atom);
            }
        });
    }

    @Implementation
    protected static void nativeListPut(long handle, String name, final int index, long atomHandle) {
        final DbxAtom atom = ShadowNativeValue.atom(atomHandle);
        changeList(record(handle), name, "listPut", new ListChange() {
            @Override
            public void apply(List<DbxAtom> list) {
                checkIndex(index, list.size(), "listPut");
                list.set(index, atom);
            }
        });
    }

    @Implementation
    protected static void nativeListDelete(long handle, String name, final int index) {
        changeList(record(handle), name, "listDelete", new ListChange() {
            @Override
            public void apply(List<DbxAtom> list) {
                checkIndex(index, list.size(), "listDelete");
                list.remove(index);
            }
        });
    }

    @Implementation
    protected static void nativeListMove(long handle, String name, final int index, final int newIndex) {
        changeList(record(handle), name, "listMove", new ListChange() {
            @Override
            public void apply(List<DbxAtom> list) {
                checkIndex(index, list.size(), "listMove");
                checkIndex(newIndex, list.size(), "listMove");
                list.add(newIndex, list.remove(index));
            }
        });
    }

    /** Makes the field an empty list unless it already is a list. */
    @Implementation
    protected static void nativeListCreate(long handle, final String name) {
        changeList(record(handle), name, "listCreate", new ListChange() {
            @Override
            public void apply(List<DbxAtom> list) {
            }
        });
    }
}
