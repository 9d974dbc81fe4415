package com.tm.mms.TeleMessageClientApp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test-only: what a new process would give the app. Robolectric makes a new Application for each
 * test but keeps static state, so the app's singletons and caches (which hold the previous test's
 * Application) are forgotten here, and WorkManager's too.
 */
public final class TestSupport {
    private static final String[] STATIC_STATE = {
            "data.database.TMDatabaseHelper", "data.database.TMMsgDatabaseHelper", "data.database.TMNonSecureDatabaseHelper",
            "server.settings.ServerSettings", "server.comunication.ServerTimeManager", "server.network.SiblingRequestManager",
            "utils.CommonUtils", "utils.ContactInfoCache", "utils.DraftCache", "utils.DownloadManager", "utils.ServerContactsCache",
            "ui.TmContacts", "data.Contact", "data.Conversation", "data.ThreadsStorage",
            "server.comunication.TaskHandlerManager", "server.comunication.CommunicateWithServerHandleManager"};

    private TestSupport() {
    }

    /** Forgets the app's singletons (closing the databases) and empties its static caches. */
    public static void resetSingletons() throws Exception {
        for (String name : STATIC_STATE) {
            Class<?> type = Class.forName("com.tm.mms.TeleMessageClientApp." + name);
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (field.getName().equals("_instance") || field.getName().equals("instance") || field.getName().equals("sContacts")) {
                    if (value instanceof net.sqlcipher.database.SQLiteOpenHelper) {
                        ((net.sqlcipher.database.SQLiteOpenHelper) value).close();
                    } else if (value instanceof android.database.sqlite.SQLiteOpenHelper) {
                        ((android.database.sqlite.SQLiteOpenHelper) value).close();
                    }
                    field.set(null, null);
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                }
            }
        }
    }

    /**
     * Forgets WorkManager's instance (and androidx.startup's), so that the next test's Application
     * sets it up again, and JobIntentService's job queues, which hold the previous Application.
     */
    public static void resetWorkManager() throws Exception {
        Field queues = android.support.v4.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        queues.setAccessible(true);
        ((Map<?, ?>) queues.get(null)).clear();
        Field startup = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
        WorkManagerImpl current = WorkManagerImpl.getInstance();
        if (current != null) {
            current.getWorkDatabase().close();
        }
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Starts the app again in the same install, as a new process would. */
    public static void restart(TeleMessageApp app) throws Exception {
        resetSingletons();
        app.onCreate();
    }

    /** Runs the main looper until the condition holds (10 s at most); the answer is whether it did. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
