package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Basic container class for a set of values. This is a generic class for storing named values of various types.
 * The value types supported are:
 *
 *  - Boolean
 *  - Long
 *  - Double
 *  - String
 *  - Date
 *  - byte[]
 *  - {@link DbxList}
 */
public class DbxFields {

    /**
     * Public and non-final, so any code can change it at run time.
     */
    public static long BASE_FIELD_SIZE = 100L;

    public enum ValueType {
        BOOLEAN,
        LONG,
        DOUBLE,
        STRING,
        BYTES,
        DATE,
        LIST,
    }

    /**
     * Same as ValueType without LIST: the element types a list may hold, so lists cannot nest.
     */
    public enum AtomType {
        BOOLEAN,
        LONG,
        DOUBLE,
        STRING,
        BYTES,
        DATE,
    }

    /**
     * Null when built through the SubclassInit constructor; every method here that reads it
     * directly must be overridden by such a subclass or it fails with a NullPointerException.
     */
    private final Map<String, DbxValue> mMemFields;

    enum SubclassInit {
        NO_MEM_FIELDS,
    }

    /**
     * Any value besides NO_MEM_FIELDS is rejected, so adding a constant needs handling here.
     */
    DbxFields(SubclassInit init) {
        if (!init.equals(SubclassInit.NO_MEM_FIELDS)) {
            throw new DbxRuntimeException.IllegalArgument("Unknown DbxFields init value: " + init);
        }
        mMemFields = null;
    }

    /**
     * Returns a new field set with no fields.
     */
    public DbxFields() {
        mMemFields = new HashMap<String, DbxValue>();
    }

    /**
     * Create a new field set initialized with the copied contents of the supplied {@link DbxFields} instance.
     */
    public DbxFields(DbxFields fields) {
        // Shallow copy: the map is new but the DbxValue objects are shared with the source.
        mMemFields = new HashMap<String, DbxValue>(fields.fieldMap());
    }

    /**
     * Check if the specified field is set in the field set
     *
     * @param name The name of the field to query
     * @return {@code true} if the field is present, {@code false} otherwise
     */
    public boolean hasField(String name) {
        DbxValue v = getValue(name);
        return v != null;
    }

    /**
     * @param name The name of the field to query
     * @return The type of the field's value, or {@code null} if the field does not exist
     */
    public ValueType getFieldType(String name) {
        DbxValue v = getValue(name);
        return v == null ? null : v.valueType;
    }

    // Allow direct access to primitive data types. Each of these methods makes sure the field is defined
    // and that the stored value is of the requested type, then returns the strongly-typed value.

    /**
     * @param name The name of the field to query
     * @return The value of a boolean field
     * @throws DbxRuntimeException.IllegalArgument If the field is not present in the record
     * @throws DbxRuntimeException.BadType If the field's value is not of the requested type
     */
    public boolean getBoolean(String name) {
        DbxValue v = getValue(name);
        // throwFieldNotFound always throws, so v is never null on the next line.
        if (v == null) throwFieldNotFound(name);
        return v.asBoolean();
    }

    /**
     * @param name The name of the field to query
     * @return The value of a long field
     * @throws DbxRuntimeException.IllegalArgument If the field is not present in the record
     * @throws DbxRuntimeException.BadType If the field's value is not of the requested type
     */
    public long getLong(String name) {
        DbxValue v = getValue(name);
        if (v == null) throwFieldNotFound(name);
        return v.asLong();
    }

    /**
     * @param name The name of the field to query
     * @return The value of a double field
     * @throws DbxRuntimeException.IllegalArgument If the field is not present in the record
     * @throws DbxRuntimeException.BadType If the field's value is not of the requested type
     */
    public double getDouble(String name) {
        DbxValue v = getValue(name);
        if (v == null) throwFieldNotFound(name);
        return v.asDouble();
    }

    /**
     * @param name The name of the field to query
     * @return The value of a string field
     * @throws DbxRuntimeException.IllegalArgument If the field is not present in the record
     * @throws DbxRuntimeException.BadType If the field's value is not of the requested type
     */
    public String getString(String name) {
        DbxValue v = getValue(name);
        if (v == null) throwFieldNotFound(name);
        return v.asString();
    }

    /**
     * @param name The name of the field to query
     * @return The value of a bytes field
     * @throws DbxRuntimeException.IllegalArgument If the field is not present in the record
     * @throws DbxRuntimeException.BadType If the field's value is not of the requested type
     */
    public byte[] getBytes(String name) {
        DbxValue v = getValue(name);
        if (v == null) throwFieldNotFound(name);
        return v.asBytes();
    }

