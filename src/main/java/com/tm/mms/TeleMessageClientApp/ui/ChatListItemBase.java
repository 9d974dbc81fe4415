/*
 * Renders one row of a chat conversation list: a message bubble whose background, alignment,
 * status icon, avatar, date separator, unread marker, expiry label, reply preview and attachment
 * area are set from a MessageItem. A list adapter calls bind for each row it shows. bind stores
 * the item and runs setBubbleUI for text and layout. For non-SMS messages it then runs
 * inflateAudioView or inflateMmsView, and for SMS it builds a link preview; the expiry and reply
 * views come last. Attachment downloads start in startDownloading and report back through the
 * ITMRequest and progress-observer callbacks, which update the spinner, the download button and
 * the TMDownloadProgressBar held for the current item. Because rows are reused, bind and
 * setMessageItem detach the previous message's progress observer, and unBind releases player and
 * progress-bar state before another message takes over.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.BidiFormatter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.ImageModel;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaData;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.pdu.Base64;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.DeletForAllHandler;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.transaction.TransactionService;
import com.tm.mms.TeleMessageClientApp.ui.rich_link_preview.RichLinkViewTwitter;
import com.tm.mms.TeleMessageClientApp.ui.rich_link_preview.RichPreview;
import com.tm.mms.TeleMessageClientApp.ui.rich_link_preview.ViewListener;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DownloadManager;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.IDownloadProgressBarListener;
import com.tm.mms.TeleMessageClientApp.utils.ITMProgress;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.TMDownloadProgressBar;
import com.tm.mms.TeleMessageClientApp.utils.TMProgress;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

/**
 * Implements ITMRequest to receive download results, SlideViewInterface so the MMS thumbnail
 * presenter can push images and video into this row, ImessageInterface for long clicks raised by
 * the message text, and ITMProgress with IDownloadProgressBarListener to drive and cancel the
 * attachment progress bar.
 */
public class ChatListItemBase extends LinearLayout implements ITMRequest,SlideViewInterface, ImessageInterface, ITMProgress, IDownloadProgressBarListener {
    private static final String TAG = "ChatListItemBase";
    /**
     * Intent extra key under which the vCard attachment's multimedia URI string is passed to
     * AttachedContactDetailsActivityBase when the shared contact card is tapped.
     */
    public static final String VCARD_ATTACHMENT_URI_KEY = "VCARD_ATTACHMENT_URI_KEY";
    /**
     * Bubble drawable chosen by setBackgroundId. setSelectedView applies it when the row is not
     * selected, so it must be computed before setSelectedView runs.
     */
    private int backGroundId;

    protected ImageView _avatar;
    private RelativeLayout _avatarWraper;
    private RelativeLayout _unreadLayout;
    protected TextView _senderInitials;
    private LinearLayout _chatBubbleLayout;
    /**
     * Whether the message above this row was sent by the user. A null value takes the same branch
     * as false when bubble shapes are picked.
     */
    protected Boolean _previousMessageFromMe;
    private RelativeLayout _innerMainLayout;
    private ReplyToMessageView _replyView;
    private RichLinkViewTwitter _richLinkView;

    private RelativeLayout _allView;
    private LinearLayout _bubbleFinalBG;
    private TextView _labelText;

   private RelativeLayout _dateAndVLayout;

    static final int MSG_LIST_EDIT_MMS = 1;
    static final int MSG_LIST_EDIT_SMS = 2;
    private static final int AVATAR_SMALL_HEIGHT_WIDTH = 50;
    private static final int AVATAR_LARGE_HEIGHT_WIDTH = 80;

    private TextView _sentStatusText;
    private LinkifiedTextView _messageText;
    private TextView _messageDate;
    private ImageView _sentStatus;

    private TextView _senderName;
    private TextView _dateSeperator;
    private TextView _unreadSeperator;
    private LinearLayout _callAgainCallBackLayout;

    /**
     * Status codes resolved by setStatusIndicator. For IP messages the stored read status is used
     * directly as a code, so the values 1, 2 and 3 from getTmReadStatus select the sent, delivered
     * and read icons.
     */
    private static final int STATUS_SENT = 1;
    private static final int STATUS_DELIVERED = 2;
    private static final int STATUS_READ = 3;
    private static final int STATUS_FAILED = 4;
    private static final int STATUS_PENDING = 5;
    private static final int STATUS_SENT_SMS = 6;
    private static final int STATUS_SENT_MMS = 7;
    private static final int STATUS_WEBRTC_CALL_LABEL = 8;

    /**
     * Message currently shown. It is replaced on each bind or setMessageItem, and the click
     * handlers read this field when they are clicked, not when they were installed.
     */
    private MessageItem _messageItem;
    private LinearLayout _sentAndDateWrap;
    private LinearLayout _buttonsLinearLayout;
    /**
     * References to the four attachment layouts: image or video thumbnail, audio player, document
     * card and shared-contact card. The inflate methods show the one they need and hide the
     * others.
     */
    private ViewStub _mmsLayoutViewStub;
    private ViewStub _mmsAudioLayoutViewStub;
    private ViewStub _mmsForFilesViewStub;
    private ViewStub _mmsForContactsViewStub;
    private View _mmsView;
    /**
     * Progress bar wrapper for the current item's file or contact transfer. The inflate methods
     * create it lazily, and unBind finishes it and clears it so a reused row does not drive
     * another message's bar.
     */
    private TMDownloadProgressBar tmDownloadProgressBar;
    /**
     * Handle for the last download request started by startDownloading.
     */
    private TMRequest _downloadMultimediaRequest;

    private LinearLayout _webRtcLabel;
    private TextView _callAgainText;
    private TextView _callDuration;
    private ThumbnailImageView _imageView;
    private TextView _mmsBodyText;
    private Context mContext;
    private LinearLayout _messageLayoutWrapp;
    /**
     * Remaining-time text filled by isMsgTTLed and shown by bind in the expiry view.
     */
    private String _ttlTime;
    private boolean _avatarAlreadySet = false;
    /**
     * Click handler built in both constructors. It acts only while a multi-selection is in
     * progress, and then it toggles this row.
     */
    private View.OnClickListener _onClickListener;

