/*
 * Base class of all server requests: a POST over HttpURLConnection, tried up to getNumberOfTries()
 * times, whose body is _postString. The answer is read as a UTF-8 string into _messageData, or
 * streamed to downloadUri. Subclasses shape a request by overriding the hook methods, workSerial,
 * getNumberOfTries, setResult and handleFailure. Cancellation is shared across threads through the
 * volatile _cancelled flag and _connection, so cancelRequest from any thread stops the transfer; a
 * cancelled request never reaches postExecute or its listener. _errorCode carries the reason for a
 * failure from the worker thread to setError.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tm.mms.TeleMessageClientApp.data.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One request to the server. TMNetworkManager sets its url, calls preExecute and starts it; on a
 * worker thread each try runs preRun, posts _postString and reads the answer into _messageData
 * (or into downloadUri), then dumpResponse and postRun; back on the main thread postExecute runs
 * and the listener gets setResult() or, after handleFailure, setError().
 * Every answer but the OAuth ones is a JSON array whose first object carries resultCode;
 * a resultCode other than RESULT_OK fails the request with that code.
 */
public class TMRequest implements Runnable {
    private static final String TAG = "TMRequest";
    public static final int RESULT_OK = 0;
    /** No answer: the server could not be reached or the connection broke. */
    public static final int ERROR_NETWORK = -1;
    /** An answer that could not be read. */
    public static final int ERROR_PARSE = -2;
    /** The server refused the credentials (HTTP 401). */
    public static final int ERROR_UNAUTHORIZED = 401;
    /**
     * Used for both connecting and reading, unless disableTimeOut is set, in which case the
     * connection's own defaults apply.
     */
    private static final int TIMEOUT_MS = 30000;

    protected Context _context;
    protected ITMRequest _listener;
    protected ITMNetorkManager _networkManagerListener;
    protected String _postString = "";
    protected Object _messageData;
    protected boolean disableTimeOut;
    protected Uri downloadUri;

    private String _url;
    private int _id;
    /**
     * Null while no failure is known. Each try starts by resetting it, so only the last try's
     * reason reaches setError.
     */
    private Integer _errorCode;
    private volatile boolean _cancelled;
    private volatile HttpURLConnection _connection;

    public TMRequest(Context context, ITMRequest listener, ITMNetorkManager manager) {
        _context = context;
        _listener = listener;
        _networkManagerListener = manager;
    }

    public void setUrl(String url) {
        _url = url;
    }

    /** The request's address: the one the manager gave it, unless a request builds its own. */
    public String buildUrl(String action, String method) {
        return _url;
    }

    public String getUrl() {
        return _url;
    }

    public void setID(int id) {
        _id = id;
    }

    public int getID() {
        return _id;
    }

    public boolean workSerial() {
        return false;
    }

