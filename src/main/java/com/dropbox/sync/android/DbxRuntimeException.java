/*
 * Defines the unchecked exception hierarchy, where each subclass fixes one DbxError code and
 * passes it, a message, an optional user-facing error string and an optional cause to the private
 * base constructors. The shorter private constructors fill the missing user error or cause with
 * null and delegate to the four-argument one. BadState and IllegalArgument also accept an explicit
 * error code, so Shutdown, Closed and Deleted are caught as BadState, and BadIndex is caught as
 * IllegalArgument.
 */
package com.dropbox.sync.android;

/**
 * Base class for all exceptions which can be thrown or returned from <b>unchecked</b>
 * methods.
 */
public class DbxRuntimeException extends RuntimeException implements DbxThrowable {
    public static final long serialVersionUID = 1L;
    
    /**
     * The error code; the constructor checks through CoreAssert that its category is UNCHECKED.
     */
    private final DbxError mErr;
    /**
     * May be null: the message-only and cause-only constructors store null here.
     */
    private final String mUserError;

    /**
     * Every other constructor funnels into this one. The cause is attached only when non-null,
     * because super(message) leaves it unset and initCause can then be called once. A null err
     * throws NullPointerException at the getCategory() call.
     */
    private DbxRuntimeException(DbxError err, String message, String userError, Throwable cause) {
        super(message);

        if (null != cause)
            initCause(cause);

        mErr = err;
        CoreAssert.isTrue(DbxError.Category.UNCHECKED == err.getCategory());
        mUserError = userError;
    }

    private DbxRuntimeException(DbxError err, String message, Throwable cause) {
        this(err, message, null, cause);
    }

    private DbxRuntimeException(DbxError err, String message, String userError) {
        this(err, message, userError, null);
    }

    private DbxRuntimeException(DbxError err, String message) {
        this(err, message, null, null);
    }

    /**
     * Lets code holding only a DbxThrowable rethrow this exception with its concrete unchecked
     * type, without wrapping it.
     */
    @Override
    public void rethrow() throws DbxRuntimeException {
        throw this;
    }

    /**
     * Corresponds to {@link DbxError#INTERNAL}.
     */
    public static class Internal extends DbxRuntimeException {
        public static final long serialVersionUID = 0L;
        Internal(String message) { super(DbxError.INTERNAL, message); }
        Internal(String message, Throwable cause) { super(DbxError.INTERNAL, message, cause); }
        Internal(String message, String userError) { super(DbxError.INTERNAL, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#CACHE}.
     */
    public static class Cache extends DbxRuntimeException {
        public static final long serialVersionUID = 0L;
        Cache(String message, String userError) { super(DbxError.CACHE, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#SHUTDOWN}.
     */
    public static class Shutdown extends BadState {
        /**
         * Uses BadState's code-taking constructor, so a catch of BadState also receives Shutdown,
         * Closed and Deleted.
         */
        public static final long serialVersionUID = 0L;
        Shutdown(String message, String userError) { super(DbxError.SHUTDOWN, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#CLOSED}.
     */
    public static class Closed extends BadState {
        public static final long serialVersionUID = 0L;
        Closed(String message) { super(DbxError.CLOSED, message, (String)null); }
        Closed(String message, String userError) { super(DbxError.CLOSED, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#DELETED}.
     */
    public static class Deleted extends BadState {
        public static final long serialVersionUID = 0L;
        Deleted(String message, String userError) { super(DbxError.DELETED, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#BAD_TYPE}.
     */
    public static class BadType extends DbxRuntimeException {
        public static final long serialVersionUID = 0L;
        BadType(String message) { super(DbxError.BAD_TYPE, message); }
        BadType(String message, String userError) { super(DbxError.BAD_TYPE, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#SIZE_LIMIT}.
     */
    public static class SizeLimit extends DbxRuntimeException {
        public static final long serialVersionUID = 0L;
        SizeLimit(String message, String userError) { super(DbxError.SIZE_LIMIT, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#BAD_INDEX}.
     */
    public static class BadIndex extends IllegalArgument {
        public static final long serialVersionUID = 0L;
        /**
         * Extends IllegalArgument, so handlers for IllegalArgument also receive bad-index errors,
         * but with the BAD_INDEX code.
         */
        BadIndex(String message) { super(DbxError.BAD_INDEX, message, (String)null); }
        BadIndex(String message, String userError) { super(DbxError.BAD_INDEX, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#ILLEGAL_ARGUMENT}.
     */
    public static class IllegalArgument extends DbxRuntimeException {
        public static final long serialVersionUID = 0L;
        IllegalArgument(String message) { super(DbxError.ILLEGAL_ARGUMENT, message); }
        IllegalArgument(String message, Throwable cause) { super(DbxError.ILLEGAL_ARGUMENT, message, cause); }
        IllegalArgument(String message, String userError) { super(DbxError.ILLEGAL_ARGUMENT, message, userError); }
        /**
         * Lets subclasses substitute their own code, such as BAD_INDEX; the code must still be in
         * the UNCHECKED category.
         */
        IllegalArgument(DbxError err, String message, String userError) { super(err, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#BAD_STATE}.
     */
    public static class BadState extends DbxRuntimeException {
        public static final long serialVersionUID = 0L;
        BadState(String message) { super(DbxError.BAD_STATE, message); }
        BadState(String message, Throwable cause) { super(DbxError.BAD_STATE, message, cause); }
        BadState(String message, String userError) { super(DbxError.BAD_STATE, message, userError); }
        /**
         * Code-taking form used by Shutdown, Closed and Deleted; the base constructor still
         * requires an UNCHECKED code.
         */
        BadState(DbxError err, String message, String userError) { super(err, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#MEMORY}.
     */
    public static class Memory extends DbxRuntimeException {
        public static final long serialVersionUID = 0L;
        Memory(String message, String userError) { super(DbxError.MEMORY, message, userError); }
    }

    /**
     * Corresponds to {@link DbxError#SYSTEM}.
     */
    public static class System extends DbxRuntimeException {
        public static final long serialVersionUID = 0L;
        /**
         * Inside DbxRuntimeException and its nested classes, the simple name System means this
         * class rather than java.lang.System.
         */
        System(String message) { super(DbxError.SYSTEM, message); }
        System(String message, Throwable cause) { super(DbxError.SYSTEM, message, cause); }
        System(String message, String userError) { super(DbxError.SYSTEM, message, userError); }
    }
    
    /**
     * Corresponds to {@link DbxError#NOT_CACHED}.
     */
    public static class NotCached extends DbxRuntimeException {
        public static final long serialVersionUID = 0L;
        NotCached(String message, String userError) { super(DbxError.NOT_CACHED, message, userError); }
    }
}
