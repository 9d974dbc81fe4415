/*
 * Renders one row of the conversation list: the sender name (bold while unread), date, subject
 * with smiley spans, a draft label, a secured-message icon, an avatar and an edit-mode checkbox.
 * onFinishInflate resolves the child views, so it must run before bind. bind attaches a
 * ConversationHeader and a selection listener, applies the font preferences, and shows either CMAS
 * display text or the normal name/date/subject layout. bind also registers this view as a listener
 * on the header's contacts, and unbind removes it, so the two calls should be paired. Contact
 * updates come in through onUpdate and are posted to the Handler, which re-renders the name and
 * avatar.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.CMASConversationListMessage;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.RecepientShowData;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASConversation;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SmileyParser;

public class ConversationHeaderView extends RelativeLayout implements
		Contact.UpdateListener {
	private static final String TAG = "ConversationHeaderView";
	private static final boolean DEBUG = false;
	protected static final int MSG_STATUS_OUTBOX = 0;
	protected static final int MSG_STATUS_SENT = 1;
	protected static final int MSG_STATUS_DELIVERED = 2;
	protected static final int MSG_STATUS_READ = 3;
	protected static final int MSG_STATUS_FAILED = 4;
	protected static final int MSG_STATUS_SENT_MMS = 5;
	/**
	 * One span object shared by all instances; each use applies it to a freshly built
	 * SpannableStringBuilder.
	 */
	protected static final StyleSpan STYLE_BOLD = new StyleSpan(
			Typeface.BOLD);

	protected TextView mFromView;
	protected TextView mSubjectView;
	protected TextView mDraftView;
	protected ImageView mAvatarView;
	private TextView mDateView;
	/**
	 * Filled in by the two-argument constructor the first time it runs, then shared by every
	 * instance as the fallback avatar.
	 */
	protected static Drawable sDefaultContactImage;
	/**
	 * Created on the thread that constructs the view; onUpdate posts its re-rendering work here so
	 * the view is changed on that thread's looper.
	 */
	private Handler mHandler = new Handler();
	private boolean _markedAsRead = false;
	private CheckBox mEditCheckBox;
	/**
	 * bind sets this and mConversationHeader to the same header; this one drives the checkbox
	 * state and the CMAS checks.
	 */
	protected ConversationHeader _ch;

	protected ConversationHeader mConversationHeader;
	protected long _lastMessageStatus;
	protected String _lastMessageMultimediaType;
	protected ImageView _securedMessage;

	/**
	 * True only when the checkbox and the header's own check flag are both set; the
	 * non-short-circuit & evaluates both sides.
	 */
	public boolean isChecked() {
		return (mEditCheckBox.isChecked() & _ch.isCheck());
	}

	public ConversationHeaderView(Context context) {
		super(context);
	}

	public ConversationHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (sDefaultContactImage == null) {
			sDefaultContactImage = context.getResources().getDrawable(
					R.drawable.ic_contact_picture);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mFromView = (TextView) findViewById(R.id.from);
		mDraftView = (TextView) findViewById(R.id.draft);
		mSubjectView = (TextView) findViewById(R.id.subject);
		mDateView = (TextView) findViewById(R.id.date);
		mAvatarView = (ImageView) findViewById(R.id.avatar);
		mEditCheckBox = (CheckBox) findViewById(R.id.EditCBNew);
		mEditCheckBox.setOnCheckedChangeListener(null);
		mEditCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes the selection back into the header so it stays with the header
						// rather than the recycled row; bind restores the checkbox from
						// _ch.isCheck().
						ConversationHeaderView.this._ch.setCheck(isChecked);
						// Read into a local once so the null check and the call use the same
						// reference.
						ConversationSelectedListener listener = _convSelctedListener;
						if (listener != null) {
							listener.onConversationSelected(_ch, isChecked);
						}
					}
				});
		_securedMessage = (ImageView) findViewById(R.id.conversation_icon);
		// Hidden by default; bind shows it only in enhanced mode when the header has secured
		// messages.
		_securedMessage.setVisibility(View.GONE);

		// The checkbox starts hidden and is shown only through setEditMode(true).
		mEditCheckBox.setVisibility(View.GONE);
		// Aligns the name and subject to the reading direction of the current locale.
		if(CommonUtils.isRTL()){
			mSubjectView.setGravity(Gravity.RIGHT);
			mFromView.setGravity(Gravity.RIGHT);
		}else{
			mSubjectView.setGravity(Gravity.LEFT);
			mFromView.setGravity(Gravity.LEFT);
		}
	}

	public void setEditMode(boolean isEditMode) {
		if (isEditMode) {
			setEditModeOn();

		} else {
			setEditModeOff();
		}
	}

	private void setEditModeOn() {

		mEditCheckBox.setVisibility(View.VISIBLE);

	}

	private void setEditModeOff() {

		mEditCheckBox.setVisibility(View.GONE);

	}

	public ConversationHeader getConversationHeader() {
		return mConversationHeader;
	}

	private void setConversationHeader(ConversationHeader conversationHeader) {
		mConversationHeader = conversationHeader;
	}

	private ConversationSelectedListener _convSelctedListener;

	/**
	 * Returns -1 while no header has been bound.
	 */
	public long getConversationId() {
		return mConversationHeader != null ? mConversationHeader.getThreadId()
				: -1;
	}

	/**
	 * Empty hook for subclasses to add count text to buf; formatMessage calls it before bolding,
	 * so anything added here falls inside the bold range.
	 */
	protected void formatMessageCount(SpannableStringBuilder buf,
			ConversationHeader ch) {
	}

	protected CharSequence formatGroupMessage(Conversation conv) {
		SpannableStringBuilder buf = new SpannableStringBuilder(conv.getName());

		if (conv.hasUnreadMessages()) {
			buf.setSpan(STYLE_BOLD, 0, buf.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return buf;
	}

	/**
	 * Builds the sender text and, as a side effect, shows or hides the draft label for this
	 * header.
	 */
	private CharSequence formatMessage(ConversationHeader ch) {
		String from = ch.getFrom();
		SpannableStringBuilder buf = new SpannableStringBuilder(from);

		formatMessageCount(buf, ch);

		if (ch.hasDraft()) {
			mDraftView.setVisibility(VISIBLE);
		} else {
			mDraftView.setVisibility(GONE);
		}
		// Make the name bold if the conversation has unread messages.
		if (!ch.isRead()) {

			// With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start of the span is bold and
			// text appended at the end is not.
			buf.setSpan(STYLE_BOLD, 0, buf.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		return buf;
	}

	private void updateAvatarView() {

		// The preference is stored as a string, with "3" as the default; a non-numeric value makes
		// parseInt throw NumberFormatException.
		int showAvatar = Integer
				.parseInt(PrefManager
						.getStringPref(
								getContext(),
								R.string.pref_key_display_contact_picture_setting,
								"3"));

		// Value 1 hides the avatar but keeps its space (INVISIBLE). Values 2 and 3 resize it to a
		// 50dp square first, which is 100px on a density-2.0 screen. Any other value keeps the
		// current size.
		switch (showAvatar) {
		case 1: // show no avatar image
			mAvatarView.setVisibility(View.INVISIBLE);
			break;
		case 2:
			ViewGroup.LayoutParams param = mAvatarView.getLayoutParams();
			param.height = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
							getResources().getDisplayMetrics());
			param.width = param.height;

			setAvatarParams();
			break;
		case 3:
			param = mAvatarView.getLayoutParams();
			param.height = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
							getResources().getDisplayMetrics());
			param.width = param.height;

			setAvatarParams();
			break;
		default:
			setAvatarParams();
			break;
		}
	}

	/**
	 * Requires a bound header. The group check by thread id comes first. After that the contact
	 * count decides: one contact gives that contact's avatar, with the shared default as its
	 * fallback; more than one gives the group icon; none gives the default image.
	 */
	public void setAvatarParams() {

		ConversationHeader ch = mConversationHeader;
		mAvatarView.setContentDescription(ch.getFrom());

		if (RecepientShowData.getInstance().getIsGroupAccrodingToId(
				"" + ch.getConversation().getThreadId(), getContext())) {
			mAvatarView.setImageResource(R.drawable.ic_chat_group);
			mAvatarView.setVisibility(View.VISIBLE);
		} else {

			Contact contact;
			if (ch.getContacts().size() == 1) {
				Drawable defaultDrawable = sDefaultContactImage;
				contact = ch.getContacts().get(0);
				Drawable img = contact.getAvatar(defaultDrawable);
				mAvatarView.setImageDrawable(img);

				contact.existsInDatabase();
			} else if (ch.getContacts().size() > 1) {
				mAvatarView.setImageResource(R.drawable.ic_chat_group);
				mAvatarView.setVisibility(View.VISIBLE);
				// Returns early because visibility was already set on the line above.
				return;
			} else {
				Drawable defaultDrawable = sDefaultContactImage;
				mAvatarView.setImageDrawable(defaultDrawable);
			}
			mAvatarView.setVisibility(View.VISIBLE);
		}

	}

	private void updateFromView() {

		ConversationHeader ch = mConversationHeader;
		// Recipients are refreshed before formatting so the name reflects the contact that just
		// changed.
		ch.updateRecipients();

		CharSequence from = formatMessage(ch);
		// Compares plain strings and skips setText when the visible text is the same.
		if (!from.toString().equals(mFromView.getText().toString())) {
			mFromView.setText(from);
		}

		updateAvatarView();

	}

	@Override
	public void onUpdate(Contact updated) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateFromView();
			}
		});
	}

	public void markAsRead() {
		_markedAsRead = true;
	}

	/**
	 * Resets _markedAsRead on each bind. It applies the font preferences to all three text views,
	 * then fills either the CMAS layout or the normal layout.
	 */
	public void bind(Context context, ConversationHeader ch,
			ConversationSelectedListener convSelctedListener) {
		_convSelctedListener = convSelctedListener;
		_ch = ch;
		setConversationHeader(ch);

		if (_markedAsRead) {
			_markedAsRead = false;
		}
		// Outside enhanced mode the secured icon keeps whatever visibility it already had.
		if (ServerSettings.getInstance(context).isEnhancedMode()) {
			ch.hasTTLmessages();

			if (ch.hasSecuredMessages()) {
				_securedMessage.setVisibility(View.VISIBLE);
			} else {
				_securedMessage.setVisibility(View.GONE);
			}
		}

		ch.hasError();

		// Font preference: 1 is the default normal face, 2 sans-serif, 3 serif, 4 monospace. Other
		// values leave tf null.
		int font = Integer
				.parseInt(PrefManager.getStringPref(getContext(), R.string.pref_key_font_setting, "1"));

		int font_style = Integer
				.parseInt(PrefManager.getStringPref(getContext(), R.string.pref_key_msg_font_style_new, "1"));

		Integer.parseInt(PrefManager.getStringPref(getContext(), R.string.pref_key_display_font_sizes, "3"));

		Typeface tf = null;

		switch (font) {

		case 1:
			tf = Typeface.defaultFromStyle(Typeface.NORMAL);
			break;

		case 2:
			tf = Typeface.SANS_SERIF;
			break;
		case 3:
			tf = Typeface.SERIF;
			break;

		case 4:
			tf = Typeface.MONOSPACE;
			break;

		}

		int tf_Style = 0;
		// Style preference maps 1–4 to NORMAL, BOLD, ITALIC and BOLD_ITALIC; for example "4" gives
		// BOLD_ITALIC.
		switch (font_style) {

		case 1:
			tf_Style = Typeface.NORMAL;
			break;

		case 2:
			tf_Style = Typeface.BOLD;
			break;
		case 3:
			tf_Style = Typeface.ITALIC;
			break;

		case 4:
			tf_Style = Typeface.BOLD_ITALIC;
			break;

		default:
			tf_Style = -1;
			break;

		}
		mFromView.setTypeface(tf, tf_Style);
		mSubjectView.setTypeface(tf, tf_Style);
		mDateView.setTypeface(tf, tf_Style);

		String displayStr = null;

		// Both CMAS conversation types get their row text from CMASManager, keyed by message id
		// and date.
		boolean isCmas = _ch.getConversation() instanceof CMASConversation;
		boolean isCmasList = _ch.getConversation() instanceof CMASConversationListMessage;

		if (isCmas)
			displayStr = CMASManager.getConvDisplayStr(
					((CMASConversation) _ch.getConversation()).getMessageId(), ch.getDate());

		if (isCmasList)
			displayStr = CMASManager.getConvDisplayStr(
					((CMASConversationListMessage) _ch.getConversation())
							.getMessageId(), ch.getDate());
		// The CMAS layout is used only when a display string was found. Otherwise even a CMAS
		// conversation falls through to the normal layout.
		if ((isCmas || isCmasList) && displayStr != null) {
			mDraftView.setVisibility(GONE);
			if (!ch.isRead()) {
				SpannableStringBuilder spanBuf = new SpannableStringBuilder(displayStr);
				spanBuf.setSpan(STYLE_BOLD, 0, spanBuf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				mFromView.setText(spanBuf);
			} else{
				mFromView.setText(displayStr);
			}

			mDateView.setVisibility(GONE);

			mSubjectView.setVisibility(GONE);
		} else {
			mFromView.setText(formatMessage(ch));
			mDateView.setVisibility(VISIBLE);
			mDateView.setText(ch.getDate());
			mSubjectView.setVisibility(VISIBLE);

			if (ch.getSubject() != null) {
				String subject = ch.getSubject();
				SpannableStringBuilder buf = new SpannableStringBuilder(subject);

				SmileyParser parser = SmileyParser.getInstance();
				// Replaces the whole plain subject with the smiley-spanned version from the
				// parser.
				buf.replace(0, subject.length(),
						parser.addSmileySpans(subject));
				mSubjectView.setText(buf);
			} else {
				mSubjectView.setText("");
			}
		}

		// Registers this view for contact updates; unbind must be called to remove it again.
		ch.getContacts().addListeners(this);

		// CMAS rows never show an avatar.
		if (!isCmas && !isCmasList) {
			updateAvatarView();
		} else
			mAvatarView.setVisibility(View.GONE);
		// setChecked fires the checkbox listener only when the state changes. The listener then
		// writes the same value back to _ch and notifies the selection listener.
		mEditCheckBox.setChecked(_ch.isCheck());
		// Reads the date view's current text; the CMAS branch hides that view without updating its
		// text in this bind.
		setContentDescription("conversation with:," + ch.getFrom() + "on"
				+ mDateView.getText());

	}

	/**
	 * Requires an earlier bind, since it uses the bound header's contacts.
	 */
	public final void unbind() {
		mConversationHeader.getContacts().removeListeners(this);
	}
}
