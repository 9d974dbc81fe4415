/*
 * Three FIFO queues stored as comma-joined strings in a private preferences file. Every method
 * reads the list, changes it and writes it back under the instance lock, so the queues survive the
 * service or the process dying. Operations are kept once each, while commands and ids keep
 * duplicates. Taking an item removes and stores it before returning, so a job that fails afterward
 * is not run again.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.server.commands.Command;

import java.util.ArrayList;

/**
 * The sync runner's queues, kept across restarts: the server operations to run (each once, in the
 * order asked), the commands the server gave, and the message ids of the pending message
 * operation update.
 */
public class TaskHandlerManager {
    private static final String FILE = "task_handler";
    private static final String OPERATIONS = "operations";
    private static final String COMMANDS = "commands";
    private static final String EXTRA_IDS = "extra_ids";
    private static TaskHandlerManager _instance;
    /**
     * The single store for all three queues; nothing is cached in memory.
     */
    private final SharedPreferences mPrefs;

    private TaskHandlerManager(Context context) {
        mPrefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static synchronized TaskHandlerManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new TaskHandlerManager(context.getApplicationContext());
        }
        return _instance;
    }

    /**
     * A missing or empty value gives an empty list, not [""]. "GET_INBOX,ENSURE_IP" gives two
     * items in that order.
     */
    private ArrayList<String> list(String key) {
        ArrayList<String> items = new ArrayList<>();
        String stored = mPrefs.getString(key, "");
        if (!TextUtils.isEmpty(stored)) {
            for (String item : stored.split(",")) {
                items.add(item);
            }
        }
        return items;
    }

    private void store(String key, ArrayList<String> items) {
        // commit is synchronous, so the change is saved before the caller goes on. An empty list
        // is stored as "", which list reads back as empty.
        mPrefs.edit().putString(key, TextUtils.join(",", items)).commit();
    }

    /** Queues the operation, unless it is queued already. */
    public synchronized void addOperation(Context context, CommunicateWithServerService.serverOperation operation) {
        ArrayList<String> operations = list(OPERATIONS);
        // Asking for GET_INBOX twice while it waits leaves one entry in its first position.
        if (!operations.contains(operation.name())) {
            operations.add(operation.name());
            store(OPERATIONS, operations);
        }
    }

    /** Takes the next operation off the queue; UNKNOWN when there is none. */
    public synchronized CommunicateWithServerService.serverOperation getNextAction(Context context) {
        ArrayList<String> operations = list(OPERATIONS);
        if (operations.isEmpty()) {
            return CommunicateWithServerService.serverOperation.UNKNOWN;
        }
        // Taken from the front and saved before returning, so the same operation is not handed out
        // twice.
        String next = operations.remove(0);
        store(OPERATIONS, operations);
        return CommunicateWithServerService.serverOperation.valueOf(next);
    }

    /** Queues a command by its internal id. */
    public synchronized void addCommand(Context context, int commandId) {
        ArrayList<String> commands = list(COMMANDS);
        // Unlike operations, commands are not de-duplicated, so the same command queued twice runs
        // twice.
        commands.add(String.valueOf(commandId));
        store(COMMANDS, commands);
    }

    /** Takes the next command off the queue; NONE when there is none. */
    public synchronized Command.commandServerID getNextCommand(Context context) {
        ArrayList<String> commands = list(COMMANDS);
        if (commands.isEmpty()) {
            return Command.commandServerID.NONE;
        }
        String next = commands.remove(0);
        store(COMMANDS, commands);
        // An id that matches no command also gives NONE, so a caller sees it the same as an empty
        // queue.
        return Command.commandServerID.getCommandByID(Integer.parseInt(next));
    }

    /** Adds message ids for the next message operation update. */
    public synchronized void addExtraIds(ArrayList<Integer> ids) {
        ArrayList<String> stored = list(EXTRA_IDS);
        for (Integer id : ids) {
            // Ids are appended, duplicates included, to those already waiting from earlier starts.
            stored.add(String.valueOf(id));
        }
        store(EXTRA_IDS, stored);
    }

    /** The message ids of the message operation update, taken off the queue. */
    public synchronized ArrayList<Integer> getExtraIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (String id : list(EXTRA_IDS)) {
            ids.add(Integer.valueOf(id));
        }
        // Reading clears the queue, so ids gathered from several starts come back together in one
        // call, and an immediate second call returns an empty list.
        store(EXTRA_IDS, new ArrayList<String>());
        return ids;
    }
}
