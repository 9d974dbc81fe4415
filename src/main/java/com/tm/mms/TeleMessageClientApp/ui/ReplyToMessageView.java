/*
 * Shows a quoted-message preview inside a RelativeLayout: the sender name, the text or an
 * attachment summary, an optional thumbnail and an optional close icon. Callers must call
 * setMessageItem first. It inflates the layout once, caches the child views in fields, fills them
 * from the MessageItem and connects taps to a ReplyCallback. setWrapGravity, setContactGravity and
 * setWidthWrap depend on those fields, and setWidthWrap also measures the name and body text
 * already placed. Attachment details come from an IPMsgItem, and preview bitmaps come from a
 * per-message-id cache in CommonUtils.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaData;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.text.DecimalFormat;

public class ReplyToMessageView extends RelativeLayout {
    private final String TAG = "ReplyToMessageView";
    /**
     * Root container of the inflated layout; it receives the background, the gravity and the
     * computed width.
     */
    private RelativeLayout view;
    private ImageView replyImage;
    private LinearLayout bodyLin;
    private TextView replyBody, replyName;
    private ImageView replyClose;
    /**
     * The quoted message; null means it is gone, and the view then shows the "message deleted"
     * placeholder.
     */
    private MessageItem messageItem;
    private ReplyCallback callback;
    /**
     * Tap target for non-draft replies; drafts put their tap listener on view instead.
     */
    private LinearLayout replyView;
    Context context;
    /**
     * Both flags are set by setMessageItem before initView reads them to pick the background.
     */
    private boolean isDraft = false;
    private boolean isInbox = false;

    public ReplyToMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ReplyToMessageView(Context context) {
        super(context);
        this.context = context;
    }

    public ReplyToMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public ReplyToMessageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Returns the first child only if it is a RelativeLayout, and null when there are no children.
     * initView uses this to tell whether the reply layout is already inflated into this view.
     */
    protected RelativeLayout findLinearLayoutChild() {
        if (getChildCount() > 0)
            if (getChildAt(0) instanceof RelativeLayout) {
                return (RelativeLayout) getChildAt(0);
            }
        return null;
    }

    /**
     * Inflates R.layout.reply_to_msg only when no child exists yet, so repeated setMessageItem
     * calls reuse the same children instead of stacking copies. It then looks up the child views
     * by id. Drafts get the draft background, and every other case gets the inbox background.
     */
    public void initView() {
        if (findLinearLayoutChild() != null) {
            Log.d(TAG, "initView !=null");
        } else {
            Log.d(TAG, "initView new new");

            inflate(context, R.layout.reply_to_msg, this);
        }
        view = (RelativeLayout) findViewById(R.id.view11);
        replyView = findViewById(R.id.reply_view);
        replyImage = (ImageView) findViewById(R.id.reply_image);
        bodyLin = (LinearLayout) findViewById(R.id.body_linear);
        replyName = (TextView) findViewById(R.id.reply_name);
        replyBody = (TextView) findViewById(R.id.reply_body);
        replyClose = (ImageView) findViewById(R.id.close_reply);
        if (isDraft) {
            view.setBackgroundResource(R.drawable.reply_draft);
        } else if (isInbox) {
            view.setBackgroundResource(R.drawable.reply_inbox_background);
        } else {
            view.setBackgroundResource(R.drawable.reply_inbox_background);
        }
    }

    public MessageItem getMessageItem() {
        return messageItem;
    }

    /**
     * isThisMessage is stored as isInbox. The flags and the callback are stored before initView
     * (which sets the background) and initMessageItem (which sets close icon visibility) read
     * them.
     */
    public void setMessageItem(MessageItem messageItem, boolean isThisMessage, boolean isDraft, ReplyCallback callback) {
        this.messageItem = messageItem;
        this.isDraft = isDraft;
        this.isInbox = isThisMessage;
        this.callback = callback;
        initView();
        initMessageItem();

        // Drafts: the close icon reports onReplyClose, and a tap anywhere on the container reports
        // onReplyClick with the quoted message's server id.
        if (isDraft) {
            replyClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ReplyToMessageView.this.callback != null) {
                        ReplyToMessageView.this.callback.onReplyClose();
                    }
                }
            });
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // messageItem here is the captured method argument, which shadows the field; a
                    // null item makes taps do nothing.
                    if (ReplyToMessageView.this.callback != null && messageItem != null) {
                        ReplyToMessageView.this.callback.onReplyClick(messageItem.mServerMsgId);
                    }
                }
            });
        } else {
            // Non-draft: the reply area accepts taps only when a callback is given; otherwise it
            // is set non-clickable.
            if (callback != null) {
                replyView.setClickable(true);
                replyView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ReplyToMessageView.this.callback != null && messageItem != null) {
                            ReplyToMessageView.this.callback.onReplyClick(messageItem.mServerMsgId);
                        }
                    }
                });
            } else {
                replyView.setClickable(false);
            }
        }
    }

    /**
     * Fills the name, body, thumbnail and close icon from messageItem. A null item hides the name
     * and shows fixed "message deleted" text. SMS items show only their body. Other items get an
     * attachment summary chosen by the IPMsgItem's type, which may replace the body text or add a
     * thumbnail.
     */
    private void initMessageItem() {
        if (messageItem == null) {
            replyName.setVisibility(View.GONE);
        } else {
            replyName.setVisibility(View.VISIBLE);
            if (messageItem.isSentFromMe()) {
                replyName.setText(R.string.reply_you);
            } else {
                // For other senders, the name is the contact name looked up from the message
                // address.
                replyName.setText(Contact.get(messageItem.getAddress(), true).getName());
            }
        }
        if (messageItem == null) {
            replyBody.setText("message deleted");
            replyBody.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(messageItem.getmBody())) {
            replyBody.setText(messageItem.getmBody());
            replyBody.setVisibility(View.VISIBLE);
        } else {
            replyBody.setVisibility(View.GONE);
        }

        // The thumbnail starts hidden; only the downloaded-image branch sets it visible, and the
        // video helpers receive the view directly.
        replyImage.setVisibility(View.GONE);
        if (messageItem != null && !messageItem.isSms()) {
            // Cached attachment metadata for this message. If it is null, the dereferences below
            // throw a NullPointerException, which the catch blocks log, and the views keep what
            // was already set.
            IPMsgItem ipMsgItem = CommonUtils.getInstance(getContext()).getIPMsgItem(messageItem.getMessageId());
            // 3: audio attachment
            if (messageItem.mAttachmentType == IPMsgItem.TYPE_AUDIO) {
                try {

                    // 12: incoming message awaiting manual download
                    if (messageItem.isSentFromMe() || messageItem.mMessageStatus == MessageItem.STATUS_DOWNLOADED) {
                        String duration = MessageUtils.getDuration(getContext(), ipMsgItem.attachmentUri);
                        if (!TextUtils.isEmpty(duration)) {

                            replyBody.setText(MessageUtils.getLengthFormate(duration));
                            replyBody.setVisibility(View.VISIBLE);

                        }
                    } else {
                        if (ipMsgItem != null && ipMsgItem.size != null && !ipMsgItem.size.equals("")) {
                            // size holds a byte count as text, and the kilobyte value is truncated
                            // to an int before any MB division. For example, "1572864" gives 1536
                            // KB, which is above 1024, so 1536/1024.0 = 1.5 and the text is "1.5
                            // MB". "512000" gives "500 KB", and exactly 1024 KB still reads "1024
                            // KB".
                            double size = Double.parseDouble(ipMsgItem.size);
                            int sizeInKb = (int) (size / 1024.0);
                            if (sizeInKb > 1024) {
                                String count = new DecimalFormat("##.##").format(sizeInKb / (1024.0)) + " MB";
                                replyBody.setText(count);
                                replyBody.setVisibility(View.VISIBLE);

                            } else {
                                replyBody.setText(sizeInKb + " KB");
                                replyBody.setVisibility(View.VISIBLE);

                            }
                        }
                    }
                } catch (NullPointerException ex) {
                    Log.e(TAG, "initMessageItem: ", ex);
                }
            } else {
                try {
                    // Non-audio attachments: document types and vCards get a type label. Images
                    // and videos get a thumbnail only once downloaded; before that, they get only
                    // placeholder text.
                    int attachmentType = ipMsgItem.attachmentType;
                    String str = "";
                    // document-like attachments: 7 app, 9 text, 10 excel, 11 pdf, 12 word, 13 ppt
                    boolean fileCondition = attachmentType == IPMsgItem.TYPE_WORD || attachmentType == IPMsgItem.TYPE_POWERPOINT || attachmentType == IPMsgItem.TYPE_PDF || attachmentType == IPMsgItem.TYPE_EXCEL || attachmentType == IPMsgItem.TYPE_TEXT || attachmentType == IPMsgItem.TYPE_APPLICATION;
                    // 5: contact card
                    boolean contactCondition = attachmentType == IPMsgItem.TYPE_VCARD;
                    // The label replaces any body text and is always made visible.
                    if (fileCondition || contactCondition) {
                        if (contactCondition) {
                            str = getContext().getString(R.string.contact_type);
                        } else {
                            switch (attachmentType) {
                                case IPMsgItem.TYPE_PDF:
                                    str = getContext().getString(R.string.pdf_file_type_chat_list_item_base);
                                    break;
                                case IPMsgItem.TYPE_WORD:
                                    str = getContext().getString(R.string.word_type_chat_list_item_base);
                                    break;
                                case IPMsgItem.TYPE_POWERPOINT:
                                    str = getContext().getString(R.string.ppt_file_type_chat_list_item_base);
                                    break;
                                case IPMsgItem.TYPE_TEXT:
                                    str = getContext().getString(R.string.text_file_type_chat_list_item_base);
                                    break;
                                case IPMsgItem.TYPE_EXCEL:
                                    str = getContext().getString(R.string.excel_file_type_chat_list_item_base);
                                    break;
                                case IPMsgItem.TYPE_APPLICATION:
                                    str = getContext().getString(R.string.application_type_chat_list_item_base);
                                    break;
                                default:
                                    break;
                            }
                        }
                        replyBody.setText(str);
                        replyBody.setVisibility(View.VISIBLE);
                    } else if (messageItem.mMessageStatus == MessageItem.STATUS_DOWNLOADED || messageItem.isDownloaded()) {
                        // 1: image
                        if (attachmentType == IPMsgItem.TYPE_IMAGE) {
                            // Preview bitmaps are cached by message id. On a miss, the preview
                            // file is decoded if a preview URI exists; otherwise a thumbnail is
                            // built from the attachment. The result is stored, so later binds of
                            // the same message skip decoding.
                            Bitmap bitmap = CommonUtils.getInstance(getContext()).getPreviewBitmap(messageItem.getMessageId());
                            if (bitmap == null) {
                                if (ipMsgItem.previewUri != null) {
                                    bitmap = BitmapFactory.decodeFile(CommonUtils.getRealPathFromURI(IPMultimedia.getMultimediaUri(ipMsgItem.previewUri).toString()), new BitmapFactory.Options());
                                    CommonUtils.getInstance(getContext()).putPreviewBitmap(messageItem.getMessageId(), bitmap);
                                } else {
                                    bitmap = MultimediaData.createThumbnailBitmap(getContext(), 480, ipMsgItem.attachmentUri, null, false);
                                    CommonUtils.getInstance(getContext()).putPreviewBitmap(messageItem.getMessageId(), bitmap);
                                }
                            }
                            replyImage.setImageBitmap(bitmap);
                            replyImage.setVisibility(View.VISIBLE);

                            // The placeholder fills only an empty body, so a caption stays visible
                            // next to the thumbnail.
                            if (TextUtils.isEmpty(messageItem.getmBody())) {
                                replyBody.setText(R.string.multimedia_type_snippet_image);
                                replyBody.setVisibility(View.VISIBLE);
                            }
                        // 2: video
                        } else if (attachmentType == IPMsgItem.TYPE_VIDEO) {

                            // A cached entry without a preview URI is dropped from the cache and
                            // reloaded from the message URI. The reloaded item is then cached in
                            // its place.
                            if (ipMsgItem.previewUri == null) {
                                CommonUtils.getInstance(getContext()).removeIPMsgItem(messageItem.getMessageId());

                                ipMsgItem = new IPMsgItem();
                                ipMsgItem.load(getContext(), messageItem.getmMessageUri());
                                CommonUtils.getInstance(getContext()).putIPMsgItem(messageItem.getMessageId(), ipMsgItem);
                            }
                            // If there is still no preview, the video thumbnail is built from the
                            // attachment itself; otherwise the existing preview is loaded.
                            if (ipMsgItem.previewUri == null) {
                                ChatListItemBase.createAndSetVideo(context, "", IPMultimedia.getMultimediaUri(ipMsgItem.attachmentUri), replyImage);
                            } else {
                                ChatListItemBase.setVideo1(getContext(), "", IPMultimedia.getMultimediaUri(ipMsgItem.previewUri), replyImage);
                            }

                            if (TextUtils.isEmpty(messageItem.getmBody())) {
                                replyBody.setText(R.string.multimedia_type_snippet_video);
                                replyBody.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Not downloaded yet: only the placeholder text is shown, and the
                        // thumbnail stays hidden.
                        if (attachmentType == IPMsgItem.TYPE_IMAGE) {
                            if (TextUtils.isEmpty(messageItem.getmBody())) {
                                replyBody.setText(R.string.multimedia_type_snippet_image);
                                replyBody.setVisibility(View.VISIBLE);
                            }
                            replyImage.setVisibility(View.GONE);
                        } else if (attachmentType == IPMsgItem.TYPE_VIDEO) {
                            if (TextUtils.isEmpty(messageItem.getmBody())) {
                                replyBody.setText(R.string.multimedia_type_snippet_video);
                                replyBody.setVisibility(View.VISIBLE);
                            }
                            replyImage.setVisibility(View.GONE);
                        }
                    }
                } catch (NullPointerException ex) {
                    Log.e(TAG, "initMessageItem: ", ex);

                }
            }
        }
        // The close icon appears only on drafts, matching the close listener set in
        // setMessageItem.
        if (isDraft) {
            replyClose.setVisibility(View.VISIBLE);
        } else {
            replyClose.setVisibility(View.GONE);
        }
    }

    /**
     * isThisMessage true aligns the content to START and false aligns it to END. Under RTL the
     * code uses the absolute RIGHT or LEFT instead. view must already be set by initView.
     */
    public void setWrapGravity(boolean isThisMessage) {
        int gravity;
        if (isThisMessage) {
            gravity = Gravity.START;
            if (CommonUtils.isRTL()) {
                gravity = Gravity.RIGHT;
            }
        } else {
            gravity = Gravity.END;
            if (CommonUtils.isRTL()) {
                gravity = Gravity.LEFT;
            }
        }
        view.setGravity(gravity);
    }

    /**
     * Name alignment is LEFT, or RIGHT under RTL, whatever the argument; this is the same rule as
     * setContactGravityDraft.
     */
    public void setContactGravity(boolean isThisMessage) {
        int gravity;
        gravity = Gravity.LEFT;
        if (CommonUtils.isRTL()) {
            gravity = Gravity.RIGHT;
        }
        replyName.setGravity(gravity);
    }

    public void setContactGravityDraft() {
        int gravity;
        gravity = Gravity.LEFT;
        if (CommonUtils.isRTL()) {
            gravity = Gravity.RIGHT;
        }

        replyName.setGravity(gravity);
    }

    /**
     * Sets the bubble width, and must run after setMessageItem because it measures the name and
     * body text already set. fromServer forces a fixed 206dp. Otherwise the width is estimated
     * from the text, and a non-empty body argument measured at the message font size replaces the
     * estimate if wider. The result is then clamped.
     */
    public void setWidthWrap(String body, boolean fromServer, boolean isThisMessage) {
        if (fromServer) {
            int width = CommonUtils.dpToPx(206);
            view.getLayoutParams().width = width;
            bodyLin.getLayoutParams().width = width;
            replyName.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            replyBody.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            int sizePx = 0;
            MessageItem messageItem = this.messageItem;
            // MMS items add 75dp to the estimated width.
            if (messageItem.mType.equalsIgnoreCase("mms")) {
                sizePx = CommonUtils.dpToPx(75);
            }
            int nameTxtLength = replyName.getText().length();
            int bodyTxtLength = replyBody.getText().length();

            TextPaint txtPaint = new TextPaint();
            txtPaint.setTextSize(CommonUtils.dpToPx(14));
            // Character count, not measured width, decides whether the name or the body is
            // measured. The chosen text is measured at 14dp with "ww" appended, and 8dp is then
            // added.
            int fontSizeNormal = nameTxtLength > bodyTxtLength ? (int) txtPaint.measureText(replyName.getText().toString() + "ww") : (int) txtPaint.measureText(replyBody.getText().toString() + "ww");
            fontSizeNormal = fontSizeNormal + CommonUtils.dpToPx(8) + sizePx;
            int fontSize;
            if (!TextUtils.isEmpty(body)) {
                txtPaint.setTextSize(CommonUtils.dpToPx(FontSizeManager.getMessageBodySize()));
                int messageBodywidth = (int) txtPaint.measureText(body);
                fontSize = messageBodywidth;
                fontSize = messageBodywidth > fontSizeNormal ? fontSize : fontSizeNormal;
            } else {
                fontSize = fontSizeNormal;
            }
            Log.d(TAG, "body:" + body + "  " + "setWidthWrap: " + replyBody.getText().toString() + "   " + fontSize);
            // Clamping: above 250dp the width jumps to 300dp. With isThisMessage false, widths
            // below 65dp rise to 65dp; with it true, widths below 145dp rise to 145dp. Otherwise
            // the estimate is kept. For example, 100dp becomes 145dp when isThisMessage is true
            // and stays 100dp when it is false. The name and body always fill the chosen width.
            if (fontSize > CommonUtils.dpToPx(250)) {
                int onlyWidth = CommonUtils.dpToPx(300);
                Log.d(TAG, "width: " + 300);
                view.getLayoutParams().width = onlyWidth;
                bodyLin.getLayoutParams().width = onlyWidth;
                replyName.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                replyBody.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else if ((!isThisMessage && fontSize < CommonUtils.dpToPx(65))) {
                Log.d(TAG, "width: " + 65);
                int px = CommonUtils.dpToPx(65);
                view.getLayoutParams().width = px;
                bodyLin.getLayoutParams().width = px;
                replyName.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                replyBody.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else if (isThisMessage && fontSize < CommonUtils.dpToPx(145)) {

                Log.d(TAG, "width: " + 145);
                int px = CommonUtils.dpToPx(145);
                view.getLayoutParams().width = px;
                bodyLin.getLayoutParams().width = px;
                replyName.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                replyBody.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                Log.d(TAG, "width: " + CommonUtils.pxToDp(fontSize));
                view.getLayoutParams().width = fontSize;
                bodyLin.getLayoutParams().width = fontSize;
                replyName.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                replyBody.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        // The layout params were changed in place, which does not start a layout pass by itself.
        refreshAll();
    }

    /**
     * Requests layout and a redraw on the container and each child, so the new widths and contents
     * take effect.
     */
    private void refreshAll() {
        view.invalidate();
        view.requestLayout();
        replyView.invalidate();
        replyView.requestLayout();
        replyImage.requestLayout();
        replyImage.invalidate();
        bodyLin.requestLayout();
        bodyLin.invalidate();
        this.replyName.requestLayout();
        this.replyName.invalidate();
        replyBody.requestLayout();
        replyBody.invalidate();
        replyClose.invalidate();
        replyClose.requestLayout();
        view.requestLayout();
        view.invalidate();
    }

    /**
     * Implemented by the host: onReplyClose comes from a draft's close icon, and onReplyClick
     * receives the quoted message's server id.
     */
    public interface ReplyCallback {
        void onReplyClose();

        void onReplyClick(long messageId);
    }

    /**
     * Stores the current time under reply_start_date only while the stored value is 0, the read
     * default. The first call therefore sets it, and later calls keep it.
     */
    public static void setDate(Context context) {
        long date = PrefManager.getLongPref(context, R.string.reply_start_date, 0);
        if (date == 0) {
            PrefManager.setLongPref(context, R.string.reply_start_date, System.currentTimeMillis());
        }

    }

    /**
     * Returns 0 until setDate has stored a time.
     */
    public static long getStartDate(Context context) {
       return PrefManager.getLongPref(context, R.string.reply_start_date, 0);
    }
}
