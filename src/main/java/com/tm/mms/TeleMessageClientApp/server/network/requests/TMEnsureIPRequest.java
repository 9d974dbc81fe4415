/*
 * Registers this device for IP messaging and stores account details from the server reply.
 * preExecute sends one JSON parameter list: "GCM", the stored FCM token (or "empty"), the device
 * identifier, the user name, two nulls and a client type. That type depends on the
 * has_reg_ip_token preference. postRun reads the same preference. While it is false, the reply's
 * userFields fill profile preferences and the flag is set to true; once it is true, later runs
 * send the voice/video client type and at most set has_voice_ip_token.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMEnsureIPRequest extends TMRequest {

    private boolean newAPI = false;
    /**
     * CLIENT is sent before the first successful registration sets has_reg_ip_token, and
     * VOICE_VIDEO_CLIENT afterwards.
     */
    private static final String type130="CLIENT";
    private static final String type140="VOICE_VIDEO_CLIENT";

    public TMEnsureIPRequest(Context context, ITMRequest subRequest, ITMNetorkManager manager) {
        super(context, subRequest, manager);
    }

    @Override
    protected void preExecute() throws Exception {
        String reg_id = PrefManager.getStringPref(_context, R.string.fcm_token, "empty");
        String device_id = CommonUtils.getIdentifier(_context);
        JsonRequestBuilder builder = new JsonRequestBuilder(_context);
        JSONArray params = new JSONArray();
        params.put("GCM");
        params.put(reg_id);
        params.put(device_id);
        params.put(TMCredentialsStore.getInstance().userName(_context));
        params.put(null);
        params.put(null);
        if(!PrefManager.getBooleanPref(_context, R.string.has_reg_ip_token, false)){
            params.put(type130);
        }
        else params.put(type140);
        builder.put(params);
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void dumpResponse() {
        String valueRes = (String) _messageData;
        // The case-insensitive pattern matches a quoted password or username key, a colon and a
        // space, then the shortest run of word or punctuation characters other than '&' up to a
        // quote. So "Password: abc1" becomes "Password":"****".
        Matcher matcher2 = Pattern.compile("\"(?i)(Password|Username|password|username): [\\w\\p{Punct}&&[^&]]*?\"").matcher(valueRes);
        String answerFixed = matcher2.replaceAll("\"$1\":\"****\"");
        com.tm.mms.TeleMessageClientApp.data.Log.bigNetworkTrace(getClass().getName(), "execute ; response =" + answerFixed);
    }
    @Override
    protected void postRun() throws Exception {
        // This branch runs only while has_reg_ip_token is false, the same check preExecute used to
        // choose CLIENT.
        if(!PrefManager.getBooleanPref(_context, R.string.has_reg_ip_token, false)){

            JSONObject json = getJasonObject();


            // Store values of Company name (Customer name)

            JSONArray array = new JSONArray();
            // getJSONArray throws JSONException if userFields is missing, which ends postRun
            // before the flag below is set, so the next run parses again.
            array = json.getJSONArray("userFields");


            // The flag is set before any entry is parsed, so even entries that all fail leave
            // later runs on the voice branch.
            PrefManager.setBooleanPref(_context, R.string.has_reg_ip_token, true);
            String company ="";

            // Every entry is checked against every name. A JSONException, or an expiry that is no
            // number, skips only that entry.
            for(int i=0; i<array.length();i++) {
                try {
                    // A JSON null value leaves company unchanged. A later COMPANY entry overwrites
                    // an earlier one, and the name is stored once after the loop only if
                    // non-empty.
                    if(array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("COMPANY")){

                        if(!array.getJSONObject(i).isNull("value"))
                            company = array.getJSONObject(i).getString("value") ;
                    }

                    if(array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("MOBILE")){
                        String mobile = array.getJSONObject(i).getString("value") ;
                        PrefManager.setStringPref(_context, R.string.my_phone_number, mobile);
                    }
                    if(array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("FIRST_NAME")){
                        String value = array.getJSONObject(i).getString("value") ;

                        // The literal string "null" in any letter case is stored as an empty first
                        // name.
                        if(!value.equalsIgnoreCase("null"))
                            PrefManager.setStringPref(_context, R.string.first_name, value);
                        else PrefManager.setStringPref(_context, R.string.first_name, "");

                    }

                    if(array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("LAST_NAME")){
                        String value = array.getJSONObject(i).getString("value") ;

                        if(!value.equalsIgnoreCase("null"))
                            PrefManager.setStringPref(_context, R.string.last_name, value);
                        else PrefManager.setStringPref(_context, R.string.last_name, "");
                    }

                    if(array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("EMAIL")){
                        String value = array.getJSONObject(i).getString("value") ;
                        PrefManager.setStringPref(_context, R.string.email, value);
                    }
                    if(array.get(i)!=null&&array.getJSONObject(i)!=null&&array.getJSONObject(i).getString("name").equals("APP_MESSAGE_TTL")){
                        // The server value is in seconds and is stored in milliseconds: "60"
                        // becomes 60000. Any positive value switches the SMS option off, while 0
                        // is only stored.
                        long value = Long.parseLong(array.getJSONObject(i).getString("value")) * 1000;
                        ServerSettings.getInstance(_context).setTTLMs(_context, value);
                        if (value > 0) // not off
                        {
                            PrefManager.setBooleanPref(_context, R.string.pref_key_sms_turn_on, false);
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    Log.d("TMEnsureIPRequest", "null value in json array");
                }
            }
            if (!TextUtils.isEmpty(company)) {
                Log.d("TMEnsureIPRequest", "stored company name : " + company);
                PrefManager.setStringPref(_context, R.string.company_name, company);
            }
        }
        else{
            // On later runs only the voice flag can change; no profile fields are read.
            if(CommonUtils.getVoiceCallFlag(_context)){
                PrefManager.setBooleanPref(_context, R.string.has_voice_ip_token, true);
            }
        }
    }
}
