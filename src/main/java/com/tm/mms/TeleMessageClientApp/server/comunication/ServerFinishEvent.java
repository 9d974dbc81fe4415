package com.tm.mms.TeleMessageClientApp.server.comunication;

/**
 * Posted on EventBus when the sync runner has no operation or command left.
 */
public class ServerFinishEvent {
}
