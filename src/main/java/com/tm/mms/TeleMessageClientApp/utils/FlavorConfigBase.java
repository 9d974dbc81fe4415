/*
 * Holds the default feature switches and helpers that a build flavor inherits and overrides one by
 * one. Most methods return fixed booleans. A few read preferences or stored credentials through
 * CommonUtils, PrefManager and TMCredentialsStore. Others build navigation intents toward
 * MainActivity, ComposeMessageActivity or CongratulationActivity. Sign-in navigation goes through
 * the FlavorConfig singleton, so that flavor's overrides decide where a finished sign-up leads.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.CongratulationActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;

public abstract class FlavorConfigBase {

	public boolean isShouldUseCallMe() {
		return false;
	}

	public boolean supportAttachments() {
		return true;
	}

	public boolean allowNativeCall() {
		return true;
	}

	public boolean enableInvite() {
		return true;
	}
	

	public boolean supportReplyMessage() {
		return true;
	}

	public boolean trialPopupMaybeNeeded() {
		return false;
	}

	// return Pair<username, password>
	public Pair<String,String> getlogCredential(Context context){
		// Both values are read from the TMCredentialsStore singleton on every call, and the
		// username is always first in the pair.
		String username = TMCredentialsStore.getInstance().userName(context);
		String password = TMCredentialsStore.getInstance().password(context);
		Pair<String,String> result = new Pair<String, String>(username,password);
		return result;
	}
	public boolean supportBackup() {
		return true;
	}
	public boolean allowScreenCapture() {
		return false;
	}
	
	public String getSendLogUrl() {
		// "send" is joined straight onto Definitions.uBase3, and no separator is added between
		// them.
		return Definitions.uBase3+"send";
	}
	
	public String baseUrl() {
		return "https://rest.messaging.example";
	}
	
	public boolean canAnswerThread() {
		return true;
	}
	
	public boolean isAllowSms() {
		return true;
	}
	public boolean isAllowCopy() {
		return true;
	}
	public boolean isAllowCallMe() {
		return true;
	}
	public boolean isAllowForward() {
		return true;
	}
	public boolean isAllowSending() {
		return true;
	}
	public void insertWelcomeMessageIfNeed(Context context, String name, String password) {
	}
	
	public boolean isSemOrSEmSecure() {
		return false;
	}
	public boolean isCanShowWarningDialog(){
		return false;
	}
	public boolean ignoreSecurityForNotification(Context c){
		// The default follows the notification-preview preference for this context.
		return CommonUtils.isShowNotificationPreview(c);
	} 
	public String getAppName(Context context) {
		return context.getString(R.string.app_label);
	}
	
	public boolean disableShareAttachment(Context c) {
		// The default follows the stored shared-media setting, and FlavorConfig replaces it with a
		// constant true.
		return CommonUtils.getDisableSharedMedia(c);
	}
	public boolean compayTabDefault(){
		return false;
	}
	/**
	 * will return true when need to show application settings activity
	 */
	public boolean isNeedAppSettings(){
		return false;
	}	
	public int getUniqueBackground(Context context){
		// Orientation is checked on every call, so calling again after a rotation gives the
		// matching drawable.
		if(CommonUtils.isPortraitMode(context))
				return R.drawable.app_background;
		else
			return R.drawable.app_background_landscape;
	}
	
	public long getCurrentConversationThreadId(long threadIdFromExtras){
		// The default hands back the thread id from the extras unchanged.
		return threadIdFromExtras;
	}	
	public View getCallmeView(View root) {
		// Gives null when the root has no call_me_in view, as findViewById does.
		return  root.findViewById(R.id.call_me_in);
	}
	public boolean supportContacts(){
		return true;
	}
	public boolean addLastServerId(){
		return false;
	}
	public boolean supportLocale(){
		return true;
	}
	public Intent createIntentFromMessagingNotification(Context context, String address, long threadId) {
		return ComposeMessageActivity.createIntent(context, address, threadId);
	}
	public boolean isShowEnterpriseNumberPromotion() {
		return false;
	}
	public boolean syncContactPeriodically() {
		return false;
	}
	public Intent createIntentFromCongratulationActivity(Context context){
		return new Intent(context, MainActivity.class);
	}
	public Intent createIntentFroActiveUser(Context context, Intent intent, boolean checkAactivation){
		// Stays false when the intent or its extras are null, so the flag is copied only when the
		// caller's extras set it to true.
		boolean onReturnFromSettings = false;
		Intent launchIntent = new Intent(context, MainActivity.class);
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				onReturnFromSettings = bundle
						.getBoolean("onReturnFromSettingsKey");
			}
		}
		if(onReturnFromSettings)
			launchIntent.putExtra("onReturnFromSettingsKey", true);
		
		// CheckActivationKey is always written, true or false, while onReturnFromSettingsKey is
		// written only when it is true.
		launchIntent.putExtra("CheckActivationKey", checkAactivation);
		return launchIntent;
	}
	public String getOauthUrl(){
		return "";
	}
	public boolean useToken() {
		return false;
	}
	public boolean isDefaultSms(Context context){
		return false;
	}
	public void resetPrefAfterRestore(Context context) {
		
	}
	public boolean showDisclaimer() {
		return false;
	}
	public boolean supportCustomActionbar(){
		return false;
	}
	public boolean showPreviewLink(){
		return false;	
	}
	public boolean supportBlockedNumber(){
		return false;
	}
	public int getPinCodeTimer() {
		return 15000;
	}
	public Intent getLastSignActivity(Context context) {
		Log.d("flavorConfig", "getLastSignActivity");
		// The preference defaults to false, so a fresh install gets CongratulationActivity. Once
		// the step is done, the intent comes from the FlavorConfig singleton and not from this
		// object. FlavorConfig keeps the base version, which leads to MainActivity.
		if(PrefManager.getBooleanPref(context, R.string.congratulationactivity_done, false)){
			Log.d("flavorConfig", "getLastSignActivity222");
			return FlavorConfig.instance().createIntentFromCongratulationActivity(context);
		}else{
			Log.d("flavorConfig", "getLastSignActivity333");
			return new Intent(context, CongratulationActivity.class);
		}
	}
	public int getDefaultPreviewNotification() {
		// FlavorConfig returns 1 here.
		return 0;
	}

	public boolean getSiblingDefault() {
		return true;
	}

	public boolean showDNSforTmobile() {
		return false;
	}

	public boolean isNeedToBeRegister() {
		return false;
	}
	
	public boolean needKeepAlive() {
		// Keep-alive is on by default, and FlavorConfig turns it off.
		return true;
	}

}
