/*
 * Holds an error code, a context and a message that come from the native library or from Java
 * callers, and builds a readable message from them that is logged at debug level when the
 * exception is made. The static helpers turn certain error codes into standard unchecked Java
 * exceptions and throw the rest either checked or wrapped.
 */
package com.dropbox.sync.android;

class NativeException extends Exception {
	public static final String TAG = NativeException.class.getName();
	public static final long serialVersionUID = 0L;
	
	// Information given to us by the native code
	private final String mNativeContext;
	private final int mNativeErrCode;
	/**
	 * This message was created by the native code.
	 */
	private final String mNativeMessage;
	
	static {
		// The library must be loaded before nativeClassInit runs, because that call is itself
		// native.
		System.loadLibrary("DropboxSync");
		nativeClassInit();
	}
	
	/**
	 * This constructor uses the INTERNAL code with an empty context and message, and unlike the
	 * public constructors it logs nothing.
	 */
	NativeException() {
		super("Dummy exception for keepalive.");
		this.mNativeContext = "";
		this.mNativeErrCode = DbxError.INTERNAL.getNativeCode();
		this.mNativeMessage = "";
	}

	public NativeException(String nativeContext, int nativeErrCode, String nativeMessage) {
		// For context "open" and an empty message, the result is "open: " plus the code's
		// description; a non-empty message adds ": " and that message at the end.
		super(nativeContext + ": " + DbxError.getErrorDescription(nativeErrCode) + (0 == nativeMessage.length() ? "" : ": " + nativeMessage));
		mNativeContext = nativeContext;
		mNativeErrCode = nativeErrCode;
		mNativeMessage = nativeMessage;
		CoreLogger.getGlobal().d(TAG, getMessage());
	}
	
	/**
	 * Convenience constructor for exceptions we throw in Java.
	 */
	public NativeException(String context, DbxError err, String localMessage) {
		// Here the local message follows ":" with no space, so context "ctx" gives "ctx: " plus
		// the description, then ":msg".
		super(context + ": " + err.getDescription() + (0 == localMessage.length() ? "" : ":" + localMessage));
		mNativeContext = context;
		mNativeErrCode = err.getNativeCode();
		mNativeMessage = localMessage;
		CoreLogger.getGlobal().d(TAG, getMessage());
	}
	
	public int getNativeErrCode() {
		return mNativeErrCode;
	}
	
	public String getNativeMessage() {
		return mNativeMessage;
	}

	private static native void nativeClassInit();
	
	/**
	 * Returns normally when the code is not CLOSED, DELETED, INDEX or TYPE, leaving the caller to
	 * throw something else.
	 */
	private static void maybeThrowDatastoreSpecificUncheckedException(NativeException ne) {
		if ((ne.getNativeErrCode() == DbxError.CLOSED.getNativeCode()) || 
				(ne.getNativeErrCode() == DbxError.DELETED.getNativeCode())) {
			throw new IllegalStateException(ne.getMessage(), ne);
		} else if (ne.getNativeErrCode() == DbxError.INDEX.getNativeCode()) {
			IndexOutOfBoundsException ioobe = new IndexOutOfBoundsException(ne.getMessage());
			ioobe.initCause(ne);
			throw ioobe;
		} else if (ne.getNativeErrCode() == DbxError.TYPE.getNativeCode()) {
			throw new DbxFields.WrongValueType(ne.getMessage(), ne);
		}
	}
	
	private static void throwDatastoreNativeException(String nativeContext, int nativeErrCode, String nativeMessage) throws NativeException {
		NativeException ne = new NativeException(nativeContext, nativeErrCode, nativeMessage);
		maybeThrowDatastoreSpecificUncheckedException(ne);
		// Reached only when no unchecked exception was thrown above.
		throw ne;
	}
	
	private static void throwDatastoreUncheckedException(String nativeContext, int nativeErrCode, String nativeMessage) {
		NativeException ne = new NativeException(nativeContext, nativeErrCode, nativeMessage);
		maybeThrowDatastoreSpecificUncheckedException(ne);
		// Any other code is wrapped as an unchecked DbxException.Unexpected, so this method needs
		// no throws clause.
		throw new DbxException.Unexpected(DbxException.from(ne));
	}

	public static class Deinitialized extends NativeException {
		public static final long serialVersionUID = 0L;
		Deinitialized(String nativeContext, String nativeMessage) {
			// A deinitialized client is reported with the USAGE error code.
			super (nativeContext, DbxError.USAGE, nativeMessage);
		}
	}
	
	public static class AccountUnlinked extends NativeException {
		public static final long serialVersionUID = 0L;
		AccountUnlinked (String nativeContext, String nativeMessage) {
			super(nativeContext, DbxError.AUTH, nativeMessage);
		}
	}
}
