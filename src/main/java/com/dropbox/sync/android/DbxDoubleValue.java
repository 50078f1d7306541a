/*
 * Wraps a double as a numeric atom. Comparison and equality widen a DbxLongValue to double, so a
 * double 2.0 and a long 2 compare as 0 and are equal. Other value kinds fall back to the
 * value-type order, and native handles are built from the raw double.
 */
package com.dropbox.sync.android;

class DbxDoubleValue extends DbxAtom {
    public final double value;

    DbxDoubleValue(double value) {
        super(DbxFields.ValueType.DOUBLE, DbxFields.AtomType.DOUBLE);
        this.value = value;
    }

    @Override
    public double asDouble() {
        return value;
    }

    public int compareTo(DbxValue _other) {
        if (null == _other) throw new NullPointerException();
        if (this == _other) return 0;

        double val;
        if (_other instanceof DbxDoubleValue) {
            val = _other.asDouble();
            // With NaN every == and > test is false, so a NaN on either side yields -1.
            return value == val ? 0 : (value > val ? 1 : -1);

        } else if (_other instanceof DbxLongValue) {
            // NOTE: Potentially lossy cast from long to double.
            val = (double)_other.asLong();
            return value == val ? 0 : (value > val ? 1 : -1);
        }

        // Neither double nor long: order by value type, as the other atom types do.
        return valueType.compareTo(_other.valueType);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        double val;

        if (other instanceof DbxDoubleValue) {
            val = ((DbxDoubleValue) other).asDouble();

        } else if (other instanceof DbxLongValue) {
            // NOTE: Potentially lossy cast from long to double.
            val = (double)((DbxLongValue) other).asLong();

        } else {
            return false;
        }

        // Primitive ==, so 0.0 equals -0.0 and NaN never equals another instance; a NaN equals
        // only itself through the reference check above.
        return value == val;
    }

    @Override
    public int hashCode() {
        // Hashes the raw IEEE bit pattern, folding its high 32 bits into the low 32.
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >> 32));
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }

    @Override
    long getNativeAtom() {
        return NativeValue.nativeDoubleAtom(value);
    }

    @Override
    long getNativeValue() {
        return NativeValue.nativeDoubleValue(value);
    }
}
