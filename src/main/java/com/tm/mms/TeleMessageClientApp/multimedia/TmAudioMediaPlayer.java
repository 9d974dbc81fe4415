/*
 * Plays one audio attachment at a time through a single lazily created instance that extends the
 * platform MediaPlayer. It remembers the loaded attachment by message id, or by Uri when the id is
 * -1. PlayOrPause drives it: a repeat request toggles pause and resume, while a new attachment
 * stops and resets the player, binds the new view callback and loads asynchronously. The prepared
 * handler then seeks, starts and schedules a timer that pushes remaining time and position to the
 * view every 100 ms. Completion, stopPlay and free release the native player and clear the static
 * reference, and any MediaEvent on the default EventBus stops playback.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.ContentResolver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.MediaEvent;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * TmAudioMediaPlayer is a singleton use to play only one audio at a time according to it's data: Uri
 */
public class TmAudioMediaPlayer extends MediaPlayer {

    /**
     * Null until getInstance runs and again after free.
     */
    private static TmAudioMediaPlayer player;

    /**
     * -1 means no message id is held; identity checks then fall back to attachmentUri.
     */
    private long msgId = -1;

    private Uri attachmentUri = null;
    /**
     * View callback for button state, countdown and seek-bar updates; stop and unRegister clear
     * it.
     */
    private IMediaPlayer iMediaPlayer = null;
    private Timer timer = null;
    private MyTimerTask timerTask;
    private int duration;
    private int savedSec = -1;


    public enum MP_STATE {PLAYING, PAUSED, STOPPED}

    private MP_STATE state = MP_STATE.STOPPED;

