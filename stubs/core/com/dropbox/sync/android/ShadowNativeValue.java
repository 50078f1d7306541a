/*
 * Part of the stand-in for the native core (see README): NativeValue's natives. A native value or
 * atom is the immutable Java value itself behind a handle, until the Java side frees it.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(NativeValue.class)
public class ShadowNativeValue {
    static DbxValue value(long handle) {
        return NativeHandles.get(handle, DbxValue.class);
    }

    static DbxAtom atom(long handle) {
        return NativeHandles.get(handle, DbxAtom.class);
    }

    @Implementation
    protected static long nativeBoolAtom(boolean value) {
        return NativeHandles.put(DbxAtom.create(value));
    }

    @Implementation
    protected static long nativeIntegerAtom(long value) {
        return NativeHandles.put(DbxAtom.create(value));
    }

    @Implementation
    protected static long nativeDoubleAtom(double value) {
        return NativeHandles.put(DbxAtom.create(value));
    }

    @Implementation
    protected static long nativeStringAtom(String value) {
        return NativeHandles.put(DbxAtom.create(value));
    }

    @Implementation
    protected static long nativeBlobAtom(byte[] value) {
        return NativeHandles.put(DbxAtom.create(value));
    }

    @Implementation
    protected static long nativeTimestampAtom(long value) {
        return NativeHandles.put(new DbxDateValue(value));
    }

    @Implementation
    protected static long nativeBoolValue(boolean value) {
        return nativeBoolAtom(value);
    }

    @Implementation
    protected static long nativeIntegerValue(long value) {
        return nativeIntegerAtom(value);
    }

    @Implementation
    protected static long nativeDoubleValue(double value) {
        return nativeDoubleAtom(value);
    }

    @Implementation
    protected static long nativeStringValue(String value) {
        return nativeStringAtom(value);
    }

    @Implementation
    protected static long nativeBlobValue(byte[] value) {
        return nativeBlobAtom(value);
    }

    @Implementation
    protected static long nativeTimestampValue(long value) {
        return nativeTimestampAtom(value);
    }

    @Implementation
    protected static long nativeListValue(long[] atomHandles) {
        List<DbxAtom> atoms = new ArrayList<DbxAtom>();
        for (long h : atomHandles) atoms.add(atom(h));
        return NativeHandles.put(new DbxListValue(atoms));
    }

    @Implementation
    protected static void nativeFreeAtom(long handle) {
        NativeHandles.remove(handle);
    }

    @Implementation
    protected static void nativeFreeValue(long handle) {
        NativeHandles.remove(handle);
    }
}
