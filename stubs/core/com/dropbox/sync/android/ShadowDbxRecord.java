/*
 * Part of the stand-in for the native core (see README): DbxRecord's natives. Field names and
 * record ids are 1 to 64 characters of letters, digits and "_-/.+=", optionally after a leading
 * ':' that marks a reserved name.
 */
package com.dropbox.sync.android;

import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(DbxRecord.class)
public class ShadowDbxRecord {
    static final Pattern NAME = Pattern.compile(":?[A-Za-z0-9_\\-/.+=]{1,64}");

    @Implementation
    protected static boolean nativeIsValidFieldName(String name) {
        return NAME.matcher(name).matches();
    }

    @Implementation
    protected static boolean nativeIsValidId(String id) {
        return NAME.matcher(id).matches();
    }
}
