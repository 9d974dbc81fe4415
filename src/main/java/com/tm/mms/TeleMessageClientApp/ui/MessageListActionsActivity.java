package com.tm.mms.TeleMessageClientApp.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen that lists messages and acts on the ones selected.
 */
public class MessageListActionsActivity extends AppCompatActivity {
}
