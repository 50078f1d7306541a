/*
 * Holds a private copy of a byte array as a field value, and every read and native conversion
 * works from that copy. Comparison walks the common prefix and falls back to length only if that
 * prefix matches.
 */
package com.dropbox.sync.android;

import java.util.Arrays;

/**
 * A byte-array atom. The bytes are copied in and out, so the value stays immutable; byte arrays
 * order by their unsigned bytes, and a prefix orders first.
 */
class DbxBytesValue extends DbxAtom {
    private final byte[] mValue;

    DbxBytesValue(byte[] value) {
        super(DbxFields.ValueType.BYTES, DbxFields.AtomType.BYTES);
        if (null == value) throw new NullPointerException("Bytes value can't be null.");
        // Because of this clone, later changes to the caller's array can't alter this value.
        mValue = value.clone();
    }

    @Override
    public byte[] asBytes() {
        return mValue.clone();
    }

    @Override
    public int compareTo(DbxValue other) {
        if (null == other) throw new NullPointerException();
        if (this == other) return 0;
        if (!(other instanceof DbxBytesValue)) return valueType.compareTo(other.valueType);
        byte[] otherValue = ((DbxBytesValue) other).mValue;
        int common = Math.min(mValue.length, otherValue.length);
        for (int i = 0; i < common; i++) {
            // Masking with 0xff reads each byte as 0..255. So 0x80 against 0x01 gives 128 - 1 =
            // 127, where signed bytes would give -129.
            int cmp = (mValue[i] & 0xff) - (otherValue[i] & 0xff);
            if (cmp != 0) return cmp;
        }
        // When the common prefix is equal, the shorter array orders first: {1,2} against {1,2,3}
        // returns 2 - 3 = -1.
        return mValue.length - otherValue.length;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxBytesValue)) return false;
        return Arrays.equals(mValue, ((DbxBytesValue) other).mValue);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mValue);
    }

    @Override
    public String toString() {
        // Only the length is printed, not the contents.
        return "<" + mValue.length + " bytes>";
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeBlobAtom(mValue);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeBlobValue(mValue);
    }
}
