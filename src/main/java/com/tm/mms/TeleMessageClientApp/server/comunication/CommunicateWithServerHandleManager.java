/*
 * Drives the background exchange with the server, one request at a time, through a single shared
 * instance. Each request kind has its own field that holds the TMRequest while it is in flight,
 * and the ITMRequest callbacks clear that field when the result arrives. handleJob asks
 * TaskHandlerManager for the next operation or queued command only when all seven fields are null,
 * and most callbacks chain back into handleJob, so queued work runs in sequence until nothing is
 * left and the finish event is posted. A user-update response either disables a deleted or
 * suspended user, or is applied as app settings to preferences and ServerSettings, with its server
 * commands queued for later runs. The host must set the callback before a failure, stop or finish
 * path reaches it, because those paths call it without a null check.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Intent;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.commands.ClaimSecureUserCommand;
import com.tm.mms.TeleMessageClientApp.server.commands.ClaimUserCommand;
import com.tm.mms.TeleMessageClientApp.server.commands.Command;
import com.tm.mms.TeleMessageClientApp.server.commands.IPResetPINCodeCmd;
import com.tm.mms.TeleMessageClientApp.server.commands.WipeMessagesCmd;
import com.tm.mms.TeleMessageClientApp.server.network.GetGroupListener;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DialogManager;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Results for every request started here come back through onSuccess and onFailure, which tell the
 * request kind apart by object identity against the fields below.
 */
public class CommunicateWithServerHandleManager implements ITMRequest {

    private static final String TAG = "CommunicateWithServerHandleManager";
    /**
     * Created lazily by getInstance and shared for the life of the process.
     */
    private static CommunicateWithServerHandleManager instance;

    /**
     * Each field is non-null only while its request is in flight, and null means none of that kind
     * is pending. isIdleState treats the manager as busy if any of the seven is set, and resetRun
     * clears all of them.
     */
    private TMRequest       inboxRequest;
    private TMRequest       getFolderUpdateRequest;
    private TMRequest       ensureIPRequest;
    private TMRequest       getServerUpdates;
    private TMRequest       groupOpRequest;
    private TMRequest       getAllGroupOP;
    private TMRequest       updateMessage;

    public static final String OPERATION_INTENT_EXTRA_NAME = "operation";
    public static final String OPERATION_INTENT_EXTRA_ARRAY = "long_array";
    /**
     * Compared case-insensitively against the resultCode string of a user-update response in
     * parseGetUserUpdatesResponse.
     */
    private static final String USER_STATUS_DELETED = "44";
    private static final String USER_STATUS_SUSPENDED = "45";
    private static final String USER_STATUS_LOCKED = "37";
    /**
     * Turns the server TTL from seconds into milliseconds in applySetting, so a value of 60 is
     * stored as 60000.
     */
    private static final int SECONDS_T0_MS = 1000;

    // CallBack interface

    public interface CommunicateWithServerHandleManagerCallBack {
        void tryStopService();
        void onFinishService();
        void handleTryStop();
    }

