package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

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
 * Application, opens the launcher (or the screen it leads on to) and saves what it shows as target/start.png.
 */
public class StartApp extends AppTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            PrefManager.setStringPref(app, R.string.base_url, server.baseUrl());
            PrefManager.setStringPref(app, R.string.base_oauth_url, server.baseUrl());
            TestSupport.restart(app);

            Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the launcher sends a user who is not signed in on to sign in
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next != null) {
                launcher = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idle();
            View screen = launcher.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File out = new File("target/start.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
            }
            System.out.println("server " + server.baseUrl() + ", screenshot " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
