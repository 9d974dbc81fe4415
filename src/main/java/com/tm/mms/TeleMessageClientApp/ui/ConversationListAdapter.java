/*
 * Holds the full list of headers from the last reload and a filtered list of those shown. Any
 * change to the data or the query rebuilds the shown list and notifies the ListView. Positions and
 * item ids refer to the shown list, while selection, select-all and unread counting work on the
 * full list, so hidden rows keep their checks and are still counted. Rows are
 * ConversationHeaderView instances reused through convertView.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rows of the conversation list: every conversation, or those whose name or snippet holds the
 * search text; the selected ones are kept.
 */
public class ConversationListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ConversationSelectedListener mListener;
    private List<ConversationHeader> mAll = new ArrayList<>();
    private final List<ConversationHeader> mShown = new ArrayList<>();
    private String mQuery = "";
    private boolean mEditMode;

    public ConversationListAdapter(Context context, ConversationSelectedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setConversations(List<ConversationHeader> conversations) {
        // The checked thread ids are collected from the old list before it is replaced, so checks
        // survive a reload. Example: if threads 3 and 7 are checked and the reload returns 3 and
        // 9, only 3 stays checked.
        List<Long> selected = new ArrayList<>();
        for (ConversationHeader header : getSelectedConversationList()) {
            selected.add(header.getThreadId());
        }
        for (ConversationHeader header : conversations) {
            // This also sets false on every new header that was not selected before.
            header.setCheck(selected.contains(header.getThreadId()));
        }
        mAll = conversations;
        filter();
    }

    public void setQuery(String query) {
        // Lowercased once here; filter lowercases each name and snippet with the same locale, so
        // matching ignores case. Null is treated as an empty query.
        mQuery = query == null ? "" : query.toLowerCase(Locale.getDefault());
        filter();
    }

    private void filter() {
        mShown.clear();
        for (ConversationHeader header : mAll) {
            String from = header.getFrom() == null ? "" : header.getFrom().toLowerCase(Locale.getDefault());
            String subject = header.getSubject() == null ? "" : header.getSubject().toLowerCase(Locale.getDefault());
            // A plain substring test, and an empty query keeps every row. Example: the query "ann"
            // matches the name "Joanna".
            if (mQuery.isEmpty() || from.contains(mQuery) || subject.contains(mQuery)) {
                mShown.add(header);
            }
        }
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        notifyDataSetChanged();
    }

    public List<ConversationHeader> getSelectedConversationList() {
        List<ConversationHeader> selected = new ArrayList<>();
        for (ConversationHeader header : mAll) {
            if (header.isCheck()) {
                selected.add(header);
            }
        }
        return selected;
    }

    public void checkAll(boolean check) {
        for (ConversationHeader header : mAll) {
            header.setCheck(check);
        }
        notifyDataSetChanged();
    }

    /** How many conversations have unread messages. */
    public int getUnreadThreads() {
        int unread = 0;
        for (ConversationHeader header : mAll) {
            if (!header.isRead()) {
                unread++;
            }
        }
        return unread;
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public ConversationHeader getItem(int position) {
        return mShown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The thread id is the row id, so ids stay stable across reloads and filtering.
        return mShown.get(position).getThreadId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes every recycled view came from this adapter's own layout.
        ConversationHeaderView view = (ConversationHeaderView) convertView;
        if (view == null) {
            view = (ConversationHeaderView) LayoutInflater.from(mContext).inflate(R.layout.conversation_header_view, parent, false);
        } else {
            // Unbinding before rebinding keeps a recycled view from holding on to its previous
            // header.
            view.unbind();
        }
        ConversationHeader header = mShown.get(position);
        view.bind(mContext, header, mListener);
        view.setEditMode(mEditMode);
        TextView unread = view.findViewById(R.id.unread_count);
        int count = header.getUnreadCount();
        unread.setText(String.valueOf(count));
        // GONE makes rows with no unread messages leave no space for the count.
        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
