/*
 * Represents one table record held as a native record handle; every read and write goes through
 * JNI with that handle, and no fields are cached in Java. Typed getters fetch through getValue and
 * report a missing field instead of returning a default. The set overloads wrap the value, turn it
 * into a native value handle, pass it to nativeUpdate and free the handle afterwards. List fields
 * come back as DbxList objects whose RecordListOps forward each operation to native list calls on
 * the named field. Every write first calls checkBeforeWrite, which checks the table and refuses
 * reserved record IDs.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a single record in a {@code DbxTable}. A record is
 * a dictionary that maps {@code String} field names to
 * an underlying value. Valid values are booleans, 64-bit integers, doubles,
 * strings, byte arrays, dates, and lists (containing any of the
 * previous items).
 * <p>
 * Reads and writes go directly to the native record.
 * <p>
 * Each record has a string ID that uniquely identifies it within its table.
 *
 */
public class DbxRecord extends DbxFields {

    /**
     * The maximum allowed size of a record, larger records will result in an error.
     */
    public static long RECORD_SIZE_LIMIT = 100 * 1024;

    /**
     * The static size of an empty record, will add to actual data fields.
     */
    public static long BASE_RECORD_SIZE = 100;

    static {
        // Initialize JNI before calling into any functions.
        NativeLib.ensureLoaded();
        // nativeClassInit is itself native, so the library must be loaded on the line above before
        // it runs.
        nativeClassInit();
    }

    /** Table that this record lives in. */
    private final DbxTable mTable;

    /** ID of this record. */
    private final String mId;

    /** Pointer to the native record object. */
    final long mNativeHandle;

    /**
     * Binds DbxList operations to one field name of this record; every call reaches the native
     * record directly, so a DbxList reflects the current field rather than a snapshot.
     */
    private class RecordListOps implements DbxList.ListOps {

        private final String mName;

        public RecordListOps(String name) {
            mName = name;
        }

        @Override
        public List<DbxAtom> toList() {
            // A missing field gives an empty list rather than null.
            DbxValue v = nativeGetField(mNativeHandle, mName);
            if (null == v) {
                return Collections.emptyList();
            } else {
                return v.asList();
            }
        }

        @Override
        public int listSize() {
            return nativeListSize(mNativeHandle, mName);
        }

        @Override
        public void listClear() {
            checkBeforeWrite(mName);
            String[] names = new String[]{mName};
            // The empty-list value is created natively just for this call and freed in finally, so
            // it is released even if nativeUpdate throws.
            long[] values = new long[]{DbxListValue.EMPTY.getNativeValue()};
            try {
                nativeUpdate(mNativeHandle, names, values);
            } finally {
                NativeValue.nativeFreeValue(values[0]);
            }
        }

        @Override
        public DbxAtom listGet(int index) {
            return nativeListGet(mNativeHandle, mName, index);
        }

        @Override
        public void listAppend(DbxAtom atom) {
            checkBeforeWrite(mName);
            // The atom handle exists only for this call; finally frees it whether or not the
            // append succeeds.
            long atomHandle = atom.getNativeAtom();
            try {
                nativeListAppend(mNativeHandle, mName, atomHandle);
            } finally {
                NativeValue.nativeFreeAtom(atomHandle);
            }
        }

        @Override
        public void listInsert(int index, DbxAtom atom) {
            checkBeforeWrite(mName);
            long atomHandle = atom.getNativeAtom();
            try {
                nativeListInsert(mNativeHandle, mName, index, atomHandle);
            } finally {
                NativeValue.nativeFreeAtom(atomHandle);
            }
        }

        @Override
        public void listPut(int index, DbxAtom atom) {
            checkBeforeWrite(mName);
            long atomHandle = atom.getNativeAtom();
            try {
                nativeListPut(mNativeHandle, mName, index, atomHandle);
            } finally {
                NativeValue.nativeFreeAtom(atomHandle);
            }
        }

        @Override
        public void listDelete(int index) {
            checkBeforeWrite(mName);
            // Delete and move pass no atom, so there is no native handle to free.
            nativeListDelete(mNativeHandle, mName, index);
        }

        @Override
        public void listMove(int index, int newIndex) {
            checkBeforeWrite(mName);
            nativeListMove(mNativeHandle, mName, index, newIndex);
        }
    }

