package com.tm.mms.TeleMessageClientApp.ui.contacts;

/**
 * A contact's details, opened with extras num, isDbContact and serverContactId.
 */
public class ContactDetailsActivity extends BaseContactDetailsActivity {
}
