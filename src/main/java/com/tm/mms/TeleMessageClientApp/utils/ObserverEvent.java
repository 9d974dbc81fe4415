package com.tm.mms.TeleMessageClientApp.utils;

/**
 * Posted on EventBus when the message store changed, so that open screens reload.
 */
public class ObserverEvent {
}
