/*
 * The Application class used in tests, which adds one step before the app's own start.
 */
package com.tm.mms.TeleMessageClientApp;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

/**
 * Test-only: Android creates the manifest's providers before Application.onCreate; Robolectric
 * creates them only when first asked. WorkManager's InitializationProvider is set up here first,
 * as the device would, then the app starts.
 */
public class TestTeleMessageApp extends TeleMessageApp {
    @Override
    public void onCreate() {
        // The authority must match the provider's manifest entry. Setting the provider up runs the
        // androidx.startup initializers, WorkManager's among them, before `super.onCreate` runs.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.tm.mms.TeleMessageClientApp.semsecure.androidx-startup");
        super.onCreate();
    }
}