    /** Called by {@link DbxTable} to construct a DbxRecord. */
    DbxRecord(DbxTable table, long nativeHandle) {
        super(SubclassInit.NO_MEM_FIELDS);
        if (null == table) {
            throw new NullPointerException("Table can't be null.");
        }
        mTable = table;
        // A zero handle is rejected because every native call in this class passes mNativeHandle.
        CoreAssert.isTrue(nativeHandle != 0);
        mNativeHandle = nativeHandle;
        // The ID is read once and cached, so getId, equals and hashCode make no native calls.
        mId = nativeGetId(mNativeHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        // The native record is released when this object is collected.
        nativeFree(mNativeHandle);
        super.finalize();
    }

    /** Returns the table that this record is in. */
    public DbxTable getTable() {
        return mTable;
    }

    /** Returns the ID of this record. */
    public String getId() {
        return mId;
    }

    /**
     * @return true if this record has been deleted.
     */
    public boolean isDeleted() {
        // Read from the native record on each call, so the answer tracks deletions made after this
        // object was created.
        return nativeIsDeleted(mNativeHandle);
    }

    /**
     * Marks this record as deleted.
     */
    public void deleteRecord() {
        checkBeforeWrite();
        // Only the native record changes; mId and mTable stay, so equals and hashCode still work
        // on a deleted record.
        nativeDeleteRecord(mNativeHandle);
    }

    /**
     * The number of bytes this records contents will take up.
     *
     * @return the approx number of bytes this record will take.
     */
    public long getSize() {
        return nativeGetSize(mNativeHandle);
    }

    @Override
    public boolean hasField(String name) {
        return nativeHasField(mNativeHandle, checkFieldName(name));
    }

    @Override
    public ValueType getFieldType(String name) {
        // Returns null when the field is absent, since the native code for no type maps to null.
        return fromNativeValueType(nativeGetFieldType(mNativeHandle, checkFieldName(name)));
    }

    @Override
    public boolean getBoolean(String name) {
        DbxValue v = getValue(name);
        if (v == null) {
            // A missing field goes to throwFieldNotFound instead of producing a default value.
            throwFieldNotFound(name);
        }
        return v.asBoolean();
    }

    @Override
    public long getLong(String name) {
        DbxValue v = getValue(name);
        if (v == null) {
            throwFieldNotFound(name);
        }
        return v.asLong();
    }

    @Override
    public double getDouble(String name) {
        DbxValue v = getValue(name);
        if (v == null) {
            throwFieldNotFound(name);
        }
        return v.asDouble();
    }

    @Override
    public String getString(String name) {
        DbxValue v = getValue(name);
        if (v == null) {
            throwFieldNotFound(name);
        }
        return v.asString();
    }

    @Override
    public byte[] getBytes(String name) {
        DbxValue v = getValue(name);
        if (v == null) {
            throwFieldNotFound(name);
        }
        return v.asBytes();
    }

    @Override
    public Date getDate(String name) {
        DbxValue v = getValue(name);
        if (v == null) {
            throwFieldNotFound(name);
        }
        return v.asDate();
    }

    @Override
    public DbxList getList(String name) {
        // The type is checked up front because the returned DbxList reads the field lazily through
        // RecordListOps.
        ValueType vt = getFieldType(name);
        if (null == vt) {
            throwFieldNotFound(name);
        }
        if (vt != ValueType.LIST) {
            throwWrongValueType(ValueType.LIST);
        }

        return new DbxList(new RecordListOps(name));
    }

    @Override
    public DbxList getOrCreateList(String name) {
        checkBeforeWrite(name);
        // The field is created natively before wrapping, so the returned DbxList has a field to
        // work on.
        nativeListCreate(mNativeHandle, name);
        return new DbxList(new RecordListOps(name));
    }

    @Override
    synchronized DbxValue getValue(String name) {
        return nativeGetField(mNativeHandle, checkFieldName(name));
    }

    @Override
    public DbxRecord set(String name, boolean value) {
        return set(name, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String name, long value) {
        return set(name, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String name, double value) {
        return set(name, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String name, String value) {
        return set(name, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String name, byte[] value) {
        return set(name, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String name, Date value) {
        return set(name, DbxValue.create(value));
    }

    @Override
    public DbxRecord set(String name, DbxList value) {
        // The list is copied into a new list value here, so later changes to the source DbxList do
        // not alter this write.
        return set(name, DbxValue.create(value.toList()));
    }

    @Override
    DbxRecord set(String name, DbxValue value) {
        // The write check runs before any native value is allocated, so a refused write leaves
        // nothing to free.
        checkBeforeWrite(name);
        String[] names = new String[]{checkFieldName(name)};
        // A null value is sent as handle 0, which deleteField relies on to remove the field.
        long[] values = new long[]{value != null ? value.getNativeValue() : 0};
        try {
            nativeUpdate(mNativeHandle, names, values);
        } finally {
            NativeValue.nativeFreeValue(values[0]);
        }
        return this;
    }

    @Override
    public DbxRecord setAll(DbxFields fields) {
        return setAll(fields.fieldMap());
    }

    @Override
    DbxRecord setAll(Map<String, DbxValue> fields) {
        // All names are checked before any native value is built.
        checkBeforeWrite(fields.keySet());
        long[] values = new long[fields.size()];
        String[] names = new String[fields.size()];
        try {
            // Fills names and values in parallel, one pair per map entry; finally frees the values
            // even if filling stops partway.
            NativeValue.fillFieldMap(names, values, fields);
            nativeUpdate(mNativeHandle, names, values);
        } finally {
            NativeValue.freeNativeValues(values);
        }
        return this;
    }

    @Override
    public DbxRecord deleteField(String name) {
        set(name, (DbxValue)null);
        return this;
    }

    @Override
    public synchronized Set<String> fieldNames() {
        Set<String> out = new HashSet<String>();
        // Native code fills a new set on each call, so the caller owns the result.
        nativeGetFieldNames(mNativeHandle, out);
        return out;
    }

    @Override
    synchronized Map<String, DbxValue> fieldMap() {
        HashMap<String, DbxValue> out = new HashMap<String, DbxValue>();
        nativeGetFields(mNativeHandle, out);
        return out;
    }

    /**
     * Two DbxRecords are the same if they are in the same table and their IDs are the same.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (!(other instanceof DbxRecord)) {
            return false;
        }
        DbxRecord or = (DbxRecord)other;
        // Identity is table plus ID, not field contents, so two objects for the same record
        // compare equal.
        return mTable.equals(or.mTable) &&
               mId.equals(or.mId);
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 combination of the same two fields that equals compares.
        final int prime = 31;
        int result = 1;
        result = prime * result + mTable.hashCode();
        result = prime * result + mId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // A deleted record prints no fields.
        if (isDeleted()) {
            return "<DbxRecord " + getId() + ": [deleted]>";
        } else {
            return "<DbxRecord " + getId() + ": " + fieldMap().toString() + ">";
        }
    }

    /**
     * Returns true if the given string is a valid record ID.
     */
    public static boolean isValidId(String id) {
        // Null is rejected here rather than passed to native code.
        if (null == id) {
            throw new NullPointerException("ID can't be null.");
        }
        return nativeIsValidId(id);
    }

    // Returns id if it is a valid record ID; otherwise, throws IllegalArgument.
    static String checkId(String id) {
        if (!isValidId(id)) {
            // throwIllegalRecordId never returns, so a valid ID is the only way to reach the
            // return.
            throwIllegalRecordId(id);
        }
        return id;
    }

    static boolean isReservedId(String id) {
        // TODO: This check should be done in native-code so that the check is performed on
        // the encoded version of the string.
        return (id != null && id.startsWith(":"));
    }

    static void checkWriteId(String recordId) {
        if (isReservedId(recordId)) {
            throwIllegalRecordId(recordId);
        }
    }

    @Override
    void checkBeforeWrite() {
        // The table check comes first; a record with a reserved ID is refused even when its table
        // allows writes.
        mTable.checkBeforeWrite();

        if (isReservedId(mId)) {
            throwIllegalRecordId(mId);
        }
    }

    //
    // Native (JNI) integration below
    //

    private static native void nativeClassInit();

    private static native boolean nativeIsValidId(String id);
    static native boolean nativeIsValidFieldName(String fieldName);

    private static native void nativeFree(long nativeHandle);

    private static native String nativeGetId(long nativeHandle);
    static native void nativeGetFields(long nativeHandle, Map<String, DbxValue> out);
    static native void nativeGetFieldNames(long nativeHandle, Set<String> out);
    static native int nativeGetFieldType(long nativeHandle, String name);
    static native DbxValue nativeGetField(long nativeHandle, String name);
    static native boolean nativeHasField(long nativeHandle, String name);
    /**
     * Names and handles are parallel arrays, so entry i of each describes the same field.
     */
    static native void nativeUpdate(long nativeHandle, String[] names, long[] values);
    private static native void nativeDeleteRecord(long nativeHandle);
    private static native boolean nativeIsDeleted(long nativeHandle);

    private static native long nativeGetSize(long nativeHandle);
    
    /**
     * List operations name their list by field name inside the record, not by a separate list
     * handle.
     */
    static native int nativeListSize(long nativeHandle, String name);
    static native DbxAtom nativeListGet(long nativeHandle, String name, int index);
    static native void nativeListAppend(long nativeHandle, String name, long atomHandle);
    static native void nativeListInsert(long nativeHandle, String name, int index, long atomHandle);
    static native void nativeListPut(long nativeHandle, String name, int index, long atomHandle);
    static native void nativeListDelete(long nativeHandle, String name, int index);
    static native void nativeListMove(long nativeHandle, String name, int index, int newIndex);
    static native void nativeListCreate(long nativeHandle, String name);

    private static DbxValue createValue(DbxAtom[] atoms) {
        if (atoms == null) {
            return DbxValue.create(new ArrayList<DbxAtom>());
        }
        return DbxValue.create(Arrays.asList(atoms));
    }

    private static DbxAtom createAtom(boolean value) {
        return DbxAtom.create(value);
    }

    private static DbxAtom createAtom(long value) {
        return DbxAtom.create(value);
    }
    
    private static DbxAtom createAtomTimestamp(long value) {
    	return new DbxDateValue(value);
	}

    private static DbxAtom createAtom(double value) {
        return DbxAtom.create(value);
    }

    private static DbxAtom createAtom(String value) {
        return DbxAtom.create(value);
    }

    private static DbxAtom createAtom(byte[] value) {
        return DbxAtom.create(value);
    }

    private static void addValueToMap(Map<String, DbxValue> out, String name, DbxValue value) {
        out.put(name, value);
    }

    private static void addStringToSet(Set<String> out, String str) {
        out.add(str);
    }

    // Native value types, mapped to DbxFields.ValueType
    private static final int NVT_NONE = 0;
    /**
     * Codes as returned by nativeGetFieldType and translated by fromNativeValueType.
     */
    private static final int NVT_BOOL = 1;
    private static final int NVT_INTEGER = 2;
    private static final int NVT_DOUBLE = 3;
    private static final int NVT_STRING = 4;
    private static final int NVT_BLOB = 5;
    private static final int NVT_TIMESTAMP = 6;
    private static final int NVT_LIST = 7;
    
    
	/**
	 * Maps a native type code to ValueType: 7 gives LIST, 0 gives null for an absent field, and an
	 * unknown code such as 9 throws IllegalArgument.
	 */
	ValueType fromNativeValueType(int nativeType) {
        switch (nativeType) {
            case NVT_BOOL:
            	return ValueType.BOOLEAN;
            case NVT_INTEGER:
            	return ValueType.LONG;
            case NVT_DOUBLE:
            	return ValueType.DOUBLE;
            case NVT_STRING:
            	return ValueType.STRING;
            case NVT_BLOB:
            	return ValueType.BYTES;
            case NVT_TIMESTAMP:
            	return ValueType.DATE;
            case NVT_LIST:
            	return ValueType.LIST;
            case NVT_NONE:
            	return null;
            default:
            	throw new DbxRuntimeException.IllegalArgument("Unknown native value type " + nativeType + ".");
        }
    }

    /**
     * Always throws; checkId, checkWriteId and checkBeforeWrite rely on it never returning.
     */
    static void throwIllegalRecordId(String id) {
        throw new DbxRuntimeException.IllegalArgument("Illegal record ID '" + id + "'.");
    }

}