    /**
     * Programmatic constructor. Like the XML constructor it only sets up the click handler,
     * because child views are looked up in onFinishInflate.
     */
    public ChatListItemBase(final Context context) {
        super(context);
        this._onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection host there is nothing to toggle.
                if (_clickInterface == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) _clickInterface.getCallingActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = _clickInterface.getCallingActivity().getCurrentFocus();
                // A plain tap outside selection mode does nothing on the row itself. Taps on media
                // are handled by listeners set on the media views.
                if (_clickInterface.getSelectedItems().size() == 0) {
                    return;
                }

                // Toggles this row in the selection and reports the new count to the compose
                // screen. The cast requires the calling activity to be a ComposeMessageActivity.
                _clickInterface.toggleItem(ChatListItemBase.this);
                ((ComposeMessageActivity)_clickInterface.getCallingActivity()).MultipleChoice(_clickInterface.getSelectedItems().size());
            }
        };
    }

    /**
     * Constructor used when the row is inflated from XML. It sets up the same selection-only click
     * handler as the other constructor.
     */
    public ChatListItemBase(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this._onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_clickInterface == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) _clickInterface.getCallingActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = _clickInterface.getCallingActivity().getCurrentFocus();
                if (_clickInterface.getSelectedItems().size() == 0) {
                    return;
                }

                _clickInterface.toggleItem(ChatListItemBase.this);
                ((ComposeMessageActivity)_clickInterface.getCallingActivity()).MultipleChoice(_clickInterface.getSelectedItems().size());
            }
        };
    }

    /**
     * Caches the child views once inflation finishes. bind and the inflate methods use these
     * references without null checks, so the row layout must contain every id looked up here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        _messageText = (LinkifiedTextView) findViewById(R.id.message_text);
        // Registers this row with the text view so that it can call back into this row's
        // ImessageInterface methods, such as onMessageLongClick.
        _messageText.setMessageInterface(this);
        _messageLayoutWrapp = (LinearLayout) findViewById(R.id.text_and_call_layout);
        _senderName = (TextView) findViewById(R.id.sender_name);
        _dateSeperator = (TextView) findViewById(R.id.section_date);
        _messageDate = (TextView) findViewById(R.id.sentDateTV);
        _sentStatus = (ImageView) findViewById(R.id.read_status_indocator);
        _sentStatusText = (TextView) findViewById(R.id.status_text);
        _sentAndDateWrap = (LinearLayout) findViewById(R.id.dateAndVWrap);

        _dateAndVLayout = (RelativeLayout) findViewById(R.id.dateAndV);
        _avatar = (ImageView) findViewById(R.id.avatar);
        _avatarWraper = (RelativeLayout) findViewById(R.id.avatarOuterLayout);
        _chatBubbleLayout = (LinearLayout) findViewById(R.id.chat_bubble_layout);
        _unreadSeperator = (TextView) findViewById(R.id.unread_seperator);
        _unreadLayout = (RelativeLayout) findViewById(R.id.unread_indicator_layout);
        _senderInitials = (TextView) findViewById(R.id.senderInitials);

        // Only the ViewStub references are kept here. Making a stub visible for the first time
        // inflates its layout, and after that findViewById finds the inflated content by its own
        // ids.
        _mmsLayoutViewStub = (ViewStub) findViewById(R.id.mms_layout_view_stub);
        _mmsForFilesViewStub = (ViewStub) findViewById(R.id.document_layout__ip_item_view_stub);
        _mmsForContactsViewStub = (ViewStub) findViewById(R.id.contact_layout__ip_item_view_stub);
        _mmsAudioLayoutViewStub = (ViewStub) findViewById(R.id.mms_audio_layout_view_stub);

        _buttonsLinearLayout = (LinearLayout) findViewById(R.id.buttons_layout_chat_list_item_base);

        _innerMainLayout = (RelativeLayout) findViewById(R.id.inner_main_item_layout);
        _allView = (RelativeLayout) findViewById(R.id.main_item_layout);
        _bubbleFinalBG = (LinearLayout) findViewById(R.id.chat_bubble_overlay);
         _labelText = (TextView) findViewById(R.id.label_text);
        _callDuration = (TextView) findViewById(R.id.call_duration);
        _callAgainCallBackLayout = (LinearLayout) findViewById(R.id.callAgainCallBackLayout);
        _callAgainText = (TextView) findViewById(R.id.callAgainTextView);
        _webRtcLabel = (LinearLayout) findViewById(R.id.webrtc_label);
        _richLinkView = (RichLinkViewTwitter) findViewById(R.id.richLinkView);
        _replyView= (ReplyToMessageView) findViewById(R.id.replyToMessageView);

    }


    /**
     * Looks up the message's expiry row. When a row exists and is not marked expired, it fills
     * _ttlTime with a remaining-time label and returns true. It returns false when the cursor is
     * null, when no row exists, or when the row is marked expired. The remaining time is ttd_date
     * minus the time from ServerTimeManager, so the label follows server time rather than the
     * device clock.
     */
    public boolean isMsgTTLed() {

        long messageId = _messageItem.mMsgId;
        // SMS rows are keyed by their own id and other messages by the negated id. For example, an
        // MMS or IP message with id 42 is looked up as message_id = -42.
        long threadId = messageId;
        if (!_messageItem.isSms())
            threadId = messageId * -1;
        String whereCondition = "message_id = " + threadId;
        String[] _selection = {"ttd_date", "is_expired"};
        Cursor cur = SqliteWrapper.query(getContext(), getContext().getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI, _selection, whereCondition, null, null);

        if (cur != null) {
            if (cur.moveToNext()) {
                if (cur.getLong(cur.getColumnIndex("is_expired")) == 1) {
                    cur.close();
                    return false;
                }

                long serverTime = ServerTimeManager.get(getContext()).getAsyncServerTime();

                long expiresIn = cur.getLong(cur.getColumnIndex("ttd_date")) - serverTime;

                // Each unit is truncated on its own. Example: 30 hours left is 108,000,000 ms,
                // which gives 1800 minutes, 30 hours and 1.25 days, so the one-day label is
                // picked.
                long expiresInMinute = expiresIn / (60 * 1000);
                long expiresInHours = expiresIn / (60 * 60 * 1000);
                double expiresInTwoDays = ((double) expiresInHours) / 24;

                // The branches run from the largest unit down and together cover every value. 72
                // hours gives 3.0 days and the days label with 3. 5 hours gives the hours label,
                // 90 minutes gives 1 hour, 45 minutes gives the minutes label and exactly 1 minute
                // gives the one-minute label. A negative remainder, where the deadline has passed
                // but the row is not yet marked expired, falls to the less-than-a-minute label and
                // still returns true.
                if (expiresInTwoDays >= 2) {
                    // remaining days label
                     _ttlTime = getContext().getString(R.string.ttl_days_left , (int) expiresInTwoDays);
                } else if (expiresInHours >= 24 && expiresInHours < 48) {
                    _ttlTime = getContext().getString(R.string.ttl_one_day_left);
                } else if (expiresInHours >= 2 && expiresInHours < 24) {
                    _ttlTime = getContext().getString(R.string.ttl_hours_left, (int) expiresInHours);
                } else if (expiresInHours >= 1 && expiresInHours < 2) {
                    _ttlTime = getContext().getString(R.string.ttl_one_hour_left);
                } else if (expiresInMinute >= 1 && expiresInMinute < 60) {
                    if ((int) expiresInMinute > 1) {
                        _ttlTime = getContext().getString(R.string.ttl_minutes_left, (int) expiresInMinute);
                    } else {
                        _ttlTime = getContext().getString(R.string.ttl_one_minute_left);
                    }
                } else if (expiresInMinute < 1) {
                    _ttlTime = getContext().getString(R.string.ttl_less_than_minute);
                }
                // The cursor is closed on each return path: in the expired branch, here, and after
                // the outer if for the case with no row.
                cur.close();
                return true;
            }
        }
        if (cur != null) {
            cur.close();
        }
        return false;
    }






    /**
     * Binds a message to this row, and the order of steps matters. The old item's progress
     * observer is detached before _messageItem is replaced. setBubbleUI runs before the attachment
     * and expiry views, which then rearrange parts of the layout it has set. previousMessageFromMe
     * and previousMessageItem describe the row above: they pick the bubble shape and decide
     * whether a group sender's avatar repeats. replyItem is the quoted message, or null when it is
     * not loaded.
     */
    public void bind(Context context, final MessageItem msgItem, boolean isDateSeparator, int unreadSmsCount,String msgSearch, Boolean previousMessageFromMe, MessageItem previousMessageItem,MessageItem replyItem,ReplyToMessageView.ReplyCallback replyCallback) {

        mContext = context;

        // The row is being reused for another message, so the old message's progress tracker stops
        // notifying this view. Otherwise its updates would move the bar shown for the new message.
        if (_messageItem != null) {
            TMProgress tmProgress = CommonUtils.getInstance(getContext()).getProgress(this._messageItem.getMessageId());
            if (tmProgress != null) {
                tmProgress.registerObserver(null);
            }
        }

        _messageItem = msgItem;
        _previousMessageFromMe = previousMessageFromMe;
        // Shows the time of day only, from the corrected timestamp. The date separator below uses
        // the standard timestamp instead.
        String date = this.getDisplayDate(msgItem.getCorrectedTimestamp(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
        _messageDate.setText(date);
        if (msgItem.isSentFromMe()) {
            _messageDate.setTextColor(ContextCompat.getColor(getContext(),R.color.date_sent));
        } else {
            _messageDate.setTextColor(ContextCompat.getColor(getContext(), R.color.date_in));
        }

        _unreadLayout.setVisibility(GONE);
        // The separator reads "today" for a message from the current day. For an earlier day of
        // the current year it shows the date alone, and for older messages the date with the year.
        // Example: a message from yesterday shows only its date, while one from last year also
        // shows the year.
        if (isDateSeparator) {
            _dateSeperator.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            // Converts the stored timestamp to a standard millisecond time, using the SMS flag,
            // before calendar days are compared.
            long messageTime = AndroidFlavorUtils.getStandardTimeStamp(this._messageItem.getTimeStamp(), this._messageItem.isSms());
            calendar.setTimeInMillis(messageTime);
            Calendar calendarNow = Calendar.getInstance();
            if(DateUtils.isSameDay(calendar,calendarNow)) {
                _dateSeperator.setText(R.string.today);
            } else {
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(messageTime);
                int messageYear = calendar2.get(Calendar.YEAR);
                Calendar calendar3 = Calendar.getInstance();
                calendar3.setTimeInMillis(System.currentTimeMillis());
                int currentYear = calendar3.get(Calendar.YEAR);
                date = this.getDisplayDate(messageTime, (messageYear == currentYear ? android.text.format.DateUtils.FORMAT_SHOW_DATE
                        : android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR));
                _dateSeperator.setText(date);
            }
        } else {
            _dateSeperator.setVisibility(View.GONE);
        }

        boolean isIPMessage = msgItem.isIPMessage();

        // Long-click and click listeners are set again on each bind because setBubbleUI removes
        // both for broadcast labels. A recycled row that now shows an ordinary message needs them
        // back.
        this.setLongClickable(true);

        this.setOnLongClickListener(getOnLongClickListener());
        this.setOnClickListener(_onClickListener);

        setBubbleUI(msgItem, msgSearch,unreadSmsCount, previousMessageFromMe, previousMessageItem);

        boolean isGroupLabel = msgItem.isBroadcastLabel();
        // Non-SMS messages get an attachment layout: audio attachments use the audio stub, and all
        // other types go through inflateMmsView. A NullPointerException from either is logged, and
        // the row is then shown without its attachment.
        if (!msgItem.isSms()) {

            if (msgItem.mAttachmentType == IPMsgItem.TYPE_AUDIO) {
                try {
                    inflateAudioView();
                } catch (NullPointerException e) {
                    Log.e(TAG, "infalteAudioView: ", e);
                }
            } else {
                try {
                    inflateMmsView();
                } catch (NullPointerException e) {
                    Log.e(TAG, "inflateMmsView: ", e);
                }
            }

            // Non-SMS rows hide the link preview, so a preview left over from a reused SMS row
            // disappears.
            _richLinkView.setVisibility(View.GONE);

        } else {
            // in sms
            _mmsLayoutViewStub.setVisibility(GONE);
            _mmsAudioLayoutViewStub.setVisibility(View.GONE);
            _mmsForFilesViewStub.setVisibility(View.GONE);
            _mmsForContactsViewStub.setVisibility(View.GONE);
            _buttonsLinearLayout.setVisibility(GONE);

            // The preview uses the link extracted from the body. It is enabled only when the
            // flavor shows previews, a link exists and the conversation supports previews.
            String link = CommonUtils.extractLinks(msgItem.mBody);

            boolean enableRichView = FlavorConfig.instance().showPreviewLink()
                    && !TextUtils.isEmpty(link) && RichPreview
                    .isThreadSupportPreview(getContext(), Conversation
                            .get(getContext(),_messageItem.getThreadId(), true));

            if (!enableRichView) {
                _richLinkView.setVisibility(View.GONE);
            } else {
                // Previews are cached by URL with the scheme removed, so the http and https forms
                // of one address share an entry. A cache hit is shown right away from the stored
                // metadata.
                String cacheKey = link.replace("http://","").replace("https://","");
                if (MetaDataCache.getInstance().get(cacheKey) != null) {
                    Log.d(TAG,"from cache");
                    _richLinkView.setLinkFromMeta(MetaDataCache.getInstance().get(cacheKey));
                    _richLinkView.setBackground(msgItem.isSentFromMe());
                    _richLinkView.setVisibility(View.VISIBLE);
                }else {
                    // On a cache miss the preview is loaded with a listener. The success callback
                    // caches the metadata only when it carries a URL, so results without one are
                    // not reused.
                    _richLinkView.setLink(link, new ViewListener() {
                        @Override
                        public void onSuccess(boolean status) {
                            Log.d(TAG, "onSuccess");
                            // the row may show another message by now
                            if (_messageItem != msgItem) {
                                return;
                            }
                            _richLinkView.setBackground(msgItem.isSentFromMe());
                            _richLinkView.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(_richLinkView.getMetaData().getUrl())) {
                                MetaDataCache.getInstance().put(_richLinkView.getMetaData());
                            }

                        }

                        @Override
                        public void onError(Exception e) {
                            Log.d(TAG, "onError", e);

                            // Hiding the view is posted to the main looper so it runs on the UI
                            // thread. It is skipped if the row now shows another message.
                            new Handler(Looper.getMainLooper()).post(new Runnable(){

                                @Override
                                public void run() {
                                    Log.d(TAG,"error , run on ui tread");

                                    if (_messageItem == msgItem) {
                                        _richLinkView.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }

        // Lays out the expiry area. When the message has a live expiry, the date-and-status
        // wrapper is rebuilt in a fixed order with the star hidden. Otherwise the expiry view is
        // hidden and the star shows whether the message is locked. The outcome is also stored on
        // the item through setIsTTLed.
        View ttlView = findViewById(R.id.ttl_view);
        ImageView ttlView_Stared= (ImageView) findViewById(R.id.stared);
        if (isMsgTTLed()) {

            TextView timeTV = (TextView) findViewById(R.id.ttl_time);
            ttlView.setVisibility(VISIBLE);
            timeTV.setText(_ttlTime);
            timeTV.setTextColor(ContextCompat.getColor(getContext(), R.color.date_sent));
            if (msgItem.isSentFromMe()) {
                View clockIcon = findViewById(R.id.clock_icon);
                clockIcon.setVisibility(VISIBLE);
                timeTV.setTextColor(ContextCompat.getColor(getContext(), R.color.date_sent));



                // Outgoing order is expiry label, then date and status, then star, so the
                // countdown sits before the time. All children are removed first because a view
                // that still has a parent cannot be added again.
                _sentAndDateWrap.removeAllViews();
                _sentAndDateWrap.addView(ttlView);
                timeTV.setPadding(0,0, (int) CommonUtils.convertDpToPixel(8.0f,getContext()),0);

                _sentAndDateWrap.addView(_dateAndVLayout);
                _sentAndDateWrap.addView(ttlView_Stared);
                ttlView_Stared.setVisibility(View.GONE);

            } else {
                View clockIcon = findViewById(R.id.clock_icon);
                clockIcon.setVisibility(VISIBLE);
                timeTV.setTextColor(ContextCompat.getColor(getContext(), R.color.date_in));
                // Incoming order puts the date first and the expiry label after it, with no extra
                // padding on the time text.
                _sentAndDateWrap.removeAllViews();
                timeTV.setPadding(0,0,0,0);
                _sentAndDateWrap.addView(_dateAndVLayout);
                _sentAndDateWrap.addView(ttlView);
                _sentAndDateWrap.addView(ttlView_Stared);
                ttlView_Stared.setVisibility(View.GONE);
            }

            msgItem.setIsTTLed(true);

        } else {
            ttlView.setVisibility(GONE);
            msgItem.setIsTTLed(false);
            ttlView_Stared.setVisibility(msgItem.mLocked ? VISIBLE : GONE);

        }

        // The reply preview appears only for messages newer than the reply start date. If the
        // message has a reply id but no loaded reply item, a placeholder is shown with a null
        // item. If a reply item is present, it is shown in full unless this message has been
        // deleted for everyone. In all other cases it is hidden, and its gravity follows the
        // sender side.
        if(_messageItem.getCorrectedTimestamp() > ReplyToMessageView.getStartDate(context) && _messageItem.getReplyMsgId() > 0 && replyItem ==null){
            _replyView.setMessageItem(null,!_messageItem.isSentFromMe(),false,replyCallback);
            _replyView.setContactGravity(_messageItem.isSentFromMe());
            _replyView.setWrapGravity(_messageItem.isSentFromMe());
            _replyView.setVisibility(VISIBLE);

        }else if(_messageItem.getCorrectedTimestamp() > ReplyToMessageView.getStartDate(context) && replyItem !=null && !DeletForAllHandler.isDeletedMessage(mContext,_messageItem.mBody)){
            _replyView.setMessageItem(replyItem,!_messageItem.isSentFromMe(),false,replyCallback);
            _replyView.setContactGravity(_messageItem.isSentFromMe());
            _replyView.setWrapGravity(_messageItem.isSentFromMe());
            // Matches the width of the quote to this message's body. The MMS flag comes from a
            // case-insensitive match of the type string.
            _replyView.setWidthWrap(_messageItem.mBody,_messageItem.mType.equalsIgnoreCase("mms"),_messageItem.isSentFromMe());
            _replyView.setVisibility(VISIBLE);
            }
        else {
            _replyView.setVisibility(View.GONE);
        }
    }

    /**
     * Case-insensitive substring match of the search text in the body. An empty body or empty
     * search text gives false. Example: the body "Meeting at Noon" with the search "noon" returns
     * true.
     */
    public boolean isMsgSearch(MessageItem item,String msgSearch ){

        String txt = item.getmBody();

        if(TextUtils.isEmpty(txt) || TextUtils.isEmpty(msgSearch))
            return false;

        if(txt.toLowerCase().contains(msgSearch.toLowerCase()))
            return true;

        return false;
    }

    /**
     * Formats a millisecond time with the platform's locale-aware DateUtils, using the given
     * FORMAT_ flags.
     */
    private String getDisplayDate(final long when, final int flags) {
        return android.text.format.DateUtils.formatDateTime(getContext(), when, flags);
    }

    /**
     * Releases per-message state when the row is detached. The shared audio player drops its view
     * if that view belongs to this audio message, a link preview is hidden, and the download
     * progress bar is finished and cleared so the next bind creates a fresh one.
     */
    public void unBind() {

        if (_messageItem != null) {
            if (_messageItem.isIPMessage() && _messageItem.mAttachmentType == IPMsgItem.TYPE_AUDIO) {
                if (TmAudioMediaPlayer.isThisViewNeedRegister(null, _messageItem.getMessageId())) {
                    TmAudioMediaPlayer.getInstance().unRegister();
                }
            }


            // Only SMS rows that contain a link can be showing a preview, so only those hide it.
            if(_messageItem.isSms() && !TextUtils.isEmpty(CommonUtils.extractLinks(_messageItem.mBody)))
            {
                _richLinkView.setVisibility(GONE);
            }

        }

        if (tmDownloadProgressBar != null) {
            tmDownloadProgressBar.finishProgress();
            tmDownloadProgressBar = null;
        }

    }

    public MessageItem getMessageItem() {
        return _messageItem;
    }
    /**
     * Chooses the bubble drawable for outgoing rows, incoming rows and labels. Search hits and
     * replied-to messages get the highlighted variants. For outgoing rows, a previous outgoing
     * message selects the "_s" or "second" shape and anything else the plain or "first" shape. For
     * incoming rows, a previous outgoing message selects white_bubble or
     * white_bubble_search_first, and anything else, including null, selects white_bubble_s or
     * white_bubble_search_second.
     */
    public void setBackgroundId(MessageItem item,String msgSearch,Boolean previousMessageFromMe, boolean differentContact){


        if ((item.isSentFromMe()) && !item.isBroadcastLabel() && !item.isWebRtcLabel()) {
            if (item.isMsgSearch(msgSearch) || item.isReplyClicked()) {
                if (previousMessageFromMe !=null &&previousMessageFromMe) {
                    backGroundId = R.drawable.blue_bubble_search_second;
                } else {
                    backGroundId = R.drawable.blue_bubble_search_first;

                }
            } else {
                if (previousMessageFromMe !=null &&previousMessageFromMe) {
                    backGroundId = R.drawable.blue_bubble_s;
                } else {
                    backGroundId = R.drawable.blue_bubble;

                }
            }
            //white
        } else if (!item.isSentFromMe() && !item.isBroadcastLabel() && !item.isWebRtcLabel()) {
            if (item.isMsgSearch(msgSearch) || item.isReplyClicked() ) {
                if (previousMessageFromMe!=null && previousMessageFromMe ) {
                    backGroundId = R.drawable.white_bubble_search_first;
                } else {
                    backGroundId = R.drawable.white_bubble_search_second;
                }
            } else {

                if (previousMessageFromMe!=null && previousMessageFromMe ) {
                    backGroundId = R.drawable.white_bubble;
                } else {
                    backGroundId = R.drawable.white_bubble_s;
                }
            }

            //Broadcast label
        } else {
            // Reached by broadcast labels and call labels, which both get the label bubble.
            backGroundId = R.drawable.bubble_label;
        }
    }

    /**
     * Lays out the bubble for one message. It sets the background and selection state and the text
     * gravity for right-to-left bodies. It then takes one of three branches: outgoing
     * (right-aligned, with a status icon), label (broadcast or call, with no bubble) or incoming
     * (left-aligned, with an optional group avatar, a subject line and an unread separator). It
     * ends by letting WebRtcHelper adjust call rows and by applying font sizes.
     */
    public void setBubbleUI(final MessageItem msgItem, String msgSearch,final int unreadSmsCount, final Boolean previousMessageFromMe, final MessageItem previousMessageItem) {
        final long id = msgItem.getMessageId();
        boolean differentContact = false;
        // differentContact is true only for group messages whose sender address differs from the
        // previous row's, and only when both addresses are known.
        if (msgItem != null && previousMessageItem != null && msgItem.getAddress() != null && previousMessageItem.getAddress() != null) {
            differentContact = msgItem.isGroupMessage() && !msgItem.getAddress().equals(previousMessageItem.getAddress());
        }

        // The background id must be set before setSelectedView, because its unselected path
        // applies that id.
        setBackgroundId(msgItem,msgSearch,previousMessageFromMe,differentContact);

        // Selection is looked up by message type and id, so a reused row shows the highlight only
        // for the message that was selected.
        if (_clickInterface != null && _clickInterface.getSelectedItems().contains(msgItem.mType, id)) {
            setSelectedView(true, msgItem, previousMessageFromMe);
        } else {
            setSelectedView(false, msgItem, previousMessageFromMe);
        }

        // One dp of top and bottom padding separates consecutive rows.
        final int pad = CommonUtils.getInstance(
                getContext()).dpToPx(1.0f,
                getContext());

        setPadding(0,pad,0,pad);

        // in broadcast there is no body msg


        if (!TextUtils.isEmpty(msgItem.getmBody()) && !msgItem.isWebRtcLabel()) {

            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // Direction is detected from the body text itself, so a Hebrew or Arabic body aligns
            // right even in a left-to-right layout. The same params object is given to the text
            // and to its wrapper.
            final boolean isRtl = BidiFormatter.getInstance().isRtl(msgItem.getmBody());

            if (isRtl) {
                params.gravity = Gravity.RIGHT;
            } else {
                params.gravity = Gravity.LEFT;
            }
            _messageText.setLayoutParams(params);

            _messageLayoutWrapp.setLayoutParams(params);




        }


        // The text view needs the hosting activity for its actions. The cast requires the calling
        // activity to be a MessageListActionsActivity.
        if (_clickInterface != null) {
            _messageText.setActivity((MessageListActionsActivity) _clickInterface.getCallingActivity());
        }

        // Outgoing branch. For IP location messages the text is still set but kept hidden.
        if (msgItem.isSentFromMe() && !msgItem.isBroadcastLabel() && !msgItem.isWebRtcLabel()) {

            // sent msg

            if (TextUtils.isEmpty(msgItem.getmBody())) {
                _messageText.setVisibility(View.GONE);
            } else {
                if (msgItem.isIPMessage() && CommonUtils.isLocationMessage(msgItem.getMsgBody())) {
                    _messageText.setVisibility(View.GONE);
                } else {
                    _messageText.setVisibility(View.VISIBLE);
                }
                // When mBody is empty the raw getMsgBody value is used. Otherwise the expression
                // codes in mBody are converted by changeBodyExpressions before display.
                _messageText.setText(TextUtils.isEmpty(msgItem.getmBody()) ? msgItem.getMsgBody() : CommonUtils.changeBodyExpressions(getContext(), msgItem.getmBody()));
                _messageText.setMovementMethod(LinkMovementMethod.getInstance());


                _messageText.setTextColor(ContextCompat.getColor(getContext(),R.color.text_sent));
                _messageText.setLinkTextColor(ContextCompat.getColor(getContext(),R.color.link_sent));
            }

            setStatusIndicator(msgItem);

            _avatar.setVisibility(View.GONE);
            _avatarWraper.setVisibility(View.GONE);

            _senderName.setVisibility(View.GONE);
            _dateAndVLayout.setVisibility(View.VISIBLE);
            _sentAndDateWrap.setVisibility(View.VISIBLE);
            _senderInitials.setVisibility(View.GONE);

            // Anchors the bubble to the right edge and clears any left rule left over from an
            // incoming bind. It leaves a 63 dp margin on the left and a 9 dp margin on the right.
            RelativeLayout.LayoutParams mainLayoutLayoutParams = (RelativeLayout.LayoutParams) _innerMainLayout.getLayoutParams();

            mainLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mainLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

            int bubbleSpace = CommonUtils.getInstance(getContext()).dpToPx(9,getContext());
            mainLayoutLayoutParams.setMargins(CommonUtils.getInstance(getContext()).dpToPx(63,getContext()), 0,bubbleSpace,0);

            _innerMainLayout.setLayoutParams(mainLayoutLayoutParams);


            _dateAndVLayout.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams timeLayoutParams = (LayoutParams) _dateAndVLayout.getLayoutParams();
            timeLayoutParams.gravity = Gravity.RIGHT;
            _dateAndVLayout.setLayoutParams(timeLayoutParams);

            LinearLayout.LayoutParams vparams = (LayoutParams) _sentAndDateWrap.getLayoutParams();
            vparams.gravity = Gravity.RIGHT;
            _sentAndDateWrap.setLayoutParams(vparams);

            _labelText.setVisibility(GONE);

        } else if (msgItem.isSentFromMe() || msgItem.isBroadcastLabel() || msgItem.isWebRtcLabel()) {

            if (msgItem.isBroadcastLabel()) {
                _avatar.setVisibility(View.GONE);
                _avatarWraper.setVisibility(View.GONE);

                _senderName.setVisibility(View.GONE);
                _dateAndVLayout.setVisibility(View.GONE);
                _sentAndDateWrap.setVisibility(View.GONE);

                _chatBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
                _messageText.setVisibility(View.GONE);
                _labelText.setText(msgItem.getmBody());
                _labelText.setVisibility(View.VISIBLE);
                // Labels are not selectable, so the two listeners set in bind are removed.
                setOnLongClickListener(null);
                setOnClickListener(null);

                _senderInitials.setVisibility(View.GONE);

            } else if (msgItem.isWebRtcLabel()) {

                _avatar.setVisibility(View.GONE);
                _avatarWraper.setVisibility(View.GONE);

                _senderName.setVisibility(View.GONE);
                _dateAndVLayout.setVisibility(View.GONE);
                _sentAndDateWrap.setVisibility(View.GONE);

                _chatBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
                _messageText.setVisibility(View.GONE);
                _labelText.setVisibility(View.GONE);
                _senderInitials.setVisibility(View.GONE);

                // Call labels span the row width by anchoring to both edges.
                RelativeLayout.LayoutParams mainLayoutLayoutParams = (RelativeLayout.LayoutParams) _innerMainLayout.getLayoutParams();

                mainLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mainLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                _innerMainLayout.setLayoutParams(mainLayoutLayoutParams);
            }

        } else {
            // Incoming branch. The body is set first and replaced when a subject exists; the
            // subject is then shown after the localized subject label, on its own line above the
            // body.
            if (TextUtils.isEmpty(msgItem.getmBody())) {

                _messageText.setVisibility(View.GONE);
            } else {
                if (msgItem.isIPMessage() && CommonUtils.isLocationMessage(msgItem.getMsgBody())) {
                    _messageText.setVisibility(View.GONE);
                } else {
                    _messageText.setVisibility(View.VISIBLE);
                }

                _messageText.setText(TextUtils.isEmpty(msgItem.getmBody()) ? msgItem.getMsgBody() : CommonUtils.changeBodyExpressions(getContext(), msgItem.getmBody()));
                _messageText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            String subject = msgItem.getmSubject();
            if (subject != null && !subject.equals("")) {

                if (TextUtils.isEmpty(msgItem.getmBody())) {

                    //set subject and message , discarding emoji
                    _messageText.setText(getContext().getString(R.string.subject_) + " " + subject + "\n" + msgItem.getmBody());
                } else {
                    //set subject and message , including emoji
                    _messageText.setText(getContext().getString(R.string.subject_) + " " + subject + "\n" + CommonUtils.changeBodyExpressions(getContext(), msgItem.getmBody()));
                }
                _messageText.setMovementMethod(LinkMovementMethod.getInstance());

            } else {

                _messageText.setText(TextUtils.isEmpty(msgItem.getmBody()) ? msgItem.getMsgBody() : CommonUtils.changeBodyExpressions(getContext(), msgItem.getmBody()));
                _messageText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            _messageText.setTextColor(ContextCompat.getColor(getContext(),R.color.text_in));
            _messageText.setLinkTextColor(ContextCompat.getColor(getContext(),R.color.link_in));

            _dateAndVLayout.setVisibility(View.VISIBLE);
            _sentAndDateWrap.setVisibility(View.VISIBLE);

            // In group chats the avatar and sender name appear only on the first of consecutive
            // messages from one address. Repeats keep an invisible avatar, which still takes its
            // space, so the bubbles line up under the first one.
            if (msgItem.isGroupMessage()) {

                boolean isSameContact = false;
                if (previousMessageItem != null) {
                    isSameContact = msgItem.getAddress().equals(previousMessageItem.getAddress());
                }

                if (isSameContact) {
                    _avatarWraper.setVisibility(View.INVISIBLE);
                    _avatar.setVisibility(View.INVISIBLE);
                    _senderName.setVisibility(View.GONE);
                    ((RelativeLayout.LayoutParams) _avatarWraper.getLayoutParams()).setMargins((int) CommonUtils.convertDpToPixel(9,getContext()), 0, 0, 0);
                } else {
                    _avatar.setVisibility(View.VISIBLE);
                    _avatarWraper.setVisibility(View.VISIBLE);
                    _senderName.setVisibility(View.VISIBLE);
                    _senderName.setTextColor(getTextColor(msgItem));
                    _senderName.setText(msgItem.getmContact());
                    ((RelativeLayout.LayoutParams) _avatarWraper.getLayoutParams()).setMargins((int) CommonUtils.convertDpToPixel(9,getContext()), (int) CommonUtils.convertDpToPixel(11,getContext()), 0, 0);
                    _innerMainLayout.setPadding(0,(int) CommonUtils.convertDpToPixel(4,getContext()),0,0);
                }
            } else {
                _avatar.setVisibility(View.GONE);
                _avatarWraper.setVisibility(View.GONE);
                _senderName.setVisibility(View.GONE);
            }

            // Incoming rows show no delivery status.
            _sentStatus.setVisibility(View.GONE);
            _sentStatusText.setVisibility(View.GONE);
            // Avatar content is filled even when the avatar is hidden, as it is in one-to-one
            // chats.
            setAvatarFromContact(msgItem);

            RelativeLayout.LayoutParams mainLayoutLayoutParams = (RelativeLayout.LayoutParams) _innerMainLayout.getLayoutParams();

            // Mirrors the outgoing anchoring: left edge, right rule cleared and a 30 dp right
            // margin.
            mainLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mainLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

            mainLayoutLayoutParams.setMargins(0, 0,CommonUtils.getInstance(getContext()).dpToPx(30,getContext()), 0);

            _innerMainLayout.setLayoutParams(mainLayoutLayoutParams);

            _dateAndVLayout.setGravity(Gravity.LEFT);
            LinearLayout.LayoutParams timeLayoutParams = (LayoutParams) _dateAndVLayout.getLayoutParams();
            timeLayoutParams.gravity = Gravity.LEFT;
            _dateAndVLayout.setLayoutParams(timeLayoutParams);

            LinearLayout.LayoutParams vparams = (LayoutParams) _sentAndDateWrap.getLayoutParams();
            vparams.gravity = Gravity.LEFT;
            _sentAndDateWrap.setLayoutParams(vparams);


            // Unread separator: a count of 1 uses the singular string, a count of 3 shows "3 "
            // followed by the plural string, and 0 or less hides it.
            if (unreadSmsCount > 0) {
                _unreadLayout.setVisibility(View.VISIBLE);
                if (unreadSmsCount == 1) {
                    _unreadSeperator.setText(R.string.one_unread_message);
                } else {
                    _unreadSeperator.setText(unreadSmsCount + " " + getContext().getString(R.string.unread_messages));
                    _unreadSeperator.requestFocus();

                }
            } else {
                _unreadLayout.setVisibility(View.GONE);
            }
            _labelText.setVisibility(GONE);
        }
        // Call rows are finished by WebRtcHelper using the same formatted time. The activity
        // passed is null when no click interface is set.
        String date = this.getDisplayDate(msgItem.getCorrectedTimestamp(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
        Activity activity = _clickInterface != null ? _clickInterface.getCallingActivity() : null;
        WebRtcHelper.updateWebRtcChatListItem(activity, msgItem, _messageItem, _webRtcLabel, _innerMainLayout, date);
        setFontsSize();
    }
    /**
     * Applies sizes from FontSizeManager, in dip units, to the body, label, unread separator and
     * date separator. It runs at the end of each setBubbleUI, so a size change shows on the next
     * bind.
     */
    public void setFontsSize(){

        _messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,FontSizeManager.getMessageBodySize());
        _labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,FontSizeManager.getLableSize());
        _unreadSeperator.setTextSize(TypedValue.COMPLEX_UNIT_DIP,FontSizeManager.getUnreadSize());
        _dateSeperator.setTextSize(TypedValue.COMPLEX_UNIT_DIP,FontSizeManager.getDateSepSize());
    }
    /**
     * Failure test used for outgoing status: an MMS counts as failed when its error type is 10 or
     * more, and an SMS when its box id is 5.
     */
    public static boolean isFailedMessage(MessageItem msgItem) {
        boolean isMmsFailed = msgItem.isMms() && msgItem.mErrorType >= 10;
        boolean isSmsFailed = msgItem.isSms() && msgItem.mBoxId == 5;
        return isMmsFailed || isSmsFailed;
    }

    /**
     * Sender-name colour derived from a hash of the contact string, so the same contact string
     * gives the same colour in every row.
     */
    protected ColorStateList getTextColor(MessageItem mi) {
        return CommonUtils.getInstance(getContext()).getContactColorHashBased(getContext(),mi.getmContact());
    }

    /**
     * Picks one status code and shows the matching icon. Non-group broadcasts are marked sent, and
     * call labels get their own code, which reaches the default case and hides the icon. Non-IP
     * messages are marked failed (when outgoing and isFailedMessage agrees), pending (box 4 or 6),
     * or with the SMS or MMS icon. IP messages use their read status when it is 1 or more;
     * otherwise they are failed if isFailedMessage says so, and pending if not.
     */
    public void setStatusIndicator(MessageItem msgItem) {

        boolean isBroadcastMessage = msgItem.isBroadcastMessage() || msgItem.isBroadcastMultimedia();

        int statusFlag = STATUS_PENDING;

        if ((isBroadcastMessage && !msgItem.isGroupMessage())) {
            statusFlag = STATUS_SENT;
        } else if (msgItem.isWebRtcLabel()) {
            statusFlag = STATUS_WEBRTC_CALL_LABEL;
        } else if (!msgItem.isIPMessage()) {
            int boxId = msgItem.getBoxId();
            boolean isOutgoing = msgItem.isOutgoingMessage();

            if (isOutgoing && isFailedMessage(msgItem)) {
                statusFlag = STATUS_FAILED;
            } else if (boxId == 4 || boxId == 6) {
                statusFlag = STATUS_PENDING;
            } else if (msgItem.isMms()) {
                statusFlag = STATUS_SENT_MMS;
            } else {
                statusFlag = STATUS_SENT_SMS;
            }

        } else {
            int status = msgItem.getTmReadStatus();
            if (status >= 1) {

                statusFlag = status;
            } else if (isFailedMessage(msgItem)) {
                statusFlag = STATUS_FAILED;

            }
        }

        // An IP read status outside the known codes reaches the default case, which hides the
        // icon.
        switch (statusFlag) {
            case STATUS_SENT:
                _sentStatus.setImageResource(R.drawable.sent);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.VISIBLE);
                _sentStatusText.setText(R.string.sent);
                break;
            case STATUS_SENT_SMS:
                _sentStatus.setImageResource(R.drawable.statuses_chatstatusessms);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(GONE);
                break;
            case STATUS_SENT_MMS:
                _sentStatus.setImageResource(R.drawable.mms);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(GONE);

                break;
            case STATUS_DELIVERED:
                _sentStatus.setImageResource(R.drawable.delivered);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.VISIBLE);
                _sentStatusText.setText(R.string.delivered);

                break;
            case STATUS_READ:
                _sentStatus.setImageResource(R.drawable.delivered_read);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.VISIBLE);
                _sentStatusText.setText(R.string.read);

                break;
            case STATUS_FAILED:
                _sentStatus.setImageResource(R.drawable.message_cant_be_send);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.VISIBLE);
                _sentStatusText.setText(R.string.failed);

                break;
            case STATUS_PENDING:
                _sentStatus.setImageResource(R.drawable.not_sent_icon);
                _sentStatus.setVisibility(View.VISIBLE);
                _sentStatusText.setVisibility(View.VISIBLE);
                _sentStatusText.setText(R.string.pending);

                break;
            default:
                _sentStatus.setVisibility(View.GONE);
                _sentStatusText.setVisibility(View.GONE);

                break;
        }
        // After the switch, the text label is hidden in every case, so only the icon stays
        // visible.
        _sentStatusText.setVisibility(View.GONE);
    }

    /**
     * Builds a fresh long-click listener that consumes each long press. When nothing is selected,
     * it starts a selection with this row, gives haptic feedback if the toggle succeeded, and
     * reports the count to the ComposeMessageActivity. While a selection already exists the long
     * press is ignored, and taps toggle rows instead.
     */
    public View.OnLongClickListener getOnLongClickListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (_clickInterface == null) {
                    return true;
                }
                if (_clickInterface.getSelectedItems().size() > 0) {
                    return true;
                }


                if (_clickInterface.toggleItem(ChatListItemBase.this)) {
                    setHapticFeedbackEnabled(true);
                    performHapticFeedback(2);
                }

                ((ComposeMessageActivity)_clickInterface.getCallingActivity()).MultipleChoice(_clickInterface.getSelectedItems().size());

                return true;


            }
        };
    }

    //interface
    private IChatItemClick _clickInterface;

    //interface
    public void setClickInterface(IChatItemClick clickInterface) {
        // Host that owns the selection. While it is null, taps and long presses on the row return
        // without doing anything.
        this._clickInterface = clickInterface;
    }

    /**
     * Sets the sender avatar from the contact cache. A contact in the database with a stored
     * avatar shows that avatar, and one without an avatar shows initials on a coloured circle. A
     * system thread shows the app logo, and anything else shows an unknown-person image. A missing
     * avatar triggers one refresh through updateContactAvatar before the code falls back.
     */
    public void setAvatarFromContact(final MessageItem msgItem) {

        // Resizes the avatar view through ScaleImageViewParams, with 37 as the size argument,
        // before any image is set.
        CommonUtils.getInstance(getContext()).ScaleImageViewParams(_avatar,getContext(),37.0f);
        boolean existsInContacts = false;

       String _address = msgItem.getmAddress();
        Contact contact = null;
        if (!TextUtils.isEmpty(_address)) {
            contact = Contact.get(_address, true);
        }

        Drawable avatarImage = null;
        long contactId = 0;

        if (contact != null) {

                existsInContacts = contact.existsInDatabase();


            avatarImage = contact.getAvatar(null);
            if (avatarImage == null) {
                Contact.updateContactAvatar(contact);

                avatarImage = contact.getAvatar(null);
            }
            contactId = contact.getParticipantPersonId();
        }


        if (existsInContacts && avatarImage == null) {

            // existing contact without avatar image
            _senderInitials.setVisibility(View.VISIBLE);

            String user = msgItem.getmContact();

            // Both the initials and the circle resource are derived from the display name.
            String initials = CommonUtils.getInstance(getContext()).getTwoLettersName(user);
            _senderInitials.setText(initials);
            int curcleId = CommonUtils.getInstance(getContext()).getComposeCircleHashBased(user);

            _avatar.setImageResource(curcleId);
        } else if (existsInContacts && avatarImage != null) {

            // existing contact with avatar
            _avatar.setImageDrawable(avatarImage);

            _senderInitials.setVisibility(View.GONE);

        }
        else if (contact != null && CommonUtils.getInstance(getContext()).isSystemThread(contact.getName(), getContext())) {
            _avatar.setImageResource(R.drawable.ic_actionbarlogo);
            _senderInitials.setVisibility(View.GONE);

        } else {

            // unknown contact
            Drawable question = getResources().getDrawable(R.drawable.ab_unknown_contact);
            _senderInitials.setVisibility(View.GONE);
            _avatar.setImageDrawable(question);
        }
         // Tapping the avatar reads the contact again at click time and opens its info window. A
         // server id is passed only for contacts that are not in the device database and have a
         // positive server id; otherwise 0 is passed.
         _avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Contact contact  = Contact.get(msgItem.getmAddress(), true);
                        if (contact != null) {
                            long serverId = 0;
                            if (!contact.existsInDatabase() && contact.getServerId() > 0) {
                                serverId = contact.getServerId();
                            }
                            CommonUtils.startContactInfoWindow(getContext(), contact, contact.existsInDatabase(), serverId);
                        }
                }
            });

    }

    /**
     * SlideViewInterface callback, also called directly for IP images. A null name shows the first
     * image found in the MMS slideshow and returns without installing listeners. Any other name
     * shows the given bitmap, or the missing-thumbnail image when it is null, center-cropped and
     * with tap and long-press handling.
     */
    @Override
    public void setImage(String name, Bitmap bitmap) {
        ImageView imageView = (ImageView) findViewById(R.id.multimedia_view);
        if (name == null) {
            for (int i = 0; i < _messageItem.mSlideshow.size(); i++) {
                // Find the first image content.
                ImageModel imageModel = _messageItem.mSlideshow.get(i).getImage();
                if (imageModel != null) {
                    imageView.setImageBitmap(imageModel.getBitmap());
                    return;
                }
            }

        } else
        {
            if (bitmap == null) {

                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_picture);
            }

            imageView.setImageBitmap(Bitmap.createBitmap(bitmap));

            imageView.setScaleType(ScaleType.CENTER_CROP);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_clickInterface == null) {
                        return;
                    }
                    // A tap first hides the soft keyboard. It then opens the media when no
                    // selection is active, or toggles this row when one is.
                    InputMethodManager imm = (InputMethodManager) _clickInterface.getCallingActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = _clickInterface.getCallingActivity().getCurrentFocus();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }


                    if (_clickInterface.getSelectedItems().size() == 0) {
                        onclickMultimedia();
                    } else {
                        _clickInterface.toggleItem(ChatListItemBase.this);
                        ((ComposeMessageActivity)_clickInterface.getCallingActivity()).MultipleChoice(_clickInterface.getSelectedItems().size());
                    }


                }
            });
            // A long press on the image starts a selection in the same way as a long press on the
            // row.
            imageView.setOnLongClickListener(this.getOnLongClickListener());

        }
    }

    /**
     * Opens the attachment of the current message. IP location messages open LocationActivity with
     * the first two values parsed from the body as latitude and longitude, and other IP
     * attachments go to showMultiMedia with their URI and content type. A non-IP MMS needs
     * permission to read storage. Without it the permission is requested and the tap ends there,
     * so the user must tap again after granting it.
     */
    protected void onclickMultimedia() {

        if (_messageItem.isIPMessage()) {
            IPMsgItem ipMsgItem = CommonUtils.getInstance(
                    getContext()).getIPMsgItem(_messageItem.getMessageId());

            if (ipMsgItem.body != null && CommonUtils.isLocationMessage(ipMsgItem.body)) {
                String[] locaionString = CommonUtils.getLatLonCordinetsFromLocationString(ipMsgItem.body);
                Intent intent = new Intent(getContext(), LocationActivity.class);
                intent.putExtra("Latitude", Double.parseDouble(locaionString[0]));
                intent.putExtra("Longitude", Double.parseDouble(locaionString[1]));

                getContext().startActivity(intent);

            } else {
                MessageUtils.showMultiMedia(getContext(), ipMsgItem.attachmentUri, ipMsgItem.contentType);
            }
        } else {

            if (!CommonUtils.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                handlePermissions();
                return;
            }

            MessageUtils.viewMmsMessageAttachment(getContext(), _messageItem.getmMessageUri(), _messageItem.mSlideshow);
        }
    }

    /**
     * Requests whichever of the read and write storage permissions are not yet granted, in one
     * request on the calling activity, with 959 as the request code the activity receives back.
     * Nothing is requested when both are already granted.
     */
    private void handlePermissions() {

        List<String> permissions = new ArrayList<>();

        if (!CommonUtils.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!CommonUtils.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(_clickInterface.
                    getCallingActivity(), permissions.toArray(new String[permissions.size()]), 959);
        }
    }

    /**
     * Human-readable size of the IP attachment, from its byte-count string. Bytes are divided by
     * 1024 and truncated to whole KB, and above 1024 KB the value is shown in MB with up to two
     * decimals. Example: "1572864" gives 1536 KB and "1.5 MB", while "512000" gives "500 KB". A
     * missing item or size gives an empty string.
     */
    public String getSizeOfMultimedia() {
        IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
        if (ipMsgItem == null || ipMsgItem.size == null || ipMsgItem.size.equals("")) {
            return "";
        }
        double size = (int) (Double.parseDouble(ipMsgItem.size) / 1024);
        if (size > 1024) {
            DecimalFormat decim = new DecimalFormat("##.##");
            return decim.format((size / 1024)) + " MB";
        } else {
            return (int) (size) + " KB";
        }
    }

    /**
     * Swaps the bound message without redrawing. Like bind, it first detaches the old message's
     * progress observer.
     */
    public void setMessageItem(MessageItem msgItem) {
        if (_messageItem != null) {
            TMProgress tmProgress = CommonUtils.getInstance(getContext()).getProgress(this._messageItem.getMessageId());
            if (tmProgress != null) {
                tmProgress.registerObserver(null);
            }
        }
        this._messageItem = msgItem;
    }

    /**
     * Shows the attachment area for a non-SMS message that is not audio. It first reads an IP
     * message's content type to tell documents and vCards apart. For an incoming MMS that is not
     * downloaded, it sets up the download button or spinner, the placeholder layout, the progress
     * bar and the size text, and may start an automatic download. Otherwise it renders downloaded
     * or outgoing content by type: image, audio, video, vCard or document, or, for non-IP MMS,
     * through the slideshow thumbnail presenter.
     */
    public void inflateMmsView() {

        // Starts from the image layout with the others hidden. Later branches switch to the
        // document or contact layout as needed.
        _mmsLayoutViewStub.setVisibility(View.VISIBLE);
        _mmsForFilesViewStub.setVisibility(View.GONE);
        _mmsAudioLayoutViewStub.setVisibility(View.GONE);
        _mmsForContactsViewStub.setVisibility(View.GONE);
        _buttonsLinearLayout.setVisibility(View.GONE);

        final ImageView playButtonImage = ((ImageView) findViewById(R.id.multimedia_play_video));
        playButtonImage.setVisibility(GONE);
        ((TextView) findViewById(R.id.video_data_text)).setVisibility(GONE);
        IPMsgItem ipMsgItem = null;
        int contentType = 0;
        boolean isFileAttached = false;
        boolean isContactAtached = false;

        //check for IP message types
        if (_messageItem.isIPMessage()) {
            // IP message details are read from the CommonUtils cache by message id.
            ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());

            contentType = ipMsgItem.attachmentType;

            // document attachment types
            if ((contentType == IPMsgItem.TYPE_TEXT ||
                    contentType == IPMsgItem.TYPE_APPLICATION ||
                    contentType == IPMsgItem.TYPE_WORD ||
                    contentType == IPMsgItem.TYPE_EXCEL ||
                    contentType == IPMsgItem.TYPE_POWERPOINT ||
                    contentType == IPMsgItem.TYPE_PDF)) {
                isFileAttached = true;

            }
            // vcard attachment type
            if (contentType == IPMsgItem.TYPE_VCARD) {
                isContactAtached = true;
            }
        }

        // A download is needed for an MMS in box 1 whose status is not downloaded and whose item
        // does not report isDownloaded.
        boolean downloadMms = (_messageItem.isMms() && _messageItem.getBoxId() == 1 && _messageItem.mMessageStatus != MessageItem.STATUS_DOWNLOADED);
        if (downloadMms && !_messageItem.isDownloaded()) {

            // Shows the spinner if the message is already downloading, judged either by its own
            // status or by the shared DownloadManager state for its URI. Otherwise it shows the
            // download button.
            if (_messageItem.mMessageStatus == MessageItem.STATUS_DOWNLOADING || DownloadManager.getInstance().getState(_messageItem.getmMessageUri()) == DownloadManager.STATE_DOWNLOADING) {
                findViewById(R.id.download_multimedia_view).setVisibility(View.GONE);
                findViewById(R.id.download_progress).setVisibility(View.VISIBLE);

            } else {
                findViewById(R.id.download_multimedia_view).setVisibility(View.VISIBLE);
                findViewById(R.id.download_progress).setVisibility(View.GONE);

            }
            ImageView image = (ImageView) findViewById(R.id.multimedia_view);
            image.setImageResource(R.color.transparent);
            // Tapping download swaps the button for the spinner. IP messages fetch through
            // startDownloading, and other messages ask TransactionService to fetch the MMS by URI,
            // with 1 as the type extra.
            findViewById(R.id.download_multimedia_view).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                    findViewById(R.id.download_multimedia_view).setVisibility(View.GONE);


                    if (_messageItem.isIPMessage()) {
                        startDownloading();

                    } else {
                        Intent intent = new Intent(getContext(), TransactionService.class);
                        intent.putExtra("uri", _messageItem.getmMessageUri().toString());
                        intent.putExtra("type", 1);
                        getContext().startService(intent);
                    }
                }
            });

            // Only IP messages look up a progress tracker. For others it stays null, and the bar
            // is hidden unless the message is downloading.
            TMProgress tmProgress = null;
            if (_messageItem.isIPMessage()) {
                tmProgress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            }
            // Sets up the placeholder layout that the download will fill: a document card with its
            // icon and type name, or the contact card.
            if (!isContactAtached) {
                switch (contentType) {
                    case IPMsgItem.TYPE_APPLICATION:
                        inflateMmsForFiles(R.drawable.file, getContext().getString(R.string.application_type_chat_list_item_base));
                        break;
                    case IPMsgItem.TYPE_TEXT:
                        inflateMmsForFiles(R.drawable.file, getContext().getString(R.string.text_file_type_chat_list_item_base));
                        break;
                    case IPMsgItem.TYPE_WORD:
                        inflateMmsForFiles(R.drawable.word, getContext().getString(R.string.word_type_chat_list_item_base));
                        break;
                    case IPMsgItem.TYPE_EXCEL:
                        inflateMmsForFiles(R.drawable.exel, getContext().getString(R.string.excel_file_type_chat_list_item_base));
                        break;
                    case IPMsgItem.TYPE_POWERPOINT:
                        inflateMmsForFiles(R.drawable.pp, getContext().getString(R.string.ppt_file_type_chat_list_item_base));
                        break;
                    case IPMsgItem.TYPE_PDF:
                        inflateMmsForFiles(R.drawable.pdf, getContext().getString(R.string.pdf_file_type_chat_list_item_base));
                        break;
                }
            } else {
                inflateVcardForFile(ipMsgItem.attachmentUri);
            }
            // The document and contact layouts have different progress-bar views, so each passes
            // its own set of ids.
            if (isFileAttached) {
                createDownloadProgressBar(tmProgress, R.id.download_progress_bar, R.id.downloadImage, R.id.ic_close);
            } else if (isContactAtached) {
                createDownloadProgressBar(tmProgress, R.id.download_progress_bar1, R.id.downloadImageButton, R.id.ic_closeButton);
            }
            TextView sizeView = ((TextView) findViewById(R.id.multimedia_size));

            if (ipMsgItem != null && ipMsgItem.size != null && !ipMsgItem.size.equals("")) {


                // Whole kilobytes, checked against the 2 MB limit SIZE_FOR_AUTO_DOWNLOAD_IN_KB.
                // Example: size "3145728" gives 3072, which is above the limit and shows "3 MB".
                double KB = (int) (Double.parseDouble(ipMsgItem.size) / 1024);


                // Auto-download runs for files under the limit unless the download was cancelled,
                // and it starts only for IP messages that are not already downloading.
                if (KB < SIZE_FOR_AUTO_DOWNLOAD_IN_KB && _messageItem.mMessageStatus != MessageItem.STATUS_CANCELLED) {

                    if (_messageItem.isIPMessage() && _messageItem.mMessageStatus != MessageItem.STATUS_DOWNLOADING) {
                        findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                        findViewById(R.id.download_multimedia_view).setVisibility(View.GONE);
                        startDownloading();

                    }

                } else {
                    // At or above the limit, or after a cancel, documents and contacts show their
                    // card with a tap-to-download icon. Other types keep the download button set
                    // up above.
                    if (isFileAttached) {
                        _mmsLayoutViewStub.setVisibility(View.GONE);
                        _mmsForFilesViewStub.setVisibility(View.VISIBLE);
                        _mmsAudioLayoutViewStub.setVisibility(View.GONE);
                        _mmsForContactsViewStub.setVisibility(View.GONE);
                        _buttonsLinearLayout.setVisibility(View.GONE);
                        ImageView imageView_small = (ImageView) findViewById(R.id.downloadImage);
                        imageView_small.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startDownloading();
                            }
                        });
                    } else if (isContactAtached) {
                        _mmsLayoutViewStub.setVisibility(View.GONE);
                        _mmsForFilesViewStub.setVisibility(View.GONE);
                        _mmsAudioLayoutViewStub.setVisibility(View.GONE);
                        _mmsForContactsViewStub.setVisibility(View.VISIBLE);
                        _buttonsLinearLayout.setVisibility(View.GONE);
                        ImageView imageView_small = (ImageView) findViewById(R.id.downloadImageButton);
                        imageView_small.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startDownloading();
                            }
                        });
                    }
                }

                // Size label: 1024 KB or less is shown in whole KB, and anything larger in MB with
                // up to two decimals.
                if(KB>1024) {
                        double tempMB = KB / (double)1024;
                        DecimalFormat decim = new DecimalFormat("##.##");
                        sizeView.setText(decim.format(tempMB) + " MB");
                    } else {
                        sizeView.setText((int)(KB) + " KB");
                    }
            }
        } else {
            // Downloaded or outgoing content, so the download controls are hidden.
            findViewById(R.id.download_multimedia_view).setVisibility(GONE);
            findViewById(R.id.download_progress).setVisibility(GONE);
            // Outgoing documents and contacts use their card layouts. The thumbnail image is
            // cleared so a reused row does not show an old picture.
            if (_messageItem.isSentFromMe()) {
                if (isFileAttached) {
                    _mmsForFilesViewStub.setVisibility(View.VISIBLE);
                    _mmsLayoutViewStub.setVisibility(View.GONE);
                    _mmsForContactsViewStub.setVisibility(View.GONE);
                    _buttonsLinearLayout.setVisibility(View.GONE);
                }
                if (isContactAtached) {
                    _mmsForFilesViewStub.setVisibility(View.GONE);
                    _mmsLayoutViewStub.setVisibility(View.GONE);
                    _mmsForContactsViewStub.setVisibility(View.VISIBLE);
                    _buttonsLinearLayout.setVisibility(View.GONE);
                }

                ImageView imageView_small = (ImageView) findViewById(R.id.multimedia_view);
                RelativeLayout.LayoutParams v_params = (RelativeLayout.LayoutParams) imageView_small.getLayoutParams();
                CommonUtils.getInstance(getContext()).dpToPx(16,getContext());
                CommonUtils.getInstance(getContext()).dpToPx(4,getContext());
                imageView_small.setLayoutParams(v_params);
                imageView_small.setImageResource(0);
            }

            if (_messageItem.isIPMessage()) {

                // Limits the body text to a width of 206 dp for IP attachments.
                float valueInDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 206, getContext().getResources().getDisplayMetrics());
                _messageText.setMaxWidth((int)valueInDp);
                final ImageView imageView = (ImageView) findViewById(R.id.multimedia_view);

                Log.i("ChatListItemBase - IPMsgItem", "ipMsg =  " + ipMsgItem);

                switch (contentType) {
                    // TYPE_NONE and content type 14 show no attachment layout.
                    case IPMsgItem.TYPE_NONE:
                    case 14:
                        //Show nothing
                        _mmsLayoutViewStub.setVisibility(GONE);
                        break;
                    case IPMsgItem.TYPE_IMAGE:
                        imageView.setContentDescription(getContext().getString(R.string.multimedia_type_snippet_image));

                        // Preview bitmaps are cached by message id. On a miss, the preview file is
                        // decoded if a preview URI exists; otherwise a thumbnail with 480 as the
                        // width argument is built from the attachment. Either result is handed to
                        // the cache.
                        Bitmap bitmap = CommonUtils.getInstance(getContext()).getPreviewBitmap(_messageItem.getMessageId());


                        if (bitmap == null) {

                            if (ipMsgItem.previewUri != null) {
                                Uri previewMMSUri = IPMultimedia.getMultimediaUri(ipMsgItem.previewUri);
                                String realPathFromURI = CommonUtils.getRealPathFromURI(previewMMSUri.toString());
                                BitmapFactory.Options op = new BitmapFactory.Options();
                                Bitmap bm = BitmapFactory.decodeFile(realPathFromURI, op);
                                bitmap = bm;
                                CommonUtils.getInstance(getContext()).putPreviewBitmap(_messageItem.getMessageId(), bm);
                            } else {
                                int width = 480;
                                bitmap = MultimediaData.createThumbnailBitmap(getContext(), width, ipMsgItem.attachmentUri, null, false);
                                CommonUtils.getInstance(getContext()).putPreviewBitmap(_messageItem.getMessageId(), bitmap);
                            }
                        }

                        // A non-null name makes setImage use the given bitmap and install its
                        // listeners instead of searching the slideshow.
                        setImage("", bitmap);
                        break;
                    case IPMsgItem.TYPE_AUDIO:


                        imageView.setContentDescription(getContext().getString(R.string.multimedia_type_snippet_audio));
                        // Audio in this layout shows no image, only the play button and a caption
                        // of length, comma and size, or the size alone when the length is unknown.
                        imageView.setImageBitmap(null);

                        playButtonImage.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.video_data_text)).setVisibility(View.VISIBLE);

                        IPMsgItem audioMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
                        String audioLength = MessageUtils.getMultimediaLength(getContext(), audioMsgItem.attachmentUri, audioMsgItem.contentType, true);

                        if (audioLength == null) {

                            ((TextView) findViewById(R.id.video_data_text)).setText(getSizeOfMultimedia());
                        } else {

                            ((TextView) findViewById(R.id.video_data_text)).setText(audioLength + " , " + getSizeOfMultimedia());
                        }


                        // Tapping play opens the attachment through showMultiMedia for IP
                        // messages, or through viewMmsMessageAttachment otherwise.
                        playButtonImage.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (_messageItem.isIPMessage()) {
                                    IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
                                    MessageUtils.showMultiMedia(getContext(), ipMsgItem.attachmentUri, ipMsgItem.contentType);
                                } else {
                                    MessageUtils.viewMmsMessageAttachment(getContext(), null, _messageItem.mSlideshow);
                                }
                            }
                        });
                        break;
                    case IPMsgItem.TYPE_VIDEO:
                        imageView.setContentDescription(getContext().getString(R.string.multimedia_type_snippet_video));
                        playButtonImage.setImageResource(R.drawable.video_player);

                        // With no preview URI, the item is reloaded from the message URI and
                        // replaces the cache entry, and the preview URI is then checked again.
                        if (ipMsgItem.previewUri == null) {
                            // reload the IPMessage item into the cache
                            CommonUtils.getInstance(
                                    getContext()).removeIPMsgItem(_messageItem.getMessageId());
                            ipMsgItem = new IPMsgItem();
                            ipMsgItem.load(getContext(), _messageItem.getmMessageUri());
                            CommonUtils.getInstance(getContext()).putIPMsgItem(_messageItem.getMessageId(), ipMsgItem);
                        }

                        // If there is still no preview, a thumbnail is taken from the video itself
                        // and shrunk to fit 100x100, with no play button or caption. With a
                        // preview, the image is decoded into a dp-sized box, and the play button
                        // and caption are shown.
                        if (ipMsgItem.previewUri == null) {
                             createAndSetVideo(getContext(),"",
                                     IPMultimedia.getMultimediaUri(ipMsgItem.attachmentUri),
                                     (ImageView) findViewById(R.id.multimedia_view));

                        } else {
                            setVideo1(getContext(),"", IPMultimedia.getMultimediaUri(ipMsgItem.previewUri), (ImageView) findViewById(R.id.multimedia_view));
                            playButtonImage.setVisibility(View.VISIBLE);

                            ((TextView) findViewById(R.id.video_data_text)).setVisibility(View.VISIBLE);

                            IPMsgItem ipMsgItemWithOutLoadThumbnail = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
                            String length = MessageUtils.getMultimediaLength(getContext(), ipMsgItemWithOutLoadThumbnail.attachmentUri, ipMsgItemWithOutLoadThumbnail.contentType, true);

                            if (length == null) {

                                ((TextView) findViewById(R.id.video_data_text)).setText(getSizeOfMultimedia());
                            } else {

                                ((TextView) findViewById(R.id.video_data_text)).setText(length + " , " + getSizeOfMultimedia());
                            }
                            playButtonImage.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (_messageItem.isIPMessage()) {
                                        IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
                                        MessageUtils.showMultiMedia(getContext(), ipMsgItem.attachmentUri, ipMsgItem.contentType);
                                    } else {
                                        MessageUtils.viewMmsMessageAttachment(getContext(), null, _messageItem.mSlideshow);
                                    }
                                }
                            });
                        }
                        break;
                    case IPMsgItem.TYPE_VCARD:
                        inflateVcardForFile(ipMsgItem.attachmentUri);
                        break;
                    case IPMsgItem.TYPE_TEXT:
                        inflateMmsForFiles(R.drawable.file, getContext().getString(R.string.text_file_type_chat_list_item_base));
                        break;
                    case IPMsgItem.TYPE_APPLICATION:
                        inflateMmsForFiles(R.drawable.file, getContext().getString(R.string.application_type_chat_list_item_base));
                        break;
                    case IPMsgItem.TYPE_WORD:
                        inflateMmsForFiles(R.drawable.word,  getContext().getString(R.string.word_type_chat_list_item_base));
                        break;
                    case IPMsgItem.TYPE_EXCEL:
                        inflateMmsForFiles(R.drawable.exel, getContext().getString(R.string.excel_file_type_chat_list_item_base));
                        break;
                    case IPMsgItem.TYPE_POWERPOINT:
                        inflateMmsForFiles(R.drawable.pp, getContext().getString(R.string.ppt_file_type_chat_list_item_base));

                        break;
                    case IPMsgItem.TYPE_PDF:
                        inflateMmsForFiles(R.drawable.pdf, getContext().getString(R.string.pdf_file_type_chat_list_item_base));
                        break;
                    default:
                        break;
                }
            } else {

                // Non-IP MMS: audio is handled by inflateAudioView, no attachment hides the
                // layout, and anything else is rendered by the thumbnail presenter, which is given
                // this row as its view.
                playButtonImage.setImageResource(R.drawable.video_player);

                // audio attachments are handled by the audio view
                if (IPMsgItem.TYPE_AUDIO != _messageItem.mAttachmentType) {
                    if (_messageItem.getmAttachmentType() == IPMsgItem.TYPE_NONE) {
                        _mmsLayoutViewStub.setVisibility(View.GONE);
                    }
                    else {
                        PresenterFactory.getPresenter("MmsThumbnailPresenter", getContext(), this,
                                _messageItem.getmSlideshow()).present();
                    }
                }

            }
        }
    }

    /**
     * Creates the progress bar wrapper from the given view ids once per bound item and shows it.
     * When a TMProgress exists, this row becomes its observer so setMax and setProgress move the
     * bar. Without one, the bar is hidden unless the message is marked downloading.
     */
    private void createDownloadProgressBar(TMProgress tmProgress, int downloadProgressBar, int downloadImageButton, int ic_closeButton) {
        if (tmDownloadProgressBar == null) {
            tmDownloadProgressBar = new TMDownloadProgressBar((ProgressBar) findViewById(downloadProgressBar),
                    (ImageView) findViewById(downloadImageButton),
                    (ImageView) findViewById(ic_closeButton), this);
        }
        if (tmProgress != null) {
            tmDownloadProgressBar.createProgressBar(getContext());
            tmProgress.registerObserver(this);
        } else {
            tmDownloadProgressBar.createProgressBar(getContext());
            if (_messageItem.mMessageStatus != MessageItem.STATUS_DOWNLOADING) {
                tmDownloadProgressBar.hideProgress();
            }
        }
    }

    /**
     * Fills the shared-contact card. Outgoing rows get a progress bar tied to any running
     * transfer, and the card and its buttons are shown. For a downloaded IP message, the vCard is
     * parsed into a name, phones, emails and a picture. Incoming cards offer add-to-contacts, and
     * messaging when SMS or an enterprise number is available. Outgoing cards offer messaging, or
     * an invite for a number that TmContacts does not contain. Items not yet downloaded show a
     * placeholder name and avatar.
     */
    private void inflateVcardForFile(Uri uri) {
        List<VCardContact> contacts = null;

        if (_messageItem.isSentFromMe()) {
            if (tmDownloadProgressBar == null) {
                tmDownloadProgressBar = new TMDownloadProgressBar((ProgressBar) findViewById(R.id.download_progress_bar1), (ImageView) findViewById(R.id.downloadImageButton),
                        (ImageView) findViewById(R.id.ic_closeButton), this);
            }

            TMProgress tmProgress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            if (tmProgress != null) {
                tmDownloadProgressBar.createProgressBar(getContext());
                tmProgress.registerObserver(this);
            } else {
                tmDownloadProgressBar.createProgressBar(getContext());


            }
        } else {
            if (tmDownloadProgressBar != null) {
                tmDownloadProgressBar.createProgressBar(getContext());
            }
        }
        _mmsLayoutViewStub.setVisibility(GONE);
        _mmsForFilesViewStub.setVisibility(GONE);
        _mmsAudioLayoutViewStub.setVisibility(GONE);
        _mmsForContactsViewStub.setVisibility(View.VISIBLE);
        _buttonsLinearLayout.setVisibility(View.VISIBLE);
        String name = null;
        String phone = null;
        ArrayList<String> phoneListWithPrefix = new ArrayList<>();
        ArrayList<String> phoneList = new ArrayList<>();

        if (_messageItem.isIPMessage()) {
            if (_messageItem.isDownloaded()) {
                boolean isSmsTurnedOn = PrefManager.getBooleanPref(getContext(), R.string.pref_key_sms_turn_on, false);
                boolean hasEnterpriseNumber = CommonUtils.hasEnterpriseNumber(getContext());

                byte[] profilePicture = new byte[0];
                try {
                    VCardAttachmentModel vCardAttachmentModel = new VCardAttachmentModel(_messageItem.getmContext(), IPMultimedia.getMultimediaUri(uri));
                    contacts = vCardAttachmentModel.getContactInfo();
                    BitmapDrawable avatar = null;

                    // Entries are matched by key against localized vcard strings. phone keeps the
                    // last phone number seen, and the message and invite checks use it. Phones and
                    // emails are both added to the invite lists, and the "type: value" label list
                    // is kept in the same order as the raw values.
                    for (int i = 0; i < contacts.size(); i++) {
                        VCardContact contact = contacts.get(i);
                        if (contact.getKey().equals(getContext().getString(R.string.vcard_name))) {
                            name = contact.getValue();
                        } else if (contact.getKey().equals(getContext().getString(R.string.vcard_phone))) {
                            phone = contact.getValue();
                            phoneListWithPrefix.add(contact.getType() + ": " + contact.getValue());
                            phoneList.add(contact.getValue());
                            ContactCapability.getContactCapabilityAndUpdateIfNeeded(getContext(), phone);
                        } else if (contact.getKey().equals(getContext().getString(R.string.vcard_email))) {
                            phoneListWithPrefix.add(contact.getType() + ": " + contact.getValue());
                            phoneList.add(contact.getValue());
                            ContactCapability.getContactCapabilityAndUpdateIfNeeded(getContext(), contact.getValue());
                        } else if (contact.isImage()) {
                            // The embedded picture is Base64 text, decoded to bytes and then to a
                            // bitmap. The raw bytes are kept for adding the contact.
                            profilePicture = Base64.decodeBase64(contact.getValue().getBytes());
                            Bitmap avatarBitmap = BitmapFactory.decodeByteArray(profilePicture, 0, profilePicture.length);
                            avatar = new BitmapDrawable(avatarBitmap);
                        }
                    }


                    TextView contactNameTV = (TextView) findViewById(R.id.contactNameTextView_contact_layout_ip_item);
                    contactNameTV.setText(name);
                    _messageText.setTextColor(ContextCompat.getColor(getContext(),R.color.text_in));

                    contactNameTV.setTextColor(_messageItem.isSentFromMe() ? ContextCompat.getColor(getContext(), R.color.contact_white):ContextCompat.getColor(getContext(), R.color.contact_black));
                    setLettersAndImage(avatar, name);
                } catch (MmsException e) {
                    e.printStackTrace();
                }
                TextView addToContactButton = (TextView) findViewById(R.id.addToContactChatListItemBase);
                TextView messageToContactButton = (TextView) findViewById(R.id.messageToContactChatListItemBase);
                TextView inviteToContactButton = (TextView) findViewById(R.id.inviteToTelemessageChatListItemBase);
                View separatorButtonView = findViewById(R.id.separatorButtonViewChatListItemBase);

                if (!_messageItem.isSentFromMe()) {
                    separatorButtonView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.view_separator_white));
                    addToContactButton.setTextColor(ContextCompat.getColor(getContext(), R.color.contact_button_white));
                    messageToContactButton.setTextColor(ContextCompat.getColor(getContext(),R.color.contact_button_white));
                    addToContactButton.setVisibility(View.VISIBLE);
                    final List<VCardContact> finalContacts = contacts;
                    final byte[] finalProfilePicture = profilePicture;
                    // Add-to-contacts asks whether to add to an existing contact (negative button)
                    // or create a new one (positive button). The last argument to
                    // addAsContactConfirmed is true only for the new-contact choice.
                    addToContactButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getContext())
                                    .setMessage(getContext().getString(R.string.create_or_add_contact_chat_list_item_base))
                                    .setNegativeButton(getContext().getString(R.string.existing_contact_chat_list_item_base),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    MessageUtils.addAsContactConfirmed(getContext(),finalContacts, finalProfilePicture,false);
                                                }
                                            })
                                    .setPositiveButton(getContext().getString(R.string.new_contact_chat_list_item_base),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    MessageUtils.addAsContactConfirmed(getContext(),finalContacts, finalProfilePicture,true);
                                                }
                                            }).show();
                        }
                    });

                    if (isSmsTurnedOn || hasEnterpriseNumber) {
                        separatorButtonView.setVisibility(View.VISIBLE);
                        messageToContactButton.setVisibility(View.VISIBLE);
                        inviteToContactButton.setVisibility(View.GONE);
                    } else {
                        separatorButtonView.setVisibility(View.GONE);
                        messageToContactButton.setVisibility(View.GONE);
                    }


                } else {
                    separatorButtonView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.view_separator_blue));
                    addToContactButton.setTextColor(ContextCompat.getColor(getContext(), R.color.contact_button_blue));
                    messageToContactButton.setTextColor(ContextCompat.getColor(getContext(), R.color.contact_button_blue));
                    addToContactButton.setVisibility(GONE);
                    separatorButtonView.setVisibility(View.GONE);

                    messageToContactButton.setBackgroundResource(R.drawable.button_outcoming_top_border);
                    if (isSmsTurnedOn || hasEnterpriseNumber) {
                        messageToContactButton.setVisibility(View.VISIBLE);
                        inviteToContactButton.setVisibility(View.GONE);
                    } else if (!TmContacts.getInstance(getContext()).contains(phone)) {
                        messageToContactButton.setVisibility(View.GONE);
                        inviteToContactButton.setVisibility(View.VISIBLE);
                        inviteToContactButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                invite(getContext(), phoneListWithPrefix, phoneList);
                            }
                        });
                    } else {
                        messageToContactButton.setVisibility(View.VISIBLE);
                        inviteToContactButton.setVisibility(View.GONE);
                    }
                }
                final String finalPhone = phone;
                // The message button opens a conversation with the last parsed phone, which is
                // null if the card had none.
                messageToContactButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMessageInThread(finalPhone);
                    }
                });

                ((LinearLayout) findViewById(R.id.avatar_contact_linear_layout_ip_item))
                        .setOnClickListener(new OnClickListener() {
                            // The avatar area and the whole card both open the contact details
                            // screen, passing the vCard URI under VCARD_ATTACHMENT_URI_KEY. A long
                            // press on the avatar area starts a selection.
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getContext(), AttachedContactDetailsActivityBase.class);
                                intent.putExtra(VCARD_ATTACHMENT_URI_KEY, IPMultimedia.getMultimediaUri(uri).toString());
                                getContext().startActivity(intent);
                            }
                        });

                ((LinearLayout) findViewById(R.id.avatar_contact_linear_layout_ip_item))
                        .setOnLongClickListener(getOnLongClickListener());

                findViewById(R.id.contact_layout_ip_item).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), AttachedContactDetailsActivityBase.class);
                        intent.putExtra(VCARD_ATTACHMENT_URI_KEY, IPMultimedia.getMultimediaUri(uri).toString());
                        getContext().startActivity(intent);
                    }
                });
            } else {
                // Not downloaded yet: a generic avatar and default text are shown until the file
                // arrives.
                ImageView contactAvatar = ((ImageView) findViewById(R.id.avatar_contact_layout_ip_item));
                TextView contactNameTV = ((TextView) findViewById(R.id.contactNameTextView_contact_layout_ip_item));
                contactAvatar.setImageResource(R.drawable.ab_unknown_contact);
                contactNameTV.setText(R.string.shared_contact_default_text_text_view);
            }

        }
    }

    /**
     * Invites one of the card's contact details. With more than one entry, a dialog lists the
     * labelled entries, and the chosen index picks the raw value from phoneList; this relies on
     * both lists being filled in the same order. A single entry is invited directly, and an empty
     * list does nothing.
     */
    public void invite(final Context context, final ArrayList<String> phoneListWithPrefix, final ArrayList<String> phoneList) {
        String[] items = new String[phoneListWithPrefix.size()];
        phoneListWithPrefix.toArray(items);

        if (phoneListWithPrefix.size() > 1) {
            new AlertDialog.Builder(context).setTitle(R.string.invite)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int index) {
                            sendInvite(context, phoneList.get(index));
                        }
                    }).show();
        } else if (!phoneList.isEmpty()) {
            sendInvite(context, phoneList.get(0));
        }
    }

    /**
     * Sends an invitation only when onlyIpMessaing reports true. An email address gets a mailto
     * SENDTO intent with a subject. Anything else gets an sms: intent with the invite body: on API
     * 19 and later it is aimed at the default SMS app when one is set, and before that it uses the
     * older mms-sms type. The invite text is also put in EXTRA_TEXT, and a chooser lets the user
     * pick the app.
     */
    private void sendInvite(Context context, String contactDetail) {
        if (CommonUtils.getInstance(
                getContext()).onlyIpMessaing()) {

            Intent intent = null;
            if (Telephony.Mms.isEmailAddress(contactDetail)) {
                Uri uri = Uri.parse("mailto:" + contactDetail);
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactDetail});
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_subject));

            } else {
                Uri uri = Uri.parse("sms:" + contactDetail);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                if (Build.VERSION.SDK_INT >= 19) {
                    intent.setAction("android.intent.action.SENDTO");
                    String defaultSmsPackageName = android.provider.Telephony.Sms.getDefaultSmsPackage(context);
                    if (defaultSmsPackageName != null) {
                        intent.setPackage(defaultSmsPackageName);
                    }
                } else {
                    intent.setAction("android.intent.action.VIEW");
                    intent.setType("vnd.android-dir/mms-sms");
                }
                intent.putExtra("sms_body", context.getString(R.string.invite_message));
            }
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_message));

            context.startActivity(Intent.createChooser(intent, null));
        }
    }

    /**
     * Opens the compose screen for an address, creating the conversation if needed. An empty
     * conversation first gets a new chat message inserted and is removed from the cache. 206 is
     * passed to createIntent as given.
     */
    public void sendMessageInThread(String address) {
        Conversation conversation = com.tm.mms.TeleMessageClientApp.data.Conversation.getConversation(getContext(), address, true);
        int count = conversation.getMessageCount();
        if (count == 0) {
            MessageUtils.insertNewChatMessage(getContext(), conversation);
            conversation.removeFromCache();
        }
        Intent intent = ComposeMessageActivity.createIntent(getContext(), conversation, 206, null);
        getContext().startActivity(intent);
    }

    /**
     * Shows the shared contact's picture as a rounded image. With no picture, or if rounding
     * fails, it shows a coloured circle chosen from the name's hash; initials appear only when
     * there is no picture.
     */
    public void setLettersAndImage(BitmapDrawable avatar, String name) {
        ImageView contactImage = ((ImageView) findViewById(R.id.avatar_contact_layout_ip_item));
        TextView contactLetters = ((TextView) findViewById(R.id.senderInitialsTextView));
        contactImage.setImageBitmap(null);

        if (avatar == null)

        {   contactLetters.setVisibility(View.VISIBLE);
            contactLetters.setText(CommonUtils.getInstance(getContext()).getTwoLettersName(name));
            contactImage.setImageResource(CommonUtils.getCircleHashBased(name));
        } else

        {contactLetters.setVisibility(View.GONE);
            RoundedDrawable roundedDrawable = CommonUtils.getInstance(getContext())
                    .createRoundedDrawable(avatar.getBitmap());
            if (roundedDrawable != null) {
                contactImage.setImageDrawable(roundedDrawable);
            }
            else
            {
                contactImage.setImageResource(CommonUtils.getCircleHashBased(name));
            }
        }
    }

    /**
     * Starts the IP attachment download at most once. The current status is first read from the
     * provider's st column, so a download started elsewhere is seen; a query failure is logged and
     * the cached status is used. If the message is not downloading, a request is sent with this
     * row as the callback, and the status is set to downloading so repeated taps or rebinds do not
     * send another.
     */
    private void startDownloading() {
        Uri messageUri = _messageItem.getmMessageUri();

        try {
            Cursor cr = SqliteWrapper.query(getContext(), getContext().getContentResolver(), CommonUtils.appendIPParameter(messageUri),new String[]{"st"},null,null,null);
            if(cr != null){
                if(cr.moveToNext())
                    _messageItem.mMessageStatus = cr.getInt(cr.getColumnIndex("st"));
                cr.close();
            }
        }catch (Exception e){
            Log.e(TAG, "",e);
        }

        // 11 marks a download in progress
        if(_messageItem.mMessageStatus != MessageItem.STATUS_DOWNLOADING) {
            _downloadMultimediaRequest = TMNetworkManager.getInstance().downloadMultimediaRequest(TeleMessageAppBase.getTeleMessageAppContext(), this, _messageItem.getmMessageUri());
            _messageItem.mMessageStatus = MessageItem.STATUS_DOWNLOADING;
        }


    }

    /**
     * Shows the document card with the given icon and type name. Outgoing rows attach a progress
     * bar to any running transfer, and incoming rows reuse one only if it already exists. For IP
     * messages the title is the file name and, once downloaded, the info line shows the size and
     * type. The size is kept as a double, so a 204800-byte file reads "200.0 KB •" followed by the
     * type name.
     */
    private void inflateMmsForFiles(int ic_File, String fileType) {

        if (_messageItem.isSentFromMe()) {
            if (tmDownloadProgressBar == null) {
                tmDownloadProgressBar = new TMDownloadProgressBar((ProgressBar) findViewById(R.id.download_progress_bar), (ImageView) findViewById(R.id.downloadImage),
                        (ImageView) findViewById(R.id.ic_close), this);
            }

            TMProgress tmProgress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            if (tmProgress != null) {
                tmDownloadProgressBar.createProgressBar(getContext());
                tmProgress.registerObserver(this);
            } else {
                tmDownloadProgressBar.createProgressBar(getContext());


            }
        } else {
            if (tmDownloadProgressBar != null) {
                tmDownloadProgressBar.createProgressBar(getContext());
            }
        }

        _mmsLayoutViewStub.setVisibility(GONE);
        _mmsForContactsViewStub.setVisibility(GONE);
        _buttonsLinearLayout.setVisibility(GONE);
        _mmsForFilesViewStub.setVisibility(View.VISIBLE);
        ImageView imageView = ((ImageView) findViewById(R.id.document_type_image_view));
        imageView.setImageResource(ic_File);
        imageView.setContentDescription(getContext().getString(R.string.multimedia_type_snippet_doc));

        if (_messageItem.isIPMessage()) {
            IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());

            if (_messageItem.isDownloaded()) {
                double size = (int) (Double.parseDouble(ipMsgItem.size) / 1024);
                ((TextView) findViewById(R.id.document_info_text_view)).setText(size + " KB \u2022 " + fileType);
            } else {
                ((TextView) findViewById(R.id.document_info_text_view)).setText(null);
            }
            ((TextView) findViewById(R.id.document_title_text_view)).setText(ipMsgItem.fileName);
        }

        View documentInfoLayout = findViewById(R.id.document_info_layout);

        documentInfoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the document when it is downloaded or outgoing, with a
                // read-permission check for IP files. A downloadable or cancelled document starts
                // downloading, and taps while it is downloading do nothing.
                if (_messageItem.mMessageStatus == MessageItem.STATUS_DOWNLOADED || _messageItem.isSentFromMe()) {
                    if (_messageItem.isIPMessage()) {
                        if (!CommonUtils.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            handlePermissions();
                            return;
                        }
                        IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
                        MessageUtils.showMultiMedia(getContext(), ipMsgItem.attachmentUri, ipMsgItem.contentType);
                    } else {
                        MessageUtils.viewMmsMessageAttachment(getContext(), null, _messageItem.mSlideshow);
                    }
                } else if (_messageItem.mMessageStatus == MessageItem.STATUS_DOWNLOADABLE || _messageItem.mMessageStatus == MessageItem.STATUS_CANCELLED)
                    startDownloading();
            }
        });

        documentInfoLayout.setOnLongClickListener(getOnLongClickListener());

    }

    /**
     * Selected rows get a tinted row background, a selected bubble variant and 80% opacity on the
     * bubble overlay; call labels only change their label colour. Unselected rows restore
     * backGroundId, keep call labels transparent and reset the opacity.
     */
    public void setSelectedView(boolean isSelected, MessageItem message, Boolean previousMessageFromMe) {
        boolean isSelectedIndicator = isSelected;
        if (isSelectedIndicator) {

            _allView.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.view_separator_blue_alfa));

            if (message.isSentFromMe() && !message.isBroadcastLabel() && !message.isWebRtcLabel()) {
                if(previousMessageFromMe != null && previousMessageFromMe)
                    _chatBubbleLayout.setBackgroundResource(R.drawable.ballon_blue_s_slct);
                else
                    _chatBubbleLayout.setBackgroundResource(R.drawable.ballon_blue_slct);

            } else if (!message.isSentFromMe() && !message.isBroadcastLabel() && !message.isWebRtcLabel()) {
                // For incoming bubbles, the "_s" variant is used when the previous message is
                // known and was not sent by the user.
                if(previousMessageFromMe != null && !previousMessageFromMe)
                    _chatBubbleLayout.setBackgroundResource(R.drawable.ballon_white_s);
                else
                    _chatBubbleLayout.setBackgroundResource(R.drawable.ballon_white);
            } else if (message.isWebRtcLabel()) {
                _webRtcLabel.setBackgroundColor(getResources().getColor(R.color.miss_call_pressed));
            }
            _bubbleFinalBG.setAlpha(0.8f);
        } else {
            _chatBubbleLayout.setBackgroundResource(backGroundId);
            if (message.isWebRtcLabel()) {
                _chatBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
                _webRtcLabel.setBackgroundColor(Color.TRANSPARENT);
            }
            _bubbleFinalBG.setAlpha(1);
            _allView.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Builds a thumbnail from the video URI, or uses the missing-video image if that fails.
     * resizeBitmap shrinks it to at most 100 by 100 pixels before it is shown.
     */
    public static void createAndSetVideo(Context context, String title,  Uri uri, ImageView imageView) {
        Bitmap bitmap = VideoAttachmentView.createVideoThumbnail(context, uri);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_missing_thumbnail_video);
        }

        int width = 100;
        int height = 100;
        Bitmap videoBitmap = resizeBitmap(bitmap, width, height);

        imageView.setImageBitmap(videoBitmap);
        imageView.setVisibility(VISIBLE);

    }

    /**
     * SlideViewInterface video path for MMS slides. It builds a thumbnail, resizes it to a
     * dp-based box, and wires the thumbnail for tap and long press. A thumbnail taller than it is
     * wide gets a box 151 dp wide by 115 dp high; any other gets 115 dp wide by 151 dp high. Both
     * branches replace the sizes set before the if.
     */
    public void createAndSetVideoMMS(String title, Uri uri) {
        Bitmap bitmap = VideoAttachmentView.createVideoThumbnail(getContext(), uri);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_video);
        }

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 151, getContext().getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getContext().getResources().getDisplayMetrics());

        if (bitmap.getHeight() > bitmap.getWidth()) {
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getContext().getResources().getDisplayMetrics());

            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 151, getContext().getResources().getDisplayMetrics());
        } else {
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 151, getContext().getResources().getDisplayMetrics());

            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getContext().getResources().getDisplayMetrics());
        }


        bitmap = CommonUtils.getResizedBitmap(bitmap, width, height);

        ((ImageView) findViewById(R.id.multimedia_view)).setScaleType(ScaleType.CENTER_INSIDE);
        ((ImageView) findViewById(R.id.multimedia_view)).setImageBitmap(bitmap);
        ((ImageView) findViewById(R.id.multimedia_view)).setVisibility(VISIBLE);
        ((ImageView) findViewById(R.id.multimedia_view)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the keyboard, then opens the media outside selection mode or toggles this
                // row inside it.
                InputMethodManager imm = (InputMethodManager) _clickInterface.getCallingActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = _clickInterface.getCallingActivity().getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (_clickInterface.getSelectedItems().size() == 0) {
                    onclickMultimedia();
                } else {
                    _clickInterface.toggleItem(ChatListItemBase.this);
                    ((ComposeMessageActivity)_clickInterface.getCallingActivity()).MultipleChoice(_clickInterface.getSelectedItems().size());
                }
            }
        });
        ((ImageView) findViewById(R.id.multimedia_view)).setOnLongClickListener(getOnLongClickListener());

        findViewById(R.id.multimedia_play_video).setVisibility(View.VISIBLE);
    }

    /**
     * Decodes the video preview image, passing 151 dp as the height and 115 dp as the width. It
     * falls back to the missing-video image when decoding throws IllegalArgumentException or
     * returns null.
     */
    public static void setVideo1(Context context, String title, Uri uri, ImageView imageView) {

        Bitmap bitmap;
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, context.getResources().getDisplayMetrics());
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 151, context.getResources().getDisplayMetrics());

        try {
            bitmap = CommonUtils.convertAndCompressUriToBitmap(uri.toString(), height, width);
        }catch (IllegalArgumentException e) {
            bitmap = null;
            Log.d(TAG, "setVideo1 - failed to convertAndCompressUriToBitmap");
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_missing_thumbnail_video);
        }

        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(VISIBLE);
    }

    /**
     * Returns the bitmap unchanged when it already fits. Otherwise it scales width and height by
     * separate ratios to exactly width by height, which can stretch the image. Example: 200x100
     * into 100x100 uses ratios 0.5 and 1.0 and gives 100x100. 50x300 into 100x100 scales the width
     * up by 2 and the height down by a third, also giving 100x100.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w <= width && h <= height) {
            // nothing to do, no need to resize
            return bitmap;
        }
        float wRatio = (float) width / w;
        float hRatio = (float) height / h;
        Matrix matrix = new Matrix();
        matrix.postScale(wRatio, hRatio);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return bitmap;
    }
    ////////////////////////////// TMPRORGRESS REQUEST //////////////////////////////////////////////////////

    @Override
    public void onSuccess(TMRequest request, Object response) {

        // Download finished. Only the spinner is hidden here; this callback does not refresh the
        // attachment view itself.
        findViewById(R.id.download_progress).setVisibility(View.GONE);

    }

    @Override
    public void onFailure(TMRequest request, Object response) {
        // Download failed. The spinner is hidden, the download button is shown again so the user
        // can retry, and the thumbnail is cleared. The null checks cover layouts where these views
        // were not inflated.
        findViewById(R.id.download_progress).setVisibility(View.GONE);
        View downloadMultimediaView = findViewById(R.id.download_multimedia_view);
        if (downloadMultimediaView != null)
            downloadMultimediaView.setVisibility(View.VISIBLE);
        ImageView multiMediaView = (ImageView) findViewById(R.id.multimedia_view);
        if (multiMediaView != null) {
            multiMediaView.setImageResource(R.color.transparent);
        }
    }

    //////////////////////////////////////////////////////////
    @Override
    public void setAudio(Uri audio, String name, Map<String, ?> params) {

    }

    /**
     * The SlideViewInterface playback and visibility callbacks here are empty. Of the slide
     * callbacks, only setImage and setVideo draw anything in this row.
     */
    @Override
    public void startAudio() {

    }

    @Override
    public void stopAudio() {

    }

    /**
     * Auto-download limit of 2 MB. inflateMmsView compares sizes against the KB value of 2048, and
     * inflateAudioView against the MB value.
     */
    private static final int SIZE_FOR_AUTO_DOWNLOAD_IN_MB = 2;
    private static final int SIZE_FOR_AUTO_DOWNLOAD_IN_KB = SIZE_FOR_AUTO_DOWNLOAD_IN_MB *1024;
    /**
     * Presenter callback for a video slide. It draws the resized thumbnail through
     * createAndSetVideoMMS.
     */
    @Override
    public void setVideo(String name, Uri video) {
        createAndSetVideoMMS(name, video);
    }


    @Override
    public void setImageRegionFit(String fit) {

    }

    @Override
    public void setImageVisibility(boolean visible) {

    }

    @Override
    public void setText(String name, String text) {

    }

    @Override
    public void setTextVisibility(boolean visible) {

    }

    @Override
    public void setVcal(Uri vcal, String name) {

    }

    @Override
    public void setVcard(Uri vcard, String name) {

    }

    @Override
    public void setVideoVisibility(boolean visible) {

    }

    @Override
    public void seekAudio(int seekTo) {

    }

    @Override
    public void pauseAudio() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void setVisibility(boolean visible) {

    }

    @Override
    public void startVideo() {

    }

    @Override
    public void seekVideo(int seekTo) {

    }

    @Override
    public void pauseVideo() {

    }

    @Override
    public void stopVideo() {

    }

    /**
     * Shows the audio player layout for an audio attachment. An IP MMS in box 1 that is not
     * downloaded shows the spinner or a download button, and may start an automatic download.
     * Otherwise the player view is initialised. If the shared player is on this message, the view
     * is bound to the player again so playback continues in the reused row.
     */
    public void inflateAudioView() {

        _mmsLayoutViewStub.setVisibility(GONE);
        _mmsForFilesViewStub.setVisibility(GONE);
        _mmsForContactsViewStub.setVisibility(GONE);
        _mmsAudioLayoutViewStub.setVisibility(View.VISIBLE);
        _buttonsLinearLayout.setVisibility(GONE);
        AudioChatListItem v = ((AudioChatListItem) findViewById(R.id.audio_wrrap));
        // The player view receives the current message before the download checks run.
        v.setMsgItem(_messageItem);
        if (_messageItem.isIPMessage()
                && _messageItem.isMms() && _messageItem.getBoxId() == 1 && _messageItem.mMessageStatus != MessageItem.STATUS_DOWNLOADED) {

            if (_messageItem.mMessageStatus == MessageItem.STATUS_DOWNLOADING) {
                findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);
                findViewById(R.id.download_progress).setVisibility(View.VISIBLE);



            } else {
                findViewById(R.id.download_audio_multimedia_view).setVisibility(View.VISIBLE);
                findViewById(R.id.download_progress).setVisibility(View.GONE);
                ((AudioChatListItem) findViewById(R.id.audio_wrrap)).setVisibility(View.INVISIBLE);
            }


            findViewById(R.id.download_audio_multimedia_view).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                    (((AudioChatListItem) findViewById(R.id.audio_wrrap))).setVisibility(View.INVISIBLE);
                    findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);



                    if (_messageItem.isIPMessage()) {
                        startDownloading();

                    } else {
                        Intent intent = new Intent(getContext(), TransactionService.class);
                        intent.putExtra("uri", _messageItem.getmMessageUri().toString());
                        intent.putExtra("type", 1);
                        getContext().startService(intent);
                    }
                }
            });

            IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(_messageItem.getMessageId());
            TextView sizeView = ((TextView) findViewById(R.id.multimedia_size));

            if (ipMsgItem != null && ipMsgItem.size != null && !ipMsgItem.size.equals("")) {

                // Auto-download rule: above 1024 KB the size is shown in MB, and the download
                // starts only below 2 MB; at 1024 KB or less it starts at once. Both paths skip
                // messages that are already downloading or were cancelled. Example: 1536 KB is 1.5
                // MB and downloads, while 3072 KB is 3 MB and waits for a tap.
                double size = (int) (Double.parseDouble(ipMsgItem.size) / 1024);
                if (size > 1024) {
                    DecimalFormat decim = new DecimalFormat("##.##");
                    String sizeMB = decim.format((size / 1024));
                    v.setViewStart(sizeMB + " MB");
                    sizeView.setText(sizeMB + " MB");

                    if ((size / 1024) < SIZE_FOR_AUTO_DOWNLOAD_IN_MB) {

                        if (_messageItem.isIPMessage() && _messageItem.mMessageStatus != MessageItem.STATUS_DOWNLOADING && _messageItem.mMessageStatus != MessageItem.STATUS_CANCELLED) {


                            findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                            findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);
                            ((AudioChatListItem) findViewById(R.id.audio_wrrap)).setVisibility(View.INVISIBLE);
                            startDownloading();


                        }

                    }
                } else {
                    String sizeKB = (int) (size) + "";
                    v.setViewStart(sizeKB + " KB");
                    sizeView.setText(sizeKB + " KB");

                    if (_messageItem.isIPMessage() && _messageItem.mMessageStatus != MessageItem.STATUS_DOWNLOADING && _messageItem.mMessageStatus != MessageItem.STATUS_CANCELLED) {


                        findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                        ((AudioChatListItem) findViewById(R.id.audio_wrrap)).setVisibility(View.INVISIBLE);
                        findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);
                        startDownloading();


                    }
                }
            }


        } else {

            // When the shared player reports that this message needs registering, the view is
            // bound to the player so its playback state shows in this row.
            if (TmAudioMediaPlayer.isThisViewNeedRegister(null, _messageItem.getMessageId())) {
                findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);
                findViewById(R.id.download_progress).setVisibility(View.GONE);
                v.initView();
                v.setVisibility(VISIBLE);
                TmAudioMediaPlayer.getInstance().bind(v);
            } else {
                findViewById(R.id.download_audio_multimedia_view).setVisibility(View.GONE);
                findViewById(R.id.download_progress).setVisibility(View.GONE);
                v.initView();
                v.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * A long click forwarded from the message text runs the same selection logic as a long press
     * on the row.
     */
    @Override
    public void onMessageLongClick() {
        getOnLongClickListener().onLongClick(this);
    }

    /**
     * Hides all four attachment layouts and the contact buttons.
     */
    public void removeMmsView() {
        _mmsLayoutViewStub.setVisibility(GONE);
        _mmsAudioLayoutViewStub.setVisibility(GONE);
        _mmsForFilesViewStub.setVisibility(GONE);
        _mmsForContactsViewStub.setVisibility(GONE);
        _buttonsLinearLayout.setVisibility(GONE);
    }

    /**
     * Progress observer callback from TMProgress. It is ignored when no progress bar exists for
     * the current item.
     */
    @Override
    public void setMax(int max) {
        if (tmDownloadProgressBar != null) {
            tmDownloadProgressBar.setMaximum(max);
        }
    }

    @Override
    public void setProgress(int progress) {
        if (tmDownloadProgressBar != null) {
            tmDownloadProgressBar.showProgress(progress);
        }
    }

    /**
     * Close tapped on the progress bar. The running request for this message is cancelled through
     * its TMProgress, whether the message is outgoing or incoming.
     */
    @Override
    public void onCloseProgress() {
        if (_messageItem.isSentFromMe()) {
            TMProgress tmProgress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            if (tmProgress != null) {
                tmProgress.cancelRequest();
            }
        } else {
            TMProgress tmProgress = CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
            if (tmProgress != null) {
                tmProgress.cancelRequest();
            }

        }
    }

    /**
     * Detaching from the window releases the row's player and progress-bar state through unBind.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unBind();
    }

    /**
     * Progress tracker for the currently bound message, looked up by its id. It can be null.
     */
    @Override
    public TMProgress getProgress() {
        return CommonUtils.getInstance(getContext()).getProgress(_messageItem.getMessageId());
    }

}
