/*
 * Background service that feeds the sync runner. Each start queues its operation in
 * TaskHandlerManager, which persists it, and then asks CommunicateWithServerHandleManager for the
 * next job. The service registers itself as the manager's callback when created and unregisters
 * the event bus when destroyed. The callbacks decide how it stops: a plain finish keeps the
 * runner's state, while a failed request or a refused user also resets it.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tm.mms.TeleMessageClientApp.data.Log;

import java.util.ArrayList;

/**
 * Runs the server sync: queues the operation the start asks for ("operation", with "long_array"
 * for the message ids of a message operation update), then has CommunicateWithServerHandleManager
 * take the queued jobs one at a time; the service stops when both queues are empty, or when the
 * server refuses the user.
 */
public class CommunicateWithServerService extends Service
        implements CommunicateWithServerHandleManager.CommunicateWithServerHandleManagerCallBack {
    private static final String TAG = "CommunicateWithServerService";

    /**
     * UNKNOWN is what an empty operation queue returns, not an operation to queue.
     */
    public enum serverOperation {
        GET_USER_UPDATES, ENSURE_IP, GET_ALL_GROUPS, GET_GROUP_OPERATION_UPDATE, GET_INBOX, GET_FOLDER_UPDATE,
        UPDATE_MESSAGE_OPERATION, UNKNOWN
    }

    /** Starts the sync with the operation queued. */
    public static void startService(Context context, serverOperation operation) {
        // With no id array, the start carries only the operation name.
        startService(context, operation, null);
    }

    /** Starts the sync with the operation queued, on these messages (server ids) for a message operation update. */
    public static void startService(Context context, serverOperation operation, long[] serverIds) {
        Intent intent = new Intent(context, CommunicateWithServerService.class);
        // The enum's name is sent and read back with valueOf in onStartCommand, so renaming a
        // constant breaks intents already queued by the system.
        intent.putExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_NAME, operation.name());
        if (serverIds != null) {
            // Only added when given, so onStartCommand reads null for every other start.
            intent.putExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_ARRAY, serverIds);
        }
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The callback and event registration are set once per service instance, before any start
        // command arrives.
        CommunicateWithServerHandleManager manager = CommunicateWithServerHandleManager.getInstance();
        manager.setCommunicateWithServerHandleManagerCallBack(this);
        manager.registerEventBus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent or an operation still calls handleJob below, so work queued
        // earlier still runs.
        if (intent != null) {
            String operation = intent.getStringExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_NAME);
            if (operation != null) {
                serverOperation op = serverOperation.valueOf(operation);
                long[] ids = intent.getLongArrayExtra(CommunicateWithServerHandleManager.OPERATION_INTENT_EXTRA_ARRAY);
                // The ids are queued before the operation, so they are waiting when the runner
                // takes UPDATE_MESSAGE_OPERATION.
                if (op == serverOperation.UPDATE_MESSAGE_OPERATION && ids != null) {
                    ArrayList<Integer> extraIds = new ArrayList<>();
                    for (long id : ids) {
                        // Each server id is narrowed to int, because the id queue stores Integer
                        // values.
                        extraIds.add((int) id);
                    }
                    TaskHandlerManager.getInstance(this).addExtraIds(extraIds);
                }
                // An operation already waiting is not queued again, but its new ids were still
                // added above and are handled together.
                TaskHandlerManager.getInstance(this).addOperation(this, op);
            }
        }
        // Called on every start, whether or not it queued anything.
        CommunicateWithServerHandleManager.getInstance().handleJob();
        // The system does not recreate the service after killing it. Queued work stays in
        // preferences until the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered before the service goes away, so events posted later do not reach a dead
        // service.
        CommunicateWithServerHandleManager.getInstance().unregisterEventBus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A request could not even be made: stop, forgetting what was running. */
    @Override
    public void tryStopService() {
        Log.d(TAG, "tryStopService");
        // The runner's state is reset before stopping, so the next start begins afresh rather than
        // waiting on the failed job.
        CommunicateWithServerHandleManager.getInstance().resetRun();
        stopSelf();
    }

    @Override
    public void onFinishService() {
        Log.d(TAG, "onFinishService");
        // Stops without resetting the runner, since it finished normally.
        stopSelf();
    }

    /** The server refused the user: no more jobs now. */
    @Override
    public void handleTryStop() {
        Log.d(TAG, "handleTryStop");
        CommunicateWithServerHandleManager.getInstance().resetRun();
        stopSelf();
    }
}