    public int getNumberOfTries() {
        return 1;
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    public void cancelRequest() {
        _cancelled = true;
        // Read once into a local, because the worker thread may set _connection to null at any
        // moment.
        HttpURLConnection connection = _connection;
        if (connection != null) {
            // Disconnecting makes a write or read that is blocked on the worker thread throw,
            // which ends that try.
            connection.disconnect();
        }
    }

    public void updateDownloadProgress(int downloaded, int total) {
    }

    protected void preExecute() throws Exception {
    }

    protected void preRun() throws Exception {
    }

    protected void dumpPost() {
        Log.d(getClass().getName(), "execute ; url = " + _url);
    }

    protected void addCustomHeaders(HttpURLConnection con) {
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    }

    protected void dumpResponse() {
        Log.d(getClass().getName(), "execute ; response = " + _messageData);
    }

    protected void postRun() throws Exception {
    }

    protected void postExecute() throws Exception {
    }

    /**
     * The first object of the answer; a resultCode other than RESULT_OK fails the request with it.
     */
    protected JSONObject getJasonObject() throws Exception {
        JSONObject answer = new JSONArray((String) _messageData).getJSONObject(0);
        // A missing resultCode counts as success. For
        // [{"resultCode":7,"resultDescription":"bad"}], the error code becomes 7 and the exception
        // message "7 bad".
        int code = answer.optInt("resultCode", RESULT_OK);
        if (code != RESULT_OK) {
            _errorCode = code;
            throw new ServerErrorException(code, answer.optString("resultDescription"));
        }
        return answer;
    }

    protected Object setResult() {
        return _messageData;
    }

    protected Object setError() {
        // With no recorded code, for example when no try ran at all, the failure is reported as
        // ERROR_NETWORK.
        return _errorCode != null ? _errorCode : ERROR_NETWORK;
    }

    /** The server refused the credentials; the request then fails with ERROR_UNAUTHORIZED. */
    protected void handleUnauthorize() {
        Log.e(TAG, "unauthorized: " + _url);
    }

    protected void handleFailure() {
        if (_listener != null) {
            _listener.onFailure(this, setError());
        }
    }

    /** Removes what a failed request left behind; the base request leaves nothing. */
    protected void deleteFile() {
    }

    /** The worker-thread part: the tries of the exchange, then the main-thread part. */
    @Override
    public void run() {
        boolean success = false;
        // Tries stop at the first success, after getNumberOfTries() of them, or once the request
        // is cancelled. With the default of one try, nothing is retried.
        for (int tryNumber = 0; tryNumber < getNumberOfTries() && !success && !_cancelled; tryNumber++) {
            _errorCode = null;
            try {
                preRun();
                dumpPost();
                int status = exchange();
                // A 401 ends the loop at once, however many tries remain.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    _errorCode = ERROR_UNAUTHORIZED;
                    handleUnauthorize();
                    break;
                }
                // Any status outside 200–299 is kept as the error code, and the next try follows
                // if one is left. For example, 503 / 100 = 5, so a 503 fails the try, while 204 /
                // 100 = 2 passes.
                if (status / 100 != 2) {
                    _errorCode = status;
                    continue;
                }
                dumpResponse();
                postRun();
                // a subclass may catch the failure of getJasonObject; the request still failed
                success = _errorCode == null;
            } catch (ServerErrorException e) {
                // A server resultCode is not retried; getJasonObject has already stored the code
                // that setError will report.
                Log.e(TAG, getClass().getSimpleName() + " server error " + e.getMessage());
                break;
            } catch (Exception e) {
                Log.e(TAG, getClass().getSimpleName() + " failed: " + e);
                // A code stored before the exception is kept. Otherwise I/O failures, including a
                // cancelled copy, become ERROR_NETWORK, and anything else becomes ERROR_PARSE.
                if (_errorCode == null) {
                    _errorCode = e instanceof java.io.IOException ? ERROR_NETWORK : ERROR_PARSE;
                }
            }
        }
        // A cancel that arrives after the last try succeeded still turns the outcome into a
        // failure.
        final boolean succeeded = success && !_cancelled;
        if (!succeeded) {
            // Cleanup runs on the worker thread, before the main-thread part, for failed and
            // cancelled requests alike.
            deleteFile();
        }
        // Posted to the main looper, so postExecute and the listener always run on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finish(succeeded);
            }
        });
    }

    private void finish(boolean succeeded) {
        // Checked again, because a cancel can arrive between the end of the worker's part and this
        // posted step.
        if (_cancelled) {
            return;
        }
        try {
            // A postExecute failure is only logged; the listener is still told the outcome reached
            // on the worker thread.
            postExecute();
        } catch (Exception e) {
            Log.e(TAG, getClass().getSimpleName() + " postExecute failed: " + e);
        }
        if (succeeded) {
            if (_listener != null) {
                _listener.onSuccess(this, setResult());
            }
        } else {
            handleFailure();
        }
    }

    private int exchange() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(_url).openConnection();
        // Published so that cancelRequest on another thread can disconnect it.
        _connection = con;
        try {
            if (!disableTimeOut) {
                con.setConnectTimeout(TIMEOUT_MS);
                con.setReadTimeout(TIMEOUT_MS);
            }
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            addCustomHeaders(con);
            // The length of the body is known beforehand, so it is streamed with a fixed length. A
            // null _postString sends an empty body.
            byte[] body = (_postString == null ? "" : _postString).getBytes(StandardCharsets.UTF_8);
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            int status = con.getResponseCode();
            // The body of an error response is not read; only the status is returned.
            if (status / 100 != 2) {
                return status;
            }
            try (InputStream in = con.getInputStream()) {
                if (downloadUri != null) {
                    // getContentLength gives -1 when the server sends no length, and then no
                    // progress is reported.
                    int total = con.getContentLength();
                    try (OutputStream out = _context.getContentResolver().openOutputStream(downloadUri)) {
                        copy(in, out, total);
                    }
                    // A download leaves no answer text, so getJasonObject cannot be used on it.
                    _messageData = null;
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(in, out, -1);
                    _messageData = out.toString("UTF-8");
                }
            }
            return status;
        } finally {
            con.disconnect();
            _connection = null;
        }
    }

    private void copy(InputStream in, OutputStream out, int total) throws Exception {
        byte[] buffer = new byte[8192];
        int done = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Checked after each chunk of up to 8192 bytes. The IOException makes the try end as a
            // network failure.
            if (_cancelled) {
                throw new IOException("cancelled");
            }
            out.write(buffer, 0, read);
            done += read;
            if (total > 0) {
                updateDownloadProgress(done, total);
            }
        }
    }

    /** An answer whose resultCode says the request failed. */
    private static class ServerErrorException extends Exception {
        ServerErrorException(int code, String description) {
            super(code + " " + description);
        }
    }
}
