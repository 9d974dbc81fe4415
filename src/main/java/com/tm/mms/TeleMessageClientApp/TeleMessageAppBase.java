/*
 * Prepares the client when the process starts: onCreate stores the static _instance, creates the
 * notification channels and sets font state, and the subclass then calls the static initCaches.
 * initCaches opens the databases, applies version upgrades or first-install setup, fills
 * preference defaults, initializes the helper singletons, starts a TTL service and, when IP
 * messaging is supported, runs the signed-in startup work such as contact sync, request retries
 * and user-detail fetches. Every static method here reads the shared _instance, so none of them
 * may run before onCreate has assigned it.
 */
package com.tm.mms.TeleMessageClientApp;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.contacts.PhoneIDCache;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMNonSecureDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.drm.DrmUtils;
import com.tm.mms.TeleMessageClientApp.gcm.A2PUtils;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.layout.LayoutManager;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;
import com.tm.mms.TeleMessageClientApp.ttl.TTLService;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.FontSizeManager;
import com.tm.mms.TeleMessageClientApp.ui.ReplyToMessageView;
import com.tm.mms.TeleMessageClientApp.ui.backup_and_restore.GoogleApiInstance;
import com.tm.mms.TeleMessageClientApp.utils.AndroidFlavorUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.ContactInfoCache;
import com.tm.mms.TeleMessageClientApp.utils.ContactUtils;
import com.tm.mms.TeleMessageClientApp.utils.DownloadManager;
import com.tm.mms.TeleMessageClientApp.utils.DraftCache;
import com.tm.mms.TeleMessageClientApp.utils.RateController;
import com.tm.mms.TeleMessageClientApp.utils.SmileyParser;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;
import com.tm.mms.TeleMessageClientApp.utils.VersionManager;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

public class TeleMessageAppBase extends android.support.multidex.MultiDexApplication {
    public static final String TAG = "TeleMessageAppBase";
    public static final long SECONDS_PER_MINUTE = 60L;
    /**
     * Set at the start of onCreate; every static helper here and getTeleMessageAppContext read it,
     * and it is null until then.
     */
    protected static TeleMessageAppBase _instance;
    public static final long SYNC_INTERVAL_IN_MINUTES = 60L * 12;
    public static final String AUTHORITY = "com.android.contacts";
    /**
     * 720 minutes times 60 gives 43200 seconds (12 hours), which is the unit addPeriodicSync
     * expects for its poll frequency.
     */
    public static final long SYNC_INTERVAL =
            SYNC_INTERVAL_IN_MINUTES  *
                    SECONDS_PER_MINUTE;
    public void onCreate() {
        // Assigned before super.onCreate and the channel setup because createNotificationChannel
        // and FontSizeManager.setState use _instance rather than this.
        _instance = this;
        super.onCreate();
        this.createNotificationChannel();
        FontSizeManager.setState(_instance);
    }


    /**
     * Registers two channels on Android 8.0 (API 26) and later, where a notification must name an
     * existing channel id; on older versions the method does nothing. Calling
     * createNotificationChannel again with an id that already exists does not add a second
     * channel, so this can run at every start.
     */
    public void  createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name =_instance.getString(R.string.app_label);
            String description = name.toString();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // High-importance channel labelled with the app label; sound and vibration are turned
            // off before registration because the system keeps those settings once a channel has
            // been created.
            NotificationChannel channel = new NotificationChannel(
                    "com.tm.mms.TeleMessageClientApp.semsecure.notification_id", name, importance);
          NotificationManager notificationManager = _instance.getSystemService(NotificationManager.class);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