    /**
     * The isRegistered guard keeps this instance from being registered with EventBus twice.
     */
    private TmAudioMediaPlayer() {

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Builds a new player on the first call and after each free, so a reference kept from before a
     * free points at a released player.
     */
    public static TmAudioMediaPlayer getInstance() {
        if (player == null) player = new TmAudioMediaPlayer();
        return player;
    }

    /**
     * True whenever an instance exists, including a stopped one that has not been freed.
     */
    public static boolean isHoldMediaPlayer() {
        return player != null ? true : false;
    }

    private void register(IMediaPlayer mediaPlayer) {
        this.iMediaPlayer = mediaPlayer;
    }

    public void unRegister() {
        iMediaPlayer = null;
    }

    public void bind(IMediaPlayer mediaPlayer) {

        register(mediaPlayer);

    }

    private void deleteUri() {
        this.attachmentUri = null;
    }

    /**
     * True only for a playing or paused instance. With a held msgId of 42, (any Uri, 42) gives
     * true and (uri, -1) gives false; when no id is held, Uri equality decides.
     */
    public static boolean isThisViewNeedRegister(Uri attachmentUri, long msgId) {

        boolean ret = false;

        if (player != null && player.state != MP_STATE.STOPPED) {

            if (player.msgId != -1)
                ret = (player.msgId == msgId);
            else
                ret = (player.attachmentUri.equals(attachmentUri));
        }


        return ret;

    }

    /**
     * Ids are compared only when both sides hold one, so a held id of 42 with an argument of -1
     * falls back to Uri equality. With nothing loaded, the result is false.
     */
    public boolean isSameAttachment(Uri attachmentUri, long msgId) {

        boolean ret = false;

        if (this.msgId != -1 && msgId != -1) {

            ret = (this.msgId == msgId);

        } else {
            //when we using the msg id is not sent! use other mechanism to check the identity.
            ret = (this.attachmentUri != null && this.attachmentUri.equals(attachmentUri));
        }

        return ret;
    }

    public void PlayOrPause(Uri attachmentUri, IMediaPlayer mediaPlayer, long msId, boolean localAttachment) {

        if (isSameAttachment(attachmentUri, msId)) {

            if (state == MP_STATE.PAUSED) {
                continuePause();
            } else if (state == MP_STATE.PLAYING)
                pause();

            // still preparing this attachment (a failed load clears it): it starts once prepared
            else if (this.attachmentUri != null)
                return;

            else play(attachmentUri, mediaPlayer, msId, localAttachment);

        } else {
            // stop resets the player to idle, which setDataSource in play requires, and resets the
            // old view before the new callback is bound.
            stop();
            unRegister();
            register(mediaPlayer);
            play(attachmentUri, mediaPlayer, msId, localAttachment);
        }
    }

    @Override
    public void pause() {
        super.pause();
        state = MP_STATE.PAUSED;
        stopTimer();
        if (iMediaPlayer != null) iMediaPlayer.setButtonState(state);

    }


    /**
     * The completion listener and the timer are removed before the native stop. Reset then returns
     * the player to idle, and clearing attachmentUri and msgId stops isSameAttachment from
     * matching.
     */
    @Override
    public void stop() {
        this.setOnCompletionListener(null);
        stopTimer();
        super.stop();
        reset();
        state = MP_STATE.STOPPED;
        attachmentUri = null;
        msgId = -1;
        if (iMediaPlayer != null) {
            iMediaPlayer.resetView();
            unRegister();
        }
    }

    /**
     * Method for stop current played music
     */
    public void stopPlay() {

        // Unlike stop alone, this also releases the native player through free.
        stop();
        unRegister();
        free();

    }


    /**
     * Start playing the music and register all the listener
     */
    public void play(Uri attachmentUri, IMediaPlayer mediaPlayer, long msgId, boolean localAttachment) {

        if (attachmentUri == null) return;

        setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Listeners are installed before prepareAsync, because the load reports back only through
        // them.
        setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = getDuration();
                // Starts from the view's recorded progress, so a seek bar moved before playback
                // sets the start point.
                seekTo(iMediaPlayer.getProgressPosition());
                start();
                timer = new Timer();
                timerTask = new MyTimerTask();
                timerTask.setPosition(getCurrentPosition());
                // First update comes after 10 ms, then every 100 ms, on the Timer's own thread.
                timer.schedule(timerTask, 10, 100);
                state = MP_STATE.PLAYING;
                if (iMediaPlayer != null) iMediaPlayer.setButtonState(state);
            }
        });

        setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopTimer();
                // stop resets the view, then free releases this instance, so a later play needs a
                // fresh getInstance.
                stop();
                TmAudioMediaPlayer.free();
            }
        });

        try {

            // Identity is stored before loading, so a second request during preparation takes the
            // waiting branch in PlayOrPause instead of loading again.
            this.attachmentUri = attachmentUri;
            this.msgId = msgId;

            // Below API 16, a local attachment is opened through its file path and anything else
            // through a read-only descriptor from the ContentResolver.
            if (CommonUtils.IsApi16AndAbove()) {
                setDataSource(TeleMessageAppBase.getTeleMessageAppContext(), attachmentUri);
            } else if (localAttachment) {
                String path = CommonUtils.getRealPathFromURI(IPMultimedia.getMultimediaUri(attachmentUri).toString());
                setDataSource(new FileInputStream(path).getFD());
            } else {

                ContentResolver resolver = TeleMessageAppBase.getTeleMessageAppContext().getContentResolver();
                ParcelFileDescriptor descriptor = null;
                try {
                    descriptor = resolver.openFileDescriptor(attachmentUri, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // FileNotFoundException is an IOException, so the rethrow reaches the outer
                    // handler, which resets the player.
                    throw e;
                }
                FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                setDataSource(fileDescriptor);
            }

            prepareAsync();
        } catch (IOException ex) {
            ex.printStackTrace();
            // nothing was loaded: the attachment is not held, and its view shows it stopped
            reset();
            this.attachmentUri = null;
            this.msgId = -1;
            if (iMediaPlayer != null) iMediaPlayer.resetView();
        }
    }


    /**
     * Runs on the Timer thread, so the view gets its updates off the UI thread. With a duration of
     * 30000 ms and a position of 12000 ms, it calls updateView(18000) and updateSeekBar(12000).
     */
    private class MyTimerTask extends TimerTask {

        int position;

        @Override
        public void run() {

            position = getCurrentPosition();
            int timeLeft = getDuration();

            if (iMediaPlayer != null) {
                iMediaPlayer.updateView(timeLeft - position);
                iMediaPlayer.updateSeekBar(position);
            }

        }

        public void reset() {
            position = 0;
        }

        public int getCounter() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    ;

    /**
     * Both are nulled because a cancelled Timer cannot schedule again; onPrepared and
     * continuePause each create a new pair.
     */
    private void stopTimer() {

        if (timerTask != null)
            timerTask.cancel();
        timerTask = null;

        if (timer != null) timer.cancel();
        timer = null;

    }

    /**
     * A progress of 0 or less skips the seek, so playback continues from the player's own
     * position. Otherwise, a seek-bar drag made while paused takes effect.
     */
    public void continuePause() {

        if (iMediaPlayer != null && iMediaPlayer.getProgressPosition() > 0) {
            seekTo(iMediaPlayer.getProgressPosition());
        }
        start();
        state = MP_STATE.PLAYING;
        timer = new Timer();
        timerTask = new MyTimerTask();
        timerTask.setPosition(getCurrentPosition());
        timer.schedule(timerTask, 10, 100);
        if (iMediaPlayer != null) iMediaPlayer.setButtonState(state);

    }

    /**
     * Sets STOPPED first. Stop and Uri clearing run only while isPlaying is true, so a paused
     * player is released without its view being reset.
     */
    public static void free() {

        if (player != null) {

            player.state = MP_STATE.STOPPED;
            if (player.isPlaying()) {
                player.stop();
                player.unRegister();
                player.deleteUri();
            }
            player.release();
            // a released player gets no more media events
            EventBus.getDefault().unregister(player);

            player = null;
        }
    }

    public MP_STATE getState() {
        return state;
    }


    /**
     * Every MediaEvent stops playback whatever its contents, and EventBus delivers it off the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(MediaEvent event) {

        stop();
    }

}
