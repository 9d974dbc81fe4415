/*
 * The calls a presenter makes on the view of one multimedia slide. Image, video and text each get
 * a setter and a visibility switch. Video and audio get start, stop, pause and seek. setVcal and
 * setVcard take their parts by Uri, while reset and setVisibility act on the whole view.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * A view that a presenter fills with a slide of a multimedia message.
 */
public interface SlideViewInterface {
    void setImage(String name, Bitmap bitmap);

    void setImageRegionFit(String fit);

    void setImageVisibility(boolean visible);

    void setVideo(String name, Uri video);

    void setVideoVisibility(boolean visible);

    void startVideo();

    void stopVideo();

    void pauseVideo();

    void seekVideo(int seekTo);

    void setAudio(Uri audio, String name, Map<String, ?> params);

    void startAudio();

    void stopAudio();

    void pauseAudio();

    void seekAudio(int seekTo);

    void setText(String name, String text);

    void setTextVisibility(boolean visible);

    void setVcal(Uri vcal, String name);

    void setVcard(Uri vcard, String name);

    void reset();

    void setVisibility(boolean visible);
}
