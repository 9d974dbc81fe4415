package com.tm.mms.TeleMessageClientApp.server.comunication;

/**
 * Posted on EventBus when a background sync job has ended.
 */
public class JobEvent {
}
