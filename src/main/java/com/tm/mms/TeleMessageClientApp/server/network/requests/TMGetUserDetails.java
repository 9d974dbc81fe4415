/*
 * Fetches the user's profile fields and stores the mobile number, first name, last name and email
 * in preferences. preRun posts the builder's base request with no extra parameters. postRun runs
 * only when IP messaging is supported, walks userFields and stores each entry whose name matches
 * one of the four fields.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMGetUserDetails extends TMRequest
{
	public TMGetUserDetails(Context context, ITMRequest request, ITMNetorkManager listener)
	{
		super(context, request, listener);
	}

	@Override
	protected void preRun() throws Exception
	{
		JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
		_postString = builder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception
	{

		// When IP messaging is not supported, nothing is parsed or stored.
		if(CommonUtils.getInstance(_context).getSupportIpMessaging()){
			JSONObject obj = getJasonObject();
			JSONArray user_details_values;

			// Parse User details - phone number, name and email
			if(obj != null)
			{
				// getJSONArray throws if userFields is absent; the try sits inside the loop, so
				// that exception leaves postRun.
				user_details_values =  obj.getJSONArray("userFields");
					for (int i = 0; i < user_details_values.length(); i++)
					{
						// A JSONException on one entry is logged and the loop moves on, so one bad
						// field does not stop the others from being stored.
						try {
							if (user_details_values.get(i) != null && user_details_values.getJSONObject(i) != null) {
								if (user_details_values.getJSONObject(i).getString("name").equals("MOBILE")) {
									String user_number = user_details_values.getJSONObject(i).getString("value");
									PrefManager.setStringPref(_context, R.string.my_phone_number, user_number);
								}

								if (user_details_values.getJSONObject(i).getString("name").equals("FIRST_NAME")) {
									String user_fname = user_details_values.getJSONObject(i).getString("value");
									// A value that is the text null is stored as an empty first
									// name.
									if (!user_fname.equalsIgnoreCase("null"))
										PrefManager.setStringPref(_context, R.string.first_name, user_fname);
									else
										PrefManager.setStringPref(_context, R.string.first_name, "");
								}
								if (user_details_values.getJSONObject(i).getString("name").equals("LAST_NAME")) {
									// optString gives an empty string when value is missing, so a
									// missing last name is stored as empty, while a missing first
									// name makes getString throw.
									String user_lastname = user_details_values.getJSONObject(i).optString("value");
									if (!user_lastname.equalsIgnoreCase("null"))
										PrefManager.setStringPref(_context, R.string.last_name, user_lastname);
									else
										PrefManager.setStringPref(_context, R.string.last_name, "");

								}
								if (user_details_values.getJSONObject(i).getString("name").equals("EMAIL")) {
									String user_eamil = user_details_values.getJSONObject(i).getString("value");
									PrefManager.setStringPref(_context, R.string.email, user_eamil);
								}
							}
						}catch (JSONException j){
							android.util.Log.d("TMGetUserDetails","null value in json array");
						}
					}
			}
		}
	}

	@Override
	protected void dumpResponse()
	{
		String result = (String) _messageData;

		// Masks password and username values before the response is logged, in the same way as the
		// other requests.
		Pattern p = Pattern.compile("\"(?i)(Password|Username|password|username): [\\w\\p{Punct}&&[^&]]*?\"");

		Matcher m = p.matcher(result);
		String s = m.replaceAll("\"$1\":\"****\"");

		Log.bigNetworkTrace(this.getClass().getName(), "execute ; response =" + s);
	}
}
