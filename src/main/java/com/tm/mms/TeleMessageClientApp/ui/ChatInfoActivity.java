/*
 * Shows the details of one conversation partner and edits that conversation's stored settings.
 * onCreate reads the phone number and thread id from the launching intent, looks up the views,
 * fills the contact header with its call, message and add-contact actions, and sets up the
 * toolbar. Each onResume calls updateView. It reloads the contact, gathers the contact's other
 * numbers and email addresses into a list that ChatInfoRecyclerAdapter shows, and binds the mute,
 * lock, block, ringtone, apply and reset controls to ThreadsStorage. The activity is registered
 * with EventBus only between onResume and onPause.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.FlavorConfig;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class represents the chat info activity.
 */
public class ChatInfoActivity extends ActivityBase {

    /**
     * Intent extra key for the phone number whose details are shown; ChatInfoRecyclerAdapter uses
     * it to reopen this screen for another number.
     */
    public static final String PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY = "PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY";
    protected Switch lockChatToggleButton;
    protected Switch muteChatToggleButton;
    protected Switch blockChatToggleButton;
    protected ImageView blockImage;
    protected TextView nameTextView;
    protected TextView initialsTextView;
    protected ImageView avatarImageView;
    protected TextView contactNumber;
    protected TextView contactType;
    protected TextView otherPhoneNumberTextView;
    /**
     * Intent extra key for the thread id. When the extra is absent, onCreate falls back to 0,
     * which is what happens when ChatInfoRecyclerAdapter opens this screen.
     */
    public static final String THREAD_ID_CHAT_INFO_ACTIVITY_KEY = "thread_id";
    private long mThreadId;
    private String mPhoneNumber;
    protected View customRingtoneChatButtonLayout;
    protected Button applySettingsButton;
    protected Button resetSettingsButton;
    protected Button addToContactsButton;
    protected RecyclerView recyclerView;
    /**
     * Other numbers and email addresses of the same contact, rebuilt on every updateView. Phone
     * numbers are kept ahead of email addresses, and the adapter shows this same list object.
     */
    private ArrayList<String> mListOfContactPhoneNumbers;
    private ChatInfoRecyclerAdapter recyclerAdapter;
    private CoordinatorLayout parentLayout;
    protected ImageView messageImageView;
    protected ImageView callImageView;
    protected ImageView videoCallImageView;
    protected ImageView sendEmailImageView;
    protected TextView custom_ringtone_message_text_view;
    private static final String TAG = "ChatInfoActivity";
    protected String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are read before initViews because the block switch label built there already
        // needs mPhoneNumber.
        mPhoneNumber = getIntent().getStringExtra(PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY);
        mThreadId = getIntent().getLongExtra(THREAD_ID_CHAT_INFO_ACTIVITY_KEY, 0);
        setContentView(R.layout.chat_info);
        // initViews must run before onCreateContactInfo, which writes into the views it looks up.
        // The settings controls are filled later, in onResume.
        initViews();
        onCreateContactInfo();
        setupToolbar();
    }

    private void initViews() {
        parentLayout = (CoordinatorLayout)findViewById(R.id.parentLayout);
        addToContactsButton = (Button) findViewById(R.id.addToContactsButton_AttachedContactsDetails);
        nameTextView = (TextView)findViewById(R.id.nameTextViewAttachedContactDetailsActivityBase);
        initialsTextView = (TextView)findViewById(R.id.senderInitialsTextViewAttachedContactDetailsActivityBase);
        avatarImageView = (ImageView)findViewById(R.id.avatarImageViewAttachedContactDetailsActivityBase);
        contactNumber = (TextView)findViewById(R.id.contact_number_text_view_item_attached_contact_details_activity);
        contactType = (TextView)findViewById(R.id.contact_type_text_view_item_attached_contact_details_activity);
        messageImageView = (ImageView) findViewById(R.id.message_image_view_item_attached_contact_details_activity);
        callImageView = (ImageView) findViewById(R.id.call_image_view_item_attached_contact_details_activity);
        videoCallImageView = (ImageView) findViewById(R.id.video_call_image_view_item_attached_contact_details_activity);
        sendEmailImageView = (ImageView) findViewById(R.id.send_email_image_view_item_attached_contact_details_activity);
        lockChatToggleButton = (Switch) findViewById(R.id.lock_chat_toggle_button);
        muteChatToggleButton = (Switch) findViewById(R.id.mute_chat_toggle_button);
        blockChatToggleButton = (Switch) findViewById(R.id.blocknumber_toggle_button);
        // With the mobile flag set, the block label gets the number wrapped in parentheses;
        // otherwise the format argument is an empty string.
        blockChatToggleButton.setText(getString(R.string.block_number, CommonUtils.getMobileFlag(this) ? "(" + mPhoneNumber + ")" : ""));
        blockImage = (ImageView) findViewById(R.id.block_image);
        customRingtoneChatButtonLayout = findViewById(R.id.custom_ringtone_chat_button_layout);
        custom_ringtone_message_text_view = (TextView) findViewById(R.id.custom_ringtone_message_text_view);
        applySettingsButton = (Button) findViewById(R.id.applySettingsButtonChatInfoActivity);
        resetSettingsButton = (Button) findViewById(R.id.resetSettingsButtonChatInfoActivity);
        otherPhoneNumberTextView = (TextView) findViewById(R.id.otherPhoneNumberTextViewChatInfoActivity);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewAttachedChatInfoActivity);

        // Without the mobile flag the other-numbers list and its header stay hidden. updateView
        // applies the same rule again each time it runs.
        if(!CommonUtils.getMobileFlag(this)) {
            otherPhoneNumberTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // This layout manager refuses vertical scrolling, so the list never scrolls on its
            // own.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                    layoutManager.getOrientation()));
        }
    }

    /**
     * Clears the switch listeners so that the setChecked calls in updateView only show stored
     * state and do not write it back through ThreadsStorage. updateView attaches fresh listeners
     * afterwards.
     */
    private void unbind() {
        muteChatToggleButton.setOnCheckedChangeListener(null);
        lockChatToggleButton.setOnCheckedChangeListener(null);
        blockChatToggleButton.setOnCheckedChangeListener(null);
    }

    /**
     * Rebuilds everything that depends on stored data. It fills mListOfContactPhoneNumbers from
     * the device contacts when the contact reports existsInDatabase, and otherwise from the app's
     * contact table, then reads the thread's settings and rebinds each control. It runs on each
     * onResume and again after a reset, so every step must tolerate being repeated on the same
     * views.
     */
    private void updateView() {
        unbind();
        Contact contact = Contact.get(mPhoneNumber, true);
        mListOfContactPhoneNumbers = new ArrayList<>();
        if(contact.existsInDatabase()) {
            initDbContact(contact);
        } else {
            initContact(contact);
        }

        // The settings record is looked up by both thread id and phone number and may be null when
        // nothing is stored.
        final ThreadObj threadObj = ThreadsStorage.getInstance(ChatInfoActivity.this).getObj(mThreadId, mPhoneNumber);
        // Apply is offered only for a non-group contact that exists in the database and has at
        // least one other number to copy settings to; the list was filled just above.
        applySettingsButton.setVisibility(contact.getContactType() != Contact.ContactType.GROUP_CONTACT && contact.existsInDatabase() && mListOfContactPhoneNumbers.size() > 0 ? View.VISIBLE : View.GONE);
        videoCallImageView.setVisibility(View.GONE);
        sendEmailImageView.setVisibility(View.GONE);

        // A missing record counts as all switches off; only the value 1 turns a switch on.
        boolean muteChecked = threadObj != null && threadObj.getMute() == 1;
        boolean lockChecked = threadObj != null && threadObj.getLocked() == 1;
        boolean blockChecked = threadObj != null && threadObj.getBlock() == 1;

        lockChatToggleButton.setChecked(lockChecked);
        muteChatToggleButton.setChecked(muteChecked);
        blockChatToggleButton.setChecked(blockChecked);

        blockImage.setVisibility(blockChecked ? View.VISIBLE : View.GONE);

        final Map<String, String> soundNotificationItemsMap = CommonUtils.getNotificationSoundsMap(this);

        // The label is the map key whose value equals the stored sound. With no record, the
        // default-sound string is shown instead.
        custom_ringtone_message_text_view.setText(threadObj != null ? CommonUtils.getKeyByValue(soundNotificationItemsMap, threadObj.getSound()) : getString(R.string.default_notification_sound_chat_info_activity));

        //attach a listener to check for changes in state
        muteChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling writes the new mute state at once, keyed by both thread id and phone
                // number.
                ThreadsStorage.getInstance(getApplicationContext()).updateMuteThread(getApplicationContext(), mThreadId, 0, mPhoneNumber, isChecked);
            }
        });

        blockChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ThreadsStorage.getInstance(getApplicationContext()).updateBlockNumber(getApplicationContext(), mThreadId, mPhoneNumber, isChecked);
                // The block badge follows the switch right away, matching what updateView shows
                // after a reload.
                blockImage.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        lockChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                ThreadsStorage.getInstance(getApplicationContext()).updateLockThread(getApplicationContext(), mThreadId, 0, isChecked, mPhoneNumber);
            }
        });

        // A one-element array gives the ringtone dialog a slot it can fill, since a local captured
        // by the listener must be final. All clicks bound in this pass share it.
        final Ringtone[] ringtoneHolder = new Ringtone[1];

        customRingtoneChatButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // threadObj here is the record read when updateView ran, not one re-read at click
                // time.
                CommonUtils.showRingtoneAlertDialog(ChatInfoActivity.this, threadObj, soundNotificationItemsMap, ringtoneHolder, custom_ringtone_message_text_view, mThreadId, mPhoneNumber);
            }
        });

        // A new adapter is built on each pass because the list is a new object each time. The
        // adapter keeps a reference to the list rather than a copy.
        recyclerAdapter = new ChatInfoRecyclerAdapter(ChatInfoActivity.this, mListOfContactPhoneNumbers);
        recyclerView.setAdapter(recyclerAdapter);

        // With no other numbers, both the list and its header are hidden; otherwise they follow
        // the mobile flag.
        if(mListOfContactPhoneNumbers.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            otherPhoneNumberTextView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(CommonUtils.getMobileFlag(this) ? View.VISIBLE : View.GONE);
            otherPhoneNumberTextView.setVisibility(!CommonUtils.getMobileFlag(this) ? View.GONE : View.VISIBLE);
        }

        applySettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is read again at click time, so any switch changes made since the
                // last updateView are the ones copied.
                ThreadObj threadObj1 = ThreadsStorage.getInstance(ChatInfoActivity.this).getObj(mThreadId, mPhoneNumber);

                // For each other number: if this thread has no record, that number's settings
                // stored under thread id 0 are removed. Otherwise this thread's settings are
                // copied onto it via updateNumberByThreadObj.
                for(final String phone : mListOfContactPhoneNumbers) {
                    if(threadObj1 == null){
                        ThreadsStorage.getInstance(getApplicationContext()).removeFromDb(ChatInfoActivity.this, phone, 0);
                    } else {
                        ThreadsStorage.getInstance(getApplicationContext()).updateNumberByThreadObj(getApplicationContext(), threadObj1, phone);
                    }
                }

                CommonUtils.showSnackBarWithoutAction(parentLayout, getString(R.string.settings_was_applied_chat_info_activity));
            }
        });

        resetSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset deletes this thread's record and each other number's record under thread
                // id 0. It then calls updateView, so the switches and the sound label show their
                // defaults.
                ThreadsStorage.getInstance(getApplicationContext()).removeFromDb(ChatInfoActivity.this, mPhoneNumber, mThreadId);

                for(final String phone : mListOfContactPhoneNumbers) {
                    ThreadsStorage.getInstance(getApplicationContext()).removeFromDb(ChatInfoActivity.this, phone, 0);
                }

                updateView();
                CommonUtils.showSnackBarWithoutAction(parentLayout, getString(R.string.settings_was_reset_chat_info_activity));
            }
        });
    }

    /**
     * Fills the header once per creation: name, avatar or initials, number and device type. It
     * also sets up the add-contact, call and message actions, each shown only when its conditions
     * hold.
     */
    private void onCreateContactInfo() {

        final Contact contact = Contact.get(mPhoneNumber, true);

        //Check to see if the contact exists in the database
        addToContactsButton.setVisibility(contact.existsInDatabase() ? View.GONE : View.VISIBLE);
        nameTextView.setText(contact.getName());
        CommonUtils.setLettersAndImage(this, contact.existsInDatabase(), contact.getParticipantPersonId(), contact.getName(), contact.getNumber(),initialsTextView, avatarImageView);
        contactNumber.setText(CommonUtils.supportHebNumberWithPlus(contact.getNumber()));
        // The number text itself is shown only with the mobile flag.
        contactNumber.setVisibility(CommonUtils.getMobileFlag(this) ? View.VISIBLE : View.GONE);

        contactType.setText(contact.getDeviceType());

        // Native calling is allowed either by the voice-call flag together with a TM number or an
        // enterprise number, or by the flavor configuration alone.
        boolean allowNativeCall = (CommonUtils.getVoiceCallFlag(this) && (CommonUtils.isTmNumber(this, mPhoneNumber) || CommonUtils.hasEnterpriseNumber(this))) || FlavorConfig.instance().allowNativeCall();

        // The call icon also requires a non-email device type, a phone-number address, and either
        // an enterprise number or the mobile flag. The call is started through WebRtcHelper.
        if(allowNativeCall && !contact.isEmailDeviceType() && CommonUtils.isPhoneNumer(mPhoneNumber) && (CommonUtils.hasEnterpriseNumber(this) || CommonUtils.getMobileFlag(this))) {

            callImageView.setVisibility(View.VISIBLE);
            callImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    WebRtcHelper.startColling(ChatInfoActivity.this, mPhoneNumber);
                }
            });
        } else {
            callImageView.setVisibility(View.GONE);
        }

        // Messaging is offered when sending is allowed and at least one of these holds: the
        // contact has IP capability, there is an enterprise number, or the app is the default SMS
        // app.
        if(FlavorConfig.instance().isAllowSending() && ((ContactCapability.getContactCapabilityAndUpdateIfNeeded(getBaseContext(), contact.getNumber()) != null && ContactCapability.getContactCapabilityAndUpdateIfNeeded(getBaseContext(), contact.getNumber()).hasIpCapability()) || CommonUtils.hasEnterpriseNumber(getBaseContext()) || CommonUtils.isAppDefaultSms(getBaseContext()))) {

            messageImageView.setVisibility(View.VISIBLE);
        } else {
            messageImageView.setVisibility(View.GONE);
        }

        // A non-phone address hides the message icon whatever the check above decided, and the
        // click handler is attached only for phone numbers.
        if(!CommonUtils.isPhoneNumer(mPhoneNumber)) {
            messageImageView.setVisibility(View.GONE);
        } else {
            messageImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMessaging();
                }
            });
        }

        addToContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewContactButton();
            }
        });

        // When neither the message icon nor the call icon is visible, the whole row that wraps
        // them is hidden.
        if(messageImageView.getVisibility() == View.GONE && callImageView.getVisibility() == View.GONE) {
            findViewById(R.id.contact_wrap).setVisibility(View.GONE);
        }
    }

    /**
     * mToolbar is inherited from ActivityBase. The title and up arrow are set only if the support
     * action bar exists.
     */
    private void setupToolbar() {
        title = getString(R.string.label_chat_info_activity);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back, and super still runs for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands every permission result this activity receives to WebRtcHelper, the helper the
        // call icon uses.
        WebRtcHelper.onWebRtcRequestPermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Opens messaging to the number as resolved by Contact, not to the raw intent extra.
     */
    private void startMessaging() {

        final Contact contact = Contact.get(mPhoneNumber, true);

        CommonUtils.startMessaging(this, contact.getNumber());
    }

    /**
     * Opens the system insert-contact screen. The number and its type are prefilled unless the
     * contact is a server mobile contact and the mobile flag is off; in that case an empty form
     * opens.
     */
    private void addNewContactButton() {

        final Contact contact = Contact.get(mPhoneNumber, true);

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        if(contact.getContactType() != Contact.ContactType.SERVER_MOBILE_CONTACT || CommonUtils.getMobileFlag(this)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, mPhoneNumber);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, contact.getDeviceType());
        }

        startActivity(intent);
    }

    /**
     * Queries phone and email data rows whose display name matches aContact's name, sorted by
     * phone type. Duplicates (by PhoneNumberUtils.compare) and the contact's own number are
     * skipped. Phone numbers are inserted at the front and email addresses appended, so phones
     * come first and in reverse cursor order: rows phone A, phone B, email e give [B, A, e].
     */
    private void initDbContact(Contact aContact) {
        mListOfContactPhoneNumbers.clear();

        Uri uri = ContactsContract.Data.CONTENT_URI;
        
        // Mimetypes and the name are bound as arguments. The name's wildcards are escaped, so the
        // whole name must match.
        String selection = "( " + 
                ContactsContract.Data.MIMETYPE + "=? OR " + 
                ContactsContract.Data.MIMETYPE + "=?) AND ("
                + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? ESCAPE '\\')";

        // The backslash is escaped first so that the backslashes added for % and _ are not
        // doubled; a name like a_b% becomes a\_b\%.
        String selectionArgs[] = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                aContact.getName().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")};
        String sort = ContactsContract.CommonDataKinds.Phone.TYPE;
        // A null cursor leaves the list empty.
        Cursor contactsCursor = SqliteWrapper.query(this, getContentResolver(), uri, null, selection, selectionArgs, sort);

        if(contactsCursor != null) {
            if(contactsCursor.moveToNext()) {
                do {
                    Log.d(TAG, "cursor.getCount()" + contactsCursor.getCount());
                    // Phone.NUMBER and Email.ADDRESS both map to DATA1, so on email rows this
                    // reads the address, which isValidEmail then detects.
                    String phone = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    int type = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    boolean isEmail = CommonUtils.isValidEmail(phone);

                    boolean isUniqueNumber = true;

                    // Each new value is checked against the values already collected;
                    // PhoneNumberUtils.compare ignores formatting differences.
                    for(String uniqueNumber : mListOfContactPhoneNumbers) {
                        if(PhoneNumberUtils.compare(uniqueNumber, phone)) {
                            isUniqueNumber = false;

                            break;
                        }
                    }

                    // Spaces and dashes are stripped before the value is stored or compared with
                    // the contact's own number.
                    phone = phone.replace(" ","").replace("-","");

                    if(isUniqueNumber && !PhoneNumberUtils.compare(aContact.getNumber(), phone)) {
                        if(isEmail) {
                            mListOfContactPhoneNumbers.add(phone);
                        } else {
                            mListOfContactPhoneNumbers.add(0, phone);
                        }
                    }
                } while (contactsCursor.moveToNext());
            }

            contactsCursor.close();
        }
    }

    /**
     * Reads the other addresses from the app's contact provider: rows of contact_type 1 whose
     * local_raw_id equals the server id or its negation, so server id 42 matches both 42 and -42.
     * Mobile numbers go to the front, and rows without one contribute their email at the end.
     */
    private void initContact(Contact aContact) {

        mListOfContactPhoneNumbers.clear();
        Uri uri = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;
        String selection = "( contact_type=1 ) AND (" +
                "local_raw_id = " + aContact.getServerId() + " OR " +
                "local_raw_id = " + (aContact.getServerId() * -1L) + ")";

        String sort = "contact_type DESC ,local_raw_id";

        Cursor contactsCursor = SqliteWrapper.query(this, getContentResolver(), uri, null, selection, null, sort);

        // A null or empty cursor leaves the list empty; the cursor is only closed.
        if(contactsCursor != null && contactsCursor.getCount() > 0) {

            // Advance to the first server contact row, if any
            boolean foundServerContact;
            // Advances to the first row with contact_type 1. The selection already limits rows to
            // that type, so normally the first row qualifies. If the cursor runs past the end,
            // foundServerContact is false.
            do {
                foundServerContact = contactsCursor.moveToNext() && !contactsCursor.isAfterLast();
                if(!foundServerContact) {
                    break;
                }
            } while (contactsCursor.getInt(contactsCursor.getColumnIndex("contact_type")) != 1);

            // With no qualifying row, the cursor is rewound to the first row. The loop below then
            // reads only that single row, because foundServerContact ends it after one pass.
            if(contactsCursor.isAfterLast()) {

                contactsCursor.moveToFirst();
            }

            do {
                String numberToAdd = contactsCursor.getString(contactsCursor.getColumnIndex("mobile"));

                // A row without a mobile number contributes its email, appended to the end; mobile
                // numbers are inserted at the front.
                if(TextUtils.isEmpty(numberToAdd)) {

                    numberToAdd = contactsCursor.getString(contactsCursor.getColumnIndex("email"));

                    mListOfContactPhoneNumbers.add(numberToAdd);
                } else {

                    mListOfContactPhoneNumbers.add(0, numberToAdd);
                }

            } while (foundServerContact && contactsCursor.moveToNext() && !contactsCursor.isAfterLast());

            contactsCursor.close();
        } else if(contactsCursor != null) {
            contactsCursor.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings and numbers are reloaded each time the screen comes to the foreground. The
        // EventBus registration is paired with the unregister in onPause, so events arrive only
        // while the activity is resumed.
        updateView();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getBackgroundId() {
        return R.color.bacground_activity_color;
    }

    /**
     * Runs on the main thread for each SnackBarEvent posted while the activity is resumed, and
     * shows the permission snackbar in parentLayout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SnackBarEvent event) {
        CommonUtils.showSnackBarPermission(this, parentLayout);
    }
}
