/*
 * Wraps one boolean as a field value and native atom, with equals, hashCode and compareTo in
 * agreement, so two equal values compare as 0.
 */
package com.dropbox.sync.android;

/**
 * A boolean atom; false orders before true.
 */
class DbxBooleanValue extends DbxAtom {
    public final boolean value;

    DbxBooleanValue(boolean value) {
        super(DbxFields.ValueType.BOOLEAN, DbxFields.AtomType.BOOLEAN);
        this.value = value;
    }

    @Override
    public boolean asBoolean() {
        return value;
    }

    @Override
    public int compareTo(DbxValue other) {
        if (null == other) throw new NullPointerException();
        if (this == other) return 0;
        // Values of other types are ordered by the declaration order of their ValueType constants,
        // so the result depends only on the two types.
        if (!(other instanceof DbxBooleanValue)) return valueType.compareTo(other.valueType);
        // Trace: false against true gives -1, and true against false gives 1.
        return value == ((DbxBooleanValue) other).value ? 0 : (value ? 1 : -1);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxBooleanValue)) return false;
        return value == ((DbxBooleanValue) other).value;
    }

    @Override
    public int hashCode() {
        // These are the same two numbers that Boolean.hashCode uses.
        return value ? 1231 : 1237;
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeBoolAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeBoolValue(value);
    }
}
