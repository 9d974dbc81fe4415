/*
 * Gives the rest of the app calling hooks that in this build mostly do nothing or return empty
 * answers: no dialer query, no calls page, no missed calls and no permission handling. The hooks
 * with an effect start the device dialer, reload the conversations page on a background event, and
 * save two server settings. One more shows a call record in a message row as a label instead of a
 * bubble. sServerUrl is built from Definitions' REST base.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.ConversationListActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.MainActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.MainActivityPagerAdapter;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

/**
 * The app's side of voice calls. This build has no calling engine (the flavor allows no native
 * calls): call records that arrive as messages are shown as labels, and no contacts list is ever
 * a dialer's.
 */
public class WebRtcHelper {
    /**
     * Set by updateServerKamaellioUrl; null until then.
     */
    private static String sServerUrl;

    /** Whether the contacts being listed are for placing a call. */
    public static boolean isDialerQuery() {
        return false;
    }

    /** With no calling engine, a call goes to the device's dialer with the number. */
    public static void startColling(Activity activity, String number) {
        // ACTION_DIAL only opens the dialer with the number filled in. The user still places the
        // call, so no CALL_PHONE permission is needed.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /** The engine asks for no permissions of its own, so no answer is waited for. */
    public static void onWebRtcRequestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    /** With no calling engine there are no calls to list, so no calls page is made. */
    public static Fragment getCallHistoryFragment(Context context) {
        // Callers receive null and must not add a page for it.
        return null;
    }

    /** Missed calls not yet seen: none without a calling engine. */
    public static int getCountNotViewsMissCalls(Activity activity) {
        return 0;
    }

    /** A background event reloads the conversations page (7: the contacts changed; 14: a group changed). */
    public static void handleBackgroundEvent(Activity activity, MainActivityPagerAdapter adapter, int status, Bundle bundle, String tag) {
        // The status, bundle and tag are not read, so every event reloads the page. The reload
        // happens only when the conversations slot holds a ConversationListActivityBase. A null or
        // different fragment fails the instanceof check and is skipped.
        Fragment page = adapter.getFragment(MainActivityBase.CONVERSATION_FRAGMENT_IND);
        if (page instanceof ConversationListActivityBase) {
            ((ConversationListActivityBase) page).privateOnStart();
        }
    }

    /** The calls page's notice; the conversations page has none. */
    public static void showSnackBar(CoordinatorLayout layout, MainActivityPagerAdapter adapter) {
    }

    /** A permission the screen needs is missing. */
    public static void showSnackBarPermissions(Activity activity, CoordinatorLayout layout) {
        // Delegates to CommonUtils, so this notice is the same one other screens show.
        CommonUtils.showSnackBarPermission(activity, layout);
    }

    /** Whether the user has an enterprise number (ENTERPRISE_SMS_NUMBER of the user updates). */
    public static void setEnterpriseNumber(Context context, boolean hasNumber) {
        // Only stores the flag through ServerSettings; nothing here acts on it.
        ServerSettings.getInstance(context).setHasEnterpriseNumber(context, hasNumber);
    }

    /** Whether the server supports voice calls for the user (VOICE_CALL_SUPPORT). */
    public static void setVoiceCallSettings(Context context, boolean enabled) {
        ServerSettings.getInstance(context).setVoiceCall(context, enabled);
    }

    /** The call server's address, next to the REST base. */
    public static void updateServerKamaellioUrl(Context context) {
        // Recomputed from Definitions.getBase on each call, so it follows a changed base only
        // after this is called again.
        sServerUrl = Definitions.getBase() + "/call";
    }

    /**
     * A call record shows as a label (its text and time) in place of the bubble; any other message
     * shows no label.
     */
    public static void updateWebRtcChatListItem(Activity activity, MessageItem msgItem, MessageItem boundItem,
                                                LinearLayout webRtcLabel, RelativeLayout innerMainLayout, String timeText) {
        // A row layout without the label view is left untouched.
        if (webRtcLabel == null) {
            return;
        }
        if (!msgItem.isWebRtcLabel()) {
            // Hidden explicitly, so a row view that showed a call record earlier does not keep
            // showing it.
            webRtcLabel.setVisibility(View.GONE);
            return;
        }
        webRtcLabel.setVisibility(View.VISIBLE);
        if (innerMainLayout != null) {
            // Hides the bubble so only the label shows for a call record.
            innerMainLayout.setVisibility(View.GONE);
        }
        TextView duration = webRtcLabel.findViewById(R.id.call_duration);
        if (duration != null) {
            // For example, the body "Call 02:15" with time text "10:30" shows as "Call 02:15
            // 10:30".
            duration.setText(msgItem.getmBody() + " " + timeText);
        }
    }
}
