/*
 * Flavor settings that override FlavorConfigBase defaults, reached through one shared instance.
 * Attachment sharing, native calls, invites, SMS, replies, copying, backup and keep-alive are
 * turned off. Call-me, secure mode, app settings, registration and DNS display are turned on.
 * After sign-up it can place a welcome message from "Admin" in the IP inbox and count it as unread
 * in its conversation.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

public class FlavorConfig extends FlavorConfigBase{
	/**
	 * Created once when the class loads, so instance() always hands back this same object,
	 * including to FlavorConfigBase.getLastSignActivity.
	 */
	static FlavorConfig _instance = new FlavorConfig();
	
	public static FlavorConfig instance() {
		return _instance;
	}

	@Override
	public boolean disableShareAttachment(Context context){
		// Always true whatever the context, so the shared-media preference that the base version
		// reads is never consulted.
		return true;
	}
	
	
	@Override
	public boolean isShouldUseCallMe() {
		return true;
	}
	@Override
	public boolean allowNativeCall() {
		return false;
	}
	@Override
	public boolean enableInvite() {
		return false;
	}
	@Override
	public boolean isAllowSms() {
		return false;
	}
	@Override
	public void insertWelcomeMessageIfNeed(Context context, String username, String password) {
		// The username and password fill the placeholders of the welcome string resource, in that
		// order.
		String welcome_msg = context.getString(R.string.welcoe_message, username, password);
		ContentValues values = new ContentValues(6);

		values.put("date", System.currentTimeMillis());
		// Stored as unread and addressed from "Admin" so it appears as a new incoming message.
		values.put("read", 0);
		values.put("address", "Admin");
		values.put("tm_msg_type", MessageItem.TM_TYPE_IP);
		values.put("body", welcome_msg);
		
		
		Uri.Builder builder = UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI.buildUpon();		
		// The IP parameter is added before build(), so the insert goes to the URI that carries it.
		CommonUtils.appendIPParameter(builder);
		Uri sent = SqliteWrapper.insert(context, context.getContentResolver(), builder.build(), values);			
		// Finds the conversation that owns the inserted row and raises its unread count by one to
		// match the new unread message.
		Conversation conv =  Conversation.get(context, sent, true,true);					
		conv.setUnreadMessagesCount(conv.unreadMessagesCount() + 1);	
		
	}
	@Override
	public boolean supportReplyMessage() {
		return false;
	}
	
	
	@Override
	public boolean isAllowCopy() {
		return false;
	}
	@Override
	public boolean trialPopupMaybeNeeded() {
		return false;
	}
	@Override
	public String baseUrl() {
		// Replaces the base REST endpoint for this flavor.
		return "https://emg.carrier.example";
	}
	@Override
	public boolean supportBackup() {
		return false;
	}
	@Override
	public boolean isSemOrSEmSecure() {
		return true;
	}
	@Override
	public boolean isNeedAppSettings() {
		return true;
	}
	
	@Override
	public boolean showDNSforTmobile() {
		return true;
	}
	@Override
	public boolean getSiblingDefault() {		
		return true;
	}
	@Override
	public int getDefaultPreviewNotification() {
		// Returns 1 instead of the base default of 0.
		return 1;
	}
	@Override
	public boolean isNeedToBeRegister() {
		return true;
	}
	@Override
	public boolean needKeepAlive() {
		return false;
	}
}
