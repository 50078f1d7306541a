/*
 * Carries out HTTP requests for the native layer. Each private entry point (a buffered request, a
 * streaming POST, a GET into a file and a PUT from a file) hands its arguments to a do* worker,
 * which opens a single request on the shared requestor and returns a small response holder. If the
 * worker throws, the entry point records an error status and returns null. handleHttpError and
 * getNativeErrorInfo map the failure to a DbxError code and a log level. A shutdown flag, set by
 * httpShutDown, makes later failures report as cancellations. Every body copy in an instance
 * reuses the same 64 KiB buffer, and the buffered and streaming requests also time themselves and
 * log an analytics event.
 */
package com.dropbox.sync.android;

import android.net.Uri;

import com.dropbox.sync.android.analytics.HttpRequestEvents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

/**
 * This class handles the Java HTTP requests that are requested by the
 * native library in the main NativeEnv class. See that class for @javadocs comment
 * on public fields and functions.
 */
class NativeHttp {
    static {
        // The library must be loaded before nativeClassInit runs, since that native method lives
        // in it. Both steps run once, when the class is first initialised.
        NativeLib.ensureLoaded();
        nativeClassInit();
    }


    private static final String TAG = NativeHttp.class.getName();

    private static final boolean DEBUG_LOG_HTTP = false;

    private final NativeEnv mEnv;
    private final CoreHttpRequestor mRequestor;
    private final byte[] mBuffer;
    private final CoreLogger mLog;

    /**
     * This constructor is used for real requests: it creates the requestor from the environment
     * and the 64 KiB copy buffer that every body copy in this instance reuses.
     */
    NativeHttp(NativeEnv env) {
        mLog = new CoreLogger();
        mEnv = env;
        mRequestor = mEnv.createHttpRequestor();
        mBuffer = new byte[65536];
    }

    /**
     * All fields stay null here, so this instance has no requestor, logger, environment or buffer
     * to carry out requests with.
     */
    NativeHttp() {
        mLog = null;
        mEnv = null;
        mRequestor = null;
        mBuffer = null;
    }

    /**
     * The flag is set before the requestor is shut down, so a request that fails because of the
     * shutdown is already reported as cancelled rather than as a network error. Any throwable goes
     * to the callback assertion handler instead of propagating.
     */
    private void httpShutDown() {
        try {
            setShutDown(true);
            mRequestor.shutDown();
        }
        catch (Throwable t) {
            CoreAssert.uncaughtExceptionInCallback(t, mLog, TAG);
        }
    }

    /**
     * HTTP GET or POST, or null
     *
     * @param url a stirng representing the full URL (the native layer forces this since urls are impossible
     *             to form after splitting into host/path components).
     * @param headerNames an array of header names (strings)
     * @param headerValues an array of header values (strings)
     * @param requestData bytes to send or null for GET
     * @return {@link NativeHttpResponse} object or null.
     */
    private NativeHttpResponse httpRequest(String url, String[] headerNames, String[] headerValues,
        byte[] requestData, int responseTimeout)
    {
        // A non-null body selects POST and a null body selects GET. Any throwable is turned into
        // an error status by handleHttpError and null is returned, so nothing propagates to the
        // caller.
        try {
            if (null != requestData) {
                return doPost(url, headerNames, headerValues, requestData, responseTimeout);
            } else {
                return doGet(url, headerNames, headerValues, responseTimeout);
            }
        }
        catch (Throwable t) {
            handleHttpError(requestData == null? "GET" : "POST", t);
            return null;
        }
    }

