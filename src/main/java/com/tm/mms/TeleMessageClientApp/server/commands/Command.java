/*
 * Base for server-issued commands. Each subclass implements execute, and callers use run, which
 * does the work and then posts CommunicateEvent so the sync runner continues. The enum maps
 * between the id used in the persisted command queue and the id the server sends.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * A command the server gives the app (APP_COMMANDS of the user updates). run does it and then lets
 * the sync runner take its next job.
 */
public abstract class Command {
    /**
     * The context given to the constructor, used by subclasses in execute.
     */
    protected final Context mContext;

    /** The commands: an internal id (the queue's) and the server's id. */
    public enum commandServerID {
        /**
         * NONE uses server id -1, so a real server id never resolves to it, while internal id 0
         * resolves to NONE.
         */
        NONE(0, -1), DELETE_MESSAGES(1, 1), RESET_PIN(2, 2), CLAIM_USER(3, 3), CLAIM_SECURE_USER(4, 4), CHANGE_TYPE(5, 5);

        private final int id;
        private final int serverId;

        commandServerID(int id, int serverId) {
            this.id = id;
            this.serverId = serverId;
        }

        public int getID() {
            return id;
        }

        /**
         * Never returns null: an unknown internal id gives NONE, the same as an empty queue.
         */
        public static commandServerID getCommandByID(int id) {
            for (commandServerID command : values()) {
                if (command.id == id) {
                    return command;
                }
            }
            return NONE;
        }

        /** The command with the server's id, or null. */
        public static commandServerID getCommandByServerID(int serverId) {
            // Unlike getCommandByID, an unknown server id gives null, so callers must check for it
            // before queuing.
            for (commandServerID command : values()) {
                if (command.serverId == serverId) {
                    return command;
                }
            }
            return null;
        }
    }

    protected Command(Context context) {
        mContext = context;
    }

    public void run() {
        // The work comes first, so the runner is woken only after the command has finished. If
        // execute throws, no event is posted.
        execute();
        EventBus.getDefault().post(new CommunicateEvent());
    }

    protected abstract void execute();
}
