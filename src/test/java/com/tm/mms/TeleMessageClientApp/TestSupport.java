/*
 * Static helpers that give tests the state a new process would have, wait on the main looper, and
 * drive the app the way the device would. AppTest calls `resetSingletons` and `resetWorkManager`
 * after every test, and `restart` pairs `resetSingletons` with a second `onCreate`. Robolectric
 * records started services and job work without running them, so `signIn`, `runServerSync` and
 * `runEnqueuedWork` push screens, `CommunicateWithServerService` starts and JobIntentService work
 * forward by hand. `idleUntil` is the wait loop they share.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.work.impl.WorkManagerImpl;

import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.ui.CongratulationActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.ui.SignInActivity;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
    /**
     * Class names relative to the app's package. Every static field of each listed class is
     * visited, so adding a name here is all it takes for that class to be reset.
     */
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
            // A name that no longer resolves makes `Class.forName` throw, which fails the reset
            // and so the test's teardown.
            Class<?> type = Class.forName("com.tm.mms.TeleMessageClientApp." + name);
            // `getDeclaredFields` returns only the class's own fields; static fields inherited
            // from a superclass are not visited.
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Makes private static fields readable and writable. A static final field can
                // still be read here, but `field.set` on it throws `IllegalAccessException`.
                field.setAccessible(true);
                Object value = field.get(null);
                // Only fields named `_instance`, `instance` or `sContacts` are treated as
                // singletons and set to null. A database helper held there is closed first, so its
                // open database does not carry over into the next test. Other static maps and
                // collections are emptied in place.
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
        // These static fields live outside the listed classes, so they are set back to 0 by hand;
        // otherwise their values would carry from one test into the next.
        ActivityHelperBase._lastUserUpdateCheck = 0;
        ActivityHelperBase._lastRestartCheck = 0;
        // Drops job work queued in this test, so `runEnqueuedWork` in the next test never runs
        // Intents aimed at the old Application.
        ShadowWorkJobScheduler.WORK.clear();
    }

    /**
     * Forgets WorkManager's instance (and androidx.startup's), so that the next test's Application
     * sets it up again, and JobIntentService's job queues, which hold the previous Application.
     */
    public static void resetWorkManager() throws Exception {
        // The field is private and is read by reflection. The map is cleared in place rather than
        // replaced.
        Field queues = android.support.v4.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        queues.setAccessible(true);
        ((Map<?, ?>) queues.get(null)).clear();
        // AppInitializer's singleton remembers which initializers it already ran. Nulling it lets
        // the next `InitializationProvider` run WorkManager's initializer again.
        Field startup = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
        // Closed before the instance fields are nulled, because afterwards `getInstance` can no
        // longer reach the database. The instance is null when nothing set WorkManager up.
        WorkManagerImpl current = WorkManagerImpl.getInstance();
        if (current != null) {
            current.getWorkDatabase().close();
        }
        // Both statics that can hold a WorkManagerImpl are nulled, so the next Application
        // initializes a new one.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Starts the app again in the same install, as a new process would. */
    public static void restart(TeleMessageApp app) throws Exception {
        // WorkManager is not reset here, so the instance from the first `onCreate` is kept across
        // the restart; only the app's own singletons are rebuilt.
        resetSingletons();
        app.onCreate();
    }

    /** How many rows the store has at the Uri that match where, read as the app reads it. */
    public static int count(Context context, String uri, String where) {
        // Reads through `SqliteWrapper` as the app does, with `where` as a raw selection and no
        // arguments. try-with-resources skips `close` on null, so a null cursor fails at
        // `getCount` with a NullPointerException.
        try (Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Uri.parse(uri), null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Runs the main looper until the condition holds (10 s at most); the answer is whether it did. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, because the condition may wait on background threads
        // that idling the looper does not advance. For example, a condition that becomes true on
        // the third round returns after about 20 ms of sleeps.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Idling comes before each check, so main-thread callbacks posted by background work
            // are delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The short sleep gives background threads time between rounds.
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Signs the user in as a new user does: the launcher leads to the sign-in screen, then the
     * welcome screen leads to the main screen, which is opened (created and resumed).
     */
    public static ActivityController<MainActivity> signIn(String userName, String password) throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's next started Intent is used to build the sign-in screen, so that Intent's
        // extras reach it as they would on the device.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((EditText) signIn.findViewById(R.id.sign_in_user_name)).setText(userName);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        // A finishing screen is taken as success. On timeout, the AssertionError names the step
        // that failed.
        if (!idleUntil(signIn::isFinishing)) {
            throw new AssertionError("not signed in");
        }
        Activity welcome = Robolectric.buildActivity(CongratulationActivity.class, shadowOf(signIn).getNextStartedActivity()).setup().get();
        welcome.findViewById(R.id.congratulation_continue).performClick();
        // `setup()` is returned without `get()`, so the caller keeps the controller and can drive
        // the main screen's later lifecycle.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
    }

    /** Runs the server sync the screens started, in one service as the device does, until it stops. */
    public static void runServerSync(Application app) throws Exception {
        // One service instance, created once, receives every start, as repeated `startService`
        // calls reach an already running service.
        ServiceController<CommunicateWithServerService> service = Robolectric.buildService(CommunicateWithServerService.class).create();
        int startId = 0;
        // Drains the Application's queue of started-service Intents. Intents for other services
        // are taken off the queue and dropped. Start ids count 1, 2, 3 in arrival order.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (CommunicateWithServerService.class.getName().equals(next.getComponent().getClassName())) {
                service.get().onStartCommand(next, 0, ++startId);
            }
        }
        // The run ends when the service calls `stopSelf`; the main looper is idled for up to 10
        // seconds while its work finishes.
        if (!idleUntil(() -> shadowOf(service.get()).isStoppedBySelf())) {
            throw new AssertionError("the server sync did not end");
        }
        // `destroy` runs `onDestroy`, so no live service is left behind.
        service.destroy();
    }

    /** Runs the JobIntentService work enqueued so far, and what it enqueues, as the device's JobScheduler does. */
    public static void runEnqueuedWork(Application app) throws Exception {
        // `onHandleWork` is declared on JobIntentService, so invoking this one Method dispatches
        // to each subclass's override.
        Method handle = android.support.v4.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        // Loops until the list is empty, so work that `onHandleWork` enqueues also runs. For
        // example, if A enqueues B, A is removed and run, B is added, and the next round runs B.
        while (!ShadowWorkJobScheduler.WORK.isEmpty()) {
            Intent work = ShadowWorkJobScheduler.WORK.remove(0);
            // The Intent's component names the service class. A fresh instance is created for each
            // item, and a component that is not a Service fails at `asSubclass`.
            Class<? extends android.app.Service> type = Class.forName(work.getComponent().getClassName()).asSubclass(android.app.Service.class);
            // Only `create()` runs before the work, not `onStartCommand`. Exceptions from
            // `onHandleWork` arrive wrapped in `InvocationTargetException`.
            handle.invoke(Robolectric.buildService(type).create().get(), work);
        }
    }
}
