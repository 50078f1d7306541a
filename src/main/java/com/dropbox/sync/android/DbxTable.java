package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A collection of records within a datastore.
 */
public class DbxTable {
    static {
        // The native library must be loaded before any native method of this class is called.
        NativeLib.ensureLoaded();
    }

    public enum ResolutionRule {
        REMOTE("remote"), LOCAL("local"), MAX("max"), MIN("min"), SUM("sum");

        private final String mNativeString;

        private ResolutionRule(String nativeString) {
            mNativeString = nativeString;
        }
        
        String toNativeString() {
            return mNativeString;
        }
    }

    /**
     * An inner class, so every result keeps a link to the table that made it. asList returns the
     * list it holds, not a copy.
     */
    public class QueryResult implements Iterable<DbxRecord> {
        private final List<DbxRecord> mList;

        private QueryResult(List<DbxRecord> list) {
            mList = list;
        }

        public boolean hasResults() {
            return !mList.isEmpty();
        }

        public int count()
        {
            return mList.size();
        }

        @Override
        public Iterator<DbxRecord> iterator()
        {
            return mList.iterator();
        }

        public List<DbxRecord> asList()
        {
            return mList;
        }

        @Override
        public boolean equals(Object o)
        {
            // Passing null here throws, unlike the usual equals, which returns false.
            if (o == null)
                throw new NullPointerException();
            if (o == this)
                return true;
            if (!(o instanceof QueryResult))
                return false;
            final QueryResult qo = (QueryResult) o;
            return mList.equals(qo.mList);
        }

        @Override
        public int hashCode()
        {
            return mList.hashCode();
        }

        @Override
        public String toString()
        {
            return mList.toString();
        }
    }

    private final DbxDatastore mDatastore;
    private final String mId;
    /**
     * The table owns this native handle and frees it only when the table is finalized, so it must
     * not be freed anywhere else.
     */
    private final long mNativeHandle;

    DbxTable(DbxDatastore ds, String id, long nativeHandle) {
        if (null == ds) throw new NullPointerException("Datastore can't be null.");
        mDatastore = ds;
        if (null == id) throw new NullPointerException("ID can't be null.");
        mId = id;
        mNativeHandle = nativeHandle;
    }
    
    @Override
    protected void finalize() throws Throwable {
        nativeFree(mNativeHandle);
        super.finalize();
    }

    public DbxDatastore getDatastore() {
        return mDatastore;
    }

    public String getId() {
        return mId;
    }
    
    /**
     * Sets the conflict resolution rule used for the given field of this table.
     */
    public void setResolutionRule(String fieldName, ResolutionRule rule) {
        if (null == rule) throw new NullPointerException("Rule name can't be null.");
        // The field name is checked before use, but it is not tested against reserved names the
        // way the write methods test theirs.
        nativeSetSimplePattern(mNativeHandle, DbxFields.checkFieldName(fieldName), rule.toNativeString());
    }

    /**
     * Fetches the record with ID {@code id}.
     *
     * @return the record with the given ID in this table, or {@code null}
     * if it does not exist.
     */
    public DbxRecord get(String id) throws DbxException {
        long handle = nativeGet(mNativeHandle, DbxRecord.checkId(id));
        // A handle of 0 means no such record exists.
        return 0 != handle ? new DbxRecord(this, handle) : null;
    }

    /**
     * Gets or inserts (if it doesn't already exist) the record with ID {@code
     * id}.
     *
     * @return the record with the given ID in this table.
     */
    public DbxRecord getOrInsert(String id) throws DbxException {
        // Reserved table and record IDs are refused before any native call.
        checkBeforeWrite(id);
        return new DbxRecord(this, nativeGetOrInsertEmpty(mNativeHandle, DbxRecord.checkId(id)));
    }

    /**
     * Gets or inserts (if it doesn't already exist) the record with ID {@code
     * id}, using the given fields for a newly inserted record.
     *
     * @return the record with the given ID in this table.
     */
    public DbxRecord getOrInsert(String id, DbxFields fields) throws DbxException {
        // Throws NullPointerException when fields is null.
        return getOrInsert(id, fields.fieldMap());
    }

    /**
     * Variant of {@link #getOrInsert(String, DbxFields)} taking raw field values.
     */
    DbxRecord getOrInsert(String id, Map<String, DbxValue> fields) throws DbxException {
        checkBeforeWrite(id, fields.keySet());
        // The names and values arrays line up by index. The native values are freed in finally,
        // even when the native call throws.
        long[] values = new long[fields.size()];
        String[] names = new String[fields.size()];
        try {
            NativeValue.fillFieldMap(names, values, fields);
            return new DbxRecord(this, nativeGetOrInsert(mNativeHandle, DbxRecord.checkId(id),
                                    names, values));
        } finally {
            NativeValue.freeNativeValues(values);
        }
    }

