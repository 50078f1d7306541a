/*
 * Wraps a 64-bit integer that can serve both as a field value and as a list atom. compareTo and
 * equals match double values by number as well as long values, and any other value type is ordered
 * by its value type. The two native methods turn the long into a native integer atom or a native
 * integer value.
 */
package com.dropbox.sync.android;

class DbxLongValue extends DbxAtom {
    public final long value;

    DbxLongValue(long v) {
        super(DbxFields.ValueType.LONG, DbxFields.AtomType.LONG);
        value = v;
    }

    @Override
    public double asDouble() {
        return value;
    }

    @Override
    public long asLong() {
        return value;
    }

    @Override
    public int compareTo(DbxValue other) {
        if (null == other) {
            throw new NullPointerException();
        } else if (this == other) {
            return 0;
        } else if (other instanceof DbxLongValue) {
            final long otherValue = other.asLong();
            // Spelled out with comparisons, so extreme longs such as Long.MIN_VALUE cannot
            // overflow the way a subtraction would.
            return value == otherValue ? 0 : value > otherValue ? 1 : -1;
        } else if (other instanceof DbxDoubleValue) {
            final double otherValue = other.asDouble();
            // The long is widened to double here; for 3 against 2.5, 3.0 > 2.5 gives 1.
            return value == otherValue ? 0 : value > otherValue ? 1 : -1;
        } else {
            // Compare value types instead
            return valueType.compareTo(other.valueType);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other instanceof DbxLongValue) {
            final long otherValue = ((DbxLongValue) other).asLong();
            return value == otherValue;
        } else if (other instanceof DbxDoubleValue) {
            // Allow fuzzy-equal if they're both double and long values.
            final double otherValue = ((DbxDoubleValue) other).asDouble();
            // A long and a double with the same number are equal, so 2 equals 2.0.
            return value == otherValue;
        }
        return false;
    }

    @Override
    public int hashCode() {
        //noinspection UnnecessaryBoxing
        return Long.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeIntegerAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeIntegerValue(value);
    }
}