    /**
     * @param name The name of the field to query
     * @return The value of a date field
     * @throws DbxRuntimeException.IllegalArgument If the field is not present in the record
     * @throws DbxRuntimeException.BadType If the field's value is not of the requested type
     */
    public Date getDate(String name) {
        DbxValue v = getValue(name);
        if (v == null) throwFieldNotFound(name);
        return v.asDate();
    }

    /**
     * The returned list is a live view bound to the field name, not a snapshot; later reads see
     * later writes to that field.
     */
    synchronized public DbxList getList(String name) {
        DbxValue value = mMemFields.get(checkFieldName(name));
        if (null == value) throwFieldNotFound(name);
        if (value.valueType() != DbxFields.ValueType.LIST) {
            throwWrongValueType(DbxFields.ValueType.LIST);
        }
        return new DbxList(new MemFieldListOps(name));
    }

    /**
     * Write checks run before the lookup, so a reserved name fails even if the field exists. A
     * missing field is created as an empty list; a field of another type is rejected, not
     * overwritten.
     */
    synchronized public DbxList getOrCreateList(String name) {
        checkBeforeWrite(name);
        DbxValue value = mMemFields.get(checkFieldName(name));
        if (null != value && value.valueType() != DbxFields.ValueType.LIST) {
            throwWrongValueType(DbxFields.ValueType.LIST);
        }
        else if (null == value) {
            set(name, DbxListValue.EMPTY);
        }
        return new DbxList(new MemFieldListOps(name));
    }

    synchronized DbxValue getValue(String name) {
        return mMemFields.get(checkFieldName(name));
    }

    /** Set a boolean value. */
    public DbxFields set(String name, boolean value) {
        return this.set(name, DbxValue.create(value));
    }

    /** Set a long value. */
    public DbxFields set(String name, long value) {
        return this.set(name, DbxValue.create(value));
    }

    /** Set a double value. */
    public DbxFields set(String name, double value) {
        return this.set(name, DbxValue.create(value));
    }

    /** Set a string value */
    public DbxFields set(String name, String value) {
        return this.set(name, DbxValue.create(value));
    }

    /** Set a byte array value */
    public DbxFields set(String name, byte[] value) {
        return this.set(name, DbxValue.create(value));
    }

    /** Set a date value. */
    public DbxFields set(String name, Date value) {
        return this.set(name, DbxValue.create(value));
    }

    /** Set a list value. */
    public DbxFields set(String name, DbxList value) {
        // Stores the list contents at this moment, so later changes to the passed DbxList do not
        // reach this field.
        return this.set(name, DbxValue.create(value.toList()));
    }

    /** Set an internal value; a {@code null} value removes the field. */
    synchronized DbxFields set(String name, DbxValue value) {
        // Names starting with ":" are reserved and rejected before the name itself is validated.
        checkBeforeWrite(name);
        if (value != null) {
            mMemFields.put(checkFieldName(name), value);
        }
        else {
            mMemFields.remove(checkFieldName(name));
        }
        return this;
    }

    public DbxFields setAll(DbxFields fields) {
        return setAll(fields.fieldMap());
    }

    /**
     * Applies entries one at a time under one lock; if one name is rejected, the entries already
     * applied stay set.
     */
    synchronized DbxFields setAll(Map<String, DbxValue> fields) {
        for (Map.Entry<String, DbxValue> ent : fields.entrySet()) {
            set(ent.getKey(), ent.getValue());
        }
        return this;
    }

    public DbxFields deleteField(String name) {
        this.set(name, (DbxValue)null);
        return this;
    }

    synchronized public Set<String> fieldNames() {
        // Returns a copy so callers can iterate without holding the lock.
        return new HashSet<String>(mMemFields.keySet());
    }

    synchronized Map<String, DbxValue> fieldMap() {
        return new HashMap<String, DbxValue>(mMemFields);
    }

