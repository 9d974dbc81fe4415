/*
 * Stand-in for SQLCipher 3.x's net.sqlcipher.database.SQLiteConstraintException (stubs/, see README).
 */
package net.sqlcipher.database;

/**
 * Extends RuntimeException directly, skipping SQLCipher's SQLiteException parent.
 */
public class SQLiteConstraintException extends RuntimeException {
    public SQLiteConstraintException(String message) {
        super(message);
    }
}
