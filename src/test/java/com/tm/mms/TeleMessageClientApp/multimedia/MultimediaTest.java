/*
 * Exercises the media paths under Robolectric. showMultiMedia called from a host activity must
 * start the Viewer activity. The viewer stays open for a readable image and finishes itself for
 * one it cannot read. The audio test drives the TmAudioMediaPlayer singleton with a row that
 * records states: taps switch between playing and paused, a MediaEvent posted on the EventBus
 * stops the current playback, and free() unregisters the player from the bus.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tm.mms.TeleMessageClientApp.AppTest;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.ui.Viewer;
import com.tm.mms.TeleMessageClientApp.utils.MediaEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MultimediaTest extends AppTest {

    @Test
    public void anImageOpensInTheViewer() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MessageUtils.showMultiMedia(host, Uri.parse("content://mms/part/5"), "image/png");
        // The intent the helper started is read from the host's shadow, and its component must
        // name Viewer.
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Viewer.class.getName(), view.getComponent().getClassName());
        Viewer viewer = Robolectric.buildActivity(Viewer.class, view).setup().get();
        assertFalse(viewer.isFinishing());

        // a picture that can't be read closes the viewer
        MessageUtils.showMultiMedia(host, Uri.parse("content://mms/part/6"), "image/bmp");
        viewer = Robolectric.buildActivity(Viewer.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void oneAudioPlaysAtATimeAndAReleasedPlayerHearsNoMore() throws Exception {
        Uri first = Uri.parse("file:///audio/first.amr");
        // The data source is registered as 5000 ms of media with a 100 ms prepare delay, so
        // preparation only completes once the main looper is advanced.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, first), new ShadowMediaPlayer.MediaInfo(5000, 100));
        final List<TmAudioMediaPlayer.MP_STATE> states = new ArrayList<>();
        // Logs each state the player pushes to the row. resetView is logged as STOPPED, so the
        // later check sees a stop whether it comes through setButtonState or through resetView.
        IMediaPlayer row = new IMediaPlayer() {
            @Override
            public void setButtonState(TmAudioMediaPlayer.MP_STATE state) {
                states.add(state);
            }

            @Override
            public void resetView() {
                states.add(TmAudioMediaPlayer.MP_STATE.STOPPED);
            }

            @Override
            public int getProgressPosition() {
                return 0;
            }

            @Override
            public void updateView(int remainingMs) {
            }

            @Override
            public void updateSeekBar(int positionMs) {
            }
        };
        TmAudioMediaPlayer player = TmAudioMediaPlayer.getInstance();
        // a wrong call in the player's state throws, as on a device
        Shadow.<ShadowMediaPlayer>extract(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.PlayOrPause(first, row, 1, true);
        // a second tap while it is still preparing
        player.PlayOrPause(first, row, 1, true);
        // Advancing by 100 ms covers the prepare delay. After that the two taps must leave the
        // player PLAYING rather than toggled back off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(TmAudioMediaPlayer.MP_STATE.PLAYING, player.getState());
        player.PlayOrPause(first, row, 1, true);
        assertEquals(TmAudioMediaPlayer.MP_STATE.PAUSED, player.getState());

        // another row's play stops this one
        player.PlayOrPause(first, row, 1, true);
        EventBus.getDefault().post(new MediaEvent());
        // The stop can arrive after post returns, so the test idles until the row has recorded
        // STOPPED.
        assertTrue(TestSupport.idleUntil(() -> states.contains(TmAudioMediaPlayer.MP_STATE.STOPPED)));

        // free must take the singleton off the EventBus, so later events no longer reach the
        // released player.
        TmAudioMediaPlayer.free();
        assertFalse(EventBus.getDefault().isRegistered(player));
    }
}