    /**
     * Creates a new record in the table with a unique ID chosen for it.
     *
     * @return The newly created record.
     */
    public DbxRecord insert() {
        checkBeforeWrite();
        return new DbxRecord(this, nativeInsertEmpty(mNativeHandle));
    }

    /**
     * Creates a new record in the table with a unique ID chosen for it,
     * containing the given fields.
     *
     * @return The newly created record.
     */
    public DbxRecord insert(DbxFields fields) {
        return insert(fields.fieldMap());
    }

    /**
     * Variant of {@link #insert(DbxFields)} taking raw field values.
     */
    DbxRecord insert(Map<String, DbxValue> fields) {
        // A null record ID is passed because the ID is chosen later, so only the table ID and the
        // field names are checked.
        checkBeforeWrite(null, fields.keySet());
        long[] values = new long[fields.size()];
        String[] names = new String[fields.size()];
        try {
            NativeValue.fillFieldMap(names, values, fields);
            return new DbxRecord(this, nativeInsert(mNativeHandle, names, values));
        } finally {
            NativeValue.freeNativeValues(values);
        }
    }

    /**
     * Queries the full table, returning all records in the table.
     */
    public QueryResult query() throws DbxException {
        List<DbxRecord> out = new ArrayList<DbxRecord>();
        for (long outHandle : nativeQueryAll(mNativeHandle)) {
            out.add(new DbxRecord(this, outHandle));
        }

        return new QueryResult(out);
    }

    /**
     * Queries the table, searching for records matching all given fields
     * exactly.  With no fields given, all records in the table are returned.
     */
    public QueryResult query(DbxFields fields) throws DbxException {
        Map<String, DbxValue> rawFields = fields.fieldMap();
        // An empty field map is sent to the full-table query, as the documentation above promises.
        if (rawFields.isEmpty()) {
            return query();
        }
        return query(rawFields);
    }

    /**
     * Variant of {@link #query(DbxFields)} taking raw field values.
     */
    QueryResult query(Map<String, DbxValue> fields) throws DbxException {
        long[] values = new long[fields.size()];
        String[] names = new String[fields.size()];
        try {
            NativeValue.fillFieldMap(names, values, fields);
            List<DbxRecord> out = new ArrayList<DbxRecord>();
            for (long outHandle : nativeQuery(mNativeHandle, names, values)) {
                out.add(new DbxRecord(this, outHandle));
            }

            return new QueryResult(out);
        } finally {
            NativeValue.freeNativeValues(values);
        }
    }

    /**
     * Returns {@code true} if the given ID is valid for a table.
     */
    public static boolean isValidId(String id) {
        // A null ID throws here and does not return false.
        if (null == id) throw new NullPointerException("ID can't be null.");
        return nativeIsValidId(id);
    }
    
    static String checkId(String id) {
        if (!isValidId(id)) throwIllegalTableId(id);
        return id;
    }

    // Table IDs starting with a colon are reserved and can't be written.
    static boolean isReservedId(String id) {
        // A null ID is treated as not reserved.
        return null != id && id.startsWith(":");
    }

    static void checkWriteId(String tableId) {
        if (isReservedId(tableId)) throwIllegalTableId(tableId);
    }

    void checkBeforeWrite() {
        checkWriteId(mId);
    }

    void checkBeforeWrite(String recordId) {
        checkBeforeWrite();
        DbxRecord.checkWriteId(recordId);
    }

    void checkBeforeWrite(String recordId, Iterable<String> fieldNames) {
        checkBeforeWrite(recordId);
        DbxFields.checkWriteFieldNames(fieldNames);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxTable)) return false;

        DbxTable ot = (DbxTable)other;
        // Equality depends on the datastore and the ID, not on the native handle, so two wrappers
        // for the same table are equal.
        return mDatastore.equals(ot.mDatastore) && mId.equals(ot.mId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mDatastore.hashCode();
        result = prime * result + mId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "<DbxTable: " + mId + ">";
    }

    private static native long nativeFree(long handle);
    private static native boolean nativeIsValidId(String id);
    private static native long nativeSetSimplePattern(long handle, String fieldName, String ruleName);
    private static native long nativeGet(long handle, String id) throws DbxException;
    private static native long nativeGetOrInsertEmpty(long handle, String id) throws DbxException;
    private static native long nativeGetOrInsert(long handle, String id, String[] names, long[] values) throws DbxException;
    private static native long nativeInsertEmpty(long handle);
    private static native long nativeInsert(long handle, String[] names, long[] values);
    private static native long[] nativeQueryAll(long handle) throws DbxException;
    private static native long[] nativeQuery(long handle, String[] names, long[] values) throws DbxException;

    static void throwIllegalTableId(String id) {
        throw new DbxRuntimeException.IllegalArgument("Illegal table ID '" + id + "'.");
    }
}
