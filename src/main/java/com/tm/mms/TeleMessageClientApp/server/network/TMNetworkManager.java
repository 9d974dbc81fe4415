/*
 * A single instance builds every server request, fills in its address from Definitions.getBase()
 * and hands it to one of two executors: a cached pool for requests that may overlap, or a single
 * thread for those whose workSerial() is true. It keeps mRunning, the requests started but not yet
 * done on their worker thread, which cancelAllRequest walks. Each request gets this manager as its
 * ITMNetorkManager, so it can cancel everything or ask for a backup. Callers get the request
 * object at once and learn the outcome only through their listener.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMCreateGroupRequset;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMDownloadMultimediaRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMEnsureIPRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetAllGroupsRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetFolderUpdateRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetGroupImageRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetGroupOperationsRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetInboxRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSiblingsRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetUserDetails;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetUserUpdatesRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMRefreshTokenRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMSendMessageRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateGroupRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateMessageOperationRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMgetAddressBookOperations;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMgetTokenRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes and starts the server requests. Each factory method sets the request's address
 * (<base>/rest/<operation>), runs its preExecute, hands it to a worker thread (a single one for
 * the requests that must run one after another) and returns it at once; the listener is called
 * back on the main thread.
 */
public class TMNetworkManager implements ITMNetorkManager {
    private static final String REST = "/rest/";
    private static final TMNetworkManager _instance = new TMNetworkManager();

    /**
     * Threads are created as requests overlap and reused once idle, so parallel requests never
     * wait for one another.
     */
    private final ExecutorService mParallel = Executors.newCachedThreadPool();
    /**
     * One thread only, so workSerial requests run one at a time in the order they were started.
     */
    private final ExecutorService mSerial = Executors.newSingleThreadExecutor();
    /**
     * Guarded by its own monitor, because the caller's thread and the worker threads both change
     * it.
     */
    private final List<TMRequest> mRunning = new ArrayList<>();

    public static TMNetworkManager getInstance() {
        return _instance;
    }

    private static String url(String operation) {
        // For example, the operation GetInbox gives the base followed by "/rest/GetInbox".
        return Definitions.getBase() + REST + operation;
    }

