/*
 * Gives every field value a fixed ValueType and one typed reader per type. A subclass overrides
 * only the reader for its own type and supplies native handles. The static create overloads send
 * every scalar through DbxAtom.create and send lists to DbxListValue.
 */
package com.dropbox.sync.android;

import java.util.Date;
import java.util.List;

/**
 * An immutable field value of one of the types in {@link DbxFields.ValueType}. Each reader that
 * does not match the value's type throws {@link DbxRuntimeException.BadType}.
 */
abstract class DbxValue implements Comparable<DbxValue> {
    /**
     * Package-visible so that subclasses' compareTo methods can order values of different types by
     * this constant.
     */
    final DbxFields.ValueType valueType;

    DbxValue(DbxFields.ValueType valueType) {
        // Checked here so that every subclass has a type to compare against and report.
        if (null == valueType) throw new NullPointerException("Value type can't be null.");
        this.valueType = valueType;
    }

    DbxFields.ValueType valueType() {
        return valueType;
    }

    public boolean asBoolean() {
        // The throw keyword lets each default reader end without a return statement. For example,
        // DbxBooleanValue overrides only asBoolean, so calling asLong on it lands here.
        throw DbxFields.throwWrongValueType(DbxFields.ValueType.BOOLEAN);
    }

    public long asLong() {
        throw DbxFields.throwWrongValueType(DbxFields.ValueType.LONG);
    }

    public double asDouble() {
        throw DbxFields.throwWrongValueType(DbxFields.ValueType.DOUBLE);
    }

    public String asString() {
        throw DbxFields.throwWrongValueType(DbxFields.ValueType.STRING);
    }

    public byte[] asBytes() {
        throw DbxFields.throwWrongValueType(DbxFields.ValueType.BYTES);
    }

    public Date asDate() {
        throw DbxFields.throwWrongValueType(DbxFields.ValueType.DATE);
    }

    public List<DbxAtom> asList() {
        throw DbxFields.throwWrongValueType(DbxFields.ValueType.LIST);
    }

    /**
     * Returns a new native value handle holding this value; the caller frees it.
     */
    abstract long getNativeValue();

    static DbxValue create(boolean value) {
        return DbxAtom.create(value);
    }

    static DbxValue create(long value) {
        return DbxAtom.create(value);
    }

    static DbxValue create(double value) {
        return DbxAtom.create(value);
    }

    static DbxValue create(String value) {
        return DbxAtom.create(value);
    }

    static DbxValue create(byte[] value) {
        return DbxAtom.create(value);
    }

    static DbxValue create(Date value) {
        return DbxAtom.create(value);
    }

    /**
     * Lists are the only values not built by DbxAtom.create, because a list can't be an atom.
     */
    static DbxValue create(List<DbxAtom> value) {
        return new DbxListValue(value);
    }
}
