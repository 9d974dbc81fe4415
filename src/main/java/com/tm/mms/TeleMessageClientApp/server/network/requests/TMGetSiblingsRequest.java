/*
 * Fetches shared contacts and global groups from the server one page at a time and rebuilds the
 * local server-contact and global-group tables from them. preRun sends the statuses, the list
 * type, the saved sync marker and a page size of 1000. postRun parses the elementInfos rows,
 * bulk-inserting contacts in batches and inserting groups one at a time, then stores the returned
 * marker so the next call carries on from where this one stopped. An empty stored marker marks the
 * first page of a cycle: the tables are wiped before parsing, and afterwards the call time and an
 * address book marker are saved and the contact count starts over.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ServerContactUtils;
import com.tm.mms.TeleMessageClientApp.data.TMContactObject;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMGetSiblingsRequest extends TMRequest
{	
	private static String		TAG				= "TMGetSiblingsRequest";
	public long					id				= 1;
	/**
	 * Serves both as the maximum number of items asked of the server and as the size at which
	 * parsed contacts are flushed to the database.
	 */
	public static final int		batchSize		= 1000;



	public TMGetSiblingsRequest(Context context, ITMRequest request, ITMNetorkManager networkManagerListener)
	{
		super(context, request, networkManagerListener);
		disableTimeOut = true;
	}

	@Override
	protected void preRun() throws Exception
	{
		Log.d(TAG, "preRun");
		JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);

		// The builder receives the four parameters in a fixed order: statuses, contact list type,
		// marker, maximum items.
		JSONArray arrA = new JSONArray(); // statuses
		arrA.put("SHARED");
		builder.put(arrA);
		JSONArray arrB = new JSONArray(); // contacts list type
		// CONTACTS_ALL asks for groups as well, which then arrive mixed with contacts in the same
		// elementInfos array.
		arrB.put(SiblingRequestManager.includeGroups ? "CONTACTS_ALL" : "SINGLE_CONTACT");
		builder.put(arrB);

		String jsoncontacStr = PrefManager.getStringPref(_context, R.string.get_sync_op_marker, "");
		// An empty preference gives a null marker, so the server starts from the beginning;
		// postRun uses the same empty check to spot the first page.
		JSONObject markerJson = !TextUtils.isEmpty(jsoncontacStr) ? new JSONObject(jsoncontacStr) : null;
		builder.put(markerJson); // contacts marker
		builder.put(batchSize); // max items requested
		_postString = builder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception
	{
		JSONObject jasonObj = getJasonObject();

		if (jasonObj != null)
		{
			// clear contacts and groups if this is the start of the cycle
			if (TextUtils.isEmpty(PrefManager.getStringPref(_context, R.string.get_sync_op_marker, "")))
			{
				ServerContactUtils.clearContactsTable(_context);
				ServerContactUtils.clearGlobalGroupTables(_context);
			}

			// getJSONObject throws when the marker is absent, which ends postRun with an
			// exception.
			JSONObject jObjMarker = jasonObj.getJSONObject("marker");

			JSONArray jsonArr = jasonObj.getJSONArray("elementInfos");

			if (jsonArr == null)
			{
				_messageData = 2;
				return;
			}

			int length = jsonArr.length();
			// The array is reused for every contact: slots 0 to 3 go to the first four
			// TMContactObject arguments and slot 4 holds the flag value.
			String[] contactDetails = new String[5];

			ArrayList<ContentValues> contactList = new ArrayList<ContentValues>();
			ArrayList<GlobalGroup> groupList = new ArrayList<GlobalGroup>();

			Log.d(TAG, "(elementInfos: ) contact list size:" + length);

			int totalServerContactsInserted = 0;

			for (int i = 0; i < length; ++i)
			{
				// In each row, [0][0] holds the operation code and [1][1] the uid. Rows whose code
				// is not SC_SYN are all parsed as groups.
				if (ServerContactUtils.convertToCONTACTOPERATIONS(jsonArr.getJSONArray(i).getJSONArray(0).getString(0)) == ServerContactUtils.CONTACT_OPERATIONS.SC_SYN)
				{
					JSONArray contactValues = jsonArr.getJSONArray(i).getJSONArray(2); // split value in sections of list so can use it to parse to String[] easily
					String contactId = jsonArr.getJSONArray(i).getJSONArray(1).optString(1); // <---- tm:uid
					int valuesLength = contactValues.length();

					// At least four values are needed. With exactly four, slot 4 stays null and
					// the flag passed on is true.
					if (valuesLength > 3 && !TextUtils.isEmpty(contactId)) // <--- must have this with uid otherwise not valid contact
					{
						// values missing from this contact must not keep the previous contact's
						Arrays.fill(contactDetails, null);
						// At most five values are copied, and JSON nulls become empty strings.
						for (int j = 0; j < valuesLength && contactDetails.length > j; j++)
							contactDetails[j] = contactValues.isNull(j) ? "" : contactValues.getString(j);

						// The flag is true when the fifth value is "2" in any case, or missing;
						// "1" gives false. A uid that is not numeric makes Long.valueOf throw.
						TMContactObject obj = new TMContactObject(contactDetails[0], contactDetails[1], contactDetails[2], contactDetails[3], Long.valueOf(contactId), contactDetails[4] != null ? contactDetails[4].equalsIgnoreCase("2") : true);
						ServerContactUtils.convertToContentValue(obj, contactList);
					}
					// Flushing once the list reaches batchSize keeps it bounded; each insert's
					// returned count is added to the page total.
					if (contactList.size() >= batchSize)
					{
						totalServerContactsInserted += ServerContactUtils.bulkInsertToServerContacts(_context, contactList);
						contactList.clear();
					}
				}
				else // insert groups into GlobalGroups table
				{
					// A group row holds the id at [1][1], the name at [2][0] and numeric member
					// ids in [3]. A non-numeric id makes parseLong throw.
					String groupId = jsonArr.getJSONArray(i).getJSONArray(1).getString(1);
					String groupName = jsonArr.getJSONArray(i).getJSONArray(2).getString(0);
					JSONArray members = jsonArr.getJSONArray(i).getJSONArray(3);

					List<Long> membersList = new ArrayList<Long>();
					for (int j = 0; j < members.length(); j++)
					{
						membersList.add(Long.parseLong(members.get(j).toString()));
					}
					GlobalGroup group = new GlobalGroup(Long.parseLong(groupId), groupName, membersList);

					ServerContactUtils.insertGlobalGroup(_context, group);
				}

			}

			// bulk insert second chance
			if (contactList.size() > 0)
			{
				// Inserts the contacts left over after the last full batch.
				totalServerContactsInserted += ServerContactUtils.bulkInsertToServerContacts(_context, contactList);
			}

			// Both caches are dropped after the tables change, so later reads reflect the new
			// rows.
			Contact.invalidateCache();
			ServerContactsCache.clearServerContactsCache();

			// only if there was no marker saved
			// this should run only on the first onCycle
			if (TextUtils.isEmpty(PrefManager.getStringPref(_context, R.string.get_sync_op_marker, "")))
			{
				// put calledTime needed for GetAddressBookOperations call
				long calledTime;
				// The sync marker is only saved at the end of postRun, so this branch still sees
				// the old, empty value on the first page. A missing or null calledTime is stored
				// as -1.
				if (jasonObj.isNull("calledTime"))
				{
					calledTime = -1;
				}
				else
				{
					calledTime = jasonObj.getLong("calledTime");
				}
				PrefManager.setLongPref(_context, R.string.pref_last_sibling_update, calledTime);
				PrefManager.setLongPref(_context, R.string.get_address_book_op_last_date, calledTime);

				// also save marker for GetAddressBookOperations in order to merge
				String markerJson = markerObj(Long.toString(calledTime));
				// With calledTime -1, the saved marker has lastTimeStamp "-1".
				PrefManager.setStringPref(_context, R.string.get_address_book_op_marker, markerJson);
				// set new total server contacts from parsing this response
				PrefManager.setIntPref(_context, R.string.server_contact_num, totalServerContactsInserted);
			}
			else
			{
				// Later pages add this page's count to the stored total, for example 1000 stored
				// plus 250 inserted gives 1250.
				int prevServerContactNum = PrefManager.getIntPref(_context, R.string.server_contact_num, totalServerContactsInserted);
				prevServerContactNum += totalServerContactsInserted;
				// set new total server contacts from parsing this response
				PrefManager.setIntPref(_context, R.string.server_contact_num, prevServerContactNum);
			}

			// save marker
			PrefManager.setStringPref(_context, R.string.get_sync_op_marker, jObjMarker.toString());
			// Hands this page's element count back through _messageData.
			_messageData = length;
		}
	}

	/**
	 * Builds the JSON marker string for the address book operations request. A failed put is only
	 * printed, and whatever was built so far is returned.
	 */
	private String markerObj(String calledTime)
	{
		JSONObject markerJson = new JSONObject();
		try
		{
			markerJson.put("class", "telemessage.web.services.addressbook.response.GetAddressBookOperationsMarker");
			markerJson.put("lastTimeStamp", calledTime);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return markerJson.toString();
	}

	@Override
	protected void dumpResponse()
	{
		String result = (String) _messageData;

		// Case-insensitive pattern that masks quoted password or username entries written as name,
		// colon, space, value; the value may hold word characters and punctuation other than &,
		// and is matched lazily up to the closing quote.
		Pattern p = Pattern.compile("\"(?i)(Password|Username|password|username): [\\w\\p{Punct}&&[^&]]*?\"");

		Matcher m = p.matcher(result);
		String s = m.replaceAll("\"$1\":\"****\"");

		Log.bigNetworkTrace(this.getClass().getName(), "execute ; response =" + s);
	}

}
