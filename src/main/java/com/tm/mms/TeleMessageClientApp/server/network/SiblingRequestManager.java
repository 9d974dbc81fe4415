/*
 * Runs the directory sync as a chain of requests, one at a time. mRequest holds the request in
 * flight, and each answer either starts the next page of the same kind or ends the chain. Calls
 * may come from any thread into synchronized methods, while the callbacks arrive on the main
 * thread. Every end, whether success, failure or stopSibling, goes through finish, which frees
 * mRequest and posts a JobEvent. Only a successful end also announces the sync and queues the
 * contact merge.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.contacts.MergeWorker;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.JobEvent;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSiblingsRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMgetAddressBookOperations;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import org.greenrobot.eventbus.EventBus;

/**
 * The full sync of the company directory ("siblings"): at most once a day (by the server time the
 * last sync started), page after page until a page comes back short; in between, the changes since
 * the last sync (address-book operations). Its end clears the paging
 * marker, so that the next sync starts over, announces com.tm.mms.SYNC_SIBLING_COMPLETE and posts a
 * JobEvent.
 */
public class SiblingRequestManager implements ITMRequest {
    private static final String TAG = "SiblingRequestManager";
    public static final String SYNC_SIBLING_COMPLETE = "com.tm.mms.SYNC_SIBLING_COMPLETE";
    public static final String MERGE_WORK = "merge_contacts";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long SIBLING_INTERVAL = 24 * 60 * 60 * 1000L;
    /** Whether the sync brings the distribution lists too. */
    public static boolean includeGroups = FlavorConfig.instance().getSiblingDefault();

    private static SiblingRequestManager _instance;
    private final Context mContext;
    private TMRequest mRequest;

    private SiblingRequestManager(Context context) {
        // The application context is kept, so the singleton holds on to no Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized SiblingRequestManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new SiblingRequestManager(context);
        }
        return _instance;
    }

    public synchronized void executeGetSiblingRequestIfNeeded(boolean force) {
        // A chain that is already running is left alone, whether or not the sync is forced.
        if (mRequest != null) {
            return;
        }
        long last = PrefManager.getLongPref(mContext, R.string.pref_last_sibling_update, 0);
        // With last at 0, as after resetSiblingTime, the difference is the whole server time, so a
        // full sync runs. With last one hour back, 3,600,000 < 86,400,000, so only the changes are
        // fetched.
        if (!force && ServerTimeManager.get(mContext).getAsyncServerTime() - last < SIBLING_INTERVAL) {
            // within the day, only what changed since the last sync (whose marker the full sync left)
            if (!TextUtils.isEmpty(PrefManager.getStringPref(mContext, R.string.get_address_book_op_marker, ""))) {
                mRequest = TMNetworkManager.getInstance().getAddressBookOperationsRequest(mContext, this);
            }
            // With no marker nothing starts and mRequest stays null, so the next call checks
            // again.
            return;
        }
        Log.d(TAG, "sibling sync starts");
        mRequest = TMNetworkManager.getInstance().getSiblingsRequest(mContext, this);
    }

    /** Makes the next check start a sync. */
    public void resetSiblingTime() {
        PrefManager.setLongPref(mContext, R.string.pref_last_sibling_update, 0);
    }

    /** Ends the sync that is running. */
    public synchronized void stopSibling() {
        if (mRequest != null) {
            // A cancelled request never calls its listener, so this finish is the only end the
            // chain gets.
            mRequest.cancelRequest();
            finish(false);
        }
    }

    @Override
    public synchronized void onSuccess(TMRequest request, Object result) {
        // Answers from a request that is no longer the current one are dropped.
        if (request != mRequest) {
            return;
        }
        // A page of batchSize items or more means more may follow, so another request of the same
        // kind starts. A shorter page, or a result that is not an Integer, ends the sync as
        // complete.
        if (result instanceof Integer && (Integer) result >= TMGetSiblingsRequest.batchSize) {
            mRequest = request instanceof TMgetAddressBookOperations
                    ? TMNetworkManager.getInstance().getAddressBookOperationsRequest(mContext, this)
                    : TMNetworkManager.getInstance().getSiblingsRequest(mContext, this);
        } else {
            finish(true);
        }
    }

    @Override
    public synchronized void onFailure(TMRequest request, Object error) {
        if (request == mRequest) {
            Log.e(TAG, "sibling sync failed: " + error);
            finish(false);
        }
    }

    private void finish(boolean complete) {
        // Cleared first, so that any call made after this can start a new chain.
        mRequest = null;
        if (complete) {
            PrefManager.setStringPref(mContext, R.string.get_sync_op_marker, "");
            mContext.sendBroadcast(new Intent(SYNC_SIBLING_COMPLETE));
            // the company contacts changed: merge them with the device's again
            WorkManager.getInstance(mContext).enqueueUniqueWork(MERGE_WORK, ExistingWorkPolicy.REPLACE,
                    new OneTimeWorkRequest.Builder(MergeWorker.class).build());
        }
        // Posted on every end, complete or not.
        EventBus.getDefault().post(new JobEvent());
    }
}
