/*
 * Wraps a millisecond timestamp as a date atom, turning it into a java.util.Date for callers and
 * into native atom and value handles for the native layer. Dates order by timestamp, and against
 * any other kind of value the value-type order decides.
 */
package com.dropbox.sync.android;

import java.util.Date;

class DbxDateValue extends DbxAtom {
    public final long value;

    DbxDateValue(long value) {
        super(DbxFields.ValueType.DATE, DbxFields.AtomType.DATE);
        this.value = value;
    }

    @Override
    public Date asDate() {
        return new Date(value);
    }

    public int compareTo(DbxValue _other) {
        if (null == _other) throw new NullPointerException();
        if (this == _other) return 0;
        // Non-date values are ordered by their valueType enum order, so all dates sort together as
        // a group.
        if (!(_other instanceof DbxDateValue)) return valueType.compareTo(_other.valueType);
        DbxDateValue other = (DbxDateValue) _other;
        // Explicit comparison instead of subtraction avoids long overflow for timestamps far
        // apart.
        return value == other.value ? 0 : (value > other.value ? 1 : -1);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxDateValue)) return false;
        return value == ((DbxDateValue) other).value;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32 so both halves of the timestamp affect the hash.
        return (int) (value ^ (value >> 32));
    }

    @Override
    public String toString() {
        return new Date(value).toString();
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeTimestampAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeTimestampValue(value);
    }
}