    /** Starts the request; a null url keeps the one the request set itself. */
    private TMRequest start(final TMRequest request, String url) {
        if (url != null) {
            request.setUrl(url);
        }
        try {
            // preExecute runs on the caller's thread before anything is queued. If it throws, the
            // caller gets an IllegalStateException, and the request is never added to mRunning and
            // never runs.
            request.preExecute();
        } catch (Exception e) {
            throw new IllegalStateException("request not made: " + e, e);
        }
        synchronized (mRunning) {
            // Added before execute, so cancelAllRequest can already cancel a request that is still
            // waiting for the serial thread.
            mRunning.add(request);
        }
        (request.workSerial() ? mSerial : mParallel).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // run only posts the main-thread callback, so the request may leave mRunning
                    // before its listener is called.
                    request.run();
                } finally {
                    synchronized (mRunning) {
                        // After cancelAllRequest the list is already empty, and this removes
                        // nothing.
                        mRunning.remove(request);
                    }
                }
            }
        });
        return request;
    }

    @Override
    public void cancelAllRequest() {
        synchronized (mRunning) {
            for (TMRequest request : mRunning) {
                // A cancelled request that has not started still reaches run, but it skips every
                // try and calls no listener. A request in the middle of a transfer has its
                // connection dropped.
                request.cancelRequest();
            }
            // Cleared here rather than waiting for each worker's removal, so the list afterwards
            // holds only requests started after this call.
            mRunning.clear();
        }
    }

    /** Messages whose sending was cut off are queued, so that the next start sends them again. */
    @Override
    public void backup() {
        // Only the SMS store changes: rows of type 4 become type 6, which retryAllMessageOnStart
        // picks up.
        TMRequestRetrier.queueUnsent();
    }

    public TMRequest TMGetUserDetails(Context context, ITMRequest listener) {
        return start(new TMGetUserDetails(context, listener, this), url("GetUserDetails"));
    }

    public TMRequest getUserUpdatesRequest(Context context, ITMRequest listener) {
        return start(new TMGetUserUpdatesRequest(context, listener, this), url("GetUserUpdates"));
    }

    public TMRequest ensureIPRequest(Context context, ITMRequest listener) {
        return start(new TMEnsureIPRequest(context, listener, this), url("EnsureIP"));
    }

    public TMRequest getAllgroups(Context context, ITMRequest listener) {
        return start(new TMGetAllGroupsRequest(context, listener, this), url("GetAllGroups"));
    }

    public TMRequest getGroupOp(Context context, ITMRequest listener) {
        return start(new TMGetGroupOperationsRequest(context, listener, this), url("GetGroupOperations"));
    }

    public TMRequest getInboxRequest(Context context, ITMRequest listener) {
        return start(new TMGetInboxRequest(context, listener, this), url("GetInbox"));
    }

    public TMRequest getUpdateFolderRequest(Context context, ITMRequest listener) {
        return start(new TMGetFolderUpdateRequest(context, listener, this), url("GetFolderUpdate"));
    }

    public TMRequest updateMessageOperationRequest(Context context, ITMRequest listener, HashSet<Long> serverIds) {
        return start(new TMUpdateMessageOperationRequest(context, listener, this, serverIds), url("UpdateMessageOperation"));
    }

    /** New tokens from the OAuth server for the stored refresh token. */
    public TMRequest refreshTokenRequest(Context context, ITMRequest listener) {
        TMRefreshTokenRequest request = new TMRefreshTokenRequest(context, listener, this);
        // No url has been set yet, so the address comes from the request's own buildUrl.
        return start(request, request.buildUrl(null, null));
    }

    /** Signs in at the OAuth server; the listener gets the access and refresh tokens. */
    public TMRequest getTokenRequest(Context context, ITMRequest listener, String userName, String password) {
        TMgetTokenRequest request = new TMgetTokenRequest(context, listener, this);
        // Works like refreshTokenRequest, except that buildUrl receives the user name and
        // password.
        return start(request, request.buildUrl(userName, password));
    }

    /** A new group: details "subject", "groupMembers" ("n1;n2;...") and, optionally, "groupImage" and "imageByte". */
    public TMRequest createGroupRequest(Context context, ITMRequest listener, Map<String, Object> details) {
        TMCreateGroupRequset request = new TMCreateGroupRequset(context, listener, this);
        // The details are stored before start, so preExecute, which runs inside start, already
        // sees them.
        request._messageData = details;
        return start(request, url("CreateGroup"));
    }

    /** One operation on the group: a member one on these contacts, or exit or delete with none. */
    public TMRequest getUpdateGroupRequest(Context context, ITMRequest listener, List<Contact> contacts, long groupId, String operation) {
        return start(new TMUpdateGroupRequest(context, listener, this, contacts, groupId, operation), url("UpdateGroup"));
    }

    /** The group's new name or picture (SetNameGroupOperation / SetImageGroupOperation to the value). */
    public TMRequest getUpdateGroupRequest(Context context, ITMRequest listener, Map<String, String> changes, long groupId) {
        return start(new TMUpdateGroupRequest(context, listener, this, changes, groupId), url("UpdateGroup"));
    }

    public TMRequest getGroupImageRequest(Context context, ITMRequest listener, NewGroupObj group) {
        return start(new TMGetGroupImageRequest(context, listener, this, group), url("GetGroupImage"));
    }

    public TMRequest getAddressBookOperationsRequest(Context context, ITMRequest listener) {
        return start(new TMgetAddressBookOperations(context, listener, this), url("GetAddressBookOperations"));
    }

    public TMRequest getSiblingsRequest(Context context, ITMRequest listener) {
        return start(new TMGetSiblingsRequest(context, listener, this), url("GetSiblings"));
    }

    public TMRequest sendMessageRequest(Context context, ITMRequest listener, Uri messageUri) {
        return start(new TMSendMessageRequest(context, listener, this, messageUri), url("SendMessage"));
    }

    /** Downloads the attachment of the received multimedia message (from <base>/<its path>). */
    public TMRequest downloadMultimediaRequest(Context context, ITMRequest listener, Uri messageUri) {
        TMDownloadMultimediaRequest request = new TMDownloadMultimediaRequest(context, listener, this, messageUri);
        // initialize runs before start, and start gets a null url, so this request keeps the
        // address it set for itself.
        request.initialize();
        return start(request, null);
    }
}
