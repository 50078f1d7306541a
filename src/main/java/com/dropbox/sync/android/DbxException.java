package com.dropbox.sync.android;

import java.io.IOException;

/**
 * Base class for checked exceptions.
 */
public class DbxException extends IOException implements DbxThrowable {

    /**
     * Subclasses declare their own private serialVersionUID; each must stay stable for serialized
     * instances to load.
     */
    public static final long serialVersionUID = 1;

    private final DbxError mErr;
    private final String mUserError;

    /**
     * All constructors funnel here, and the assertion rejects any error whose category is
     * UNCHECKED, so only CHECKED codes can back a checked exception. initCause is skipped for a
     * null cause, leaving the cause unset.
     */
    private DbxException(DbxError err, String message, String userError, Throwable cause) {
        super(message);
        if (null != cause) {
            initCause(cause);
        }
        mErr = err;
        CoreAssert.isTrue(DbxError.Category.CHECKED == err.getCategory());
        mUserError = userError;
    }

    private DbxException(DbxError err, String message, String userError) {
        this(err, message, userError, null);
    }

    /**
     * Lets code holding this as a DbxThrowable throw it with its checked type intact.
     */
    public void rethrow() throws DbxException {
        throw this;
    }

    private DbxException(DbxError err, String message) {
        this(err, message, null, null);
    }

    /**
     * Represents all 'invalid operation requested' errors
     */
    public static class InvalidOperation extends DbxException {
        private static final long serialVersionUID = 1;

        InvalidOperation(String message, String userError) {
            super(DbxError.INVALID_OPERATION, message, userError);
        }

        /**
         * Used by subclasses such as NotFound and Exists so they keep their own code while still
         * being caught as InvalidOperation.
         */
        InvalidOperation(DbxError err, String message, String userError) {
            super(err, message, userError);
        }
    }

    /**
     * Thrown when the given path doesn't exist.
     */
    public static class NotFound extends InvalidOperation {
        private static final long serialVersionUID = 1;

        /**
         * userError is left null when only a message is available.
         */
        NotFound(String message) {
            super(DbxError.NOT_FOUND, message, null);
        }

        NotFound(String message, String userError) {
            super(DbxError.NOT_FOUND, message, userError);
        }
    }

    /**
     * Thrown when the given path already exists.
     */
    public static class Exists extends InvalidOperation {
        private static final long serialVersionUID = 1;

        Exists(String message, String userError) {
            super(DbxError.EXISTS, message, userError);
        }
    }

    /**
     * Thrown when the given path is already open.
     */
    public static class AlreadyOpen extends InvalidOperation {
        private static final long serialVersionUID = 1;

        AlreadyOpen(String message, String userError) {
            super(DbxError.ALREADY_OPEN, message, userError);
        }
    }

    /**
     * Thrown when the given path's parent doesn't exist or isn't a directory.
     */
    public static class Parent extends InvalidOperation {
        private static final long serialVersionUID = 1;

        Parent(String message, String userError) {
            super(DbxError.PARENT, message, userError);
        }
    }

    /**
     * Thrown when there isn't enough disk space to satisfy a request.
     */
    public static class DiskSpace extends DbxException {
        private static final long serialVersionUID = 1;

        DiskSpace(String message, String userError) {
            super(DbxError.DISKSPACE, message, userError);
        }
    }

    /**
     * Thrown when the requesting app is not allowed access to the given path.
     */
    public static class Disallowed extends InvalidOperation {
        private static final long serialVersionUID = 1;

        Disallowed(String message, String userError) {
            super(DbxError.DISALLOWED, message, userError);
        }
    }

    /**
     * Represents all I/O related errors
     */
    public static class FileIO extends DbxException {
        private static final long serialVersionUID = 1;

        FileIO(String message, String userError) {
            super(DbxError.FILE_IO, message, userError);
        }
    }

    /**
     * Represents all network related errors
     */
    public static class Network extends DbxException {
        private static final long serialVersionUID = 1;

        Network(String message, String userError) {
            super(DbxError.NETWORK, message, userError);
        }

        /**
         * Lets NetworkTimeout, NetworkConnection and Ssl carry their own codes while being caught
         * as Network.
         */
        Network(DbxError err, String message, String userError) {
            super(err, message, userError);
        }
    }

    /**
     * Thrown when a network timeout occurred.
     */
    public static class NetworkTimeout extends Network {
        private static final long serialVersionUID = 1;

        NetworkTimeout(String message, String userError) {
            super(DbxError.TIMEOUT, message, userError);
        }
    }

    /**
     * Thrown when there is no network connection
     */
    public static class NetworkConnection extends Network {
        private static final long serialVersionUID = 1;

        NetworkConnection(String message, String userError) {
            super(DbxError.CONNECTION, message, userError);
        }
    }

    /**
     * Thrown when there is a problem with SSL
     */
    public static class Ssl extends Network {
        private static final long serialVersionUID = 1;

        Ssl(String message, String userError) {
            super(DbxError.SSL, message, userError);
        }
    }

    /**
     * Thrown when the server encounters an unexpected error.
     */
    public static class Server extends DbxException {
        private static final long serialVersionUID = 1;

        Server(String message, String userError) {
            super(DbxError.SERVER, message, userError);
        }

        Server(DbxError err, String message, String userError) {
            super(err, message, userError);
        }

        /**
         * The cause form exists for Response, which wraps a decoding failure.
         */
        Server(DbxError err, String message, String userError, Throwable cause) {
            super(err, message, userError, cause);
        }
    }

    /**
     * Thrown when the user is not authenticated.
     */
    public static class Unauthorized extends DbxException {
        private static final long serialVersionUID = 1;

        /**
         * userError is left null when only a message is available.
         */
        Unauthorized(String message) {
            super(DbxError.AUTH, message);
        }

        Unauthorized(String message, String userError) {
            super(DbxError.AUTH, message, userError);
        }
    }

    /**
     * Thrown when the user is over their Dropbox storage quota.
     */
    public static class Quota extends DbxException {
        private static final long serialVersionUID = 1;

        Quota(String message, String userError) {
            super(DbxError.QUOTA, message, userError);
        }
    }

    /**
     * Thrown if there was an error with the data sent to the server.
     */
    public static class Request extends Server {
        private static final long serialVersionUID = 1;

        Request(String message, String userError) {
            super(DbxError.REQUEST, message, userError);
        }
    }

    /**
     * Thrown when there was an error decoding the response from the
     * server.
     */
    public static class Response extends Server {
        private static final long serialVersionUID = 1;

        /**
         * userError is null here; the message and cause carry the detail.
         */
        Response(String message, Throwable cause) {
            super(DbxError.RESPONSE, message, null, cause);
        }

        Response(String message, String userError) {
            super(DbxError.RESPONSE, message, userError);
        }
    }

    /**
     * Thrown when it is not possible to generate a thumbnail for the item.
     */
    public static class NoThumb extends InvalidOperation {
        private static final long serialVersionUID = 1;

        NoThumb(String message, String userError) {
            super(DbxError.NO_THUMB, message, userError);
        }
    }
}
