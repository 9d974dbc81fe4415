/*
 * Lists the threads that have at least one message, newest first, and rebuilds the whole list from
 * a fresh query at start, on every change under the app's content provider and on every
 * ObserverEvent from the EventBus. Selection lives on the ConversationHeader objects held by the
 * adapter. Edit mode is derived from that selection: it is on while at least one row is checked
 * and off when none is. The options menu is invalidated on each selection change so the host can
 * swap the visible items. After every reload the number of unread threads is posted as a
 * BadgeEvent. The observer and EventBus registrations are paired in onStart and onStop, so no
 * reloads arrive while the page is stopped.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.ui.contacts.AddContactsActivity;
import com.tm.mms.TeleMessageClientApp.utils.ObserverEvent;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation list page: the threads of the store, newest first, refreshed whenever the
 * store changes. A tap opens the conversation; a long press selects, and the selected can be
 * deleted.
 */
public abstract class ConversationListActivityBase extends MainFragmentBase implements ImainFragments, ConversationSelectedListener {
    private static final Uri THREADS = Uri.parse("content://mms-sms/conversations?simple=true");

    protected Handler queryStart = new Handler(Looper.getMainLooper());
    protected Runnable queryPrams = new Runnable() {
        @Override
        public void run() {
            privateOnStart();
        }
    };
    protected ConversationListAdapter mListAdapter;
    protected boolean _onEditMode;
    protected boolean selectAll;
    private ListView mList;
    /**
     * Its handler runs on the main looper, so onChange and the reload it schedules both run on the
     * UI thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Removing the pending runnable before posting merges a burst of change notifications
            // into a single reload.
            queryStart.removeCallbacks(queryPrams);
            queryStart.post(queryPrams);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter is made once per fragment and outlives the view; each new ListView from
        // onCreateView is attached to the same adapter.
        mListAdapter = new ConversationListAdapter(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.conversation_list_screen, container, false);
        mList = root.findViewById(R.id.conversation_list);
        // The empty view also shows when a search filters out every row, since the ListView sees
        // only the shown count.
        mList.setEmptyView(root.findViewById(R.id.conversation_list_empty));
        mList.setAdapter(mListAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConversationHeader header = mListAdapter.getItem(position);
                // In edit mode a tap toggles the row's check instead of opening the conversation.
                if (_onEditMode) {
                    header.setCheck(!header.isCheck());
                    onConversationSelected(header, header.isCheck());
                    mListAdapter.notifyDataSetChanged();
                } else {
                    startActivity(ComposeMessageActivity.createIntent(getContext(), header.getConversation(), 206, null));
                }
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ConversationHeader header = mListAdapter.getItem(position);
                // A long press only ever checks a row, and through onConversationSelected it
                // enters edit mode. Returning true consumes the press so no click follows.
                header.setCheck(true);
                onConversationSelected(header, true);
                return true;
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With descendants on, a change to any URI under the provider's content URI triggers a
        // reload.
        getContext().getContentResolver().registerContentObserver(TMContentProvider.CONTENT_URI, true, mObserver);
        EventBus.getDefault().register(this);
        // Loads at once, because changes made while the page was stopped were not observed.
        privateOnStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, which the adapter update in
     * privateOnStart needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ObserverEvent event) {
        privateOnStart();
    }

    /** Reads the conversations again. */
    public void privateOnStart() {
        Context context = getContext();
        // A null context means the fragment is detached, for example when an observer callback or
        // event arrives late; the reload is skipped.
        if (context == null) {
            return;
        }
        List<ConversationHeader> headers = new ArrayList<>();
        // This query runs synchronously on the calling thread, and each row adds the further
        // queries made in the ConversationHeader constructor.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), THREADS, null, "message_count > 0", null, "date DESC");
        if (c != null) {
            while (c.moveToNext()) {
                headers.add(new ConversationHeader(context, c));
            }
            c.close();
        }
        // The adapter carries checks over by thread id, so a reload keeps checked rows checked.
        mListAdapter.setConversations(headers);
        EventBus.getDefault().post(new BadgeEvent(mListAdapter.getUnreadThreads()));
    }

