package com.tm.mms.TeleMessageClientApp.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: the main screen.
 */
public class MainActivity extends AppCompatActivity {
}