    @Override synchronized public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        // Requires the exact same class, so a subclass instance never equals a plain DbxFields.
        if (this.getClass().equals(o.getClass())) {
            return fieldMap().equals(((DbxFields) o).fieldMap());
        }
        return false;
    }

    @Override synchronized public int hashCode() {
        return mMemFields.hashCode();
    }

    @Override synchronized public String toString() {
        return mMemFields.toString();
    }

    /**
     * Every change builds a new list and stores it as a whole new value; the old value is never
     * mutated in place.
     */
    private class MemFieldListOps implements DbxList.ListOps {
        private final String mName;

        MemFieldListOps(String name) {
            mName = checkFieldName(name);
        }
        
        @Override
        public List<DbxAtom> toList() {
            return getListValue().asList();
        }

        @Override
        public int listSize() {
            return getListValue().asList().size();
        }

        @Override
        public void listClear() {
            // Write checks run before taking the lock, so a failing check never blocks on it.
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                // Fails if the field no longer holds a list.
                getListValue();
                set(mName, DbxListValue.EMPTY);
            }
        }

        @Override
        public DbxAtom listGet(int index) {
            synchronized (DbxFields.this) {
                List<DbxAtom> list = getListValue().asList();
                // Reads run under the lock so the size check and get see the same list.
                DbxList.checkIndex(index, list.size(), false);
                return list.get(index);
            }
        }

        @Override
        public void listAppend(DbxAtom atom) {
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                List<DbxAtom> modList = new ArrayList<DbxAtom>(getListValue().asList());
                modList.add(atom);
                set(mName, DbxValue.create(modList));
            }
        }

        @Override
        public void listInsert(int index, DbxAtom atom) {
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                List<DbxAtom> modList = new LinkedList<DbxAtom>(getListValue().asList());
                // Inserting allows index == size, which appends; the last argument enables that.
                DbxList.checkIndex(index, modList.size(), true);
                modList.add(index, atom);
                set(mName, DbxValue.create(modList));
            }
        }

        @Override
        public void listPut(int index, DbxAtom atom) {
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                List<DbxAtom> modList = new ArrayList<DbxAtom>(getListValue().asList());
                DbxList.checkIndex(index, modList.size(), false);
                modList.set(index, atom);
                set(mName, DbxValue.create(modList));
            }
        }

        @Override
        public void listDelete(int index) {
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                List<DbxAtom> modList = new LinkedList<DbxAtom>(getListValue().asList());
                DbxList.checkIndex(index, modList.size(), false);
                modList.remove(index);
                set(mName, DbxValue.create(modList));
            }
        }

        @Override
        public void listMove(int index, int newIndex) {
            checkBeforeWrite(mName);
            synchronized (DbxFields.this) {
                List<DbxAtom> modList = new ArrayList<DbxAtom>(getListValue().asList());
                DbxList.checkIndex(index, modList.size(), false);
                DbxList.checkIndex(newIndex, modList.size(), false);
                int offset = index < newIndex ? 1 : -1;
                DbxAtom moved = modList.get(index);
                for (int i = index; i != newIndex; i += offset) {
                    modList.set(i, modList.get(i + offset));
                }
                modList.set(newIndex, moved);
                set(mName, DbxValue.create(modList));
            }
        }

        private DbxValue getListValue() {
            synchronized (DbxFields.this) {
                DbxValue v = getValue(mName);
                // A deleted field is reported as a wrong type, not as not found.
                if (null == v || v.valueType() != DbxFields.ValueType.LIST) {
                    DbxFields.throwWrongValueType(DbxFields.ValueType.LIST);
                }
                return v;
            }
        }
    }

    /**
     * A null name throws instead of returning false.
     */
    public static boolean isValidFieldName(String name) {
        if (null == name) {
            throw new NullPointerException("Field name can't be null.");
        }
        return DbxRecord.nativeIsValidFieldName(name);
    }

    static String checkFieldName(String name) {
        if (!isValidFieldName(name)) {
            throwIllegalFieldName(name);
        }
        return name;
    }

    /**
     * Names starting with ":" can be read but never written through this class; null is not
     * reserved.
     */
    static boolean isReservedFieldName(String name) {
        return name != null && name.startsWith(":");
    }

    static void checkWriteFieldName(String fieldName) {
        if (isReservedFieldName(fieldName)) {
            throwIllegalFieldName(fieldName);
        }
    }

    static void checkWriteFieldNames(Iterable<String> fieldNames) {
        for (String fieldName : fieldNames) {
            checkWriteFieldName(fieldName);
        }
    }

    /**
     * Validates that the object is still in a good state. Outer classes may perform validation
     * in an overridden implementation.
     */
    void checkBeforeWrite() {
    }

    void checkBeforeWrite(String fieldName) {
        this.checkBeforeWrite();
        checkWriteFieldName(fieldName);
    }

    void checkBeforeWrite(Iterable<String> fieldNames) {
        this.checkBeforeWrite();
        checkWriteFieldNames(fieldNames);
    }

    /**
     * Declared to return an exception only so call sites may write "throw
     * throwFieldNotFound(...)"; it never returns.
     */
    static DbxRuntimeException throwFieldNotFound(String name) throws DbxRuntimeException.IllegalArgument {
        throw new DbxRuntimeException.IllegalArgument("Field '" + name + "' not found.");
    }

    static DbxRuntimeException throwIllegalFieldName(String name) throws DbxRuntimeException.IllegalArgument {
        throw new DbxRuntimeException.IllegalArgument("Illegal field name '" + name + "'.");
    }

    static DbxRuntimeException throwWrongValueType(DbxFields.ValueType t) throws DbxRuntimeException.BadType {
        throw new DbxRuntimeException.BadType("Field value does not have type '" + t + "'.");
    }
}