    @Override
    public void onConversationSelected(ConversationHeader header, boolean selected) {
        // The arguments are not read; the mode comes from the adapter's current selection, which
        // is why callers may pass a null header.
        boolean editMode = !mListAdapter.getSelectedConversationList().isEmpty();
        if (editMode != _onEditMode) {
            _onEditMode = editMode;
            mListAdapter.setEditMode(editMode);
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /** Clears the selection. */
    public void uncheckItems() {
        // Checks are cleared before onConversationSelected runs, so it sees an empty selection and
        // leaves edit mode.
        mListAdapter.checkAll(false);
        selectAll = false;
        onConversationSelected(null, false);
    }

    public void markAllAsRead() {
        Context context = getContext();
        ContentValues read = new ContentValues(1);
        read.put("read", 1);
        // SMS and MMS rows are updated separately. This method itself does not reload the list.
        SqliteWrapper.update(context, context.getContentResolver(), Telephony.Sms.CONTENT_URI, read, "read = 0", null);
        SqliteWrapper.update(context, context.getContentResolver(), Telephony.Mms.CONTENT_URI, read, "read = 0", null);
        MessagingNotification.updateNewMessageIndicator(context);
    }

    /** Opens the compose screen for a new message. */
    public void createNewMessage(Context context) {
        startActivity(ComposeMessageActivity.createIntent(context, 0L));
    }

    /** Opens the contacts list. */
    public void startContactDetailListActivity() {
        Intent intent = new Intent(getContext(), AddContactsActivity.class);
        intent.putExtra("state", AddContactsActivity.STATE_BROWSE);
        startActivity(intent);
    }

    /** The menu ids the page handles itself; the answer is whether one was. */
    public boolean isItemSelected(int itemId) {
        if (itemId == R.id.conversation_list_delete_selected) {
            deleteSelected();
            return true;
        } else if (itemId == R.id.conversation_select_all) {
            // The first use checks every conversation, including rows hidden by a search, because
            // checkAll works on the full list; the next use clears them all.
            selectAll = !selectAll;
            mListAdapter.checkAll(selectAll);
            onConversationSelected(null, selectAll);
            return true;
        } else if (itemId == android.R.id.home && isSearchOpened) {
            handleMenuSearch(true);
            return true;
        }
        // False leaves the item to the caller.
        return false;
    }

    private void deleteSelected() {
        Context context = getContext();
        // Deletes every checked thread, including those hidden by the current search.
        for (ConversationHeader header : mListAdapter.getSelectedConversationList()) {
            SqliteWrapper.delete(context, context.getContentResolver(),
                    Uri.withAppendedPath(Telephony.Threads.CONTENT_URI, String.valueOf(header.getThreadId())), null, null);
            header.getConversation().removeFromCache();
        }
        // Leaves edit mode first, then reloads so the deleted threads drop out of the list.
        uncheckItems();
        privateOnStart();
    }

    public void showItemsIfConversationSelected(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            // Only the delete and select-all items stay visible; every other item is hidden.
            menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.conversation_list_delete_selected
                    || menu.getItem(i).getItemId() == R.id.conversation_select_all);
        }
    }

    public void hideItemsIfConversationSelected(Menu menu) {
        menu.findItem(R.id.conversation_list_delete_selected).setVisible(false);
        menu.findItem(R.id.conversation_select_all).setVisible(false);
        // The reverse of the method above, but only these three items change; the others keep
        // their visibility.
        menu.findItem(R.id.conversation_list_search_widget).setVisible(true);
    }

    @Override
    protected void handleSearch(String search) {
        mListAdapter.setQuery(search);
    }

    @Override
    protected void cancelQuery() {
        mListAdapter.setQuery("");
    }

    @Override
    protected void clearSearchAction() {
        // Unlike cancelQuery, this also resets the stored search string.
        searchString = "";
        mListAdapter.setQuery("");
    }

    @Override
    public void actionButtonClicked(Activity activity) {
        createNewMessage(activity);
    }

    /** The conversations page pins the toolbar. */
    @Override
    public void updateToolbarBehaviour() {
        if (getActivity() instanceof MainActivityBase) {
            ((MainActivityBase) getActivity()).turnOffToolbarScrolling(MainActivityBase.CONVERSATION_FRAGMENT_IND);
        }
    }
}