    /**
     * Sends a POST like doPost, but instead of reading the body it hands the open response stream,
     * the uploader, the request and the still-running analytics event to a
     * NativeHttpStreamingResponse. That object's close() then owns releasing them and logging the
     * event.
     */
    private NativeHttpStreamingResponse doPostStreaming(String url, String[] headerNames, String[] headerValues,
                                               byte[] requestData, int responseTimeout)
        throws IOException
    {
        mLog.d(TAG, "Sending HTTP POST");

        // The recorded endpoint is the URL with its query string cleared, so query parameters are
        // not logged.
        HttpRequestEvents.Completed event = new HttpRequestEvents.Completed(null)
            .setMethod(HttpRequestEvents.HttpMethod.http_method_post)
            .setIsStreamingReq(true)
            .setEndpoint(Uri.parse(url).buildUpon().query("").build().toString())
            .setPostLength(requestData.length)
            .startTimerForDuration();
        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerNames, headerValues);
        // Appended after makeHeaders, so it comes after the User-Agent and the caller's headers.
        headers.add(new CoreHttpRequestor.Header(
            "Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        CoreHttpRequestor.Uploader uploader = null;
        InputStream bodyIn = null;
        // didHandoff becomes true only once the response object exists. Until then, for example
        // when write or finish throws, the finally block must log the event and close everything
        // itself.
        boolean didHandoff = false;
        try {
            event.startTimerForDurationRequest();
            uploader = req.startPost(url, headers, requestData.length, responseTimeout);
            uploader.body.write(requestData);
            event.stopTimerForDurationRequest();

            // The response timer is left running here; NativeHttpStreamingResponse.close stops it
            // once the caller is done reading.
            event.startTimerForDurationResponse();
            CoreHttpRequestor.Response resp = uploader.finish();

            bodyIn = resp.body;
            mLog.d(TAG, "HTTP POST status " + resp.statusCode);
            event.setHttpResponseCode(resp.statusCode)
                .setXServerResponseTime(getServerResponseTime(resp))
                .setXDropboxRequestId(getsDropboxRequestId(resp))
                .setContentLength(getContentLength(resp));

            NativeHttpStreamingResponse response = new NativeHttpStreamingResponse(
                resp.statusCode, bodyIn, uploader, req, event);

            didHandoff = true;
            return response;
        }
        finally {
            if (!didHandoff) {
                event.stopTimerForDuration().log();
                CoreIOUtil.closeAll(uploader, bodyIn, req);
            }
        }
    }

    private NativeHttpStreamingResponse httpStreamingRequest(String url, String[] headerNames, String[] headerValues,
    byte[] requestData, int responseTimeout)
    {
        // Wraps the streaming worker so that any throwable becomes an error status and a null
        // return, in the same way as httpRequest.
        try {
            if (null != requestData) {
                return doPostStreaming(url, headerNames, headerValues, requestData, responseTimeout);
            } else {
                // TODO: Implement streaming GET
                handleHttpError("GET", new DbxRuntimeException.Internal("doGetStreaming not yet implemented"));
                return null;
            }
        }
        catch (Throwable t) {
            handleHttpError(requestData == null? "GET" : "POST", t);
            return null;
        }
    }

    /**
     * HTTP GET to file
     *
     * @param url a stirng representing the full URL (the native layer forces this since urls are impossible
     *             to form after splitting into host/path components).
     * @param headerNames an array of header names (strings)
     * @param headerValues an array of header values (strings)
     * @param dataFile file name for storing reply data
     * @param progressHandle opaque file progress handle
     * @return {@link NativeHttpResponse} object or null.
     */
    private NativeHttpResponse httpGetToFile(String url, String[] headerNames, String[] headerValues,
        String dataFile, long progressHandle)
    {
        // Errors from the download are reported under the GET-to-file label, and null is returned
        // to the caller.
        try {
            return doGetToFile(url, headerNames, headerValues, dataFile, progressHandle);
        }
        catch (Throwable t) {
            handleHttpError("GET-to-file", t);
            return null;
        }
    }

    /**
     * HTTP PUT from file
     *
     * @param url a stirng representing the full URL (the native layer forces this since urls are impossible
     *             to form after splitting into host/path components).
     * @param headerNames an array of header names (strings)
     * @param headerValues an array of header values (strings)
     * @param dataFile file name for storing reply data
     * @param startOffset start offset within the given file to send
     * @param length length within the given file to send
     * @param progressHandle opaque file progress handle
     * @return {@link NativeHttpResponse} object or null.
     */
    private NativeHttpResponse httpPutFile(String url, String[] headerNames, String[] headerValues,
        String dataFile, long startOffset, long length, long progressHandle)
    {
        // Errors from the upload are reported under the PUT-file label, and null is returned to
        // the caller.
        try {
            return doPutFile(url, headerNames, headerValues, dataFile, startOffset, length,
                             progressHandle);
        }
        catch (Throwable t) {
            handleHttpError("PUT-file", t);
            return null;
        }
    }

    /**
     * Records the mapped error as the native error status. A cancellation gets a fixed message;
     * any other error gets the exception class name, followed by ": " and the message when there
     * is one. A failure inside this method is only logged, because it already runs inside an error
     * path.
     */
    private void handleHttpError(String requestType, Throwable t) {
        try {
            HttpErrorInfo info = getNativeErrorInfo(requestType, t);
            if (info.dbxError == DbxError.SHUTDOWN) {
                CoreLogger.setErrorStatus(info.dbxError.getNativeCode(), info.logLevel, "HTTP request canceled.");
            } else {
                CoreLogger.setErrorStatus(info.dbxError.getNativeCode(), info.logLevel, t.getClass().getName() +
                        (null == t.getMessage() ? "" : (": " + t.getMessage())));
            }
        }
        catch (Throwable tt) {
            mLog.e(TAG, "Failed to set error code: ", tt);
        }
    }

    /**
     * Chooses the code and level in layers. A shutdown wins over everything else. Runtime
     * exceptions and errors are reported as uncaught, and any other non-IO throwable becomes
     * INTERNAL. An IOException defaults to NETWORK, is unwrapped first from a file wrapper and
     * then from a network wrapper, and its innermost type is checked last.
     */
    private HttpErrorInfo getNativeErrorInfo(String requestType, Throwable t) {
        if (isShutDown()) {
            mLog.i(TAG, requestType + " request canceled: " + t.getClass().getName() +
                    ": " + t.getMessage());
            return new HttpErrorInfo(DbxError.SHUTDOWN, NativeEnv.LOG_INFO);
        }

        mLog.w(TAG, requestType + " failed: " + t.getClass().getName() + ": " + t.getMessage());

        // Execution continues after reporting, so if the handler returns, these throwables end up
        // as INTERNAL, since neither is an IOException.
        if (t instanceof RuntimeException || t instanceof Error) {
            // Blow up - this is programmer's fault.
            CoreAssert.uncaughtExceptionInCallback(t, mLog, TAG);
        }

        if (!(t instanceof IOException)) {
            // Any other exception is an internal error (this should never happen).
            return new HttpErrorInfo(DbxError.INTERNAL, NativeEnv.LOG_ERROR);
        }

        IOException ioe = (IOException) t;
        DbxError errCode = DbxError.NETWORK;
        int logLevel = NativeEnv.LOG_WARNING;

        // File-IO layer.
        if (ioe instanceof CoreIOUtil.FileReadException ||
            ioe instanceof CoreIOUtil.FileWriteException)
        {
            // A file read or write failure is a SYSTEM error. Its wrapped cause is taken so that a
            // network wrapper or socket exception inside it can still refine the code.
            errCode = DbxError.SYSTEM;
            logLevel = NativeEnv.LOG_WARNING;
            ioe = ((CoreIOUtil.WrappedException) ioe).getUnderlying();
        }

        // Network read/write layer.
        if (ioe instanceof CoreIOUtil.ReadException ||
            ioe instanceof CoreIOUtil.WriteException)
        {
            // A network wrapper resets the code to NETWORK at info level, even after a file
            // wrapper chose SYSTEM, and is unwrapped. For example, a ReadException around a
            // SocketTimeoutException ends as TIMEOUT at info level.
            errCode = DbxError.NETWORK;
            logLevel = NativeEnv.LOG_INFO;
            ioe = ((CoreIOUtil.WrappedException) ioe).getUnderlying();
        }

        // An IOException matching none of these types keeps the code and level set by the layers
        // above.
        if (ioe instanceof SocketTimeoutException) {
            errCode = DbxError.TIMEOUT;
            logLevel = NativeEnv.LOG_INFO;
        }
        else if (ioe instanceof ConnectException) {
            errCode = DbxError.CONNECTION;
            logLevel = NativeEnv.LOG_INFO;
        }
        else if (ioe instanceof SSLException) {
            errCode = DbxError.SSL;
            logLevel = NativeEnv.LOG_WARNING;
        }

        return new HttpErrorInfo(errCode, logLevel);
    }

    /**
     * Pairs the error code passed to the native layer with the log level used when setting it.
     */
    private static class HttpErrorInfo {
        public final DbxError dbxError;
        public final int logLevel;

        public HttpErrorInfo(DbxError dbxError, int logLevel) {
            this.dbxError = dbxError;
            this.logLevel = logLevel;
        }
    }

    private ArrayList<CoreHttpRequestor.Header> makeHeaders(
        String[] headerNames, String[] headerValues)
    {
        // The list is sized for the caller's headers plus User-Agent. Names and values are paired
        // by index, so headerValues must be at least as long as headerNames.
        ArrayList<CoreHttpRequestor.Header> headers = new ArrayList<CoreHttpRequestor.Header>(
            headerNames.length + 1);
        headers.add(makeUserAgentHeader());   // Always add this first.

        // Add the other headers.
        for (int i = 0; i < headerNames.length; ++i) {
            headers.add(new CoreHttpRequestor.Header(headerNames[i], headerValues[i]));
        }

        return headers;
    }

    /**
     * Sends the whole body and then reads the entire response into memory. On success the event is
     * logged with the response size, and event is then set to null so that the finally block logs
     * it, without those figures, only on failure.
     */
    private NativeHttpResponse doPost(String url, String[] headerNames, String[] headerValues,
        byte[] requestData, int responseTimeout)
        throws IOException
    {
        mLog.d(TAG, "Sending HTTP POST");

        HttpRequestEvents.Completed event = new HttpRequestEvents.Completed(null)
                .startTimerForDuration()
                .setMethod(HttpRequestEvents.HttpMethod.http_method_post)
                .setIsStreamingReq(false)
                .setEndpoint(Uri.parse(url).buildUpon().query("").build().toString())
                .setPostLength(requestData.length);
        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerNames, headerValues);
        headers.add(new CoreHttpRequestor.Header(
            "Content-Type", "application/x-www-form-urlencoded; charset=utf-8"));
        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        CoreHttpRequestor.Uploader uploader = null;
        NativeHttpResponse response;
        ByteArrayOutputStream bodyOut = null;
        InputStream bodyIn = null;
        try {
            event.startTimerForDurationRequest();
            uploader = req.startPost(url, headers, requestData.length, responseTimeout);
            bodyOut = new ByteArrayOutputStream();
            uploader.body.write(requestData);
            event.stopTimerForDurationRequest();
            event.startTimerForDurationResponse();
            CoreHttpRequestor.Response resp = uploader.finish();

            event.setHttpResponseCode(resp.statusCode)
                .setXServerResponseTime(getServerResponseTime(resp))
                .setXDropboxRequestId(getsDropboxRequestId(resp))
                .setContentLength(getContentLength(resp));

            bodyIn = resp.body;
            // Copies through the shared buffer with no progress listener.
            CoreIOUtil.copyStreamToStream(bodyIn, bodyOut, mBuffer, null);
            event.stopTimerForDurationResponse();
            byte[] respBytes = bodyOut.toByteArray();
            mLog.d(TAG, "HTTP POST status " + resp.statusCode);
            event.stopTimerForDuration().setReadResponseBytes(respBytes.length).log();
            event = null;

            response = new NativeHttpResponse(resp.statusCode, respBytes);
        } finally {
            if (event != null) {
                event.stopTimerForDuration().log();
            }
            CoreIOUtil.closeAll(uploader, bodyOut, bodyIn, req);
        }
        return response;
    }

