/*
 * Callbacks through which the audio player drives its view: button state, reset, the resume
 * position it asks for, remaining time and seek position.
 */
package com.tm.mms.TeleMessageClientApp.multimedia;

/**
 * A view that shows the audio player's state. updateView and updateSeekBar come on the player's
 * timer thread.
 */
public interface IMediaPlayer {
    void setButtonState(TmAudioMediaPlayer.MP_STATE state);

    void resetView();

    /** Where playback was left, in ms (0 to start over). */
    int getProgressPosition();

    void updateView(int remainingMs);

    void updateSeekBar(int positionMs);
}
