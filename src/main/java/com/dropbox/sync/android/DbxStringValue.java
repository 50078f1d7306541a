/*
 * String-typed value and atom that orders, compares and hashes by its text, and converts itself to
 * native form through NativeValue.
 */
package com.dropbox.sync.android;

class DbxStringValue extends DbxAtom {
    public final String value;

    DbxStringValue(String v) {
        super(DbxFields.ValueType.STRING, DbxFields.AtomType.STRING);
        // Rejecting null keeps equals, hashCode and compareTo free of null checks on value.
        if (null == v) throw new NullPointerException("String value can't be null.");
        this.value = v;
    }

    @Override public String asString() {
        return value;
    }

    @Override
    public int compareTo(DbxValue other) {
        if (null == other) throw new NullPointerException();
        if (this == other) return 0;
        // Values of different kinds are ordered by their valueType alone, so every string sorts as
        // a block against other types.
        if (!(other instanceof DbxStringValue)) return valueType.compareTo(other.valueType);
        return value.compareTo(((DbxStringValue)other).value);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxStringValue)) return false;
        // Matches only other string values with equal text, consistent with hashCode returning the
        // text's hash.
        return value.equals(((DbxStringValue)other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeStringAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeStringValue(value);
    }
}
