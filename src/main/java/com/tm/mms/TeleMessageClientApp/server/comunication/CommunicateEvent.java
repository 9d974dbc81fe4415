package com.tm.mms.TeleMessageClientApp.server.comunication;

/**
 * Posted on EventBus to make the sync runner take its next job.
 */
public class CommunicateEvent {
}
