package com.dropbox.sync.android;

/**
 * Implemented by both {@link DbxException} and {@link DbxRuntimeException}, so an error can be
 * handed around without knowing whether it is checked.
 */
public interface DbxThrowable {
    /**
     * Throws this object with its own type.
     */
    void rethrow() throws DbxException;
}
