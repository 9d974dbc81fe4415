package com.tm.mms.TeleMessageClientApp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

/**
 * The app's side of voice calls. This build has no calling engine (the flavor allows no native
 * calls): call records that arrive as messages are shown as labels, and no contacts list is ever
 * a dialer's.
 */
public class WebRtcHelper {
    private static String sServerUrl;

    /** Whether the contacts being listed are for placing a call. */
    public static boolean isDialerQuery() {
        return false;
    }

    /** With no calling engine, a call goes to the device's dialer with the number. */
    public static void startColling(Activity activity, String number) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /** The engine asks for no permissions of its own, so no answer is waited for. */
    public static void onWebRtcRequestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    /** The call server's address, next to the REST base. */
    public static void updateServerKamaellioUrl(Context context) {
        sServerUrl = Definitions.getBase() + "/call";
    }

    /**
     * A call record shows as a label (its text and time) in place of the bubble; any other message
     * shows no label.
     */
    public static void updateWebRtcChatListItem(Activity activity, MessageItem msgItem, MessageItem boundItem,
                                                LinearLayout webRtcLabel, RelativeLayout innerMainLayout, String timeText) {
        if (webRtcLabel == null) {
            return;
        }
        if (!msgItem.isWebRtcLabel()) {
            webRtcLabel.setVisibility(View.GONE);
            return;
        }
        webRtcLabel.setVisibility(View.VISIBLE);
        if (innerMainLayout != null) {
            innerMainLayout.setVisibility(View.GONE);
        }
        TextView duration = webRtcLabel.findViewById(R.id.call_duration);
        if (duration != null) {
            duration.setText(msgItem.getmBody() + " " + timeText);
        }
    }
}
