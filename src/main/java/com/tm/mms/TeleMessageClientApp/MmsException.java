/*
 * A checked exception for a message or attachment that failed; the second constructor keeps the
 * underlying cause for the stack trace.
 */
package com.tm.mms.TeleMessageClientApp;

/**
 * A message or its attachment could not be read or made.
 */
public class MmsException extends Exception {
    public MmsException(String message) {
        super(message);
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
