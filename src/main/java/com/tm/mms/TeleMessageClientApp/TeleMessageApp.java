/*
 * Application class that registers itself as the shared instance, runs the base startup, then
 * builds every cache through initCaches; on first install it also switches the popup preference
 * off.
 */
package com.tm.mms.TeleMessageClientApp;

import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

public class TeleMessageApp extends TeleMessageAppBase {

    @Override
    public void onCreate() {
        _instance = this;
        super.onCreate();
        initCaches();
    }

    @Override
    protected void firstTimeInstalled() {
        super.firstTimeInstalled();
        PrefManager.setBooleanPref(getTeleMessageAppContext(), R.string.pref_enable_popup_key, false);
    }
}
