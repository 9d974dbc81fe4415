package com.tm.mms.TeleMessageClientApp.utils;

/**
 * Posted on EventBus to stop whatever audio is playing.
 */
public class MediaEvent {
}