    private CommunicateWithServerHandleManagerCallBack communicateWithServerHandleManagerCallBack;
    private CommunicateWithServerHandleManager()
    {

    }
    /**
     * Synchronized so that two threads calling at the same time still share one instance. The
     * request fields themselves have no locking.
     */
    public synchronized static CommunicateWithServerHandleManager getInstance() {

        if (instance == null){
            instance = new CommunicateWithServerHandleManager();
        }
        return instance;
    }
    public void setCommunicateWithServerHandleManagerCallBack(CommunicateWithServerHandleManagerCallBack communicateWithServerHandleManagerCallBack) {
	
	    this.communicateWithServerHandleManagerCallBack = communicateWithServerHandleManagerCallBack;
    }
    @Override
    public void onSuccess(TMRequest request, Object data) {
        boolean result = false;
        boolean needToDoJob = true;

        if(request == groupOpRequest){
            groupOpRequest = null;
            result = (boolean) data;
            if(!result){
                // Re-issued straight away rather than through handleOperation, because the field
                // was just cleared and a new request is wanted either way.
                groupOpRequest = TMNetworkManager.getInstance().getGroupOp(TeleMessageApp.getTeleMessageAppContext(),this);
                needToDoJob = false;
            }
        }
        else if(request == getAllGroupOP){
            getAllGroupOP = null;
            // Marks the full group fetch as done in persistent state so it is not requested again.
            GetGroupListener.setGroupsWasDone(TeleMessageApp.getTeleMessageAppContext(), true);
        }
        else if(request == inboxRequest){
            inboxRequest = null;
            result = (boolean) data;
            if(!result){
                inboxRequest = TMNetworkManager.getInstance().getInboxRequest(TeleMessageApp.getTeleMessageAppContext(),this);
                needToDoJob = false;
            }
        }
        else if(request == getFolderUpdateRequest){
            getFolderUpdateRequest = null;
            result = (boolean) data;
            if(!result){
                getFolderUpdateRequest = TMNetworkManager.getInstance().getUpdateFolderRequest(TeleMessageApp.getTeleMessageAppContext(),this);
                needToDoJob = false;
            }
        }
        else if(request == updateMessage){
            updateMessage = null;

        }
        else if(request == ensureIPRequest){
            ensureIPRequest = null;
            // repeat the ensure IP request until the IP token is registered and voice needs no ensuring
            if(!PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.has_reg_ip_token, false)
                    || CommonUtils.needEnsureVoice(TeleMessageApp.getTeleMessageAppContext())){
                // ensureIPRequest was just cleared, so handleOperation issues a fresh request into
                // it. The job loop is held back until a later success meets both conditions.
                handleOperation(CommunicateWithServerService.serverOperation.ENSURE_IP);
                needToDoJob = false;
            }

        }
        else if(request == getServerUpdates) {

            getServerUpdates = null;
            // For user updates, data is the raw JSON text of the response.
            String response = (String) data;
            parseGetUserUpdatesResponse(response);
            // The check time is recorded even when parsing failed, because
            // parseGetUserUpdatesResponse catches its own exceptions.
            ActivityHelperBase._lastUserUpdateCheck = System.currentTimeMillis();


        }

