/*
 * Shows a contact's details screen with the name, the avatar, a list of the contact's phone
 * numbers and e-mail addresses, a chat-lock switch, and menu actions to create or edit the contact
 * in the system contacts app or to send an invite. onCreate applies the theme and finds the views,
 * then loadFromIntent reads the "num" and optional "id" extras. It then picks one filler to fill
 * three parallel lists of addresses, types and labels, drawing on device contacts through the
 * merge manager, a ContactsContract query, the app's own contacts provider, or the single number
 * of a group or anonymous contact. Each filler adds to all three lists at the same position,
 * because the list adapter and the invite dialog read them by index. Background event 7 reloads
 * the screen and refreshes the menu, and the lock switch reads and writes the thread lock state
 * through ThreadsStorage.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.contacts.MergeContactManager;
import com.tm.mms.TeleMessageClientApp.contacts.MergeContactObject;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.SnackBarEvent;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for one contact's details. The protected members (mainLayout, showInvite,
 * addNewContactButton, editContact) are the points a subclass can reuse or override.
 */
public class BaseContactDetailsActivity extends ActivityBase {

    /**
     * Tags each row as an e-mail address or a phone number. getTypeInt exposes the int given to
     * each constant.
     */
    public enum PhoneType {

        EMAIL_ADDRESS(0x0), PHONE_NUMBER(0x2);

        private int mType;

        PhoneType(int aType) {

            mType = aType;
        }

        public int getTypeInt() {

            return mType;
        }
    }

    /**
     * Used only for the debug log of the contact query's row count.
     */
    private static final String TAG = "ContactDetailActivity";

    /**
     * Root layout, kept protected so a subclass can reach it after initResource has run.
     */
    protected RelativeLayout mainLayout;
    private TextView mContactNameTextView;
    private TextView mContactInitialsTextView;
    private ImageView mContactAvatarImageView;
    private TextView mContactUsesTeleMessageTextView;

    private Switch lockChatToggleButton;

    private ListView mContactInfoListView;

    private LayoutInflater mLayoutInflater;

    /**
     * Row i of the screen is described by entry i of these three lists: the address, its PhoneType
     * and its display label. Phones are inserted at index 0 and e-mails are appended, so phones
     * come first, in reverse order of discovery. For example, finding phone A, e-mail E and then
     * phone B gives [B, A, E].
     */
    private ArrayList<String> mListOfContactPhoneNumbers;
    private ArrayList<PhoneType> mListOfContactPhoneTypes;
    private ArrayList<String> mListOfContactPhoneTypesNames;

    /**
     * Value of the "num" extra. It is used by the lock switch, by the fallback row, by the
     * create-contact intent and by the group or anonymous filler through Contact.get.
     */
    private String mContactNumber;
    /**
     * Decides whether the menu offers "edit" or "create". It is cleared when initDbContact fails,
     * so a failed lookup falls back to the create action.
     */
    private boolean mIsDbContact = false;
    /**
     * Set once any listed address belongs to an app user, since every filler ORs into it. When
     * true, showInvite hides the invite item.
     */
    private boolean mIsTMContact = false;
    /**
     * Holds the "id" extra, or -1 when that extra was never given. A value above 0 selects the
     * merge-manager path in initDbContact, and initContact uses it as the server id when the
     * Contact has none.
     */
    private long mId = -1;
    /**
     * System contact id passed to editContact. It stays -1 until a filler sets it.
     */
    private long mContactId = -1;

    private Contact mContact;

    @Override
    protected void onCreate( Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView so the inflated views pick up its
        // attributes. The style name is built from the skin preference and the app type; for
        // example, skin "A" and type "B" give "AndroidTheme.A.B".
        String theme = PrefManager.getSkinPref(
                getApplicationContext());
        String type =  CommonUtils.getAppType(getBaseContext());
        setTheme(getResources().getIdentifier("AndroidTheme." + theme + "."+type, "style", getPackageName()));

        setContentView(R.layout.contact_info);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(mToolbar);

        // Must run before any code that touches views. It also sets mLayoutInflater, which the
        // next line uses.
        initResource();

        RelativeLayout headerView = (RelativeLayout) mLayoutInflater.inflate(R.layout.header_contact_info_list, null);

        // A failure while setting up the action bar is only printed, so the screen still opens.
        try {
            handleActionBar();
        } catch ( Exception e) {
            e.printStackTrace();
        }

        // The header is added before loadFromIntent sets the adapter, because older ListView
        // versions reject headers added after setAdapter.
        if (getIntent() != null) {
            mContactInfoListView.addHeaderView(headerView);
            loadFromIntent(true);
        } else {
            finish();
        }
        // Reads the lock state only after loadFromIntent has set mContactNumber. The listener is
        // attached afterwards, so this initial setChecked does not write the state back to
        // storage.
        setIsChatLocked();
        setLockChatListener();
    }

