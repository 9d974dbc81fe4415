/*
 * Sends one or more group operations in a single request: add or remove members, rename, set
 * image, exit or delete. It then matches each server result to the operation at the same index.
 * The constructors fill _data with SentData entries and set an ID for member and update requests.
 * preRun turns each entry into a JSON object tagged with its operation's class. postRun walks the
 * results alongside _data, splits member results into kept and failed contacts, and sets
 * _messageData to a list with one map per result.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMUpdateGroupRequest extends TMRequest {
	
	String 				_usersPhones;
	long 				_groupId;
	/**
	 * The member operations send every contact in this list; postRun removes the failed ones, and
	 * getAddedContacts returns what remains.
	 */
	List<Contact> 		_contacts;
	List<SentData> 		_data 	= new ArrayList<SentData>();
	
	public static final String EXIT 			= "ExitGroupOperation";
	public static final String EXITDEL 			= "DeleteGroupOperation";
	public static final String ADD_MEMBER 		= "AddMemberGroupOperation";
	public static final String REMOVE_MEMBER 	= "RemoveMemberGroupOperation";
	public static final String SET_GROUP_NAME 	= "SetNameGroupOperation";
	public static final String SET_IMAGE 		= "SetImageGroupOperation";
	
	public static final String SUCCESS 			= "SUCCESS";
	public static final String FAILED_MEMBER 	= "failed_member";

	/**
	 * Values passed to setID so callers can tell member and update requests apart.
	 */
	public static final int	UPDATE_GROUP = 4;
	public static final int REMOVE_CONTACT = 5;
	public static final int ADD_CONTACT = 6;

	private static final String TAG = "TMUpdateGroupRequest";

	public TMUpdateGroupRequest(
			Context context,
			ITMRequest request,
			ITMNetorkManager netorkManager,
			List<Contact> contacts, long groupId,
			String method) {
		super(context, request, netorkManager);

		// Holds a single operation for one group. Only the remove and add member methods set an
		// ID.
		_data.add(new SentData(method, null, groupId));
		_groupId    = groupId;
		_contacts   = contacts;

		if(method.equals(REMOVE_MEMBER)) {
			setID(REMOVE_CONTACT);
		} else if(method.equals(ADD_MEMBER)) {
			setID(ADD_CONTACT);
		}
	}
	
	public TMUpdateGroupRequest(
			Context context,
			ITMRequest request,
			ITMNetorkManager netorkManager,
			List<Long> groupId, String method) {
		super(context, request, netorkManager);
		
		// Creates one entry with the same method for each group id, for example to exit several
		// groups in one request. No ID is set.
		for (long id : groupId) {
			_data.add(new SentData(method, null, id));
		}
		_contacts = null;
	}
	
	public TMUpdateGroupRequest(
			Context context,
			ITMRequest request,
			ITMNetorkManager netorkManager, Map<String, String> setGroupName, long id) {
		
		super(context, request, netorkManager);
		
		// Both keys may be present, giving two entries with the name change first.
		if(setGroupName.containsKey(SET_GROUP_NAME))
			_data.add(new SentData(SET_GROUP_NAME, id, setGroupName.get(SET_GROUP_NAME), null));
		
		if(setGroupName.containsKey(SET_IMAGE))
			_data.add(new SentData(SET_IMAGE, id, null, setGroupName.get(SET_IMAGE)));

		_groupId    = id;
		setID(UPDATE_GROUP);

	}

	@Override
	protected void preRun() throws Exception
	{
		final JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);

		JSONArray arr = new JSONArray();

		for(SentData data : _data)
		{
			JSONObject obj = new JSONObject();
			
			obj.put("class", data.getClassString());
			obj.put("groupId", data.getGroupId());
			
			// Member operations need _contacts, which only the first constructor sets.
			if (data.getOperation().equals(ADD_MEMBER) || data.getOperation().equals(REMOVE_MEMBER))
			{
				JSONArray memberMobileNumbers = new JSONArray();
				for(Contact contact: _contacts)
				{
					memberMobileNumbers.put(contact.getNumber());
				}
				obj.put("memberMobileNumbers", memberMobileNumbers);
			}
			else if (data.getOperation().equals(SET_IMAGE))
			{
				// The image is always sent as a JPEG named groupAvatar.jpg whose value is the
				// avatar string.
				JSONObject image = getImageJson();
				image.put("value", data.getAvatar());
				obj.put("image", image);
			}
			else if (data.getOperation().equals(SET_GROUP_NAME))
			{
				obj.put("name", data.getName());
			}
			
			arr.put(obj);
			
		}

		builder.put(arr);
		
		_postString = builder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception
	{
		final JSONObject obj = getJasonObject();
		
		List<Map<String, Object>> map = new ArrayList<Map<String, Object>>();
		
		if (obj != null)
		{
			JSONArray results = obj.getJSONArray("results");
			int length = results.length();
			List<Contact> failed_members = new ArrayList<Contact>();
			
			for (int i=0; i<length; i++)
			{
				Map<String, Object> results_map = new HashMap<String, Object>();
				Map<String, Object> data_map = new HashMap<String, Object>();
				map.add(data_map);
				
				// Result i belongs to _data entry i.
				JSONObject res = results.isNull(i) ? null : results.getJSONObject(i);
				String key = _data.get(i).getOperation();
				
				// For exit or delete, a null result counts as success and is stamped with the
				// local time.
				if ((res == null) && (key.equals(EXIT) || key.equals(EXITDEL)))
				{
					data_map.put(key, SUCCESS);
					results_map.put("time", System.currentTimeMillis());
				
					data_map.put("dtl", results_map);
					continue;
				}

				results_map.put("results", res.get("resDesc"));
				results_map.put("time", res.getLong("executionDate"));
				
				if (key.equals(ADD_MEMBER) || key.equals(REMOVE_MEMBER))
				{
					JSONArray arr = res.getJSONArray("results");
					int size = arr.length();
					
					for (int j=0; j<size; j++)
					{
						// A FAIL at j moves contact j to the failed list, and both lists shrink
						// together, so j is stepped back to keep them aligned. For results OK,
						// FAIL, OK with contacts A, B, C, B fails and A and C are kept.
						if (arr.get(j).equals("FAIL"))
						{
							failed_members.add(_contacts.remove(j));
							arr = RemoveJSONArray(arr, j);
							j--;
							size--;
						}
					}
					
					
					// The kept contacts go under the operation key and the failed ones under
					// FAILED_MEMBER, all nested in the data map under members.
					results_map.put(key, _contacts);
					results_map.put(FAILED_MEMBER, failed_members);
					data_map.put("members", results_map);
				}
				else
				{
					data_map.put("dtl", results_map);
				}
				
				// Every non-skipped result also maps the operation name to its resDesc.
				data_map.put(key, res.get("resDesc"));
			}
			
			
		}
		
		_messageData = map;
	}
	
	/**
	 * Returns a copy of the array without index pos; a pos out of range gives a full copy.
	 */
	public static JSONArray RemoveJSONArray(JSONArray jarray,int pos)
	{

		JSONArray Njarray=new JSONArray();
		
		try 
		{
			for(int i=0;i<jarray.length();i++)
			{
				if (i!=pos)
					Njarray.put(jarray.get(i));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return Njarray;

	}
	
	private JSONObject getImageJson()
	{
		JSONObject object = new JSONObject();
		try {
			object.put("class", "telemessage.web.services.FileMessage");
			object.put("type", 0);
			object.put("fileName", "groupAvatar.jpg");
			object.put("mimeType", "image/jpeg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	public List<Contact> getAddedContacts()
	{
		return _contacts;
	}
	
	private class SentData
	{
		private String			operation	= null;
		private String			number		= null;
		private long			groupId		= -1;
		private String			groupName	= null;
		private String			avatar		= null;
		
		public SentData(String operation, long groupId, String name, String avatar)
		{
			super();
			this.operation	= operation;
			this.groupId	= groupId;
			this.groupName	= name;
			this.avatar		= avatar;
		}
		
		
		public SentData(String operation, String number, long groupId)
		{
			super();
			this.operation	= operation;
			this.number		= number;
			this.groupId	= groupId;
		}


		public String getOperation()
		{
			return operation;
		}
		
		public String getNumber()
		{
			return number;
		}
		
		public long getGroupId()
		{
			return groupId;
		}
		
		public String getName()
		{
			return groupName;
		}
		
		public String getAvatar()
		{
			return avatar;
		}
		
		public final static String addClass = "telemessage.web.services.dialoggroup.info.operation.AddMembersInfo";
		public final static String removeClass = "telemessage.web.services.dialoggroup.info.operation.RemoveMembersInfo";
		public final static String imageClass = "telemessage.web.services.dialoggroup.info.operation.SetImageInfo";
		public final static String nameClass = "telemessage.web.services.dialoggroup.info.operation.SetNameInfo";
		public final static String exitClass = "telemessage.web.services.dialoggroup.info.operation.ExitDelInfo";
		
		public String getClassString()
		{
			// EXIT and EXITDEL share one class string, and an unknown operation gives an empty
			// string.
			if 		(operation.equals(ADD_MEMBER)) 		return addClass;
			else if (operation.equals(REMOVE_MEMBER)) 	return removeClass;
			else if (operation.equals(SET_GROUP_NAME)) 	return nameClass;
			else if (operation.equals(SET_IMAGE)) 		return imageClass;
			else if (operation.equals(EXITDEL)) 		return exitClass;
			else if (operation.equals(EXIT)) 			return exitClass;
			else										return "";
		}
		
	}
}
