/*
 * A compose screen that, after the parent handles a click, closes itself 2000 ms later through a
 * Handler on the calling thread's looper.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Handler;
import android.view.View;

public class ShareComposeMessageActivity extends ComposeMessageActivity {
    @Override
    public void onClick(View view) {
        super.onClick(view);
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        handler.postDelayed(r, 2000);
    }
}
