package com.dropbox.sync.android;

import java.util.Date;

/**
 * A value that is not a list, so it may be an element of a {@link DbxList}.
 */
abstract class DbxAtom extends DbxValue {
    private final DbxFields.AtomType mAtomType;

    /**
     * Each atom carries two tags: the value type it shares with lists, and its atom type.
     */
    DbxAtom(DbxFields.ValueType valueType, DbxFields.AtomType atomType) {
        super(valueType);
        mAtomType = atomType;
    }

    DbxFields.AtomType atomType() {
        return mAtomType;
    }

    /**
     * Returns a new native atom handle holding this value; the caller frees it.
     */
    abstract long getNativeAtom();

    static DbxAtom create(boolean value) {
        return new DbxBooleanValue(value);
    }

    static DbxAtom create(long value) {
        return new DbxLongValue(value);
    }

    static DbxAtom create(double value) {
        return new DbxDoubleValue(value);
    }

    static DbxAtom create(String value) {
        return new DbxStringValue(value);
    }

    static DbxAtom create(byte[] value) {
        return new DbxBytesValue(value);
    }

    /**
     * Only this overload checks for null. It keeps just the milliseconds from getTime, so later
     * changes to the Date don't reach the atom.
     */
    static DbxAtom create(Date value) {
        if (null == value) throw new NullPointerException("Date value can't be null.");
        return new DbxDateValue(value.getTime());
    }
}