    @Override protected void onResume() {
        super.onResume();
        // Registration is tied to the resume/pause pair, so events reach onMessageEvent only while
        // the screen is in the foreground, and register is never called twice without an
        // unregister in between.
        EventBus.getDefault().register(this);
    }

    @Override protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * When the user toggles the switch, the conversation for this one number is looked up, and the
     * new state is stored with its server thread id, local thread id and first recipient number.
     */
    private void setLockChatListener() {
        lockChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<String> contacts = new ArrayList<String>();
                contacts.add(mContactNumber);

                ContactList contactList = ContactList.getByNumbers(contacts, true);
                Conversation conversation = com.tm.mms.TeleMessageClientApp.data.Conversation.get(
                        BaseContactDetailsActivity.this, contactList, true, true);

                ThreadsStorage.getInstance(
                        getApplicationContext()).updateLockThread(getApplicationContext(), conversation.getThreadId(),
                        conversation.getLocalThreadId(), isChecked, conversation.getRecipients().get(0).getNumber());
            }
        });
    }

    /** The lock switch shows whether this number's chat is locked. */
    private void setIsChatLocked() {
        lockChatToggleButton.setChecked(ThreadsStorage.getInstance(getApplicationContext()).checkLockStateThread(0, mContactNumber));
    }

    /**
     * Rebuilds every row and flag from the intent. On the first load (isOnCreate true), database
     * membership comes from the "isDbContact" extra and the fillers set the name. On a reload,
     * membership is recomputed from Contact.existsInDatabase and the name view is refreshed right
     * away. The steps run in order: fill, fallback row, e-mail filter, then adapter.
     */
    private void loadFromIntent( boolean isOnCreate) {

        // New lists are created on each load, so the adapter built at the end receives new objects
        // rather than ones an earlier adapter still holds.
        mListOfContactPhoneNumbers = new ArrayList<>();
        mListOfContactPhoneTypes = new ArrayList<>();
        mListOfContactPhoneTypesNames = new ArrayList<>();
        mContactNumber = getIntent().getStringExtra("num");
        // If the "id" extra is absent, mId keeps its previous value, which is -1 on the first
        // load.
        if(getIntent().getExtras().containsKey("id")){
            mId = getIntent().getLongExtra("id", 0);
        }
        mContact = Contact.get(mContactNumber, false);
        Contact.updateContactAvatar(mContact);
        if (isOnCreate) {
            mIsDbContact = getIntent().getBooleanExtra("isDbContact", false);
        } else {
            mIsDbContact = mContact.existsInDatabase();
            mContactNameTextView.setText(mContact.getName());
        }
        // Stays true on the group, anonymous and plain-contact paths. Only initDbContact can
        // return false, and in that case the membership flag is cleared and initContact runs as
        // the fallback.
        boolean isInitSuccess = true;
        if (mIsDbContact) {
            isInitSuccess = initDbContact();
            if (!isInitSuccess) {
                mIsDbContact = false;
            }
        } else if (mContact.getContactType() == Contact.ContactType.ANONYMOUS_CONTACT) {
            initGroupAnymousContact();
        } else if (mContact.getContactType() == Contact.ContactType.GROUP_CONTACT) {
            initGroupAnymousContact();
        } else {
            initContact();
        }
        if (!isInitSuccess) {
            initContact();
        }
        if (mListOfContactPhoneNumbers.isEmpty()) {
            mListOfContactPhoneTypesNames.add(Telephony.Mms.isEmailAddress(mContactNumber) ? getString(
                    R.string.email_base_contact_details_activity) : getString(
                    R.string.mobile_base_contact_details_activity));
            mListOfContactPhoneNumbers.add(mContactNumber);
            mListOfContactPhoneTypes.add(Telephony.Mms.isEmailAddress(mContactNumber)
                    ? PhoneType.EMAIL_ADDRESS
                    : PhoneType.PHONE_NUMBER);
        }

        // When the e-mail flag is off, rows are dropped by comparing their label with the e-mail
        // label string. Both iterators advance together, so each removal drops the same index from
        // the labels and the numbers.
        if (!CommonUtils.getEmailFlag(this)) {
            Iterator<String> iterator = mListOfContactPhoneTypesNames.iterator();
            Iterator<String> iteratorNumber = mListOfContactPhoneNumbers.iterator();
            while (iterator.hasNext()) {
                String type = iterator.next();
                iteratorNumber.next();
                if (type.equalsIgnoreCase(getString(R.string.email_base_contact_details_activity))) {
                    iterator.remove();
                    iteratorNumber.remove();
                }
            }
        }

        // A new adapter is set only when rows remain. If every row was an e-mail that got filtered
        // out, any adapter from an earlier load stays in place.
        if (!mListOfContactPhoneNumbers.isEmpty()) {
            PhoneListAdapter adapter =
                    new PhoneListAdapter(this, mListOfContactPhoneNumbers, mListOfContactPhoneTypesNames, mContact.getContactType());
            mContactInfoListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // Visibility is only turned on here, never off, so the label stays visible after a reload
        // that clears the flag.
        if (mIsTMContact) {
            mContactUsesTeleMessageTextView.setVisibility(View.VISIBLE);
            if ( CommonUtils.isRTL()) {
                mContactUsesTeleMessageTextView.setGravity(Gravity.RIGHT);
            }
        }
    }

    /**
     * Fills the rows for a contact stored on the device. With mId above 0 the rows come from
     * MergeContactManager.searchById, and the method returns false when that search finds nothing.
     * Otherwise it queries ContactsContract.Data rows by the contact's display name and returns
     * true even when the cursor is null or empty.
     */
    private boolean initDbContact() {
        boolean handled = false;
        // clear all list
        mListOfContactPhoneTypesNames.clear();
        mListOfContactPhoneTypes.clear();
        mListOfContactPhoneNumbers.clear();

        if (mLayoutInflater == null)
            mLayoutInflater = getLayoutInflater();

        mIsTMContact = false;

        if (mId > 0) {
            List<MergeContactObject> mergeContactObjectList =
                    MergeContactManager.getInstance().searchById(BaseContactDetailsActivity.this, mId, true);
            if (mergeContactObjectList.size() > 0) {
                fillContact(mergeContactObjectList);
                // The first merged entry supplies the system contact id, the shown name and the
                // avatar inputs, including its first data value.
                MergeContactObject mergeFirstObjectSortedByFullName = mergeContactObjectList.get(0);
                mContactId = mergeFirstObjectSortedByFullName.getLocalId();
                mContactNameTextView.setText(mergeFirstObjectSortedByFullName.getFirst());

                CommonUtils.setLettersAndImage(BaseContactDetailsActivity.this, true,
                        mergeFirstObjectSortedByFullName.getLocalId(), mergeFirstObjectSortedByFullName.getFirst(),
                        (String) mergeFirstObjectSortedByFullName.getData().get(0), mContactInitialsTextView, mContactAvatarImageView);
                // The first entry marked as a duplicate supplies a server id. Its rows from the
                // app's provider are merged in, and numbers already listed are skipped.
                long serverId = 0;
                for (MergeContactObject mergeContactObj : mergeContactObjectList) {
                    if (mergeContactObj.isDuplicate()) {
                        serverId = mergeContactObj.getServerId();
                        break;
                    }
                }
                if (serverId > 0) {
                    fillServerContactDup(serverId);
                }
                handled = true;
            }
        } else {
            mContactNameTextView.setText(mContact.getName());

            CommonUtils.setLettersAndImage(BaseContactDetailsActivity.this, true,
                    mContact.getParticipantPersonId(), mContact.getName(), mContact.getNumber(), mContactInitialsTextView, mContactAvatarImageView);

            // Set Phone Numbers guery
            Uri uri = ContactsContract.Data.CONTENT_URI;
            // Selects phone and e-mail data rows whose display name matches the contact's name.
            // escapeSql doubles any single quotes so the name can sit inside the quoted literal.
            // The rows are ordered by DATA2, the type column.
            String selectionClause =
                    "( " + ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?)" + " AND (" +
                            ContactsContract.Data.DISPLAY_NAME + " LIKE '" + StringEscapeUtils.escapeSql(mContact.getName()) + "')";
            String[] selectionArgs = { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
            Cursor cursorPhones = SqliteWrapper.query(BaseContactDetailsActivity.this, this.getContentResolver(), uri, null,
                    selectionClause, selectionArgs, ContactsContract.Data.DATA2);

            // If the cursor is null, the lists stay empty and handled is still true, so
            // loadFromIntent's fallback shows mContactNumber.
            if (cursorPhones != null) {
                // moveToNext followed by do/while handles every row, including the first; the else
                // branch runs only when the query matched nothing.
                if (cursorPhones.moveToNext()) {
                    do {
                        Log.d(TAG, "cursor.getCount()" + cursorPhones.getCount());
                        // Overwritten on each row, so when several contacts share the display
                        // name, the CONTACT_ID of the last row is the one editContact opens.
                        mContactId = cursorPhones.getLong(cursorPhones.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                        String phone = cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.Data.DATA1));

                        // The OR keeps the flag set once any number is found in TmContacts.
                        mIsTMContact |= TmContacts.getInstance(BaseContactDetailsActivity.this).contains(phone);

                        cursorPhones.getInt(cursorPhones.getColumnIndex(ContactsContract.Data.DATA2));

                        boolean isEmailAddress = CommonUtils.isValidEmail(phone);

                        boolean insert = true;
                        for (String numberValue : mListOfContactPhoneNumbers) {
                            // Remove space,dash etc from origina number
                            if (PhoneNumberUtils.compare(numberValue, phone)) {
                                insert = false;
                                break;
                            }
                        }
                        if (insert) {
                            if (isEmailAddress) {
                                mListOfContactPhoneNumbers.add(phone);
                                mListOfContactPhoneTypes.add(PhoneType.EMAIL_ADDRESS);
                                mListOfContactPhoneTypesNames.add(getString(R.string.email_base_contact_details_activity));
                            } else {
                                // Phones go to the front, and their label is taken from the row's
                                // DATA2 type by generatePhoneNumberType.
                                mListOfContactPhoneNumbers.add(0, phone);
                                mListOfContactPhoneTypes.add(0, PhoneType.PHONE_NUMBER);
                                mListOfContactPhoneTypesNames.add(0,
                                        generatePhoneNumberType(
                                                cursorPhones.getInt(cursorPhones.getColumnIndex(ContactsContract.Data.DATA2)), cursorPhones));
                            }
                        }
                    } while (cursorPhones.moveToNext());
                } else {
                    // No data rows matched, so the Contact's own number is shown as a single
                    // mobile row, and its person id is kept for editing.
                    mContactId = mContact.getParticipantPersonId();
                    final String number = mContact.getNumber();
                    mIsTMContact = TmContacts.getInstance(BaseContactDetailsActivity.this).contains(number);
                    mListOfContactPhoneNumbers.add(number);
                    mListOfContactPhoneTypes.add(PhoneType.PHONE_NUMBER);
                    mListOfContactPhoneTypesNames.add(getString(R.string.mobile_base_contact_details_activity));
                }
                cursorPhones.close();
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Adds one address unless an equal phone number is already listed. An e-mail is appended with
     * the e-mail label; a phone is put first with the mobile label.
     */
    private void fillAnymousContact(String number) {
        boolean isEmailAddress = CommonUtils.isValidEmail(number);
        boolean insert = true;
        for (String numberValue : mListOfContactPhoneNumbers) {
            // Remove space,dash etc from origina number
            if (PhoneNumberUtils.compare(numberValue, number)) {
                insert = false;
                break;
            }
        }
        if (insert) {
            if (isEmailAddress) {
                mListOfContactPhoneNumbers.add(number);
                mListOfContactPhoneTypes.add(PhoneType.EMAIL_ADDRESS);
                mListOfContactPhoneTypesNames.add(getString(R.string.email_base_contact_details_activity));
            } else {
                mListOfContactPhoneNumbers.add(0, number);
                mListOfContactPhoneTypes.add(0, PhoneType.PHONE_NUMBER);
                mListOfContactPhoneTypesNames.add(0, getString(R.string.phone_mobile));
            }
        }
    }

    /**
     * Merges rows from the app's own contacts provider for a server id. The clause matches the id
     * or its negative; for example, serverId 42 gives "local_raw_id = 42 OR local_raw_id = -42".
     * Rows are sorted by contact_type descending, then local_raw_id.
     */
    private void fillServerContactDup( long serverId) {
        Uri uri = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;
        String selectionClause =
                "( contact_type=1 ) AND (local_raw_id = " + (serverId) + " OR local_raw_id = " + (-1)
                        * serverId + ")";
        String order = "contact_type DESC ,local_raw_id";
        Cursor cursor = SqliteWrapper.query(BaseContactDetailsActivity.this, this.getContentResolver(), uri, null, selectionClause, null, order);

        // The flag is reset here, so after this call it reflects only the provider rows below and
        // not what fillContact set earlier.
        mIsTMContact = false;

        if (cursor != null && cursor.getCount() > 0) {
            boolean isServerContact = false;
            // Looks for a row with contact_type 1. Because the clause already requires that value,
            // the first row matches and the loop stops there. If no row matched, the cursor is
            // rewound, and the do/while handles only that first row because isServerContact stays
            // false.
            while (cursor.moveToNext() && !cursor.isAfterLast()) {
                if (cursor.getInt(cursor.getColumnIndex("contact_type")) == 1) {
                    isServerContact = true;
                    break;
                }
            }
            if (cursor.isAfterLast())
                cursor.moveToFirst();
            do {
                cursor.getString(cursor.getColumnIndex("display_name"));
                mIsTMContact |= cursor.getInt(cursor.getColumnIndex("contact_has_application")) == 1;
                String phone = cursor.getString(cursor.getColumnIndex("mobile"));
                // An empty mobile value marks the row as an e-mail entry. The address is then read
                // from the "email" column, but only if the row is inserted.
                boolean isEmailAddress = TextUtils.isEmpty(phone);

                boolean insert = true;
                for (String numberValue : mListOfContactPhoneNumbers) {
                    // Remove space,dash etc from origina number
                    if (PhoneNumberUtils.compare(numberValue, phone)) {
                        insert = false;
                        break;
                    }
                }
                if (insert) {
                    if (isEmailAddress) {
                        phone = cursor.getString(cursor.getColumnIndex("email"));
                        mListOfContactPhoneNumbers.add(phone);
                        mListOfContactPhoneTypes.add(PhoneType.EMAIL_ADDRESS);
                        mListOfContactPhoneTypesNames.add(getString(R.string.email_base_contact_details_activity));
                    } else {
                        mListOfContactPhoneNumbers.add(0, phone);
                        mListOfContactPhoneTypes.add(0, PhoneType.PHONE_NUMBER);
                        mListOfContactPhoneTypesNames.add(0, getString(R.string.phone_mobile));
                    }
                }
            } while (isServerContact && cursor.moveToNext() && !cursor.isAfterLast());
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Adds the first data value of each merged entry, skipping phone numbers already listed, and
     * ORs each entry's getIP result into the app-user flag.
     */
    private void fillContact( List<MergeContactObject> mergeContactObjectList) {

        for (MergeContactObject item : mergeContactObjectList) {
            String phone = (String) item.getData().get(0);
            mIsTMContact |= item.getIP();
            boolean isEmailAddress = CommonUtils.isValidEmail(phone);
            boolean insert = true;
            for (String numberValue : mListOfContactPhoneNumbers) {
                // Remove space,dash etc from original number
                if (PhoneNumberUtils.compare(numberValue, phone)) {

                    insert = false;
                    break;
                }
            }
            if (insert) {
                if (isEmailAddress) {
                    mListOfContactPhoneNumbers.add(phone);
                    mListOfContactPhoneTypes.add(PhoneType.EMAIL_ADDRESS);
                    mListOfContactPhoneTypesNames.add(getString(R.string.email_base_contact_details_activity));
                } else {
                    mListOfContactPhoneNumbers.add(0, phone);
                    mListOfContactPhoneTypes.add(0, PhoneType.PHONE_NUMBER);

                    mListOfContactPhoneTypesNames.add(0, getString(R.string.phone_mobile));
                }
            }
        }
    }

    /**
     * Fills the rows for a contact that is not on the device, from the app's contacts provider,
     * and sets the name and avatar. Unlike the other fillers, it adds rows without a duplicate
     * check. The name and avatar use the last row's display name and mobile value; both stay empty
     * strings when no row matches.
     */
    private void initContact() {
        // clear all list
        mListOfContactPhoneTypes.clear();
        mListOfContactPhoneNumbers.clear();
        mListOfContactPhoneTypesNames.clear();
        String displayName = "";
        String number = "";
        if (mLayoutInflater == null)
            mLayoutInflater = getLayoutInflater();
        long serverId = 0;
        // The Contact's own server id wins when it is above 0; otherwise mId is used. For example,
        // on a first load without the "id" extra, mId is -1, giving "local_raw_id = -1 OR
        // local_raw_id = 1".
        if (mContact.getServerId() > 0)
            serverId = mContact.getServerId();
        else
            serverId = mId;

        Uri uri = TMAppContentProvider.TM_CONTACTS_CONTENT_URI;
        String selectionClause =
                "( contact_type=1 ) AND (local_raw_id = " + (serverId) + " OR local_raw_id = " + (-1)
                        * serverId + ")";
        String order = "contact_type DESC ,local_raw_id";
        Cursor cursor = SqliteWrapper.query(BaseContactDetailsActivity.this, this.getContentResolver(), uri, null, selectionClause, null, order);
        mIsTMContact = false;

        if (cursor != null && cursor.getCount() > 0) {
            boolean isServerContact = false;

            // Same scan and rewind as in fillServerContactDup: once a contact_type 1 row is found,
            // every row from it onward is read; otherwise only the first row is read.
            while (cursor.moveToNext() && !cursor.isAfterLast()) {
                if (cursor.getInt(cursor.getColumnIndex("contact_type")) == 1) {
                    isServerContact = true;
                    break;
                }
            }
            if (cursor.isAfterLast())
                cursor.moveToFirst();
            do {
                displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                mIsTMContact |= cursor.getInt(cursor.getColumnIndex("contact_has_application")) == 1;
                number = cursor.getString(cursor.getColumnIndex("mobile"));
                // A row without a mobile value becomes an appended e-mail row. Any other row
                // becomes a phone row at the front with the generic mobile label.
                if (TextUtils.isEmpty(number))
                {
                    String email = cursor.getString(cursor.getColumnIndex("email"));
                    mListOfContactPhoneNumbers.add(email);
                    mListOfContactPhoneTypes.add(PhoneType.EMAIL_ADDRESS);
                    mListOfContactPhoneTypesNames.add(getString(R.string.email_base_contact_details_activity));
                }
                else {
                    mListOfContactPhoneNumbers.add(0, number);
                    mListOfContactPhoneTypes.add(0, PhoneType.PHONE_NUMBER);
                    mListOfContactPhoneTypesNames.add(0, getString(R.string.mobile_base_contact_details_activity));
                }
            } while (isServerContact && cursor.moveToNext() && !cursor.isAfterLast());
        }
        if (cursor != null)
            cursor.close();

        mContactNameTextView.setText(displayName);

        CommonUtils.setLettersAndImage(BaseContactDetailsActivity.this, false, 0L, displayName, number, mContactInitialsTextView,
                mContactAvatarImageView);
    }

    /**
     * Shows a single row with the Contact's own address, plus its name and avatar. The lists were
     * just cleared, so the duplicate check never finds a match and the address is always added.
     */
    private void initGroupAnymousContact() {
        // clear all list
        mListOfContactPhoneTypes.clear();
        mListOfContactPhoneNumbers.clear();
        mListOfContactPhoneTypesNames.clear();

        if (mLayoutInflater == null)
            mLayoutInflater = getLayoutInflater();

        mContactNameTextView.setText(mContact.getName());

        CommonUtils.setLettersAndImage(BaseContactDetailsActivity.this, false, 0L, mContact.getName(),
                mContact.getNumber(), mContactInitialsTextView, mContactAvatarImageView);

        String number = mContact.getNumber();
        boolean isEmailAddress = CommonUtils.isValidEmail(number);
        boolean insert = true;
        for (String numberValue : mListOfContactPhoneNumbers) {
            // Remove space,dash etc from original number
            if (PhoneNumberUtils.compare(numberValue, number)) {
                insert = false;
                break;
            }
        }
        if (insert) {
            if (isEmailAddress) {
                mListOfContactPhoneNumbers.add(number);
                mListOfContactPhoneTypes.add(PhoneType.EMAIL_ADDRESS);
                mListOfContactPhoneTypesNames.add(getString(R.string.email_base_contact_details_activity));
            } else {
                mListOfContactPhoneNumbers.add(0, number);
                mListOfContactPhoneTypes.add(0, PhoneType.PHONE_NUMBER);
                mListOfContactPhoneTypesNames.add(0, getString(R.string.phone_mobile));
            }
        }
    }

    /**
     * Method that initializes the resources.
     */
    private void initResource() {

        // Finds every view once. All the later code that reads or writes these fields depends on
        // this running first in onCreate.
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        mContactUsesTeleMessageTextView = (TextView) findViewById(R.id.use_telemessage);
        mContactNameTextView = (TextView) findViewById(R.id.display_name);
        mContactInitialsTextView = (TextView) findViewById(R.id.senderInitials);
        mContactAvatarImageView = (ImageView) findViewById(R.id.avatar);
        mContactInfoListView = (ListView) findViewById(R.id.phone_list);

        lockChatToggleButton = (Switch) findViewById(R.id.lock_chat_toggle_button);

        // The name is aligned right for right-to-left locales and left otherwise.
        mContactNameTextView.setGravity( CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);

        if (mLayoutInflater == null)
            mLayoutInflater = getLayoutInflater();

    }

    /**
     * Shows the up arrow and the screen title when an action bar exists, then sets the back button
     * colour to black through the base class.
     */
    @Override
    public void handleActionBar() throws Exception {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.contact_info);
        }
        changeBackButtonColor("#000000");

    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_info_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only setVisible(true) is called, so whichever of edit or create is not chosen keeps the
     * visibility set in the menu resource. invalidateOptionsMenu after a reload runs this again
     * with the new flags.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (mIsDbContact) {
            menu.findItem(R.id.edit_contact).setVisible(true);
        } else {
            menu.findItem(R.id.create_contact).setVisible(true);
        }
        showInvite(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The invite item is hidden once any listed address is known to belong to an app user.
     */
    protected void showInvite(Menu menu) {
        menu.findItem(R.id.invite).setVisible(!mIsTMContact);
    }

    /**
     * Returns true for every item id, including ones not handled here, so none of them reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.create_contact:
                addNewContactButton();
                break;
            case R.id.edit_contact:
                editContact();
                break;
            case R.id.invite:
                invite();
                break;
        }

        return true;
    }

    /**
     * Opens the system screen for inserting a contact. The number is prefilled as a work phone
     * only when the mobile flag is set. The name is prefilled only when the name view shows
     * something other than the raw number.
     */
    protected void addNewContactButton() {

        Intent intent = new Intent(Intents.Insert.ACTION);
        intent.setType(RawContacts.CONTENT_TYPE);

        if (CommonUtils.getMobileFlag(this)) {
            intent.putExtra(Intents.Insert.PHONE, mContactNumber);
            intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_WORK);
        }
        String displayName = mContactNameTextView.getText().toString();
        if (!displayName.equals(mContactNumber))
            intent.putExtra(Intents.Insert.NAME, displayName);
        startActivity(intent);
    }

    /**
     * Picks one of five circle drawables from the number's hash code. Java's % keeps the sign of
     * the hash, so a negative hash gives -1 to -4 and falls through to green. For example, hash 7
     * gives 2, which is orange, while hash -7 gives -2, which is green.
     */
    private int getCircleHashBased( String number) {
        int toUse = number.hashCode() % 5;
        switch (toUse) {
            case 0:
                return R.drawable.contact_infoyellow;
            case 1:
                return R.drawable.contact_infogreen;
            case 2:
                return R.drawable.contact_infoorange;
            case 3:
                return R.drawable.contact_infored;
            case 4:
                return R.drawable.contact_infopurple;
        }
        return R.drawable.contact_infogreen;
    }

    /**
     * Opens the system editor for mContactId, which is -1 when no filler set it.
     */
    protected void editContact() {

        Intent intent = new Intent(Intent.ACTION_EDIT);
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
        intent.setData(uri);
        startActivity(intent);
    }

    private void invite() {

        // Each dialog item is "<type name>: <number>". This depends on names and numbers being
        // index-aligned. A single entry is invited without a dialog via get(0); with none (e-mail
        // hidden) there is nothing to invite.
        final String[] items = new String[mListOfContactPhoneNumbers.size()];
        mListOfContactPhoneNumbers.toArray(items);

        for (int i = 0; i < items.length; i++) {
            items[i] = mListOfContactPhoneTypesNames.get(i) + ": " + items[i];
        }

        if (mListOfContactPhoneNumbers.size() > 1) {
            new AlertDialog.Builder(BaseContactDetailsActivity.this).setTitle(R.string.invite).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int item) {

                    // The dialog index equals the list index, because items were built from the
                    // numbers list in order.
                    sendInvite(mListOfContactPhoneNumbers.get(item));
                }
            }).show();
        } else if (!mListOfContactPhoneNumbers.isEmpty()) {
            sendInvite(mListOfContactPhoneNumbers.get(0));
        }
    }

    /**
     * When only IP messaging is enabled, the invite goes out through an external app chosen by the
     * user. An e-mail address gets a mailto intent with a subject; anything else gets an smsto
     * intent with an sms_body. Otherwise an in-app conversation with the number is opened, after
     * adding a first local message if the conversation is empty.
     */
    public void sendInvite( String number) {
        if(CommonUtils.getInstance(this).onlyIpMessaing()){
            Intent invitationIntent;
            if(Telephony.Mms.isEmailAddress(number)){
                final String email = "mailto:";
                Uri addUri =  Uri.parse(email + number);
                invitationIntent = new Intent(Intent.ACTION_SENDTO, addUri);
                invitationIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String [] {number});
                invitationIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
            }else{

                final String sms = "smsto:";
                Uri addUri =  Uri.parse(sms + number);
                invitationIntent = new Intent(Intent.ACTION_SENDTO, addUri);
                invitationIntent.putExtra("sms_body", getString(R.string.invite_message));
            }
            invitationIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.invite_message));
            // Request code 10 is the one onActivityResult checks for.
            startActivityForResult(Intent.createChooser(invitationIntent, null), 10);

            return;
        }

        Conversation conv = com.tm.mms.TeleMessageClientApp.data.Conversation.getConversation(
                BaseContactDetailsActivity.this, number, true);
        if (conv.getMessageCount() == 0) {
            // empty conversation: add a first local message before opening it
            Uri.Builder builder = Uri.parse("content://sms/sent").buildUpon();
            CommonUtils.appendIPParameter(builder);

            // The thread id given to the insert is revertOffsetID applied to the conversation's
            // local thread id.
            long threadId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
            Telephony.Sms.addIPMessageToUri(TeleMessageAppBase.getTeleMessageAppContext(),
                    TeleMessageAppBase.getTeleMessageAppContext().getContentResolver(), builder.build(),
                    conv.getDisplayNames(), getString(R.string.new_chat), null,
                    Long.valueOf(ServerTimeManager.get(this).getAsyncServerTime()), true, false,
                    threadId, Integer.valueOf(73), Integer.valueOf(0), 0L);
            // The cached conversation is dropped and fetched again by thread id after the insert.
            // sendObserverEvent then notifies observers of the change.
            conv.removeFromCache();
            com.tm.mms.TeleMessageClientApp.data.Conversation.get(BaseContactDetailsActivity.this, threadId,
                    true);
            CommonUtils.sendObserverEvent(BaseContactDetailsActivity.this);

        }
        // Opens the compose screen for the conversation, with the invite text prefilled as the
        // message body.
        Intent conversationIntent =
                ComposeMessageActivity.createIntent(
                        this,
                        conv,
                        206,
                        null);
        conversationIntent.putExtra("sms_body", getString(R.string.invite_message));

        startActivity(conversationIntent);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Applies only to the chooser started by sendInvite with request code 10, and only when
        // the result code is 11. The yes button has no listener, so it just closes the dialog.
        if (requestCode == 10 && resultCode == 11) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseContactDetailsActivity.this);
            builder.setMessage(R.string.try_another_application);
            builder.setPositiveButton(R.string.yes, null);
            builder.show();
        }
    }

    @Override
    public boolean registerBackgroundEvent() {
        return true;
    }

    @Override
    public void handleBackgroundEvent(int eventCode, Bundle bundle) {

        // Event 7 reloads every row from the intent with isOnCreate false, which rereads database
        // membership and the name. invalidateOptionsMenu then makes the edit, create and invite
        // items match the new flags.
        switch (eventCode) {
            case 7:
                if (mLayoutInflater == null)
                    mLayoutInflater = getLayoutInflater();
                loadFromIntent(false);
                invalidateOptionsMenu();
                break;

            default:
                break;
        }

    }

    /**
     * Turns a ContactsContract phone type into a label. A row whose DATA1 is an e-mail address,
     * checked here with a different helper than the caller's CommonUtils.isValidEmail, gets the
     * e-mail label whatever its type. TYPE_CUSTOM uses the DATA3 label when present. Any type not
     * listed, such as TYPE_ASSISTANT, gets the generic mobile label.
     */
    private String generatePhoneNumberType( int type, Cursor phones) {
        String phoneType;
        if (UriDeclarationsMsg.TMMms.isEmailAddress(phones.getString(phones.getColumnIndex(ContactsContract.Data.DATA1)))) {
            phoneType = getString(R.string.email_base_contact_details_activity);
        } else {
            switch (type) {
                case Phone.TYPE_HOME:
                    phoneType = getString(R.string.phone_home);
                    break;

                case Phone.TYPE_MOBILE:
                    phoneType = getString(R.string.phone_mobile);
                    break;

                case Phone.TYPE_WORK:
                    phoneType = getString(R.string.phone_work);
                    break;

                case Phone.TYPE_MAIN:
                    phoneType = getString(R.string.phone_main);
                    break;

                case Phone.TYPE_FAX_WORK:
                    phoneType = getString(R.string.phone_fax_work);
                    break;

                case Phone.TYPE_FAX_HOME:
                    phoneType = getString(R.string.phone_fax_home);
                    break;

                case Phone.TYPE_PAGER:
                    phoneType = getString(R.string.phone_pager);
                    break;

                case Phone.TYPE_OTHER:
                    phoneType = getString(R.string.phone_other);
                    break;

                case Phone.TYPE_RADIO:
                    phoneType = getString(R.string.phone_radio);
                    break;

                case Phone.TYPE_CUSTOM:
                    String customType =
                            phones.getString(phones.getColumnIndex(ContactsContract.Data.DATA3));
                    if (customType != null) {
                        phoneType = customType;
                    } else {
                        phoneType = UriDeclarationsMsg.TMMms.isEmailAddress(
                                phones.getString(phones.getColumnIndex(ContactsContract.Data.DATA1)))
                                ? getString(R.string.email_base_contact_details_activity)
                                : getString(R.string.mobile_base_contact_details_activity);
                    }
                    break;

                default:
                    phoneType = getString(R.string.mobile_base_contact_details_activity);
                    break;
            }
        }

        return phoneType;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SnackBarEvent event){
    }

    /**
     * Hands permission results to WebRtcHelper without calling the superclass implementation.
     */
    @Override public void onRequestPermissionsResult( int requestCode,@NonNull  String[] permissions,@NonNull  int[] grantResults) {
        WebRtcHelper.onWebRtcRequestPermissionResult(this, requestCode, permissions, grantResults);
    }
}