    /**
     * Works like doPost but without a request body or separate request and response timers; the
     * response body is likewise buffered in memory.
     */
    private NativeHttpResponse doGet(String url, String[] headerNames, String[] headerValues, int responseTimeout)
        throws IOException
    {
        mLog.d(TAG, "Sending HTTP GET");
        HttpRequestEvents.Completed event = new HttpRequestEvents.Completed(null).startTimerForDuration()
                .setMethod(HttpRequestEvents.HttpMethod.http_method_get)
                .setIsStreamingReq(false)
                .setEndpoint(Uri.parse(url).buildUpon().query("").build().toString());

        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerNames, headerValues);
        ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        NativeHttpResponse response;
        InputStream bodyIn = null;
        try {
            CoreHttpRequestor.Response resp = req.doGet(url, headers, responseTimeout);
            event.setHttpResponseCode(resp.statusCode)
                   .setXServerResponseTime(getServerResponseTime(resp))
                   .setXDropboxRequestId(getsDropboxRequestId(resp))
                   .setContentLength(getContentLength(resp));
            bodyIn = resp.body;
            CoreIOUtil.copyStreamToStream(bodyIn, bodyOut, mBuffer, null);
            byte[] respBytes = bodyOut.toByteArray();
            mLog.d(TAG, "HTTP GET status " + resp.statusCode);
            event.stopTimerForDuration().setReadResponseBytes(respBytes.length).log();
            event = null;
            response = new NativeHttpResponse(resp.statusCode, respBytes);
        }
        finally {
            if (event != null) {
                event.stopTimerForDuration().log();
            }
            CoreIOUtil.closeAll(bodyOut, bodyIn, req);
        }
        return response;
    }

    /**
     * Reads the first value of the header, or returns -1 when the header is absent; progress
     * updates then receive that -1 as the size. A non-numeric value makes Long.parseLong throw
     * NumberFormatException.
     */
    private static long getContentLength(CoreHttpRequestor.Response resp) {
        if (resp.headers.containsKey("Content-Length")) {
            return Long.parseLong(resp.headers.get("Content-Length").get(0));
        }
        return -1;
    }
    /**
     * Returns the first value of the server response-time header, or null when the response lacks
     * it.
     */
    private static String getServerResponseTime(CoreHttpRequestor.Response resp) {
        if (resp.headers.containsKey("X-Server-Response-Time")) {
            return resp.headers.get("X-Server-Response-Time").get(0);
        }
        return null;
    }
    /**
     * Returns the first value of the request-id header, or null when the response lacks it.
     */
    private static String getsDropboxRequestId(CoreHttpRequestor.Response resp) {
        if (resp.headers.containsKey("X-Dropbox-Request-ID")) {
            return resp.headers.get("X-Dropbox-Request-ID").get(0);
        }
        return null;
    }

    /**
     * Only a 200 response is streamed into dataFile, with progress reported and null returned as
     * the bytes. Any other status is buffered in memory, so the caller gets the error body rather
     * than a file. The timeout argument is -1 here, where the other GET passes the caller's value.
     */
    private NativeHttpResponse doGetToFile(String url, String[] headerNames, String[] headerValues,
        String dataFile, long progressHandle)
        throws IOException
    {
        mLog.d(TAG, "Sending HTTP GET");

        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerNames, headerValues);

        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        NativeHttpResponse response;
        InputStream bodyIn = null;
        OutputStream bodyOut = null;
        try {
            CoreHttpRequestor.Response resp = req.doGet(url, headers, -1);
            bodyIn = resp.body;

            byte[] respBytes;
            if (200 == resp.statusCode) {
                respBytes = null;

                // We're saving to file. Make sure to report progress.
                final long contentLength = getContentLength(resp);
                // Copied into a final local so the anonymous listener can capture it.
                final long passProgressHandle = progressHandle;
                CoreIOUtil.copyStreamToFile(bodyIn, new File(dataFile), mBuffer,
                    new CoreIOUtil.ProgressListener()
                    {
                        @Override
                        public void onProgress(long nBytes) {
                            // Reports the bytes written so far against the Content-Length, which
                            // is -1 when the header was missing.
                            nativeUpdateFileProgress(passProgressHandle, nBytes, contentLength);
                        }
                    }
                );
            }
            else {
                ByteArrayOutputStream bodyArrayOut = new ByteArrayOutputStream();
                bodyOut = bodyArrayOut;
                CoreIOUtil.copyStreamToStream(bodyIn, bodyOut, mBuffer, null);
                respBytes = bodyArrayOut.toByteArray();
            }

            mLog.d(TAG, "HTTP GET status " + resp.statusCode);
            response = new NativeHttpResponse(resp.statusCode, respBytes);
        }
        finally {
            CoreIOUtil.closeAll(bodyOut, bodyIn, req);
        }

        return response;
    }

    /**
     * Sends length bytes of dataFile, starting at startOffset, as the PUT body and reports
     * progress against length; the reply is then buffered in memory. Nested finally blocks close
     * the uploader before the reply is read, then the body streams, and the request last.
     */
    private NativeHttpResponse doPutFile(String url, String[] headerNames, String[] headerValues,
        final String dataFile, final long startOffset, final long length, long progressHandle)
        throws IOException
    {
        mLog.d(TAG, "Sending HTTP PUT");

        ArrayList<CoreHttpRequestor.Header> headers = makeHeaders(headerNames, headerValues);
        headers.add(new CoreHttpRequestor.Header("Content-Type", "application/octet-stream"));

        CoreHttpRequestor.SingleRequest req = mRequestor.startSingleRequest();
        NativeHttpResponse response;
        try {
            // Unlike doPost, no body length or timeout is supplied here; both arguments are -1.
            CoreHttpRequestor.Uploader uploader = req.startPut(url, headers, -1, -1);
            CoreHttpRequestor.Response resp = null;
            InputStream bodyIn = null;
            try {
                // Send the data
                final long passProgressHandle = progressHandle;
                CoreIOUtil.copyFileToStream(new File(dataFile), uploader.body, mBuffer,
                        startOffset, length,
                        new CoreIOUtil.ProgressListener() {
                    public void onProgress(long nBytes) {
                        nativeUpdateFileProgress(passProgressHandle, nBytes, length);
                    }
                });

                // Receive the response
                resp = uploader.finish();
                bodyIn = resp.body;
            } finally {
                uploader.close();
            }

            // Return the response
            ByteArrayOutputStream bodyOut = new ByteArrayOutputStream();
            try {
                CoreIOUtil.copyStreamToStream(bodyIn, bodyOut, mBuffer, null);
                byte[] respBytes = bodyOut.toByteArray();

                mLog.d(TAG, "HTTP PUT status " + resp.statusCode);
                response = new NativeHttpResponse(resp.statusCode, respBytes);
            } finally {
                CoreIOUtil.closeAll(bodyOut, bodyIn);
            }
        } finally {
            req.close();
        }

        return response;
    }

    /**
     * Synchronized, so a shutdown set on one thread is seen by request threads that check the flag
     * in getNativeErrorInfo.
     */
    private synchronized void setShutDown(boolean isShutDown) {
        mIsShutDown = isShutDown;
    }

    private synchronized boolean isShutDown() {
        return mIsShutDown;
    }

    /**
     * Guarded by this instance's monitor through the two accessors. The only caller in this class
     * sets it to true, and nothing here clears it.
     */
    private boolean mIsShutDown = false;

    private CoreHttpRequestor.Header makeUserAgentHeader() {
        // The value is read from the environment's config on every call, so each request uses the
        // current setting.
        return new CoreHttpRequestor.Header("User-Agent", mEnv.getConfig().userAgent);
    }

    private native static void nativeClassInit();
    /**
     * Reports file progress to the native side for the opaque handle it passed in, with the file
     * size -1 when unknown.
     */
    private native static void nativeUpdateFileProgress(long progressHandle,
            long nbytes, long filesize);

    /**
     * A fully buffered result. responseBytes is null after a successful download into a file.
     */
    private static class NativeHttpResponse {
        public final int responseCode;
        public final byte[] responseBytes;

        NativeHttpResponse(int responseCode, byte[] responseBytes) {
            this.responseCode = responseCode;
            this.responseBytes = responseBytes;
        }
    }

    /**
     * Owns the open connection of a streaming POST. read pulls bytes from the live body and counts
     * them; close releases the uploader, the stream and the request, then logs the event with the
     * total read.
     */
    private static class NativeHttpStreamingResponse {
        public final int responseCode;

        private final InputStream responseStream;
        private final CoreHttpRequestor.Uploader uploader;
        private final CoreHttpRequestor.SingleRequest request;
        private final HttpRequestEvents.Completed event;

        private long mBytesRead = 0;

        NativeHttpStreamingResponse(int responseCode, InputStream responseStream,
                             CoreHttpRequestor.Uploader uploader, CoreHttpRequestor.SingleRequest request,
                             HttpRequestEvents.Completed event) {
            this.request = request;
            this.responseCode = responseCode;
            this.responseStream = responseStream;
            this.uploader = uploader;
            this.event = event;
        }

        public void close() throws IOException {
            try {
                CoreIOUtil.closeAll(uploader, responseStream, request);
            } finally {
                // Logging sits in finally, so the event is still recorded when closing throws.
                event.stopTimerForDurationResponse().stopTimerForDuration()
                        .setReadResponseBytes(mBytesRead)
                        .log();
            }
        }

        public int read(byte[] buffer) throws IOException {
            // A missing body stream reads as end of stream.
            if (responseStream == null) {
                return -1;
            }

            int read =  responseStream.read(buffer);
            // The -1 end-of-stream marker is not added to the byte count.
            if (read != -1) {
                mBytesRead += read;
            }

            return read;
        }
    }
}
