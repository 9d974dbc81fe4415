/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement (stubs/, see README): hands on to
 * android.database.sqlite.SQLiteStatement. Like SQLCipher's, bindString throws on a null value.
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void execute() {
        statement.execute();
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void close() {
        statement.close();
    }
}
