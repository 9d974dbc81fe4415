/*
 * Drives the app from launch through sign-in to the main screen against a local `StandInServer`,
 * writing PNG screenshots along the way. `open` turns an Intent that a screen started into a
 * created, started and resumed Activity. `save` renders an Activity's window to a file. The
 * server's base URL is written into preferences before `TestSupport.restart`, so the rebuilt
 * singletons and `onCreate` see it.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start command (README): the host's part of starting the app here. It starts the server
 * stand-in, points the app at it through its base_url and base_oauth_url preferences, starts the
 * Application and opens the launcher, which leads a new user to sign in (saved as target/sign-in.png);
 * signed in as alice, the main screen follows (saved as target/start.png).
 */
public class StartApp extends AppTest {

    /**
     * Resolves the target class by name from the Intent's component, so it serves whichever screen
     * the previous one started. A null Intent, meaning no screen was started, fails at
     * `getComponent`.
     */
    private static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Runs the pending main-looper messages so that work posted during setup finishes before
        // the caller inspects or draws the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void save(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view as setup laid it out. The test's NATIVE graphics mode is what
        // lets the draw below render pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory, so `target/` must already exist; `FileOutputStream`
        // does not create directories.
        File out = new File("target/" + name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect. A false answer from
            // `compress` fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("screenshot " + out.getAbsolutePath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            // The API base and the OAuth base both point at the same server.
            PrefManager.setStringPref(app, R.string.base_url, server.baseUrl());
            PrefManager.setStringPref(app, R.string.base_oauth_url, server.baseUrl());
            // The restart comes after both preferences are written, so the singletons are rebuilt
            // and `onCreate` runs with the new URLs already in place.
            TestSupport.restart(app);
            System.out.println("server " + server.baseUrl());

            // a new user: the launcher leads on to sign in
            Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            Activity signIn = open(shadowOf(launcher).getNextStartedActivity());
            save(signIn, "sign-in.png");

            // signed in as a user of the stand-in, through the welcome screen to the main screen
            ((EditText) signIn.findViewById(R.id.sign_in_user_name)).setText("alice");
            ((EditText) signIn.findViewById(R.id.sign_in_password)).setText("alice-pw");
            signIn.findViewById(R.id.sign_in_button).performClick();
            // The sign-in screen finishing is the signal that sign-in went through. `idleUntil`
            // runs the main looper for up to 10 seconds while waiting for it.
            assertTrue(TestSupport.idleUntil(signIn::isFinishing));
            Activity welcome = open(shadowOf(signIn).getNextStartedActivity());
            welcome.findViewById(R.id.congratulation_continue).performClick();
            // The welcome screen's continue button starts the main screen, which is opened and
            // then saved.
            save(open(shadowOf(welcome).getNextStartedActivity()), "start.png");
        } finally {
            // Stopped in `finally`, so a failed assertion does not leave the server running into
            // later tests.
            server.stop();
        }
    }
}
