/*
 * Gives every screen the shared lifecycle work. The window background is set on creation. Each
 * resume starts the server check through ActivityHelperBase and, for screens whose
 * registerBackgroundEvent returns true, listens for the background-event broadcast until the next
 * pause. Every user touch resets the idle time kept by IdleTimeManager. Subclasses set mToolbar
 * and override the hooks for background, events and titles, and the colour helpers paint the
 * toolbar and status bar.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;

/**
 * The base of the app's screens: the window background, the toolbar, the colours of selection
 * mode, the app's background events (broadcast com.tm.mms.BACKGROUND_EVENT with the event in
 * "EXTRA") for screens that register for them, and the server check when a screen comes back.
 */
public class ActivityBase extends AppCompatActivity {
    public static final String BACKGROUND_EVENT = "com.tm.mms.BACKGROUND_EVENT";
    public static final String EXTRA = "EXTRA";

    protected Toolbar mToolbar;

    private final BroadcastReceiver mBackgroundEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event comes as an int under EXTRA, read as 0 when missing, and the whole extras
            // bundle goes along.
            handleBackgroundEvent(intent.getIntExtra(EXTRA, 0), intent.getExtras());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs inside a subclass's super.onCreate, so an override of getBackgroundId cannot
        // rely on fields the subclass sets later in its own onCreate.
        getWindow().setBackgroundDrawableResource(getBackgroundId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // registerBackgroundEvent must give the same answer here and in onPause, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        if (registerBackgroundEvent()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mBackgroundEvents, new IntentFilter(BACKGROUND_EVENT), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBackgroundEvents, new IntentFilter(BACKGROUND_EVENT));
            }
        }
        ActivityHelperBase.checkServer(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (registerBackgroundEvent()) {
            unregisterReceiver(mBackgroundEvents);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        IdleTimeManager.getInstance().resetIdleTime();
    }

    /** The screen's background: a drawable or a colour resource. */
    public int getBackgroundId() {
        return R.drawable.app_background;
    }

    /** Puts the screen's toolbar up as its action bar, with the up arrow. */
    public void handleActionBar() throws Exception {
        // With mToolbar null, an action bar the window already has still gets the up arrow.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Tints the toolbar's up arrow. */
    public void changeBackButtonColor(String hexColor) {
        if (mToolbar != null && mToolbar.getNavigationIcon() != null) {
            // mutate gives this icon its own state, so the filter does not tint other users of the
            // same drawable. parseColor throws IllegalArgumentException for a string it cannot
            // read.
            Drawable icon = mToolbar.getNavigationIcon().mutate();
            icon.setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_ATOP);
            mToolbar.setNavigationIcon(icon);
        }
    }

    /** Colours the toolbar and the status bar. */
    protected void setBlendedColor(int color) {
        if (mToolbar != null) {
            mToolbar.setBackgroundColor(color);
        }
        getWindow().setStatusBarColor(color);
    }

    /** Colours the bars for selection mode, or back to the app's colours. */
    public void tintSystemBars(boolean selectionMode) {
        // true uses selection_mode_bar; false restores colorPrimary.
        setBlendedColor(ContextCompat.getColor(this, selectionMode ? R.color.selection_mode_bar : R.color.colorPrimary));
    }

    /** The title of the starred-messages mode; a screen without one keeps its title. */
    protected void setStarredMessageTitle() {
    }

    /** Whether the screen listens for the app's background events. */
    public boolean registerBackgroundEvent() {
        return false;
    }

    /** A background event (7: the contacts changed). */
    public void handleBackgroundEvent(int status, Bundle bundle) {
    }
}