            description = "TM notification";
             name = description;
            importance = NotificationManager.IMPORTANCE_LOW;
            // Second, low-importance channel with the fixed label "TM notification", also
            // registered silent and without vibration.
            NotificationChannel channle_forgrun = new NotificationChannel(
                    "com.tm.mms.TeleMessageClientApp.semsecure.notification_id_forground", name, importance);
            channle_forgrun.setSound(null, null);
            channle_forgrun.enableVibration(false);
            notificationManager.createNotificationChannel(channle_forgrun);
        }

    }

    /**
     * Must run after onCreate has set _instance. The order matters: the databases are opened with
     * the password before VersionManager replaces it, first-install values are written before
     * setDefaultValues, and logging and the caches are set up before the services and network
     * requests that follow.
     */
    public static void initCaches() {
        ReplyToMessageView.setDate(_instance);
        VersionManager vm=new VersionManager(_instance);

        // Left empty when the credentials store uses the key store; otherwise the value comes from
        // A2PUtils and is handed to both database helpers that take a password.
        String password = "";
        if (!TMCredentialsStore.getInstance().useKeyStore()) {
            password = A2PUtils.getA2PUtil(getTeleMessageAppContext());
        }
        TMMsgDatabaseHelper.getInstance(getTeleMessageAppContext()).getSQLinfo(password);
        TMDatabaseHelper.getInstance(getTeleMessageAppContext()).getSQLinfo(password);
        // The non-secure helper is only instantiated here and takes no password.
        TMNonSecureDatabaseHelper.getInstance(getTeleMessageAppContext());
        vm.replaceDataBasePassword(_instance);
        // Existing installs get VersionManager.checkAndUpdate for the listed preference keys; a
        // first install instead calls firstTimeInstalled on the instance, which dispatches to a
        // subclass override such as the one in TeleMessageApp.
        if (!vm.isFirstTimeInstalled()){
            int[] listObjectWithChanges = {R.string.pref_enable_popup_key};
            VersionManager.checkAndUpdate(_instance,listObjectWithChanges);

        } else{
            _instance.firstTimeInstalled();
        }
        // With readAgain true the XML defaults are re-read at every start, but setDefaultValues
        // only fills keys that have no value yet, so values written above, such as the popup flag
        // on first install, are kept.
        PreferenceManager.setDefaultValues(_instance, R.xml.customstyle_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.advanced_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.emgreminder_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.messages_prefs_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.notification_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.storage_pref_screen, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.preferences_main_ip, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.preferences_main, true);
        PreferenceManager.setDefaultValues(_instance, R.xml.popup_pref_screen_ip, true);
        UriChooser.setContext(_instance);
        AndroidFlavorUtils.checkAndSetMotorolaFlavor(_instance);
        // Created before the first Log.v call in this method.
        Log.createInstance(_instance);
        Log.v(TAG, "-----------------------start application--------------------");
        MmsConfig.init(_instance);
        ContactInfoCache.init(_instance);
        Contact.init(_instance);
        DraftCache.init(_instance);
        DownloadManager.init(_instance);
        RateController.init(_instance);
        DrmUtils.cleanupStorage(_instance);
        LayoutManager.init(_instance);
        SmileyParser.init(_instance);
        TeleMessageAppBase.moveFromFileToDB();
        // A stored base URL replaces the one in Definitions only when non-empty; an empty or
        // missing preference leaves Definitions unchanged, and the OAuth URL below follows the
        // same rule.
        String baseUrl = PrefManager.getStringPref(_instance, R.string.base_url, "");
        if (!baseUrl.equals("")) {
            Definitions.setBaseUrl(baseUrl);
        }
        String oauthUrltemp = PrefManager.getStringPref(_instance, R.string.base_oauth_url, "");
        if (!oauthUrltemp.equals("")) {
            Definitions.setBaseOauthUrl(oauthUrltemp);
        }
        WebRtcHelper.updateServerKamaellioUrl(_instance);
        // Exactly one TTL service is started, chosen by whether IP messaging is supported.
        if (!CommonUtils.getInstance(getTeleMessageAppContext()).getSupportIpMessaging()) {
            TTLService.startService(_instance);
        } else {
            TTLServiceIP.startService(_instance);
        }
        vm.update(_instance);

        // Everything inside this block runs only when IP messaging is supported.
        if (CommonUtils.getInstance(getTeleMessageAppContext()).getSupportIpMessaging()) {
            ServerTimeManager.get(_instance);
            // The flag is set before changeDefaultValues runs, so the defaults are changed at most
            // once per install, even if that call fails part way.
            if (!PrefManager.getBooleanPref(_instance, R.string.pref_change_default_value, false)) {
                PrefManager.setBooleanPref(_instance, R.string.pref_change_default_value, true);
                TeleMessageAppBase.changeDefaultValues();
            }

            // The rest of this block needs the user to be signed in.
            if (PrefManager.getBooleanPref(_instance, R.string.signin_is_activated_key, false)) {

            if (CommonUtils.isAbsurdCase((_instance))){
                PrefManager.setBooleanPref(_instance,R.string.pref_key_sms_turn_on,false);
                CommonUtils.getInstance(_instance).setOnlyIpMessaing(null,true);
            }
            // periodically sync with the device contacts
            Context contex = TeleMessageApp.getTeleMessageAppContext();
            // Account built from the account name and type resources; a periodic sync on the
            // contacts authority is added only when no sync for it is already pending or active.
            Account account = new Account(contex.getString(R.string.account_name), contex.getString(R.string.account_type));

                if (ContentResolver.isSyncPending(account, AUTHORITY) || ContentResolver.isSyncActive(account, AUTHORITY)) {
                } else {
                    // The account is marked syncable before the periodic sync is registered, every
                    // SYNC_INTERVAL seconds with an empty extras bundle.
                    ContentResolver.setIsSyncable(account, AUTHORITY, 1);
                    Log.d("tmessages", "request sync in " + SYNC_INTERVAL + " seconds");
                    ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, SYNC_INTERVAL);
                }


            // Requests stored by an earlier run are retried once the user is known to be signed
            // in.
            TMRequestRetrier.retryAllMessageOnStart(_instance, true);
            SiblingRequestManager.getInstance(_instance).executeGetSiblingRequestIfNeeded(false);
            // User details are fetched here only when no own number is known; on failure the
            // number the user typed is copied into my_phone_number as the fallback.
            if (TextUtils.isEmpty(CommonUtils.getMyNum()))
                TMNetworkManager.getInstance().TMGetUserDetails(_instance, new ITMRequest() {
                    @Override
                    public void onSuccess(TMRequest request, Object result) {
                        Log.d("USER details", "success ; " + PrefManager.getStringPref(_instance, R.string.my_phone_number));
                    }

                    @Override
                    public void onFailure(TMRequest request, Object error) {
                        String pnumber = PrefManager.getStringPref(_instance, R.string.phone_number_from_user);
                        PrefManager.setStringPref(_instance, R.string.my_phone_number, pnumber);
                        Log.d("USER details", "faild ; ");
                    }
                });

            // Requests user details a second time without any condition; its callbacks only log.
            TeleMessageAppBase.fillUserDetailsIfNeed();
            // Device contacts load on a separate thread so the work stays off the caller's thread,
            // and only when READ_CONTACTS is granted.
            if (CommonUtils.checkPermission(_instance, android.Manifest.permission.READ_CONTACTS))
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PhoneIDCache.getInstance().initDeviceContacts(_instance);
                    }
                }).start();
            }
        }
            // These calls run for every configuration, signed in or not.
            GoogleApiInstance googleApi = GoogleApiInstance.INSTANCE.getGoogleApiInstance(_instance);
            googleApi.startWorkManager();
            ContactUtils.startSyncContacts(_instance);
    }

    /**
     * Base first-install step; a subclass may override it and call super.
     */
    protected void firstTimeInstalled() {
        PrefManager.setBooleanPref(_instance, R.string.show_once, true);
    }

    /**
     * The final flag is written through the default SharedPreferences directly, and commit stores
     * it synchronously before returning.
     */
    protected static void changeDefaultValues() {
        PrefManager.setBooleanPref(_instance, R.string.pref_key_reassembly_sms, false);
        PrefManager.setStringPref(_instance, R.string.pref_key_message_display_contact_picture_setting, "1");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(_instance);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putBoolean("checked_message_limits", true);
        edit.commit();
    }

    /**
     * The flag is kept as the string "true" or "false" with default "false", so a fresh install
     * migrates, and any value other than "false" (compared ignoring case) skips it. The flag is
     * set only after moveFileInformationIntoDB returns, so a throw leaves it "false" and the
     * migration is attempted again on the next start.
     */
    public static void moveFromFileToDB() {
        String moveToDBDone = PrefManager.getStringPref(_instance, R.string.pref_key_is_storage_transition_to_db_completed, "false");
        if (moveToDBDone.equalsIgnoreCase("false")) {
            TMDatabaseHelper.getInstance(_instance).moveFileInformationIntoDB(_instance);
            PrefManager.setStringPref(_instance, R.string.pref_key_is_storage_transition_to_db_completed, "true");
        }
    }

    /**
     * Clears DRM storage at termination; initCaches also clears it at every start.
     */
    public void onTerminate() {
        DrmUtils.cleanupStorage(this);
    }

    public static void fillUserDetailsIfNeed() {
        TMNetworkManager.getInstance().TMGetUserDetails(_instance, new ITMRequest() {
            @Override
            public void onSuccess(TMRequest request, Object result) {
                Log.d("USER details", "success ; " + PrefManager.getStringPref(_instance, R.string.my_phone_number));
            }

            @Override
            public void onFailure(TMRequest request, Object error) {
                Log.d("USER details", "failed ; ");
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration to LayoutManager, which initCaches initialized.
        LayoutManager.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Returns null if called before onCreate assigns _instance.
     */
    public static Context getTeleMessageAppContext() {
        return _instance;
    }
}
