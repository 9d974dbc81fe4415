/*
 * Sends a request to create one group and records the server's reply. preRun builds a single JSON
 * entry from a details map: the subject, an optional image, and the member numbers split on
 * semicolons. It keeps the split numbers in mem, and postRun pairs the per-member results with mem
 * by index, so preRun must run first. postRun stores each successful group through insertGroupDb,
 * which writes the groups row and adds label entries to the conversation.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteConstraintException;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMCreateGroupRequset extends TMRequest {

	private static String TAG = "TMCreateGroupRequset";
	private Map<String, Object> groupDetails;
	/**
	 * Member numbers in the order they were sent. postRun reads the server's per-member add
	 * results at the same positions.
	 */
	private String[] mem = null;
	private final String SUCCESS = "SUCCESS";
	public TMCreateGroupRequset(Context context, ITMRequest messageData,
			ITMNetorkManager net) {
		super(context, messageData, net);
	
	}

	/**
	 * Builds _postString from _messageData. The map must hold a "groupMembers" string, or the
	 * split throws a NullPointerException; "groupImage" is optional.
	 */
	@Override
	protected void preRun() throws Exception {

		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);

		groupDetails = CommonUtils.uncheckedCast(_messageData);
		JSONArray json = new JSONArray();
		JSONObject enrty = new JSONObject();
		enrty.put("class", "telemessage.web.services.dialoggroup.info.operation.CreateGroupInfo");
		enrty.put("groupId", 0);
		enrty.put("name", groupDetails.get("subject"));
		JSONObject image = null;
		if(groupDetails.containsKey("groupImage")){
			image = new JSONObject();
			image.put("class", "telemessage.web.services.FileMessage");
			image.put("type", 0);
			image.put("value", groupDetails.get("groupImage"));
			image.put("fileName", "groupAvatar.jpg");
			image.put("mimeType", "image/jpeg");
		}
		// When no "groupImage" was given, image is null, and Android's JSONObject.put with a null
		// value leaves the "image" key out.
		enrty.put("image", image);
		// For example, "111;222" becomes ["111","222"]. String.split drops trailing empty strings,
		// so "111;" gives one number, and "" gives one empty entry.
		mem = ((String)groupDetails.get("groupMembers")).split("[;]");
		JSONArray members = new JSONArray();
		for(String member :mem){
			members.put(member);
		}
		enrty.put("memberMobileNumbers", members);

		json.put(enrty);
		requestBuilder.put(json);

		_postString = requestBuilder.getRequest().toString();

	}

	/**
	 * Replaces _messageData with a list of NewGroupObj. Each successful result adds two entries:
	 * the group with its accepted members, then a placeholder with id -1 and time -1 that holds
	 * the rejected members.
	 */
	@Override
	protected void postRun()
			throws Exception {
		JSONObject result = getJasonObject();
		JSONArray results = result.getJSONArray("results");
		List<NewGroupObj> resultList = new ArrayList<NewGroupObj>();
		byte[] image = null;
		// Declared outside the loop, so a later result with no successful name or image operation
		// keeps the values set by an earlier result.
		String subject = "";
		for (int i = 0; i < results.length(); i++) {
			if(!results.isNull(i))
			{
				JSONObject jObj = results.getJSONObject(i);
				String res = jObj.getString("resDesc");
				// Results whose description is not SUCCESS are skipped, ignoring case, and add
				// nothing to resultList.
				if (!res.equalsIgnoreCase(SUCCESS)) {
					continue;
				}
				long cdate = jObj.getLong("executionDate");
				List<GroupMember> listPhones = new ArrayList<GroupMember>();
				List<GroupMember> listLeftPhones = new ArrayList<GroupMember>();
				if(!jObj.isNull("addResultInfos")){
					JSONObject addResultInfos = jObj.getJSONObject("addResultInfos");
					JSONArray addResults = addResultInfos.getJSONArray("results");
					// addResults must have at least mem.length entries, or getString throws. For
					// example, mem ["111","222"] with results ["SUCCESS","FAIL"] puts 111 in
					// listPhones and 222 in listLeftPhones. This comparison is case-sensitive.
					for(int j = 0; j < mem.length; j++){
						if(addResults.getString(j).equals("SUCCESS")){
							listPhones.add(new GroupMember(mem[j]));
						}
						else{
							listLeftPhones.add(new GroupMember(mem[j]));
						}
					}	

				}
				long id = jObj.getLong("groupId");	

				if(!jObj.isNull("nameResultInfo")){
					JSONObject nameResultInfo = jObj.getJSONObject("nameResultInfo");
					// The subject is taken from the request map only when the server accepted the
					// name.
					if(nameResultInfo.getString("resDesc").equalsIgnoreCase(SUCCESS))
						subject = (String)groupDetails.get("subject");
				}

				if(!jObj.isNull("imageResultInfo")){
					JSONObject imageResultInfo = jObj.getJSONObject("imageResultInfo");
					// Stores the raw bytes from "imageByte", not the "groupImage" value that was
					// sent, and only when both the image operation succeeded and that key exists.
					if(imageResultInfo.getString("resDesc").equalsIgnoreCase(SUCCESS)&& groupDetails.containsKey("imageByte") ){
						image = (byte[]) groupDetails.get("imageByte");
					}
				}
				NewGroupObj data = new NewGroupObj(id, subject, image, (ArrayList<GroupMember>) listPhones, null,  cdate);
				NewGroupObj leftData = new NewGroupObj(-1, "", null, (ArrayList<GroupMember>) listLeftPhones, null, -1);
				resultList.add(data);
				resultList.add(leftData);
				// Only accepted members are written, with the current user as admin. Passing false
				// selects the creation label and the per-member joined labels.
				insertGroupDb(data, true, false);
			}
		}

		_messageData = CommonUtils.uncheckedCast(resultList);
	}
	
	/**
	 * Writes or replaces the groups row for data, then adds labels to the conversation. Which
	 * labels depends on insertSystemMessagesToDb.
	 */
	public static void insertGroupDb(NewGroupObj data, final boolean isAdmin, boolean insertSystemMessagesToDb) {

		Log.d(TAG, "insertGroupDb ");

		// create a list of members' phones
		ArrayList<String> membersPhones = new ArrayList<String>();
		for (int i = 0; i < data.getGroupMembers().size(); i++) {
			membersPhones.add(data.getGroupMembers().get(i).getMemberDescriptor());
		}

		final String adminPhone;
		final Contact admin;
		final List<GroupMember> members;
		// When isAdmin is false this branch always runs, so such callers must supply an owner or
		// getOwner() throws. An admin with no owner falls to the else branch, which uses the
		// device's own number.
		if ((data.getOwner() != null && !TextUtils.isEmpty(data.getOwner().getMemberDescriptor())) || !isAdmin) {
			adminPhone = data.getOwner().getMemberDescriptor();
			admin = Contact.get(adminPhone, true);
			members = new ArrayList<GroupMember>();
			members.add(data.getOwner());
		} else {
			adminPhone = CommonUtils.getMyNum();
			admin = Contact.get(adminPhone, true);
		}

		final ContactList recipients = ContactList.getByNumbers(membersPhones, false);

		// The admin is added so the conversation and phone_numbers include them.
		if (admin != null && !recipients.contains(admin))
			recipients.add(admin);

		ConversationGroup conv = ConversationGroup.get(
				TeleMessageAppBase.getTeleMessageAppContext(),
				recipients, data.getGroupId());
		String[] numbers = conv.getRecipients().getNumbers();

		StringBuilder phoneNumbers = new StringBuilder();

		for (String number : numbers) {
			// Builds a semicolon-terminated list, for example "111;222;".
			phoneNumbers.append(number + ";");
		}

		String newPhoneNumbers = phoneNumbers.toString();
		long threadId = conv.getLocalThreadId();

		ContentValues values = new ContentValues(9);
		values.put(
				"group_id",
				data.getGroupId());
		values.put(
				"group_name",
				data.getGroupName());

		// A picture of zero or one byte is not stored, and its columns are left out of the row.
		if (data.getImage() != null
				&& data.getImage().length > 1) {
			values.put(
					"group_picture",
					data.getImage());
			values.put(
					"group_picture_id",
					data.getImageId());
		}
		values.put(
				"is_admin",
				isAdmin ? 1 : 0);
		values.put(
				"admin_name",
				adminPhone);
		values.put(
				"last_update_time",
				data.getTime());
		values.put(
				"create_time",
				data.getTime());
		values.put(
				"phone_numbers",
				newPhoneNumbers);
		values.put(
				"thread_id",
				threadId);

		// If the insert hits a constraint, the existing row for this group_id is deleted and the
		// insert is retried. If the delete removes nothing, the row is not written.
		try
		{
			SqliteWrapper.insert(
					TeleMessageAppBase.getTeleMessageAppContext(),
					TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(),
					TMAppContentProvider.TM_GROUPS_CONTENT_URI,
					values);
		} catch (SQLiteConstraintException re) {
			//exist
			Log.d(TAG, TAG, re);
			if (SqliteWrapper.delete(
					TeleMessageAppBase.getTeleMessageAppContext(),
					TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(),
					TMAppContentProvider.TM_GROUPS_CONTENT_URI,
					"group_id = "
							+ data.getGroupId(), null) > 0)
			{
				SqliteWrapper.insert(
						TeleMessageAppBase.getTeleMessageAppContext(),
						TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(),
						TMAppContentProvider.TM_GROUPS_CONTENT_URI,
						values);
			}
		}

			// When true, a single member-added-by label is written, naming the admin and "you".
			if (insertSystemMessagesToDb) {

				// label type 103
				GroupOperationUtils.addLabel(
						TeleMessageAppBase.getTeleMessageAppContext(),
						conv, GroupOperationUtils.MEMBER_ADDED_BY, admin.getName(),
						TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.you),
						data.getTime());
			} else {

				CommonUtils.appendIPParameter(Uri.parse("content://sms/sent").buildUpon());
				CommonUtils.revertOffsetID(threadId);

				String adminName;
				if (isAdmin) {
					adminName = TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.you);
				} else {
					adminName = admin.getName();
				}
				// label type 99
				GroupOperationUtils.addLabel(
						TeleMessageAppBase.getTeleMessageAppContext(),
						conv, GroupOperationUtils.CREATE_GROUP_LABEL, adminName,
						data.getGroupName(), data.getTime());

				// The admin is removed after the creation label so the loop below writes no joined
				// label for them.
				if (admin != null && recipients.contains(admin)) {
					recipients.remove(admin);
				}

				// one label of type 102 per remaining member, each one time unit later
				for (Contact c : recipients) {
					// The device's own number is shown as "you" instead of a contact name.
					if(CommonUtils.isEqualToMyNum(c.getNumber()))
					{
						GroupOperationUtils.addLabel(
								TeleMessageAppBase.getTeleMessageAppContext(),
								conv, GroupOperationUtils.MEMBER_JOINED, "",
								TeleMessageAppBase.getTeleMessageAppContext().getResources().getString(R.string.you),
								data.getTime());
					}
					else
					{
						GroupOperationUtils.addLabel(
								TeleMessageAppBase.getTeleMessageAppContext(),
								conv, GroupOperationUtils.MEMBER_JOINED, "",
								c.getName(), data.getTime());
					}
					// Changes the caller's data object. With time 1000 and three members, the
					// labels are stamped 1000, 1001 and 1002, and data ends at 1003.
					data.setTime(data.getTime() + 1);
				}
			}
			conv.clearThreadId();
	}

}
