package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.support.v7.app.AppCompatActivity;

/**
 * A contact's details, opened with extras num, isDbContact and serverContactId.
 */
public class ContactDetailsActivity extends AppCompatActivity {
}
