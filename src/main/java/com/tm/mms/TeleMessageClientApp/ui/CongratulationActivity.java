package com.tm.mms.TeleMessageClientApp.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * The screen shown once after the first sign-in.
 */
public class CongratulationActivity extends AppCompatActivity {
}
