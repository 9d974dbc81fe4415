/*
 * Shows the messages marked locked (starred) in one thread, or in all threads, as a selectable
 * list. onResume calls loadListOfMessages, which queries on a background task through
 * getLockedMessages, builds a StaredCursorAdapter and then swaps between the list and an
 * empty-state layout. Rows are toggled into _selectedMessageItems by long press, or by tap once
 * something is selected. Every selection change invalidates the options menu, so
 * onPrepareOptionsMenu picks the visible actions from the selection size. Delete and unstar both
 * end by reloading the list, which clears the selection.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.ColumnsMap;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.transaction.IPMsgItem;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

public class ViewStaredMessageActivity extends MessageListActionsActivity
{
	public static final String THREAD_ID = "tid";
	public static final String LOCAL_THREAD_ID = "ltid";
	private static final String TAG = "ViewStaredMessageActivity";
	private StaredCursorAdapter _adapter;
	long _clickTime;
	long _pressDuration;
	/**
	 * Shared selection state: filled by handleSelectPress and read by the menu, delete, copy,
	 * forward and unstar actions. It is cleared only when a reload finishes, so actions always see
	 * what the user picked before they acted.
	 */
	List<MessageItem> _selectedMessageItems;
	private ProgressDialog _dialog;
	private ListView _staredMessageListView;
	private RelativeLayout _noStaredLayout;
	/**
	 * Both ids come from the starting intent and are -1 when not given.
	 */
	private long _threadId, _locatThreadId;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_stared_message);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		// Action bar setup failures are only printed, so the screen still opens with a default
		// bar.
		try
		{
			handleActionBar();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// getExtras() is dereferenced directly, so the intent must carry an extras bundle even
		// when neither id is set.
		_threadId = getIntent().getExtras().getLong(THREAD_ID, -1);
		_locatThreadId = getIntent().getExtras().getLong(LOCAL_THREAD_ID, -1);

		_staredMessageListView = (ListView) findViewById(R.id.stared_message_list);
		_noStaredLayout = (RelativeLayout) findViewById(R.id.no_stared);
		_selectedMessageItems = new ArrayList<MessageItem>();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume picks up stars and deletions made on other screens, at the
		// cost of a fresh query and a progress dialog each time.
		loadListOfMessages();

	}

	public void loadListOfMessages()
	{

		AsyncTask<Void, Void, Void> loadListMessagesTask = new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				// The dialog is not cancelable, so the user waits until onPostExecute dismisses
				// it.
				_dialog = new ProgressDialog(ViewStaredMessageActivity.this);
				_dialog.setMessage(getString(R.string.progress_dialog_msg));
				_dialog.setIndeterminate(true);
				_dialog.setCancelable(false);
				_dialog.show();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				// The query and the cursor-backed adapter are built off the main thread, and the
				// adapter is attached to the list only in onPostExecute.
				Cursor cur = getLockedMessages();
				_adapter = new StaredCursorAdapter(ViewStaredMessageActivity.this, cur);
				return null;
			}

			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				_dialog.dismiss();
				// A reload drops the selection because the old MessageItem objects no longer match
				// rows in the new cursor.
				_selectedMessageItems.clear();
				_staredMessageListView.setAdapter(_adapter);
				_staredMessageListView.setSelectionFromTop(0, 0); // go to top
																	// of the
																	// list

				if (_adapter.getCount() > 0)
				{
					_staredMessageListView.setVisibility(View.VISIBLE);
					_noStaredLayout.setVisibility(View.GONE);
				}

				else
				{
					_staredMessageListView.setVisibility(View.GONE);
					_noStaredLayout.setVisibility(View.VISIBLE);

				}

				// The menu is recomputed for the now empty selection, which hides every selection
				// action, and the bars return to their untinted look.
				invalidateOptionsMenu();
				tintSystemBars(false);

			}

		};
		loadListMessagesTask.execute();
	}

	public void deleteMessage()
	{
		// Deletes run on a plain thread so provider calls stay off the UI thread, then hop back to
		// reload.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{

				for (int i = 0; _selectedMessageItems != null && i < _selectedMessageItems.size(); i++)
				{
					long msgId = _selectedMessageItems.get(i).getMessageId();
					Uri deleteUri;
					boolean isSms;
					if (_selectedMessageItems.get(i).isMms())
					{
						// MMS and SMS ids live in different provider tables, so the message type
						// picks the base URI before the id is appended.
						deleteUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgId);
						isSms = false;

					} else
					{
						deleteUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
						isSms = true;
					}
					
					deleteUri = UriChooser.getUri(deleteUri);
					// Offset ids get an IP parameter on the URI. For MMS, the cached IP item and
					// preview bitmap for that id are also dropped so stale copies do not remain.
					if(CommonUtils.isOffsetID(msgId)){
						deleteUri =CommonUtils.appendIPParameter(deleteUri);
						if(!isSms){
							CommonUtils.getInstance(getApplicationContext()).removeIPMsgItem(msgId);
							CommonUtils.getInstance(getApplicationContext()).removePreviewBitmap(msgId);

						}
						
					}

					Log.d("DELETE", "IS DELETE = " + SqliteWrapper
							.delete(getApplicationContext(), getContentResolver(), deleteUri, null, null));
				}

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The reload runs on the UI thread because loadListOfMessages starts an
						// AsyncTask and shows a dialog.
						loadListOfMessages();

					}
				});
			}
		}).start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.stared_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Actions follow the selection size. With none selected, all four are hidden. With one,
		// delete and unstar are shown, copy is shown only when the copy flag is false and the item
		// is SMS, and forward depends on the flavor config. With two or more, only delete remains.
		if (_selectedMessageItems.size() == 0)
		{
			menu.findItem(R.id.stared_menu_delete).setVisible(false);
			menu.findItem(R.id.stared_menu_copy).setVisible(false);
			menu.findItem(R.id.stared_menu_forward).setVisible(false);
			menu.findItem(R.id.stared_menu_star_message).setVisible(false);
		}

		else if (_selectedMessageItems.size() == 1)
		{
			menu.findItem(R.id.stared_menu_delete).setVisible(true);
			menu.findItem(R.id.stared_menu_copy).setVisible(
					CommonUtils.getCopyFlag(this) == true ? false : _selectedMessageItems.get(0).isSms());
			menu.findItem(R.id.stared_menu_forward).setVisible(FlavorConfig.instance().isAllowForward());
			menu.findItem(R.id.stared_menu_star_message).setVisible(true);
			tintSystemBars(true);

		}
		else
		{
			menu.findItem(R.id.stared_menu_delete).setVisible(true);
			menu.findItem(R.id.stared_menu_copy).setVisible(false);
			menu.findItem(R.id.stared_menu_forward).setVisible(false);
			menu.findItem(R.id.stared_menu_star_message).setVisible(false);
			tintSystemBars(true);

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case R.id.stared_menu_star_message:
			// Passing false to lockMessage removes the star from the single selected item. The
			// list reloads afterwards through afterMessageLocked.
			lockMessage(_selectedMessageItems.get(0), false);

			break;

		case R.id.stared_menu_delete:
			deleteMessage();

			break;

		case R.id.stared_menu_copy:
			copyTextMessage(_selectedMessageItems.get(0));

			break;

		case R.id.stared_menu_forward:
			forward(null, _selectedMessageItems.get(0));
			// The screen closes right after forwarding starts, so the user stays in the forward
			// flow.
			finish();

			break;

		case android.R.id.home:
			finish();

			break;

		}

		// Every handled action refreshes the menu against whatever the selection now holds.
		invalidateOptionsMenu();
		return super.onOptionsItemSelected(item);

	}

	public Cursor getLockedMessages()
	{

		// Only the local thread id decides the URI. With -1 the base threads URI is used; with any
		// other value, for example 42, the URI gets /42 appended. _threadId changes nothing here.
		Uri uri = (_threadId == -1 && _locatThreadId == -1) ? Telephony.Threads.CONTENT_URI
				: _locatThreadId == -1 ? Telephony.Threads.CONTENT_URI
						: ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, _locatThreadId);

		// Keeps only rows with locked=1, newest first, using the thread message projection that
		// ColumnsMap later maps by column.
		return SqliteWrapper.query(getApplicationContext(), getContentResolver(), uri,
				UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION, "locked=1", null,
				"date DESC"
		);
	}

	/**
	 * Builds the section label for a row. First the raw date is normalised for SMS or MMS, then it
	 * is compared with now. The same calendar day gives the "today" string. An earlier day of the
	 * current year shows the date only. A date in another year also shows the year.
	 */
	private String showDate(long messageDate, boolean isSMS)
	{
		Calendar cal = Calendar.getInstance();
		messageDate = AndroidFlavorUtils.getStandardTimeStamp(messageDate, isSMS);
		cal.setTimeInMillis(messageDate);
		if (DateUtils.isSameDay(cal, Calendar.getInstance()))
			return getString(R.string.today);
		else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(messageDate);
			int messageYear = calendar.get(Calendar.YEAR);
			// The calendar is reused for the current year after the message year has been read
			// from it.
			calendar.setTimeInMillis(System.currentTimeMillis());
			int currentYear = calendar.get(Calendar.YEAR);
			int flags = (messageYear == currentYear) ? android.text.format.DateUtils.FORMAT_SHOW_DATE
					: android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR;
			String dateString = getDisplayDate(messageDate, flags);
			return dateString;
		}
	}

	private String getDisplayDate(long date, int flags)
	{
		return android.text.format.DateUtils.formatDateTime(getBaseContext(), date, flags);
	}

	public class StaredCursorAdapter extends CursorAdapter
	{
		/**
		 * The same cursor given to super, kept so getCount can read it directly.
		 */
		Cursor cursor;
		/**
		 * Built once from the first cursor. Column indexes are only valid for cursors with the
		 * same projection.
		 */
		ColumnsMap mColumnsMap;

		public StaredCursorAdapter(Context context, Cursor c)
		{
			super(context, c, 0);
			this.mColumnsMap = new ColumnsMap(c);
			this.cursor = c;

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.chat_list_stared_item, parent, false);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			MessageItem messageItem;
			TextView senderName = (TextView) view.findViewById(R.id.sender_name1);
			LinkifiedTextView bubble = (LinkifiedTextView) view.findViewById(R.id.message_text);
			bubble.setActivity(ViewStaredMessageActivity.this);

			TextView date_and_time1 = (TextView) view.findViewById(R.id.section_date1);
			
			// The type column tells MessageItem whether to read the row as SMS or MMS.
			String msgType = cursor.getString(mColumnsMap.mColumnMsgType);
			try {
				messageItem = new MessageItem(context, msgType, cursor, mColumnsMap, null);
			} catch (MmsException e) {
				e.printStackTrace();
				messageItem = null;
				// If the row cannot be turned into a MessageItem, binding stops and the recycled
				// view keeps whatever it showed before.
				return;
			}

			String bubbleText = messageItem.getmBody();
			String contact1 = messageItem.getmContact();
			String senderTime1 = cursor.getString(cursor.getColumnIndexOrThrow("date"));
			bubble.setText(bubbleText);
			bubble.setTextColor(Color.BLACK);

			// Group and broadcast rows show the sender followed by " ▶ " and the conversation
			// name. For example, "Alice" in a group named "Team" becomes "Alice ▶ Team". An empty
			// name leaves just the sender.
			if (messageItem.isGroupMessage() || messageItem.isBroadcastMessage() || messageItem.isBroadcastMultimedia())
			{
				Conversation conversation = Conversation.get(ViewStaredMessageActivity.this, messageItem.getThreadId(),
						false);
				String conversationName = conversation.getName();
				if (!conversationName.isEmpty())
					contact1 += " " + '\u25b6' + " " + conversationName;
			}

			senderName.setText(contact1);
			// The date column is read as text and parsed, so a non-numeric value would throw here.
			Long ms1 = Long.parseLong(senderTime1);
			date_and_time1.setText(showDate(ms1, messageItem.isSms()));

			// Sent messages get the blue bubble and a status indicator; received ones get the
			// white bubble. handleSelectPress restores these same drawables on deselect.
			if (messageItem.isSentFromMe())
			{
				view.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.blue_bubble_s);
				((ChatListItemBase) view).setStatusIndicator(messageItem);
			}

			else
			{
				view.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.white_bubble_s);
			}
			// The inflated row layout is expected to be a ChatListItemBase; the casts here and
			// below rely on it.
			final ChatListItemBase chatListItem = (ChatListItemBase) view;

			// The time-of-day label formats the raw parsed value, not the normalised one that
			// showDate uses.
			String msgTime = android.text.format.DateUtils.formatDateTime(context, ms1,
					android.text.format.DateUtils.FORMAT_SHOW_TIME);
			TextView sent_time_tv = (TextView) view.findViewById(R.id.sentDateTV);
			sent_time_tv.setText(msgTime);

			if (messageItem.isMms())
			{
				chatListItem.setMessageItem(messageItem);
				// 3 = audio attachment
				if (messageItem.mAttachmentType == IPMsgItem.TYPE_AUDIO)
				{

					try
					{
						((ChatListItemBase) view).inflateAudioView();
						view.findViewById(R.id.chat_list_item).findViewById(R.id.multimedia_play_video)
								.setVisibility(View.GONE);
					} catch (NullPointerException e)
					{
						Log.e(TAG, "infalteAudioView: ", e);
					}
				} else
				{
					chatListItem.inflateMmsView();
				}

				// Only MMS views that actually contain a multimedia view get the click handler
				// that opens the media.
				if (view.findViewById(R.id.chat_list_item).findViewById(R.id.multimedia_view) != null)
				{
					view.findViewById(R.id.chat_list_item).findViewById(R.id.multimedia_view)
							.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							chatListItem.onclickMultimedia();
						}
					});
				}
				// Location messages hide the text bubble, so the body is not shown next to the
				// location view.
				if (CommonUtils.isLocationMessage(messageItem.getmBody()))
				{
					bubble.setVisibility(View.GONE);
				} else
				{
					bubble.setVisibility(View.VISIBLE);
				}
			} // messageItem.isMms()
			else
			{
				((ChatListItemBase) view).removeMmsView();
				bubble.setVisibility(View.VISIBLE);

			}
			final MessageItem finalMsgItem = messageItem;
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// With nothing selected, a tap opens the message in its conversation and
					// closes this screen. Once selection mode is active, a tap toggles the row
					// instead.
					if (_selectedMessageItems.size() == 0)
					{
						Conversation con = Conversation.get(ViewStaredMessageActivity.this, finalMsgItem.getThreadId(),
								false);
						openThread(con, finalMsgItem);
						finish();

					} else
						handleSelectPress(v, finalMsgItem);

				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					handleSelectPress(v, finalMsgItem);
					// Returning true consumes the long press, so the click listener does not also
					// fire.
					return true;
				}
			});
			// The shared chat row layout has parts this list doesn't use, hidden on each bind
			// because views are recycled.
			view.findViewById(R.id.chat_list_item).findViewById(R.id.clock_icon).setVisibility(View.GONE);
			view.findViewById(R.id.chat_list_item).findViewById(R.id.avatarOuterLayout).setVisibility(View.GONE);
			view.findViewById(R.id.chat_list_item).findViewById(R.id.section_date).setVisibility(View.GONE);
			view.findViewById(R.id.chat_list_item).findViewById(R.id.unread_indicator_layout).setVisibility(View.GONE);
			view.findViewById(R.id.chat_list_item).findViewById(R.id.label_text).setVisibility(View.GONE);
			view.findViewById(R.id.chat_list_item).findViewById(R.id.sender_name).setVisibility(View.GONE);

		}

		public void handleSelectPress(View v, MessageItem messageItem)
		{
			// Toggles membership using List contains/remove, so equality of MessageItem decides
			// matches. The bubble switches between its normal and pressed drawable, matching the
			// sent or received colour.
			if (_selectedMessageItems.contains(messageItem))
			{
				_selectedMessageItems.remove(messageItem);
				if (messageItem.isSentFromMe())
					v.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.blue_bubble_s);
				else
					v.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.white_bubble_s);

			} else
			{
				_selectedMessageItems.add(messageItem);
				if (messageItem.isSentFromMe())
					v.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.balloon_blue_s_press);
				else
					v.findViewById(R.id.chat_bubble_layout).setBackgroundResource(R.drawable.balloon_white_s_press);

			}
			// Leaving selection mode restores the normal bar colours; the menu is then recomputed
			// either way.
			if (_selectedMessageItems.size() == 0)
			{
				tintSystemBars(false);
			}
			invalidateOptionsMenu();

		}

		@Override
		public int getCount()
		{
			// Counts the cursor captured at construction; each reload builds a new adapter rather
			// than swapping cursors.
			return cursor.getCount();
		}

		protected void openThread(Conversation conversation, MessageItem selectedMessageItem)
		{

			Intent i = ComposeMessageActivity.createIntent(ViewStaredMessageActivity.this, conversation,
					selectedMessageItem.getMessageId(), 208);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);

		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void handleActionBar() throws Exception
	{

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(R.string.bookmarked);

		}
		
		changeBackButtonColor("#000000");		
		
	}

	@Override
	public void showFirstDialog(boolean all)
	{
		// Forwards the first selected item directly instead of asking anything first; the flag is
		// ignored.
		forward(null, _selectedMessageItems.get(0));

	}

	@Override
	protected void afterMessageLocked()
	{
		// The lock callback may arrive off the UI thread, so the reload is posted to it.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				loadListOfMessages();
			}
		});
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Any failure to launch a target activity becomes a toast instead of a crash.
		try
		{
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e)
		{
			CommonUtils.makeToast(this, null, R.string.cant_open_document);
			e.printStackTrace();
		}
	}
	@Override
	public int getBackgroundId()
	{
		return R.drawable.star_messages_background;
	}
}