        if(needToDoJob)
            handleJob();

    }

    @Override
    public void onFailure(TMRequest request, Object data) {

        boolean needToDoJob = true;
        int resultCode = -1;

        if(request == getAllGroupOP){
            // A failed full group fetch clears the group-operation field as well, so neither can
            // block the idle check.
            groupOpRequest = null;
            getAllGroupOP = null;
            resultCode = (int) data;
            if(resultCode == 45) {
                needToDoJob = true;
            }
            else{
                needToDoJob = false;
            }
        }
        else if(request == groupOpRequest){

            groupOpRequest = null;
            resultCode = (int) data;
            if(resultCode == 45) {

                needToDoJob = true;
            }
            else{
                needToDoJob = false;
            }
        }
        else if(request == inboxRequest){
            inboxRequest = null;
            resultCode = (int) data;
            if(resultCode == 45) {

                needToDoJob = true;
                // The preference defaults to true, so on a fresh install this block runs and
                // reports the first retrieval as complete even though the inbox request failed.
                if(PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.tm_ip_pop_up_first_time, true)){
                    PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.getinboxDone, true);
                    // Broadcast so that screens waiting on the first data load can go on.
                    Intent dataRetrieveComplete = new Intent("com.tm.mms.FIRST_DATA_RETRIEVE_COMPLETE");
                    TeleMessageApp.getTeleMessageAppContext().sendBroadcast(dataRetrieveComplete);
                }
            }
            else {
                needToDoJob = false;
            }
        }
        else if(request == getFolderUpdateRequest){
            getFolderUpdateRequest = null;
            resultCode = (int) data;
            if(resultCode == 45) {

                needToDoJob = true;
            }
            else{
                needToDoJob = false;
            }
        }
        else if(request == updateMessage){
            needToDoJob = false;
            updateMessage = null;

        }
        else if(request == ensureIPRequest){
            needToDoJob = false;
            ensureIPRequest = null;

        }
        else if(request == getServerUpdates) {

            getServerUpdates = null;
        }
        else {
            // A result for a request this manager no longer tracks, for example after resetRun, is
            // not treated as a stop case; the job loop just carries on.
            needToDoJob = false;
        }

        // Note the inverted sense: true here means ask the host to try stopping, and false means
        // keep working.
        if(needToDoJob)
            communicateWithServerHandleManagerCallBack.handleTryStop();
        else
            handleJob();
    }
    /**
     * Forgets all in-flight requests so the next handleJob sees the manager as idle. Late results
     * for the dropped requests then match no field.
     */
    public void resetRun(){
        this.inboxRequest = null;
        this.getFolderUpdateRequest = null;
        this.ensureIPRequest = null;
        this.getServerUpdates = null;
        this.groupOpRequest = null;
        this.getAllGroupOP = null;
        this.updateMessage = null;
    }

    /**
     * Returns true when it started an operation or ran a command, and false when a request is
     * still in flight or the queue is empty. Pending operations are always served before queued
     * commands.
     */
    public boolean handleJob(){
        Log.d(TAG, "isIdleState()" + isIdleState());
        CommunicateWithServerService.serverOperation operationToHandle;

        if (isIdleState()) {
            // The next operation comes from TaskHandlerManager; UNKNOWN means no operation is
            // queued.
            operationToHandle = TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).getNextAction(TeleMessageApp.getTeleMessageAppContext());
            if (operationToHandle != CommunicateWithServerService.serverOperation.UNKNOWN){
                handleOperation(operationToHandle);
                return true;
            }
            else{
                Command.commandServerID cmd = TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).getNextCommand(TeleMessageApp.getTeleMessageAppContext());
                if (cmd != Command.commandServerID.NONE) {
                    // The command runs synchronously on this thread, and handleJob reports true
                    // without waiting for any later result.
                    Command cmdHandler = getCommand(cmd.getID());
                    cmdHandler.run();
                    return true;
                }
                else{
                    // The event is posted before the host callback, so subscribers see the finish
                    // before the service reacts to it.
                    EventBus.getDefault().post(new ServerFinishEvent());
                    communicateWithServerHandleManagerCallBack.onFinishService();
                }
            }
        }
        return false;
    }

    private boolean isIdleState(){
        return (inboxRequest == null &&
                getFolderUpdateRequest == null &&
                ensureIPRequest == null &&
                getServerUpdates == null &&
                groupOpRequest == null &&
                getAllGroupOP == null &&
                updateMessage == null);
    }

    /**
     * Reads only the first object of the response array. Any parse error is printed and dropped,
     * so a malformed response changes nothing.
     */
    private void parseGetUserUpdatesResponse(String data)
    {
        try
        {
            JSONArray responseArr = new JSONArray(data);
            JSONObject response = responseArr.getJSONObject(0);
            String resultCode = response.getString("resultCode");

            // A deleted or suspended user is disabled only when both stored credentials are
            // present. A locked user is left alone, and any other code counts as a settings
            // payload.
            if (resultCode.equalsIgnoreCase(USER_STATUS_DELETED)||resultCode.equalsIgnoreCase(USER_STATUS_SUSPENDED))
            {

                String userName = TMCredentialsStore.getInstance().userName(TeleMessageApp.getTeleMessageAppContext());
                String password = TMCredentialsStore.getInstance().password(TeleMessageApp.getTeleMessageAppContext());

                boolean validCredentials = (userName != null && password != null);

                if (validCredentials)
                {
                    CommonUtils.handleUserDisabled(TeleMessageApp.getTeleMessageAppContext());
                }


            }
            else if(resultCode.equalsIgnoreCase(USER_STATUS_LOCKED)){
                // locked user: nothing to apply
            }
            else{
                // The same raw text is handed on and parsed again as a settings response.
                parseGetAppSettingsResponse(data);
            }


        }
        catch (Exception ex)
        {
		    ex.printStackTrace();
            return;
        }
	
	
    }

    /**
     * Works in two passes over userFields. The first pass reads the app mode and applies the
     * entries with side effects outside ServerSettings, and the second pass applies ServerSettings
     * values and queues commands using the mode from the first.
     */
    private void parseGetAppSettingsResponse(String response)
    {
        Log.d(TAG, "starting parseGetAppSettingsResponse");
        // Stays null if no APP_MODE entry is present.
        ServerSettings.appMode mode = null;

        try
        {
            JSONArray responseArr = new JSONArray(response);
            JSONObject response2 = responseArr.getJSONObject(0);
            String resultDescription = response2.getString("resultDescription");

            // Any resultDescription other than OK, in any letter case, drops the whole response.
            if(resultDescription.equalsIgnoreCase("OK") == false)
            {
                Log.e(TAG, "parseGetAppSettingsResponse: GetAppSettings failed, with error " + resultDescription);
                return;
            }

            JSONArray values = new JSONArray();
            JSONArray userFieldsArr = response2.getJSONArray("userFields");

            if(userFieldsArr == null)
            {
                Log.e(TAG, "parseGetAppSettingsResponse: userFields are missing !!!!");
                return;
            }

            if(userFieldsArr.length() == 0)
            {
                Log.d(TAG, "parseGetAppSettingsResponse: userFields is empty");
                // nothing to do here, the response is empty
                return;
            }

            // Collects SHORTCODES entries as "code:number,number;" segments, stored as one
            // preference string after the loop.
            StringBuilder sb = new StringBuilder();


            // get the application mode before applying any other settings, cause we'll need the application mode while applying cpmmands
            for (int i=0; i<userFieldsArr.length(); i++) {
                JSONObject jsonObj = userFieldsArr.getJSONObject(i);
                String name = jsonObj.getString("name");
                if(name.equalsIgnoreCase("APP_MODE"))
                {
                    String modeString = jsonObj.getString("value");
                    try
                    {
                        // A numeric mode is mapped by id; a non-numeric one becomes UNKNOWN, which
                        // later blocks CHANGE_TYPE commands.
                        mode = ServerSettings.appMode.getAppModeByID(Integer.parseInt(modeString));
                    }
                    catch (NumberFormatException ex)
                    {
                        Log.e(TAG,"Unknown app mode returned from server: " + modeString);
                        mode = ServerSettings.appMode.UNKNOWN;
                    }

                }
                else if(name.equalsIgnoreCase("APP_MESSAGE_TTL")){
                    // The show_enable_sms flag makes each switch happen only once. A positive TTL
                    // while the flag is true raises the IP-only dialog and clears the flag. A TTL
                    // of zero or less while the flag is false reverses this. For example, two
                    // responses with TTL 3600 in a row trigger the switch only on the first.
                    String stringType = jsonObj.getString("value");
                    // A non-numeric value is passed over here; applySetting logs it.
                    long longType;
                    try {
                        longType = Long.parseLong(stringType);
                    } catch (NumberFormatException ex) {
                        // Skips only this first-pass handling; the second pass still sends the
                        // entry to applySetting.
                        continue;
                    }
                    if(longType > 0 && PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, true)){
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ip_only_dialog, true);
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ttl_disable_dialog, false);
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, false);
                    }
                    else if (longType <= 0 && PrefManager.getBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, true) == false){
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ip_only_dialog, false);
                        ActivityHelperBase.TTL_ONCE = false;
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_enable_sms, true);
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.show_ttl_disable_dialog, true);

                    }
                }
                else if(name.equalsIgnoreCase("SHORTCODES"))
                {
                    JSONArray jsonCodesVal =  jsonObj.getJSONArray("values");
                    // The entry at index 0 is read but replaced, so the segment starts from index
                    // 1, and entries from index 2 on are the numbers. For example,
                    // ["x","55","100","200"] adds "55:100,200;".
                    String shortCode = (jsonCodesVal.getString(0));
                    shortCode = jsonCodesVal.getString(1);
                    sb.append(shortCode);
                    sb.append(":");
                    for (int j=2; j < jsonCodesVal.length(); j++){
                        sb.append(jsonCodesVal.getString(j));
                        sb.append(",");
                    }
                    // Removes the trailing comma. With only two values there is no comma, so the
                    // colon is removed instead and "55;" is added.
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(";");
                }
                else if(name.equalsIgnoreCase("ENTERPRISE_SMS_NUMBER")) {
                    String hasEnterpriseNum = jsonObj.getString("value");
                    // Boolean.parseBoolean yields true only for "true" in any letter case, so
                    // anything else, including a missing value, turns the feature off. The same
                    // rule holds for the flag entries below.
                    setEnterpriseNumber(Boolean.parseBoolean(hasEnterpriseNum));
                }
                else if(name.equalsIgnoreCase("DISABLE_SCREEN_CAPTURE")) {
                    String hasEnterpriseNum = jsonObj.getString("value");
                    boolean value = Boolean.parseBoolean(hasEnterpriseNum);
                    CommonUtils.setScreenCaptureFlag(TeleMessageApp.getTeleMessageAppContext(), value);

                }

                else if(name.equalsIgnoreCase("DISABLE_COPY")) {
                    String hasEnterpriseNum = jsonObj.getString("value");
                    boolean value = Boolean.parseBoolean(hasEnterpriseNum);
                    CommonUtils.setCopyFlag(TeleMessageApp.getTeleMessageAppContext(), value);

                }
                else if(name.equalsIgnoreCase("DISPLAY_EMAIL")) {
                    String hasEnterpriseNum = jsonObj.getString("value");
                    boolean value = Boolean.parseBoolean(hasEnterpriseNum);
                    CommonUtils.setEmailFlag(TeleMessageApp.getTeleMessageAppContext(), value);

                }
                else if(name.equalsIgnoreCase("DISPLAY_MOBILE_NUMBER")) {
                    String hasEnterpriseNum = jsonObj.getString("value");
                    boolean value = Boolean.parseBoolean(hasEnterpriseNum);
                    CommonUtils.setMobileFlag(TeleMessageApp.getTeleMessageAppContext(), value);

                }
                else if(name.equalsIgnoreCase("DISPLAY_ENTERPRISE_NUMBER")) {
                    String hasEnterpriseNum = jsonObj.getString("value");
                    boolean value = Boolean.parseBoolean(hasEnterpriseNum);
                    CommonUtils.setENAFlag(TeleMessageApp.getTeleMessageAppContext(), value);

                }
                else if(name.equalsIgnoreCase("DISABLE_SHARE_MEDIA")) {
                    String hasEnterpriseNum = jsonObj.getString("value");
                    boolean value = Boolean.parseBoolean(hasEnterpriseNum);
                    CommonUtils.setDisableSharedMedia(TeleMessageApp.getTeleMessageAppContext(), value);

                }
                else if(name.equalsIgnoreCase("VOICE_CALL_SUPPORT")) {
                    String hasEnterpriseNum = jsonObj.getString("value");
                    boolean value = Boolean.parseBoolean(hasEnterpriseNum);
                    // Voice call support is pushed to both the WebRTC helper and the shared flag
                    // store.
                    setVoiceCall(value);
                    CommonUtils.setVoiceCallFlag(TeleMessageApp.getTeleMessageAppContext(), value);
                }
            }
            // Drops the final ";" so that "55:100,200;77:300;" is stored as "55:100,200;77:300".
            if(!TextUtils.isEmpty(sb.toString())){
                sb.deleteCharAt(sb.length()-1);
            }
            // Written even when empty, so a response without SHORTCODES clears any earlier list.
            PrefManager.setStringPref(TeleMessageApp.getTeleMessageAppContext(),R.string.list_of_enterprise_numbers,sb.toString());

            // apply the settings and queue the commands
            for (int i=0; i<userFieldsArr.length(); i++)
            {
                JSONObject jsonObj = userFieldsArr.getJSONObject(i);
                String name = jsonObj.getString("name");
                String value;

                if(name.equalsIgnoreCase("APP_COMMANDS"))
                {
                    // we have special handling for commands
                    values = jsonObj.getJSONArray("values");

                    for (int j=0; j<values.length(); j++)
                    {
                        String cmd = values.getString(j);
                        // Each command id is queued or skipped by executeCommand. The mode passed
                        // in is the value found in the first pass, which may be null.
                        executeCommand(cmd,mode);
                    }
                }
                else
                {
                    // a list setting such as SHORTCODES has "values" and no "value"
                    value = jsonObj.optString("value");
                    // optString gives an empty string when there is no "value" key, so list
                    // entries reach applySetting with "".
                    applySetting(name,value);
                }
            }

        }
        catch (Exception e) {
            // An exception stops the remaining entries, but settings and commands handled before
            // it stay applied.
            Log.e(TAG,"Exception in parseGetAppSettingsResponse: " + e.toString());
        }
    }

    /**
     * Builds a runnable command from its local id, using getCommandByID here rather than the
     * server-id lookup in executeCommand. Only the four listed kinds produce an object; any other
     * id gives null.
     */
    private Command getCommand(int id)
    {
        Command cmd;
        Command.commandServerID serverID = Command.commandServerID.getCommandByID(id);
        switch (serverID)
        {
            case DELETE_MESSAGES:
                cmd = new WipeMessagesCmd(TeleMessageApp.getTeleMessageAppContext());
                break;

            case RESET_PIN:
                cmd = new IPResetPINCodeCmd(TeleMessageApp.getTeleMessageAppContext());
                break;

            case CLAIM_USER:
                cmd = new ClaimUserCommand(TeleMessageApp.getTeleMessageAppContext());
                break;

            case CLAIM_SECURE_USER:
                cmd = new ClaimSecureUserCommand(TeleMessageApp.getTeleMessageAppContext());
                break;

            default:
                Log.e(TAG,"Command is UNKNWON");
                cmd = null;
                break;
        }
        return cmd;
    }

    /**
     * Maps a server setting name to a ServerSettings entry and writes the new value only when it
     * differs from the stored one. Names with no matching entry are logged and ignored.
     */
    private void applySetting(String name, String value)
    {
        boolean changed;
        ServerSettings.setting s = ServerSettings.setting.getSettingByServerName(name);

        if(s == null)
        {
            Log.e(TAG, "Can't recognize server setting " + name);
            return;
        }

        switch (s)
        {
            case ENFORCE_PIN_CODE:
                boolean boolValue = Boolean.parseBoolean(value);
                // Nothing is written, and no dialogs are raised, when the server value equals the
                // current enforce flag.
                changed = boolValue != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).isEnforcePINCode();

                if (changed)
                {
                    ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setEnforcePINCode(TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean(value));
                    PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_user_enable_pincode, Boolean.parseBoolean(value));
                    // Once the new value is saved: if a PIN is now enabled, the popup preference
                    // is cleared, SETTINGS_CHANGED is broadcast, and the PIN dialog flag is
                    // replaced by the set-PIN flag when enforcement is on and a PIN exists.
                    // Otherwise the PIN dialog flag is raised.
                    if(CommonUtils.isPincodeEnabled(TeleMessageApp.getTeleMessageAppContext())){
                        PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.pref_enable_popup_key, false);
                        Intent intent = new Intent("com.tm.mms.SETTINGS_CHANGED");
                        intent.putExtra("EXTRA", 2);
                        TeleMessageApp.getTeleMessageAppContext().sendBroadcast(intent);
                        DialogManager.turnOffFlag(TeleMessageApp.getTeleMessageAppContext(), DialogManager.PIN_CODE);
                        if(ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).isEnforcePINCode() && (ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).getPINCode().length() > 0)) {
                            DialogManager.turnOnFlag(TeleMessageApp.getTeleMessageAppContext(), DialogManager.SET_PIN_CODE);
                        }

                    }
                    else
                        DialogManager.turnOnFlag(TeleMessageApp.getTeleMessageAppContext(), DialogManager.PIN_CODE);
                    // Records that the admin changed the PIN requirement, whichever way it went.
                    PrefManager.setBooleanPref(TeleMessageApp.getTeleMessageAppContext(), R.string.admin_change_pin_code, true);
                }

                break;

            case TTL:

                Long longValue = null;

                try{
                    // A value of "30" becomes 30000 ms. Non-numeric text leaves longValue null, so
                    // the stored TTL is not touched.
                    longValue = Long.parseLong(value);
                    longValue = longValue * SECONDS_T0_MS;
                }
                catch (NumberFormatException ex)
                {
                    Log.d(TAG, "Error parsing TTL setting long: " + value);
                }

                if(longValue != null && longValue != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).getTTLMs()) {

                    ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setTTLMs(TeleMessageApp.getTeleMessageAppContext(), longValue);
                    // Only a positive TTL is kept as old_ttl, so turning TTL off keeps the last
                    // positive value.
                    if(longValue>0) {
                        PrefManager.setLongPref(TeleMessageApp.getTeleMessageAppContext(), R.string.old_ttl, longValue);
                    }
                }
                break;

            case ALLOW_UNINSTALL:

                boolValue = Boolean.parseBoolean(value);
                changed = boolValue != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).isAllowUninstall();
                if (changed)
                {
                    ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setAllowUninstall(TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean(value));
                }
                break;

            case REGISTRATION_DATE:

                // Unlike TTL, a non-numeric value throws here and aborts the rest of the settings
                // through the caller's catch. The same applies to BILLING_STATUS.
                longValue = Long.parseLong(value);
                changed = longValue != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).getRegistrationDate();
                if (changed)
                {
                    ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setRegistrationDate(TeleMessageApp.getTeleMessageAppContext(), Long.parseLong(value));
                }
                break;

            case MANAGED_STATUS:

                boolValue = Boolean.parseBoolean(value);
                changed = boolValue != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).getManagedStatus();
                if (changed)
                {
                    ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setManagedStatus(TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean(value));
                }
                break;

            case BILLING_STATUS:

                int intValue = Integer.parseInt(value);
                changed = intValue != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).getBillingStatus();
                if (changed)
                {
                    ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setBillingStatus(TeleMessageApp.getTeleMessageAppContext(), Integer.parseInt(value));
                }
                break;

            case HAS_ENTERPRISE_NUMBER:
                boolValue = Boolean.parseBoolean(value);
                changed = boolValue != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).hasEnterpriseNumber();
                if (changed)
                {
                    ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setHasEnterpriseNumber(TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean(value));
                }
                break;

            case HAS_VOICE_CALL:
                boolValue = Boolean.parseBoolean(value);
                changed = boolValue != ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).HasVoiceCall();
                if (changed)
                {
                    ServerSettings.getInstance(TeleMessageApp.getTeleMessageAppContext()).setVoiceCall(TeleMessageApp.getTeleMessageAppContext(), Boolean.parseBoolean(value));
                }
                break;

            default:
                // we don't have the setting implemented here
                break;
        }
    }

    /**
     * Protected so a subclass can change how the enterprise-number flag is applied.
     */
    protected void setEnterpriseNumber(boolean isEnterpiseNumer){

        WebRtcHelper.setEnterpriseNumber(TeleMessageApp.getTeleMessageAppContext(), isEnterpiseNumer);
    }

    protected void setVoiceCall(boolean enableDisable){

        WebRtcHelper.setVoiceCallSettings(TeleMessageApp.getTeleMessageAppContext(), enableDisable);
    }

    /**
     * Only queues work in TaskHandlerManager by command id; the command itself runs later when
     * handleJob finds no pending operation. Ids that are not numbers or not known are logged and
     * skipped.
     */
    private void executeCommand(String cmd, ServerSettings.appMode mode)
    {
        Integer cmdId;

        try
        {
          cmdId = Integer.parseInt(cmd);

        }
        catch (NumberFormatException ex)
        {
            Log.e(TAG,"can't find command ID: " + cmd + ", skip executing !!");
            return;
        }

        // Server ids are looked up separately from the local ids that getCommand uses.
        Command.commandServerID commandServerID = Command.commandServerID.getCommandByServerID(cmdId);
        if (commandServerID == null)
        {
            Log.e(TAG, "Command id is unrecognized, id: " + cmdId);
            // nothing to do here
            return;
        }

        // CHANGE_TYPE depends on a known app mode. Only UNKNOWN is refused here, and even when
        // accepted the switch below queues nothing for it.
        if(commandServerID == Command.commandServerID.CHANGE_TYPE && mode == ServerSettings.appMode.UNKNOWN)
        {
            Log.e(TAG,"executeCommand: got UNKNOWN application mode, skippipng !");
            return;
        }
        switch (commandServerID)
        {
            case DELETE_MESSAGES:
                TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addCommand(TeleMessageApp.getTeleMessageAppContext(),Command.commandServerID.DELETE_MESSAGES.getID());
                break;

            case RESET_PIN:
                TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addCommand(TeleMessageApp.getTeleMessageAppContext(),Command.commandServerID.RESET_PIN.getID());
                break;

            case CLAIM_USER:
                TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addCommand(TeleMessageApp.getTeleMessageAppContext(),Command.commandServerID.CLAIM_USER.getID());
                break;

            case CLAIM_SECURE_USER:
                TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).addCommand(TeleMessageApp.getTeleMessageAppContext(),Command.commandServerID.CLAIM_SECURE_USER.getID());
                break;




            case CHANGE_TYPE:
                break;

            default:
                Log.e(TAG, "Command is UNKNWON");
                // nothing to do here
                return;
        }

    }                        

    /**
     * Starts the request for one operation and stores it in its field. Most kinds start only when
     * their field is null, but GET_USER_UPDATES always issues a new request. An
     * IllegalStateException while starting asks the host to try stopping, and the field stays as
     * it was.
     */
    private void handleOperation(CommunicateWithServerService.serverOperation operation) {
        Log.d(TAG,"handleOperation " + operation.name());
        switch (operation){
            case GET_USER_UPDATES:
                try{
                    getServerUpdates = TMNetworkManager.getInstance().getUserUpdatesRequest(TeleMessageApp.getTeleMessageAppContext(),this);
                }catch (IllegalStateException e) {
                    Log.e(TAG, "Got IllegalStateException !!!!");
                    communicateWithServerHandleManagerCallBack.tryStopService();
                }
                break;

            case ENSURE_IP:
                try{
                    if(ensureIPRequest == null) {
                        ensureIPRequest = TMNetworkManager.getInstance().ensureIPRequest(TeleMessageApp.getTeleMessageAppContext(),this);
                    }
                }catch (IllegalStateException e) {
                    Log.e(TAG, "Got IllegalStateException !!!!");
                    communicateWithServerHandleManagerCallBack.tryStopService();
                }
                break;
            case GET_ALL_GROUPS:
                try{
                    if(getAllGroupOP  == null) {
                        getAllGroupOP = TMNetworkManager.getInstance().getAllgroups(TeleMessageApp.getTeleMessageAppContext(), this);
                    }
                }catch (IllegalStateException e) {
                    Log.e(TAG, "Got IllegalStateException !!!!");
                    communicateWithServerHandleManagerCallBack.tryStopService();
                }
                break;
            case GET_GROUP_OPERATION_UPDATE:
                try{
                    if(groupOpRequest == null)
                        groupOpRequest = TMNetworkManager.getInstance().getGroupOp(TeleMessageApp.getTeleMessageAppContext(),this);
                }catch (IllegalStateException e) {
                    Log.e(TAG, "Got IllegalStateException !!!!");
                    communicateWithServerHandleManagerCallBack.tryStopService();
                }
                break;

            case GET_INBOX:
                try{
                    if(inboxRequest == null)
                        inboxRequest = TMNetworkManager.getInstance().getInboxRequest(TeleMessageApp.getTeleMessageAppContext(), this);
                }catch (IllegalStateException e) {
                    Log.e(TAG, "Got IllegalStateException !!!!");
                    communicateWithServerHandleManagerCallBack.tryStopService();
                }
                break;
            case GET_FOLDER_UPDATE:
                if(getFolderUpdateRequest == null)
                    getFolderUpdateRequest = TMNetworkManager.getInstance().getUpdateFolderRequest(TeleMessageApp.getTeleMessageAppContext(),this);
                break;
            case UPDATE_MESSAGE_OPERATION:
                if(updateMessage == null) {
                    // The ids for the update come from TaskHandlerManager and are widened to long
                    // in a set, so repeated ids are sent once.
                    ArrayList<Integer> extraIds = TaskHandlerManager.getInstance(TeleMessageApp.getTeleMessageAppContext()).getExtraIds();
                    HashSet<Long> ids = new HashSet<Long>();
                    for (Integer id : extraIds) {
                        ids.add((long)id);
                    }
                    updateMessage = TMNetworkManager.getInstance().updateMessageOperationRequest(TeleMessageApp.getTeleMessageAppContext(), this, ids);
                }
                break;

            default:
                // An operation with no case here asks the host to try stopping.
                communicateWithServerHandleManagerCallBack.tryStopService();
                return;
        }
    }

    /**
     * The check avoids registering twice, which EventBus rejects with an exception.
     */
    public void registerEventBus() {
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    public void unregisterEventBus()
    {
        EventBus.getDefault().unregister(this);
    }


    /**
     * Any CommunicateEvent nudges the job loop. While a request is in flight, handleJob does
     * nothing because the manager is not idle.
     */
    @Subscribe
    public void onMessageEvent(CommunicateEvent event) {

        Log.d(TAG, "get onMessageEvent");
        handleJob();
    }


}
