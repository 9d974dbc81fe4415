/*
 * Lists the extra numbers and email addresses gathered by ChatInfoActivity, one text row each,
 * reading the list object the activity passes in. Tapping a row opens a fresh ChatInfoActivity for
 * that entry and finishes the current one with no transition animation, so the screen appears to
 * switch contacts in place.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;

import java.util.ArrayList;

public class ChatInfoRecyclerAdapter extends RecyclerView.Adapter<ChatInfoRecyclerAdapter.ViewHolder> {
    Context mContext;
    /**
     * The activity's own list object, not a copy; getItemCount and binding read it directly.
     */
    ArrayList<String> mListOfContactPhoneNumbers;

    ChatInfoRecyclerAdapter(Context aContext, ArrayList<String> listOfContactPhoneNumbers) {
        mContext = aContext;
        mListOfContactPhoneNumbers = listOfContactPhoneNumbers;
    }

    @Override
    public ChatInfoRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_info_phone_number_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatInfoRecyclerAdapter.ViewHolder holder, int position) {
        final String phoneNumber = mListOfContactPhoneNumbers.get(position);

        holder.phoneNumberTextView.setText(phoneNumber);

        // The listener is rebound on each bind, so a recycled row opens the entry it currently
        // shows.
        holder.phoneNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handleInfoButton(phoneNumber);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListOfContactPhoneNumbers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView phoneNumberTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            phoneNumberTextView = (TextView) itemView.findViewById(R.id.phone_number_chat_info_item_text_view);
        }
    }

    /**
     * Only the phone number is passed, so the new screen's thread id falls back to 0. The cast
     * assumes mContext is an Activity. If it is not, the exception is logged and the new screen is
     * still started, but nothing is finished.
     */
    private void handleInfoButton(String aPhoneNumber) {
        Intent intent = new Intent(mContext, ChatInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(ChatInfoActivity.PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY, aPhoneNumber);
        mContext.startActivity(intent);

        try {
            ((Activity)mContext).overridePendingTransition(0, 0);
            ((Activity)mContext).finish();
        } catch( Exception aException ) {
            Log.d("ChatInfoRecyclerAdapter", "failed to close chat info activity");
        }
    }
}
