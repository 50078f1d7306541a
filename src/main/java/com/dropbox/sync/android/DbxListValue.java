/*
 * Wraps a list of atoms as a list-typed value that cannot be changed after construction. The
 * constructor rejects a null list or any null element and keeps its own copy, and asList hands out
 * a read-only view of that copy. compareTo orders two lists element by element, and values of
 * other types by value type. getNativeValue turns each atom into a native atom handle and builds
 * one native list value from those handles.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DbxListValue extends DbxValue {
    /**
     * Shared empty list value; DbxRecord writes its native form to clear a list field.
     */
    static final DbxListValue EMPTY =  new DbxListValue(new ArrayList<DbxAtom>());

    final List<DbxAtom> value;

    DbxListValue(List<DbxAtom> val) {
        super(DbxFields.ValueType.LIST);
        if (null == val) {
            throw new NullPointerException("List value can't be null.");
        }
        for (DbxAtom atom : val) {
            if (null == atom) {
                throw new NullPointerException("Lists can't contain null values.");
            }
        }

        // The copy is made only after every element has passed the null check, so later changes to
        // the caller's list cannot reach this value.
        value = new ArrayList<DbxAtom>(val);
    }

    @Override
    public List<DbxAtom> asList() {
        return Collections.unmodifiableList(value);
    }

    @Override
    public int compareTo(DbxValue other) {
        if (null == other) {
            throw new NullPointerException();
        } else if (this == other) {
            return 0;
        } else if (!(other instanceof DbxListValue)) {
            // Compare value types instead
            return valueType.compareTo(other.valueType);
        }

        // Compare element-by-element
        DbxListValue otherList = (DbxListValue)other;
        final int size = value.size();
        final int otherSize = otherList.value.size();
        // Lexicographic order: for [1,2,3] against [1,2], index 2 hits i >= otherSize and returns
        // 1; for [1,2] against [1,2,3], the loop ends and the size check returns -1.
        for (int i=0; i<size; i++) {
            if (i >= otherSize) {
                return 1;
            }
            int cmp = value.get(i).compareTo(otherList.value.get(i));
            if (cmp != 0) {
                return cmp;
            }
        }
        // Reaching here means every element of this list matched, so a longer other list makes
        // this one the smaller.
        return (size == otherSize ? 0 : -1);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof DbxListValue)) {
            return false;
        }

        return value.equals(((DbxListValue) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }

    @Override
    long getNativeValue() {
        long[] handles = new long[value.size()];
        int i = 0;
        for (DbxAtom atom : value) {
            // Handles keep the list's order, so the native list matches the Java list position by
            // position.
            handles[i++] = atom.getNativeAtom();
        }
        return NativeValue.nativeListValue(handles);
    }
}
