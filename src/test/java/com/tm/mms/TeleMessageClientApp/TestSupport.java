package com.tm.mms.TeleMessageClientApp;

import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMNonSecureDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerSettings;

import java.lang.reflect.Field;

/** Test-only: forgets the app's singletons, which hold the previous test's Application. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{TMDatabaseHelper.class, TMMsgDatabaseHelper.class,
                TMNonSecureDatabaseHelper.class, ServerSettings.class}) {
            Field field = type.getDeclaredField("_instance");
            field.setAccessible(true);
            Object instance = field.get(null);
            if (instance instanceof net.sqlcipher.database.SQLiteOpenHelper) {
                ((net.sqlcipher.database.SQLiteOpenHelper) instance).close();
            } else if (instance instanceof android.database.sqlite.SQLiteOpenHelper) {
                ((android.database.sqlite.SQLiteOpenHelper) instance).close();
            }
            field.set(null, null);
        }
    }
}
