package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.multimedia.IMediaPlayer;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.Locale;

/**
 * The player of an audio message: a play/pause button, the position and the time left. The one
 * player of the app (TmAudioMediaPlayer) drives it while it plays this message.
 */
public class AudioChatListItem extends LinearLayout implements IMediaPlayer {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private MessageItem mMsgItem;
    private ImageView mPlay;
    private SeekBar mSeekBar;
    private TextView mTime;
    private String mStartText = "";
    private int mPosition;

    public AudioChatListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMsgItem(MessageItem msgItem) {
        mMsgItem = msgItem;
    }

    /** The text shown before playing (the file's size). */
    public void setViewStart(String text) {
        mStartText = text;
        if (mTime != null) {
            mTime.setText(text);
        }
    }

    public void initView() {
        if (mPlay == null) {
            inflate(getContext(), R.layout.audio_chat_list_item, this);
            mPlay = findViewById(R.id.audio_play);
            mSeekBar = findViewById(R.id.audio_seek);
            mTime = findViewById(R.id.audio_time);
            mPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    IPMsgItem item = CommonUtils.getInstance(getContext()).getIPMsgItem(mMsgItem.getMessageId());
                    if (item != null && item.attachmentUri != null) {
                        TmAudioMediaPlayer.getInstance().PlayOrPause(IPMultimedia.getMultimediaUri(item.attachmentUri),
                                AudioChatListItem.this, mMsgItem.getMessageId(), false);
                    }
                }
            });
        }
        resetView();
    }

    @Override
    public void setButtonState(TmAudioMediaPlayer.MP_STATE state) {
        mPlay.setImageResource(state == TmAudioMediaPlayer.MP_STATE.PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    @Override
    public void resetView() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mPosition = 0;
                mPlay.setImageResource(android.R.drawable.ic_media_play);
                mSeekBar.setProgress(0);
                mTime.setText(mStartText);
            }
        });
    }

    @Override
    public int getProgressPosition() {
        return mPosition;
    }

    @Override
    public void updateView(final int remainingMs) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                int seconds = remainingMs / 1000;
                mTime.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            }
        });
    }

    @Override
    public void updateSeekBar(final int positionMs) {
        mPosition = positionMs;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                int duration = TmAudioMediaPlayer.getInstance().getDuration();
                mSeekBar.setMax(Math.max(duration, 1));
                mSeekBar.setProgress(positionMs);
            }
        });
    }
}
