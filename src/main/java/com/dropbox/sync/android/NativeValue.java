package com.dropbox.sync.android;

import java.util.Map;

/**
 * Native value and atom handles. Each handle made here belongs to the caller, who frees it with
 * nativeFreeValue or nativeFreeAtom; freeing the handle 0 does nothing.
 */
class NativeValue {
    static {
        // Every method in this class needs the library, so it is loaded the first time the class
        // is used.
        NativeLib.ensureLoaded();
    }

    /**
     * Fills the two arrays, index by index, with each field's name and a new native value
     * handle. A null value gives the handle 0, which removes the field. If a value fails, the
     * handles made so far are already in {@code values}, so freeNativeValues can release them.
     */
    static void fillFieldMap(String[] names, long[] values, Map<String, DbxValue> fields) {
        // Both arrays must hold at least fields.size() entries; slot i pairs a name with its
        // handle in the map's iteration order.
        int i = 0;
        for (Map.Entry<String, DbxValue> ent : fields.entrySet()) {
            names[i] = DbxFields.checkFieldName(ent.getKey());
            values[i] = (null == ent.getValue()) ? 0 : ent.getValue().getNativeValue();
            i++;
        }
    }

    static void freeNativeValues(long[] values) {
        for (int i = 0; i < values.length; i++) {
            nativeFreeValue(values[i]);
            // Zeroing each slot makes a second call harmless, because freeing the handle 0 does
            // nothing.
            values[i] = 0;
        }
    }

    static native long nativeBoolAtom(boolean value);
    static native long nativeIntegerAtom(long value);
    static native long nativeDoubleAtom(double value);
    static native long nativeStringAtom(String value);
    static native long nativeBlobAtom(byte[] value);
    static native long nativeTimestampAtom(long value);

    static native long nativeBoolValue(boolean value);
    static native long nativeIntegerValue(long value);
    static native long nativeDoubleValue(double value);
    static native long nativeStringValue(String value);
    static native long nativeBlobValue(byte[] value);
    static native long nativeTimestampValue(long value);
    static native long nativeListValue(long[] atomHandles);

    static native void nativeFreeAtom(long atomHandle);
    static native void nativeFreeValue(long valueHandle);
}
