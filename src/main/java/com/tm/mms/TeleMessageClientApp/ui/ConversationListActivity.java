/*
 * Owns the options menu of the conversation list, on top of ConversationListActivityBase. It
 * inflates the menu, turns item selections into actions or activity launches, and sets which items
 * are visible from the selection, search and edit-mode state kept in the base class. Every item
 * selection first resets the idle timer. When the fragment stops being visible while search is
 * open, it closes the search.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CreateBroadcast;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CreateNewList;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.settings.MainPrefsActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;

import java.util.Timer;
import java.util.TimerTask;

public class ConversationListActivity extends ConversationListActivityBase {
	public Timer timer;
	public MyTimerTask myTask;

	/**
	 * Factory that builds the fragment with the user-visible hint already set to true.
	 */
	public static Fragment getInstance() {
		Fragment mf = new ConversationListActivity();
		mf.setUserVisibleHint(true);
		return mf;
	}

	/**
	 * Each run posts the queryPrams runnable to queryStart, so the work runs wherever queryStart
	 * dispatches it rather than on the Timer thread.
	 */
	private class MyTimerTask extends TimerTask {
		int position;

		@Override
		public void run() {
			queryStart.post(queryPrams);

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Done before dispatch so any menu interaction counts as user activity.
		IdleTimeManager.getInstance().resetIdleTime();
		switch (item.getItemId()) {
		case R.id.conversation_list_mark_all_as_read:
			markAllAsRead();
			break;
		
		case R.id.conversation_list_search_widget:
		case R.id.conversation_list_search:
			handleMenuSearch(false);
			break;

		case R.id.conversation_menu_view_star_message: {
			Intent intent = new Intent(getContext(),
					ViewStaredMessageActivity.class);
			intent.putExtra("tid", -1L);
			intent.putExtra("ltid", -1L);
			startActivity(intent);
			break;
		}
		case R.id.conversation_list_settings: {
			Intent intentPrefs = new Intent(getContext(),
					MainPrefsActivity.class);
			intentPrefs.putExtra(MainPrefsActivity.PREF_NAME, 1);
			startActivityForResult(intentPrefs, 500);
			break;
		}
		case R.id.conversation_list_new_message_menu:
		case R.id.conversation_list_new_message: {
			createNewMessage(getContext());
			break;
		}
		case R.id.my_contacts:
			startContactDetailListActivity();
			getActivity().invalidateOptionsMenu();
			break;
		case R.id.conversation_list_new_broadcast_menu: {
			Intent intent = new Intent(getContext(), CreateBroadcast.class);
			startActivity(intent);
			break;
		}
		case R.id.conversation_list_new_group_menu: {
			Intent intent = new Intent(getContext(), CreateNewList.class);
			startActivity(intent);
			break;
		}
		default:
			// Ids not handled here go to isItemSelected, and its result is returned.
			return isItemSelected(item.getItemId());
		}
		// Handled items still return false.
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.conversation_list_menu, menu);
		// Kept so onPrepareOptionsMenu can swap its icon between search and close.
		mSearchAction = menu.findItem(R.id.conversation_list_search_widget);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// A non-empty selection switches to the selection items. Otherwise the search and
		// edit-mode states decide what is visible.
		if (mListAdapter.getSelectedConversationList().size() > 0) {
			showItemsIfConversationSelected(menu);
		} else {
			hideItemsIfConversationSelected(menu);
			// While search is open, creation and settings items are hidden and the search action
			// shows a close icon.
			if (isSearchOpened) {
				menu.findItem(R.id.conversation_list_mark_all_as_read)
						.setVisible(false);
				menu.findItem(R.id.conversation_list_settings)
						.setVisible(false);
				menu.findItem(R.id.conversation_list_new_message_menu)
						.setVisible(false);
				menu.findItem(R.id.conversation_list_new_group_menu)
						.setVisible(false);
				menu.findItem(R.id.conversation_list_new_broadcast_menu)
						.setVisible(false);
				menu.findItem(R.id.my_contacts).setVisible(false);

				mSearchAction.setIcon(getResources().getDrawable(
						R.drawable.ic_close_search));

				menu.findItem(R.id.conversation_menu_view_star_message)
						.setVisible(false);
			} else {
				menu.findItem(R.id.conversation_list_mark_all_as_read)
						.setVisible(true);
				menu.findItem(R.id.conversation_list_settings)
						.setVisible(true);
				menu.findItem(R.id.conversation_list_new_message_menu)
						.setVisible(true);
				menu.findItem(R.id.conversation_list_new_group_menu)
						.setVisible(true);
				menu.findItem(R.id.my_contacts).setVisible(true);
				menu.findItem(R.id.conversation_list_new_broadcast_menu)
						.setVisible(true);

				mSearchAction.setIcon(getResources().getDrawable(
						R.drawable.ic_search));

				menu.findItem(R.id.conversation_menu_view_star_message)
						.setVisible(true);
			}

			// Edit mode changes the menu only when IP messaging is unsupported and the list has at
			// least one row.
			if (_onEditMode) {
				if (!CommonUtils.getInstance(getContext()).getSupportIpMessaging()
						&& mListAdapter.getCount() > 0) {
					menu.close();

					// The title flips with selectAll; when it is true, the item offers "deselect
					// all".
					int selectAllTitle = selectAll ? R.string.deselect_all : R.string.select_all;

					menu.findItem(R.id.conversation_select_all)
							.setTitle(selectAllTitle).setVisible(true);
					menu.findItem(R.id.conversation_list_mark_all_as_read)
							.setVisible(false);
					menu.findItem(R.id.conversation_list_settings).setVisible(
							false);
					menu.findItem(R.id.conversation_list_new_message_menu)
							.setVisible(false);
					menu.findItem(R.id.conversation_list_delete_all_messages)
							.setVisible(false);
					menu.findItem(R.id.conversation_list_search).setVisible(false);
					menu.findItem(R.id.conversation_menu_view_star_message)
							.setVisible(false);
				}

			}
		}

		MenuItem logOut = menu
				.findItem(R.id.log_out);
		FlavorConfig.instance().useToken();
		// The log-out item is hidden in every state.
		logOut.setVisible(false);

		// The base class runs after these changes, so it can still adjust the menu.
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Leaving the view while search is open closes the search; it does nothing when the
		// fragment becomes visible.
		if (!isVisibleToUser && isSearchOpened) {
			handleMenuSearch(true);
		}
	}

}
