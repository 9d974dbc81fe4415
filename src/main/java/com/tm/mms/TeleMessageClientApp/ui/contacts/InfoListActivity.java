/*
 * Shows and edits the details of a group chat or a broadcast list: its name, picture, lock, mute
 * and notification-sound settings, and its participants, which are contacts and, for broadcasts,
 * global groups. onCreate reads the thread, group and broadcast ids from the intent, loads a
 * ConversationGroup or ConversationBroadcast, and fills a ListView whose first three rows are
 * headers. Group changes go to the server with this activity as the callback. onSuccess then
 * applies them locally, using pending state held in values, _contacts, _position and updateTime.
 * Broadcast changes are written straight to the local thread's recipient ids. A RELOAD_DATA
 * broadcast or background event 7 rebuilds the list.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.data.IParticipant;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContactsEqualCursor;
import com.tm.mms.TeleMessageClientApp.data.database.TableGroup;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateGroupRequest;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.ui.SnackBarEvent;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.Base64;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.RoundedDrawable;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ITMRequest so that every group update sent through TMNetworkManager reports back
 * through onSuccess or onFailure on this instance.
 */
public class InfoListActivity extends ActivityBase implements ITMRequest {

    private static final String TAG = "InfoListActivity";
    private ListView mListView;
    private Button mAddContacts;
    private LinearLayout headerView;
    private TextView mListName;
    private RelativeLayout groupNameEdit;
    private ImageView groupImage;
    private TextView mRecipentNum;
    private EditText editListName;
    private BroadcastReceiver mReceiver;
    private String myNum = "";
    /**
     * Holds the group picture: either the one loaded in updateDetails or the one just picked in
     * onActivityResult, which is then compressed for upload.
     */
    private Bitmap bitmap = null;
    private Uri uri = null;
    /**
     * Adapter whose backing list is the live participant list; removeContact, addContacts and
     * reloadContacts all change it in place.
     */
    private BroadcastInfoArrayAdapter mAdapter;
    /**
     * Request codes for startActivityForResult; onActivityResult treats both add codes the same
     * way and branches on groupId instead.
     */
    public static final int ADD_CONTACTS_TO_GROUP = 100;
    public static final int ADD_CONTACTS_TO_BROADCAST = 102;
    public static final int MENU_SEND_MSG = 3;
    public static final int MENU_CALL_CONTACT = 4;
    public static final int MENU_VIEW_CONTACT = 5;
    public static final int MENU_DELETE = 6;
    public static final int CHANGE_NAME = 101;
    public static final int CHANGE_AVATAR = 103;
    public static final String SELECTED_CONTACTS_COMPONENT = "selected_contacts";
    /**
     * Intent action that makes the registered receiver reload the header, the participant list and
     * the menu.
     */
    public static final String RELOAD_DATA = "RELOAD_DATA";
    private static final int UPDATE_GROUP_DETAILES = 1;
    private ImageButton edit;
    private ImageButton edit2;
    /**
     * isGroup is set when groupId is positive, and isBroadcast otherwise; the item dialog, the
     * menu and the header text branch on these two flags.
     */
    private boolean isGroup = false;
    private boolean isBroadcast = false;
    private boolean isOldGroup = false;
    /**
     * Always true for broadcasts; for groups it comes from the is_admin column read in
     * setGroupDetails and is cleared after this user exits.
     */
    private boolean iAdmin = false;
    /**
     * Compared with each row's number in getView to show the admin label; it is set to "" after an
     * exit.
     */
    private String adminName = null;
    private String subject;
    private byte[] image = null;
    private Conversation mConversation = null;
    /**
     * Each id is -1 when its intent extra is missing, and every branch tests it with > 0 or <= 0.
     */
    private long threadId;
    private long groupId;
    private int broadcastId;
    /**
     * Progress dialog shown while a group request is in flight; onSuccess and onFailure dismiss
     * it.
     */
    private ProgressDialog progressBar = null;
    private Switch muteChatToggleButton;
    private Switch lockChatToggleButton;
    private View ringtone_layout;
    protected TextView custom_ringtone_message_text_view;
    /**
     * Server time taken from the latest successful response; it stamps labels and the group
     * table's last_update_time.
     */
    private long updateTime;
    /**
     * Contacts of the pending add or remove. For adds, onSuccess replaces it with the list the
     * server returns before updateAddMembers uses it.
     */
    private ArrayList<Contact> _contacts;
    /**
     * Adapter index of the member whose server removal is pending; -1 means none is pending.
     */
    private int _position = -1;
    /**
     * Set after a confirmed exit so that onBackPressed returns result 98.
     */
    private boolean _exitGroup = false;
    private ArrayList<GlobalGroup> _globalGroupsInBroadcast;
    private static final int MY_PERMISSIONS_STORAGE_REQUEST = 1;
    private View customRingtoneLayout;
    /**
     * Path of the temporary camera file. It is needed because the camera may return no intent, and
     * then onActivityResult rebuilds the URI from this path.
     */
    private String imageFilePath;
    /**
     * Upper bound on rows checked before each selected participant is added in onActivityResult.
     */
    private final int MAX_RECIPIENTS = 99;
    private final int MIN_RECIPIENTS = 1;
    /**
     * Local group columns staged for updateImageAndName. A change of name or picture replaces it,
     * and a failed server result removes that key again.
     */
    ContentValues values = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens only for RELOAD_DATA. The receiver is registered before the layout exists and
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RELOAD_DATA);

        //receiver that reloads the details, the participants list and the menu
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Compares without regard to case, although the filter already admits only this
                // action.
                if (intent.getAction().equalsIgnoreCase(RELOAD_DATA)) {
                    updateDetails();
                    fillContactAdapter();
                    invalidateOptionsMenu();
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);
        // Apply the theme of the current skin and app type
        String skin = PrefManager.getSkinPref(this);
        String appTypeName = CommonUtils.getAppType(this);
        String style = "AndroidTheme." + skin + "." + appTypeName;
        // Builds a style name from the skin and app type and looks it up by name. setTheme runs
        // before initResources calls setContentView, so the views are created with this theme.
        int id = getResources().getIdentifier(style, "style",
                getPackageName());
        setTheme(id);
        // Any one of the three ids is enough to open the screen; with none positive, no
        // conversation, adapter or click handler is set up.
        this.threadId = getIntent().getLongExtra("thread_id", -1);
        this.groupId = getIntent().getLongExtra("group_id", -1);
        broadcastId = getIntent().getIntExtra("broadcast_id", -1);

        // Load the layout
        initResources();
        // Removes the field's background so the name reads as plain text until edit mode is
        // entered; older APIs need the deprecated setter.
        if (CommonUtils.IsApi16AndAbove())
            editListName.setBackground(null);
        else
            editListName.setBackgroundDrawable(null);

        // Shows the soft keyboard while the name field has focus and hides it when focus leaves.
        editListName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    imm.showSoftInput(editListName, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(editListName.getWindowToken(), 0);
                }
            }
        });

        // A missing group id always means a broadcast, even when only a thread id was passed.
        if (groupId > 0 || (broadcastId > 0) || (threadId > 0)) {
            if (groupId <= 0) {
                mConversation = ConversationBroadcast.get(this, threadId, broadcastId);
                isBroadcast = true;
                // The broadcast owner is always treated as admin, so the item dialog offers
                // removal.
                iAdmin = true;
                groupImage.setImageResource(R.drawable.ic_info_broadcast);
                updateDetails();
            } else {
                isGroup = true;
                // For groups, updateDetails loads the name and picture, and setGroupDetails then
                // reads the admin flag and name, before the list rows are built.
                mConversation = ConversationGroup.get(this, threadId, groupId);
                updateDetails();
                setGroupDetails(groupId);

                edit = (ImageButton) findViewById(R.id.changeGroupName);
                // Members of a group that is no longer active cannot change its picture or name.
                if (!GroupOperationUtils.isActivGroup(this, mConversation)) {
                    groupImage.setEnabled(false);
                    editListName.setEnabled(false);
                } else {
                    groupImage.setEnabled(true);
                    editListName.setEnabled(true);
                }
                groupImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When storage access is denied and the system will not show a rationale,
                        // a toast explains the need. The permission request below still runs.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED &&
                                !(ActivityCompat.shouldShowRequestPermissionRationale(InfoListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
                            CommonUtils.makeToast(getApplicationContext(), null, R.string.need_read_external_storage);
                        }

                        // With the permission already granted the picker opens at once; otherwise
                        // it opens from onRequestPermissionsResult.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            handleStoragePermissionGranted();
                        } else {
                            ActivityCompat.requestPermissions(InfoListActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_STORAGE_REQUEST);
                        }
                    }
                });
            }

            try {
                // Once the toolbar is set and the kind of list is known. Any exception from setting
                // up the action bar is only logged, and creation continues.
                handleActionBar();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Rows are ordered as all global groups first, then all contacts, and each part is
            // sorted by ContactComperator.
            ArrayList<IParticipant> sortedContacts = new ArrayList<IParticipant>();
            List<GlobalGroup> sortedGlobalGroup = null;

            // Only broadcasts load global groups; for groups this list stays null.
            if (broadcastId > 0) {
                sortedGlobalGroup = mConversation.getGlobalGroups();
            }
            if ((sortedGlobalGroup != null) && sortedGlobalGroup.size() > 0) {
                Collections.sort(sortedGlobalGroup, new ContactComperator());

                sortedContacts.addAll(sortedGlobalGroup);
            }

            // Copies the recipients so that sorting does not reorder the conversation's own list.
            ArrayList<Contact> numbers = new ArrayList<Contact>(mConversation.getRecipients());
            if (numbers.size() > 0) {
                Collections.sort(numbers, new ContactComperator());

                sortedContacts.addAll(numbers);
            }

            // The adapter takes sortedContacts as its backing list. initHeaderView then adds the
            // participant-count header after the lock and ringtone headers.
            mAdapter = new BroadcastInfoArrayAdapter(this, sortedContacts);
            initHeaderView(mAdapter.contacts.size());
            mListView.setAdapter(mAdapter);

            /** show the actions dialog for a participant on click **/
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    // Rows 0 to 2 are the lock, ringtone and participant headers, none of them
                    // selectable, so list position 3 maps to adapter index 0.
                    int pos = position;
                    if (pos > 0) {
                        //skip the header views
                        pos = pos - 3;
                    }
                    final String name = mAdapter.contacts.get(pos).getParticipantName();
                    final String num = mAdapter.contacts.get(pos).getParticipantNumber();
                    final long gid = mAdapter.contacts.get(pos).getParticipantId();

                    // The item order is fixed so the switch below can map an index to an action. A
                    // group admin gets view, call, message and remove; other group members get the
                    // first three. In a broadcast with more than one row, a global group gets view
                    // and remove, and a contact gets all four. A lone broadcast row cannot be
                    // removed, so it gets view, or view, call and message.
                    String[] items = isGroup ? (iAdmin ? new String[]{
                            getString(
                                    R.string.view)
                                    + " " + name,
                            getString(R.string.call)
                                    + " " + name,
                            getString(R.string.message)
                                    + " " + name,
                            getString(R.string.group_remove_contact, name)}
                            : (isGroup ? new String[]{
                            getString(
                                    R.string.view)
                                    + " " + name,
                            getString(R.string.call)
                                    + " " + name,
                            getString(R.string.message)
                                    + " " + name}
                            : null))
                            : (mAdapter.getCount() > 1 ? (mAdapter.contacts.get(pos).getParticipantType()
                            .equals("GlobalGroup") ? new String[]{
                            getString(
                                    R.string.view)
                                    + " " + name,
                            getString(R.string.broadcast_ask_to_remove_menu, name)}
                            : new String[]{
                            getString(
                                    R.string.view)
                                    + " " + name,
                            getString(R.string.call)
                                    + " " + name,
                            getString(R.string.message)
                                    + " " + name,
                            getString(R.string.broadcast_ask_to_remove_menu, name)})
                            : (mAdapter.contacts.get(pos).getParticipantType()
                            .equals("GlobalGroup") ? new String[]{
                            getString(
                                    R.string.view)
                                    + " " + name}
                            : new String[]{
                            getString(
                                    R.string.view)
                                    + " " + name,
                            getString(R.string.call)
                                    + " " + name,
                            getString(R.string.message)
                                    + " " + name}));
                    // A final copy of the corrected index, for the dialog callbacks below.
                    final int actualPos = pos;
                    AlertDialog.Builder builder = new AlertDialog.Builder(InfoListActivity.this);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // Index 1 means remove for a global group but call for a contact, so
                            // cases 0 and 1 check the row type again.
                            switch (item) {
                                case 0:
                                    // Viewing a global group opens its member list by id; viewing
                                    // a contact opens contact details with its database and server
                                    // ids.
                                    boolean isGlobalGroup = mAdapter.contacts.get(actualPos)
                                            .getParticipantType()
                                            .equals("GlobalGroup");

                                    if (isGlobalGroup) {
                                        Intent i = new Intent(InfoListActivity.this,
                                                DistributionInfoList.class);
                                        i.putExtra("id", gid);
                                        i.putExtra("name", mAdapter.contacts.get(actualPos)
                                                .getParticipantName());
                                        startActivity(i);
                                    } else {
                                        Contact rec = Contact.get(num, true);
                                        Intent intent = new Intent(InfoListActivity.this, ContactDetailsActivity.class);
                                        intent.putExtra("num", num);
                                        intent.putExtra("isDbContact", rec.existsInDatabase());
                                        intent.putExtra("serverContactId", rec.getServerId());
                                        startActivity(intent);
                                    }
                                    break;
                                // Global groups only have view and remove, so index 1 for them
                                // asks to confirm removal.
                                case 1:
                                    boolean isGlobalGroupInSecondMenu = mAdapter.contacts.get(actualPos)
                                            .getParticipantType()
                                            .equals("GlobalGroup");
                                    if (isGlobalGroupInSecondMenu) {
                                        new AlertDialog.Builder(InfoListActivity.this)
                                                .setMessage(String.format(getString(
                                                        isBroadcast ? R.string.broadcast_remove_contact
                                                                : R.string.confirm_group_remove_contact), name))
                                                .setPositiveButton(android.R.string.yes,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                removeContact(actualPos);
                                                            }
                                                        })
                                                .setNegativeButton(android.R.string.no, null).show();
                                    } else {
                                        WebRtcHelper.startColling(InfoListActivity.this, num);
                                    }
                                    break;
                                // Opens a chat with the number. A conversation with no messages
                                // first gets a new-chat entry and is dropped from the cache, so
                                // the compose screen reads it fresh.
                                case 2:

                                    Conversation tempConv = Conversation.getConversation(InfoListActivity.this, num, true);
                                    if (tempConv.getMessageCount() == 0) {
                                        MessageUtils.insertNewChatMessage(InfoListActivity.this, tempConv);
                                        tempConv.removeFromCache();
                                    }
                                    Intent intent = ComposeMessageActivity.createIntent(
                                            InfoListActivity.this,
                                            tempConv, 206, null);
                                    startActivity(intent);
                                    break;
                                // Index 3 exists only for contacts. A group removal waits for the
                                // server; _position records the row so that onSuccess, through
                                // updateRemvoeMembers, removes it locally. A broadcast removal
                                // applies at once.
                                case 3:
                                    new AlertDialog.Builder(InfoListActivity.this)
                                            .setMessage(
                                                    String.format(getString(
                                                            isBroadcast ? R.string.broadcast_remove_contact
                                                                    : R.string.confirm_group_remove_contact), name))
                                            .setPositiveButton(android.R.string.yes,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            if (isGroup) {
                                                                List<Contact> l = new ArrayList<Contact>();
                                                                l.add((Contact) mAdapter.contacts.get(actualPos));
                                                                TMNetworkManager.getInstance()
                                                                        .getUpdateGroupRequest(
                                                                                InfoListActivity.this,
                                                                                InfoListActivity.this,
                                                                                l,
                                                                                groupId,
                                                                                "RemoveMemberGroupOperation");
                                                                // The dialog blocks input until the server answers.
                                                                progressBar = setProgressDialog();
                                                                _position = actualPos;
                                                            } else {
                                                                removeContact(actualPos);
                                                            }

                                                        }
                                                    }).setNegativeButton(android.R.string.no, null).show();
                                    break;

                            }

                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }

            });

            myNum = CommonUtils.getMyNum();

            // Restores a name edit that was in progress; onSaveInstanceState stores subject_edit
            // only while the field has focus.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("subject_edit")) { // recover in case of configuration change
                    editListName.setClickable(true);
                    editListName.setText(savedInstanceState.getString("subject_edit"));
                    editListName.setFocusable(true);
                    editListName.requestFocus();
                    editListName.setSelection(editListName.getText().length());
                    invalidateOptionsMenu();
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage request is handled here; other codes, such as those from calls started
        // in the item dialog, go to WebRtcHelper.
        switch (requestCode) {
            case MY_PERMISSIONS_STORAGE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleStoragePermissionGranted();
                }
                break;
            }
            default:
                WebRtcHelper.onWebRtcRequestPermissionResult(this, requestCode, permissions, grantResults);
        }
    }

    /**
     * A name edit in progress is discarded first: the field gets the current name back, so
     * changeGroupName sees no change and only leaves edit mode.
     */
    private void handleStoragePermissionGranted() {
        if (editListName.isFocused()) {
            editListName.setFocusable(false);
            editListName.setText(mConversation.getName());
            editListName.clearFocus();
            changeGroupName(editListName.getRootView());
        }

        // Opens the gallery picker with a camera intent as an extra choice. Either result returns
        // to onActivityResult with CHANGE_AVATAR.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{getCameraIntent()});
        startActivityForResult(chooser, CHANGE_AVATAR);
    }

    /**
     * getExternalFilesDir creates the app's pictures folder if needed. A capture target is
     * attached only when a camera app can handle the intent and the temp file was created.
     */
    private Intent getCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String tempDirPath = Environment.DIRECTORY_PICTURES;
        getExternalFilesDir(tempDirPath);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
// Create the File where the photo should go
            File photoFile = null;
            try {
                // createImageFile stores the path in imageFilePath; on failure the path is set to
                // "" and the camera intent carries no output URI.
                photoFile = createImageFile();
            } catch (IOException ex) {
// Error occurred while creating the File
                imageFilePath = "";
            }
// Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes the full-size photo through this content URI. The
                // authority has to match a FileProvider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(this, "com.tm.mms.TeleMessageClientApp.semsecure.picprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
        }
        return takePictureIntent;
    }

    /**
     * Creates a unique file in the app's external pictures folder whose name starts with ".temp"
     * and ends with ".jpg". Its absolute path is kept for when the camera returns no result
     * intent.
     */
    private File createImageFile() throws IOException {
// Create an image file name
        String tempDirPath = Environment.DIRECTORY_PICTURES;
        File storageDir = InfoListActivity.this.getExternalFilesDir(tempDirPath);

        String imageFileName = ".temp";
        String tempfileSuffix = ".jpg";
        File image = File.createTempFile(imageFileName, /* prefix */
                tempfileSuffix, /* suffix */
                storageDir /* directory */
        );
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Has to run before updateDetails and the click handlers, because it assigns every view they
     * use. The lock and ringtone layouts are inflated detached and become the first two list
     * headers.
     */
    private void initResources() {
        setContentView(R.layout.info_list_screen);

        LinearLayout tempRingtoneLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.ringtone_layout, null);
        LinearLayout lockChatLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.lock_chat_layout, null);
        ringtone_layout = tempRingtoneLayout;

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mListView = (ListView) findViewById(R.id.broadcastListView);
        edit = (ImageButton) findViewById(R.id.changeGroupName);
        edit2 = (ImageButton) findViewById(R.id.change_name_ok);
        groupImage = (ImageView) findViewById(R.id.groupImage);
        editListName = (EditText) findViewById(R.id.edit_display_name);
        groupNameEdit = (RelativeLayout) findViewById(R.id.group_name_and_edit);
        lockChatToggleButton = (Switch) lockChatLayout.findViewById(R.id.lock_chat_toggle_button);
        muteChatToggleButton = (Switch) tempRingtoneLayout.findViewById(R.id.mute_chat_toggle_button);
        customRingtoneLayout = tempRingtoneLayout.findViewById(R.id.custom_ringtone_chat_button_layout);
        custom_ringtone_message_text_view = (TextView) tempRingtoneLayout.findViewById(R.id.custom_ringtone_message_text_view);

        //set the direction of views according to language direction
        groupNameEdit.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
        editListName.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);

        ThreadsStorage threadsStorage = ThreadsStorage.getInstance(this);
        // Per-thread settings; when no stored object exists, the switches start unchecked and the
        // sound shows the default label.
        final ThreadObj threadObj = threadsStorage.getObj(threadId, null);

        boolean isChatLock = false;
        boolean isChatMute = false;
        // A one-element array gives the final listener and the dialog helper a shared slot for the
        // Ringtone they handle.
        final Ringtone[] ringtoneHolder = new Ringtone[1];

        if (threadObj != null) {
            isChatLock = (threadObj.getLocked() == 1);
            isChatMute = (threadObj.getMute() == 1);
            String soundPath = threadObj.getSound();
            String phoneNumber = threadObj.getPhoneNumber();
        }
        lockChatToggleButton.setChecked(isChatLock);
        // Every switch change is written to ThreadsStorage at once for this thread id; there is no
        // separate save step.
        lockChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ThreadsStorage threadsStorage = ThreadsStorage.getInstance(getApplicationContext());
                threadsStorage.updateLockThread(getApplicationContext(), threadId, 0L, isChecked, null);
            }
        });
        muteChatToggleButton.setChecked(isChatMute);
        muteChatToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ThreadsStorage threadsStorage = ThreadsStorage.getInstance(getApplicationContext());
                threadsStorage.updateMuteThread(getApplicationContext(), threadId, 0L, null, isChecked);
            }
        });

        final Map<String, String> soundNotificationItemsMap = CommonUtils.getNotificationSoundsMap(this);
        String defaultName = getString(R.string.default_notification_sound);
        // Shows the label whose mapped value is the stored sound path; with no thread object it
        // shows the default name.
        custom_ringtone_message_text_view.setText(threadObj != null ? CommonUtils.getKeyByValue(soundNotificationItemsMap, threadObj.getSound()) : defaultName);

        customRingtoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CommonUtils.showRingtoneAlertDialog(InfoListActivity.this, threadObj, soundNotificationItemsMap, ringtoneHolder, custom_ringtone_message_text_view, threadId, null);
            }
        });

        // Header order matters: lock, then ringtone, then the participant header added by
        // initHeaderView. That is where the offset of 3 in the item click handler comes from.
        mListView.addHeaderView(lockChatLayout, null, false);
        mListView.addHeaderView(ringtone_layout, null, false);
    }

    /**
     * Returns one entry per notification ringtone, built as the ringtone's URI column plus "/"
     * plus its id column.
     */
    public ArrayList<String> getSoundNotificationList() {
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = manager.getCursor();

        ArrayList<String> soundsAndUrisList = new ArrayList<String>();
        while (cursor.moveToNext()) {
            soundsAndUrisList.add(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
        }
        return soundsAndUrisList;
    }

    /**
     * Replaces the participant-count header. addHeaderView appends, so the new header still
     * follows the two fixed ones.
     */
    private void initRecipEditor(int count) {
        mListView.removeHeaderView(headerView);
        initHeaderView(count);
    }

    /**
     * Reads is_admin and admin_name from the first groups row with this id. If no row matches,
     * both keep their values; if the query throws, an empty admin name becomes "Me".
     */
    private void setGroupDetails(long gid) {
        Cursor c = null;
        try {
            c = SqliteWrapper.query(this, getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, null, "group_id=" + gid, null, null);
            if (c != null && c.moveToNext()) {
                iAdmin = c.getInt(c.getColumnIndex("is_admin")) > 0;
                adminName = c.getString(c.getColumnIndex("admin_name"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (TextUtils.isEmpty(adminName))
                adminName = "Me";
        } finally {
            if (c != null)
                c.close();
        }

    }

    /**
     * Returns false without changing anything when a broadcast has only one row left. Otherwise
     * the row leaves the adapter first. Broadcasts then drop the participant's TM id. A contact is
     * found in the canonical-address table, and its id is taken out of the thread's
     * space-separated recipient list. The method returns false when the address or the id is not
     * found.
     */
    private boolean removeContact(int position) {
        if (isBroadcast && mAdapter.contacts.size() <= 1) {
            CommonUtils.makeToast(this, getString(R.string.broadcast_cant_remove_contact, 1), 0);
            return false;
        } else {
            // Works on a freshly loaded conversation, so that the recipient ids are current.
            mConversation = Conversation.get(this, threadId, true);
            String recipientIds = mConversation.getRecipientsIds();
            // The stored global group ids are loaded only when the row being removed is a global
            // group; otherwise the string is "".
            String globalGroupIds = mAdapter.contacts.get(position)
                    .getParticipantType()
                    .equals("GlobalGroup") ? mConversation.getGlobalGroupsIds() : "";
            boolean isRemovedTmId = false;
            boolean isGlobalGroup = (mAdapter.contacts.get(position).getParticipantType().equals("GlobalGroup"));

            // The row is removed and the list redrawn before any storage change, so the screen
            // updates even if a later step returns false.
            IParticipant c = mAdapter.contacts.remove(position);
            mAdapter.notifyDataSetChanged();

            long id;
            String number = c.getParticipantNumber();
            String name = c.getParticipantName();
            String _pid = "";
            String canonicalAddress = "";
            id = c.getParticipantId();

            // For broadcasts the TM id is dropped for contacts and global groups alike; for global
            // groups the result decides whether a label is added.
            if (isBroadcast) {
                isRemovedTmId = mConversation.removeBroadcastTmId(Long.valueOf(id), isGlobalGroup);
            }
            if (!isGlobalGroup) {

                Uri uri = Uri.parse("content://mms-sms/canonical-addresses");
                String selection = null;
                String[] selectionArgs = null;
                // Valid phone numbers are matched with LIKE on the part returned by
                // subPhoneNumber. If that differs from the number, the argument becomes "%" plus
                // that part, so addresses ending with it match, and TMContactsEqualCursor then
                // keeps only rows whose address equals the number. Other addresses are compared
                // exactly, ignoring case.
                boolean exactMatch = CommonUtils.isValidPhoneNo(number);
                if (exactMatch) {
                    String sub = CommonUtils.subPhoneNumber(number);

                    String string = number.equalsIgnoreCase(sub) ? number : "%" + sub;
                    selectionArgs = new String[]{string};
                    selection = " address like ?";
                } else {
                    selectionArgs = new String[]{number.toLowerCase()};
                    selection = "lower (address) = ?";
                }
                Cursor c1 = null;
                Cursor cursorC1 = SqliteWrapper.query(this, getContentResolver(), uri, null, selection, selectionArgs, null);
                if (exactMatch) {
                    c1 = new TMContactsEqualCursor(cursorC1, new String[]{number}, cursorC1.getColumnIndex("address"));
                } else {
                    c1 = cursorC1;
                }
                try {
                    // Takes the first remaining row's _id as the canonical address id.
                    if (c1.moveToFirst()) {
                        canonicalAddress = c1.getString(c1.getColumnIndex("_id"));
                    }
                } catch (Exception exception) {
                } finally {
                    c1.close();
                }
                if (!TextUtils.isEmpty(canonicalAddress)) {
                    // Recipient ids are space-separated. For example, removing 7 from "4 7 9"
                    // leaves the list [4, 9], which is rebuilt as "4 9 " with a trailing space.
                    List<String> l = new ArrayList<String>(Arrays.asList(recipientIds.split(" ")));
                    if (l.contains(canonicalAddress)) {
                        l.remove(canonicalAddress);
                    } else {
                        return false;
                    }
                    for (int i = 0; i < l.size(); i++) {
                        _pid += l.get(i) + " ";
                    }
                    if (isBroadcast && l.size() == 0 && globalGroupIds.length() > 0) {
                        /** last contact and there are still global groups **/
                        deleteBroadcast();
                        finish();
                    } else {
                        // Clearing the thread id and nulling the field makes getAndSetConversation
                        // load a new object for the label below.
                        mConversation.clearThreadId();
                        mConversation = null;
                        // The thread row is keyed by revertOffsetID(threadId), not by threadId
                        // itself, and the URI carries the IP parameter.
                        Uri uri1 = CommonUtils.appendIPParameter(Uri.parse("content://com.tm.mms.TeleMessageClientApp.semsecure.data.contentprovider.mms-sms/complete_thread"));

                        ContentValues values = new ContentValues(1);
                        values.put("recipient_ids", _pid);
                        long revertId = CommonUtils.revertOffsetID(threadId);
                        int result = SqliteWrapper.update(this, getContentResolver(), uri1,
                                values, "_id = " + revertId, null);
                        // The label and the recount happen only when a thread row was actually
                        // updated.
                        if (result > 0) {
                            GroupOperationUtils.addLabel(this, getAndSetConversation(), GroupOperationUtils.MEMBER_REMOVED_BY, getString(R.string.you), name, ServerTimeManager.get(this).getAsyncServerTime());
                            initRecipEditor(mAdapter.contacts.size());
                        }

                        setResult(24);
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                // Global group rows are not stored in the recipient list, so only the broadcast
                // TM-id removal matters here.
                if (isRemovedTmId) {
                    mConversation.clearThreadId();
                    mConversation = null;
                    GroupOperationUtils.addLabel(this, getAndSetConversation(), GroupOperationUtils.MEMBER_REMOVED_BY, getString(R.string.you), name, ServerTimeManager.get(this).getAsyncServerTime());
                    initRecipEditor(mAdapter.contacts.size());
                }
                setResult(24);
                return true;
            }
        }
    }

    /**
     * Rewrites the group's stored phone_numbers without the given number. Nothing is written when
     * no row matches this group.
     */
    private void removeContactFromGroup(String number) {
        Cursor cursor = SqliteWrapper.query(this, this.getContentResolver(),
                TMAppContentProvider.TM_GROUPS_CONTENT_URI, new String[]{"phone_numbers"},
                "group_id = ?",
                new String[]{Long.toString(groupId)}, null);

        if (cursor.moveToFirst()) {
            String numbers = cursor.getString(cursor
                    .getColumnIndex("phone_numbers"));
            // phone_numbers holds numbers separated by ";". The member's own entry is dropped and
            // the remainder rejoined without a trailing separator: "a;b;c" without b becomes "a;c".
            String arr[] = numbers.split(";");
            mAdapter.notifyDataSetChanged();
            StringBuilder phoneNumbers = new StringBuilder();
            for (int i = 0; i < arr.length; i++) {
                // PhoneNumberUtils.compare matches numbers despite formatting differences, and
                // every matching entry is dropped, duplicates included.
                if (!PhoneNumberUtils.compare(arr[i], number)) {
                    phoneNumbers.append(arr[i] + ";");
                }
            }
            // When every entry was removed, an empty string is stored.
            if (phoneNumbers.length() > 0) {
                phoneNumbers.deleteCharAt(phoneNumbers.length() - 1);
            }

            ContentValues contentValues = new ContentValues(1);
            contentValues.put("phone_numbers", phoneNumbers.toString());
            SqliteWrapper.update(this, this.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                    contentValues, "group_id = ?",
                    new String[]{Long.toString(groupId)});
        }
        cursor.close();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Both add request codes return the selected participants under
        // SELECTED_CONTACTS_COMPONENT as a list of ContactData.
        if (requestCode == ADD_CONTACTS_TO_GROUP || requestCode == ADD_CONTACTS_TO_BROADCAST) {

            ArrayList<ContactData> arr = new ArrayList<>();
            try {
                arr = (ArrayList<ContactData>) intent.getSerializableExtra(InfoListActivity.SELECTED_CONTACTS_COMPONENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (arr.size() > 0) {

                final ArrayList<Contact> contacts = new ArrayList<Contact>();
                final ArrayList<GlobalGroup> globalGroups = new ArrayList<GlobalGroup>();

                // Each selection becomes a GlobalGroup or a Contact. Ones already in the adapter
                // are skipped, and so is any selection made once the adapter holds MAX_RECIPIENTS
                // rows, with a toast.
                for (int i = 0; i < arr.size(); i++) {

                    IParticipant participant;

                    //if global group
                    if (arr.get(i).getContactType() == ContactData.GLOBAL_GROUP_CONTACT) {

                        participant = new GlobalGroup(arr.get(i).getGroupId(), arr.get(i).getName());
                        // Global groups are matched by id through the helper; contacts are matched
                        // with contains, that is, by Contact equality.
                        if (!GlobalGroup.isListContainsGlobalGroupId(mAdapter.contacts, (GlobalGroup) participant)) {

                            if (mAdapter.contacts.size() >= MAX_RECIPIENTS) {
                                CommonUtils.makeToast(this, MAX_RECIPIENTS + " contacts limit reached", Toast.LENGTH_SHORT);
                            } else {
                                // Added global groups get a member-added label at once, before any
                                // storage update.
                                GroupOperationUtils.addLabel(this, mConversation, GroupOperationUtils.MEMBER_ADDED_BY, "", participant.getParticipantName(), ServerTimeManager.get(this).getAsyncServerTime());
                                globalGroups.add((GlobalGroup) participant);
                            }
                        }
                    } else {
                        participant = Contact.get(arr.get(i).getNumber(), true);
                        if (!mAdapter.contacts.contains(participant)) {

                            if (mAdapter.contacts.size() >= MAX_RECIPIENTS) {
                                CommonUtils.makeToast(this, MAX_RECIPIENTS + " contacts limit reached", Toast.LENGTH_SHORT);
                            } else {
                                // Contacts are labelled here only for broadcasts; group contacts
                                // are labelled in updateAddMembers after the server confirms.
                                if (isBroadcast) {
                                    GroupOperationUtils.addLabel(this, mConversation, GroupOperationUtils.MEMBER_ADDED_BY, "", participant.getParticipantName(), ServerTimeManager.get(this).getAsyncServerTime());
                                }
                                contacts.add((Contact) participant);
                            }
                        }
                    }
                }

                // Broadcast path: the rows are added to the adapter and reordered, the recipient
                // ids and global group ids are written locally, and cached global groups are
                // cleared so that they are read again.
                if (groupId <= 0) {
                    mAdapter.addGlobalGroups(globalGroups);
                    mAdapter.addContacts(contacts);

                    CommonUtils.orderArrayOfParticipants(mAdapter.contacts);

                    updateDatabase(contacts);
                    updateGlobalGroupsDatabase(globalGroups);
                    _contacts = contacts;
                    _globalGroupsInBroadcast = globalGroups;
                    mConversation.setGlobalGroupsToNull();
                } else {
                    // Group path: asks for confirmation, naming the chosen contacts joined by
                    // commas (for example "Ann,Bob"). Yes sends AddMemberGroupOperation; the
                    // adapter changes only after onSuccess calls updateAddMembers.
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < contacts.size(); i++) {
                        names.append(contacts.get(i).getName() + ",");
                    }
                    if (names.length() > 0) {
                        // Drops the trailing comma; with no contacts the string stays empty.
                        names.setLength(names.length() - 1);
                    }
                    String subject = getString(R.string.ask_add_to_group, names.toString(), mConversation.getName());
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(subject);
                    alertDialog.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    if (groupId > 0)
                                        TMNetworkManager.getInstance().getUpdateGroupRequest(InfoListActivity.this,
                                                InfoListActivity.this, contacts,
                                                groupId, "AddMemberGroupOperation");

                                    progressBar = setProgressDialog();

                                }
                            }).setNegativeButton(android.R.string.no, null).show();
                    _contacts = contacts;
                }
                // Recounts the header rows; in the group path the count is still the old one until
                // the server answers.
                initRecipEditor(mAdapter.contacts.size());
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == CHANGE_AVATAR) {
            // The picture comes from one of three sources. A camera result with no intent uses the
            // saved file path. A picked URI is copied into a temp file by the helper. With no URI
            // at all, a thumbnail bitmap under the "data" extra is used, and the method returns if
            // none is present.
            if (resultCode == RESULT_OK) {
                uri = null;
                Uri tempUri = null;
                if (intent == null) {
                    tempUri = Uri.fromFile(new File(imageFilePath));
                } else {
                    tempUri = intent.getData();
                    if (tempUri != null) {
                        String filePath = CommonUtils.createTempfileForGoogleApp(this, tempUri);
                        tempUri = Uri.fromFile(new File(filePath));
                    }
                }
                // Clears the stored camera path once it has been read.
                imageFilePath = "";
                if (tempUri == null) {
                    if (intent.getExtras() == null || !intent.hasExtra("data"))
                        return;

                    // This thumbnail is only uploaded; it is saved to a URI so that the step below
                    // compresses it like the other sources.
                    bitmap = (Bitmap) intent.getExtras().get("data");//smaller size img, only for uploading, not show
                    if (bitmap != null)
                        uri = CommonUtils.getImageUri(this, bitmap);
                } else {
                    uri = tempUri;
                    bitmap = CommonUtils.convertAndCompressUriToBitmap(uri.toString());
                }

                byte[] imageBytes = null;
                // The picture is re-encoded as JPEG at quality 50 before upload.
                if (uri != null) {

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // compress the bitmap as jpeg file
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    // store bitmap into byte array
                    imageBytes = stream.toByteArray();
                }
                /** send the new image to server **/
                values = new ContentValues(1);
                // values keeps the raw bytes under group_picture for the local save in
                // updateImageAndName. The server request carries them Base64-encoded under
                // SetImageGroupOperation.
                Map<String, String> map = new HashMap<String, String>();
                values.put("group_picture", imageBytes);
                map.put("SetImageGroupOperation", Base64.encode(imageBytes));
                TMNetworkManager.getInstance().getUpdateGroupRequest(this, this, map, groupId);
                progressBar = setProgressDialog();
            }
        }
    }

    /**
     * Reloads the conversation and redraws the header area from it. Groups show the ringtone row
     * and their picture, and lose edit controls once inactive. Broadcasts hide the ringtone row
     * and show a fixed icon. Both leave name-edit mode and hide the keyboard.
     */
    private void updateDetails() {

        if (groupId > 0) {
            ringtone_layout.setVisibility(View.VISIBLE);
            // The conversation is fetched again on each call, so the name and picture reflect the
            // latest local writes.
            mConversation = ConversationGroup.get(this, threadId, groupId);

            subject = mConversation.getName();
            editListName.setText(subject);
            // A group without a custom picture shows the add-photo image; a custom picture that
            // returns null leaves the previous image in place.
            if (((ConversationGroup) mConversation).haveCustomPicture()) {
                bitmap = mConversation.getImage();
                if (bitmap != null) {
                    RoundedDrawable rounded = CommonUtils.getInstance(this).createRoundedDrawable(bitmap);
                    groupImage.setImageDrawable(rounded);
                }
            } else {// default picture
                groupImage.setImageResource(R.drawable.addadd_photo);
            }

            // The edit button shows and the confirm button hides, which ends any visible edit
            // mode.
            edit.setVisibility(View.VISIBLE);
            edit2.setVisibility(View.GONE);
            // An inactive group hides both buttons and disables the name and the picture.
            if (!GroupOperationUtils.isActivGroup(this, mConversation)) {
                edit.setVisibility(View.GONE);
                edit2.setVisibility(View.GONE);
                groupNameEdit.setClickable(false);
                /** set the name to be not clickable**/
                editListName.setClickable(false);
                /** set the image to be not clickable**/
                groupImage.setEnabled(false);
                editListName.setEnabled(false);

            } else {
                groupNameEdit.setClickable(true);
                editListName.setClickable(true);
            }
        } else {
            ringtone_layout.setVisibility(View.GONE);
            mConversation = ConversationBroadcast.get(this, threadId, broadcastId);
            subject = mConversation.getBroadcastName();
            // Takes the broadcast id from the loaded conversation, so a screen opened with only a
            // thread id still has one for later loads.
            broadcastId = mConversation.getBroadcastId();
            editListName.setText(subject);

            groupImage.setImageResource(R.drawable.ic_info_broadcast);
            groupImage.setEnabled(false);

            edit.setVisibility(View.VISIBLE);
            edit2.setVisibility(View.GONE);
            groupNameEdit.setClickable(true);
            editListName.setClickable(true);
        }

        // Hides the keyboard after every refresh.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editListName.getWindowToken(), 0);
    }

    /**
     * Joins, with spaces, the recipient ids of the recipients that isTmContact accepts (ids 3 and
     * 8 give "3 8") and stores them as the broadcast's TM ids.
     */
    private void updateBroadcastTmIds() {
        ContactList cl = mConversation.getRecipients();
        StringBuilder ids = new StringBuilder();
        for (Contact c : cl) {
            if (CommonUtils.isTmContact(this, c)) {
                ids.append(c.getRecipientId() + " ");
            }
        }
        String tmIds = ids.toString().trim();
        mConversation.updateBroadcastTmIds(this, tmIds, true);
    }

    /**
     * Appends the contacts to the recipient ids, then reloads the conversation and recomputes the
     * TM ids from it. That order is required, because the TM ids are read from the reloaded
     * recipients.
     */
    protected synchronized int updateDatabase(final ArrayList<Contact> contacts) {
        Log.d(TAG, "updateDatabase + number of contacts = " + contacts.size());
        int updated = updateDatabase(this, contacts,
                mConversation, false);
        Log.d(TAG, "updateDatabase + number of contacts updated= " + updated);

        mConversation = null;
        getAndSetConversation();
        updateBroadcastTmIds();
        setResult(24);
        return updated;
    }

    /**
     * Adds the new global group ids to the stored list, then drops and reloads the conversation so
     * that later reads see them.
     */
    protected synchronized int updateGlobalGroupsDatabase(final ArrayList<GlobalGroup> globalGroups) {
        Log.d(TAG, "updateGlobalGroupsDatabase + number of globalGroups = " + globalGroups.size());
        int updated = updateGlobalGroupsDatabase(this, globalGroups, mConversation);
        Log.d(TAG, "updateGlobalGroupsDatabase + number of globalGroups updated= " + updated);
        mConversation = null;
        getAndSetConversation();
        setResult(24);
        return updated;
    }


    /**
     * Splits the stored space-separated ids, appends each new id not yet present, and writes only
     * when something was added; it returns the provider's row count, or 0. For example, "5 9" plus
     * groups 9 and 12 gives "5 9 12". An empty stored list plus 12 gives " 12", stored as "12".
     */
    public synchronized static int updateGlobalGroupsDatabase(final Context context,
                                                              final ArrayList<GlobalGroup> globalGroups, Conversation conv) {
        Log.d(TAG, "updateGlobalGroupsDatabase");
        List<String> l = new ArrayList<String>();
        String globalGroupsIds = "" + conv.getGlobalGroupsIds();
        String arr[] = globalGroupsIds.split(" ");
        for (String ggid : arr) {
            l.add(ggid);
        }
        boolean add = false;
        for (int i = 0; i < globalGroups.size(); i++) {
            String candId = globalGroups.get(i).getParticipantId() + "";
            if (!l.contains(candId)) {
                globalGroupsIds += " " + candId;
                l.add(candId + "");
                add = true;
            }
        }

        int result = 0;
        if (add) {
            result = conv.updateBroadcastGlobalGroupIds(context, globalGroupsIds.trim());
        }
        return result;
    }


    /**
     * Resolves each contact to a canonical address id, inserting a new address row when none
     * exists, and adds the id to the thread's recipient list. With forUpdateRecipientsBroadcast
     * true the list starts empty, every found id is appended, and the write always happens, so the
     * stored recipients become exactly these contacts. For example, "4 7" plus an existing id 7
     * and a new id 15 gives "4 7 15".
     */
    public synchronized static int updateDatabase(final Context context,
                                                  final ArrayList<Contact> contacts, Conversation conv, boolean forUpdateRecipientsBroadcast) {
        Log.d(TAG, "updateDatabase");
        String recipients = "";
        List<String> l = new ArrayList<String>();
        Uri uri = Uri.parse("content://mms-sms/canonical-addresses");
        boolean addContacts = false;
        if (!forUpdateRecipientsBroadcast) {
            recipients = "" + conv.getRecipientsIds();
            String arr[] = recipients.split(" ");
            for (String rec : arr) {
                l.add(rec);
            }
        }
        for (int i = 0; i < contacts.size(); i++) {


            String number = contacts.get(i).getNumber();
            String sub = CommonUtils.subPhoneNumber(number);

            String selection = "";
            String string = number.equalsIgnoreCase(sub) ? number : "%" + sub;
            String[] selectionArgs = {string};
            selection += " address like ?";

            Cursor tempCursor = SqliteWrapper.query(context, context.getContentResolver(), uri, null, selection, selectionArgs, null);
            // The LIKE query can match other numbers with the same ending; this cursor keeps only
            // rows whose address equals the number.
            Cursor c1 = new TMContactsEqualCursor(tempCursor, new String[]{number}, tempCursor.getColumnIndex("address"));
            if (c1.moveToFirst()) {
                String candId = c1.getString(c1.getColumnIndex("_id"));
                if (!l.contains(candId) || forUpdateRecipientsBroadcast) {
                    recipients += " " + candId;
                    l.add(candId);
                    addContacts = true;
                }
            } else {
                ContentValues values = new ContentValues(1);
                values.put("address", number);
                Uri resultUri = SqliteWrapper.insert(context, context.getContentResolver(), uri, values);
                Log.d(TAG, "insert canonical - " + resultUri);
                long id = -1;
                // The new address's id is the last path segment of the URI returned by the insert.
                id = ContentUris.parseId(resultUri);
                recipients += " " + id;
                l.add(id + "");
                addContacts = true;
            }
            c1.close();
        }
        // Returns 0 without writing when no id was added in normal mode.
        if (addContacts || forUpdateRecipientsBroadcast) {
            Uri uri1 = CommonUtils.appendIPParameter(Uri.parse("content://com.tm.mms.TeleMessageClientApp.semsecure.data.contentprovider.mms-sms/complete_thread"));

            ContentValues values = new ContentValues(1);
            values.put("recipient_ids", recipients.trim());
            // The cached conversation is removed before the thread row, keyed by revertOffsetID of
            // the local thread id, is updated, so the next read loads the new recipients.
            long revertId = CommonUtils.revertOffsetID(conv.getLocalThreadId());
            conv.removeFromCache();
            int result = SqliteWrapper.update(context, context.getContentResolver(), uri1,
                    values, "_id = " + revertId, null);
            Log.d(TAG, "updated - " + result + " rows for reverted threadId " + revertId);
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Adds the members to this group's stored numbers, stamped with the time of the latest server
     * response.
     */
    public void updateGroupTable(List<Contact> contacts) {
        updateGroupTable(this, mConversation.getGroupId(), contacts, true, updateTime);
    }

    /**
     * With isAdd the numbers are appended, each followed by ";", to the stored phone_numbers:
     * "a;b" plus c gives "a;b;c;". Without isAdd the stored value is replaced by just the given
     * numbers. last_update_time is set to time. Nothing is written when the group row is missing.
     */
    public synchronized static void updateGroupTable(Context context, long groupId,
                                                     List<Contact> contacts, final boolean isAdd, final long time) {

        Log.d(TAG, "updateGroupTable gid = " + groupId);
        StringBuilder current_members_array;
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                TMAppContentProvider.TM_GROUPS_CONTENT_URI, new String[]{"phone_numbers", "admin_name"},
                "group_id = ?",
                new String[]{Long.toString(groupId)}, null);

        if (cursor != null && cursor.moveToFirst()) {
            current_members_array = new StringBuilder(isAdd ? cursor.getString(cursor
                    .getColumnIndex("phone_numbers")) : "");
            // a removal stores the list without its last ";"
            if (current_members_array.length() > 0 && current_members_array.charAt(current_members_array.length() - 1) != ';') {
                current_members_array.append(";");
            }

            for (Contact c : contacts) {
                String number = c.getNumber();
                current_members_array.append(number + ";");
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("phone_numbers", current_members_array.toString());
            contentValues.put("last_update_time", time);
            SqliteWrapper.update(context, context.getContentResolver(),
                    TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                    contentValues, "group_id = ?",
                    new String[]{Long.toString(groupId)});
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The title depends only on isGroup, so every non-group screen shows the broadcast title.
     */
    @Override
    public void handleActionBar() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(isGroup ? R.string.menu_group_info : R.string.menu_broadcast_info);

        changeBackButtonColor("#000000");
    }

    /**
     * Deletes the whole thread on a background thread. This is used for broadcasts and also for
     * deleting an inactive group from the menu. When IP messaging is supported and a local thread
     * id exists, the id is sent as a query parameter.
     */
    private void deleteBroadcast() {

        final Uri deleteUri = UriChooser.getUri(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId));

        new Thread(new Runnable() {
            public void run() {
                Uri uri = deleteUri;
                if (CommonUtils.getInstance(InfoListActivity.this).getSupportIpMessaging()) {
                    if (mConversation.getLocalThreadId() > 0) {
                        Uri.Builder uriBuilder = uri.buildUpon();
                        uriBuilder.appendQueryParameter("local_thread_id", String.valueOf(mConversation.getLocalThreadId()));
                        uri = uriBuilder.build();
                    }
                }
                SqliteWrapper.delete(InfoListActivity.this, getContentResolver(),
                        uri, null, null);
                mConversation.clearThreadId();
            }
        }).start();
    }

    /**
     * The first map in the result holds a key naming the operation. Each known key updates
     * updateTime, values or _contacts. The request id then picks the local step that applies the
     * change, and the progress dialog is dismissed last.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(TMRequest request, Object result) {
        List<Map<String, Object>> resultList = CommonUtils.uncheckedCast(result);
        Map<String, Object> m = null;

        // An empty result applies nothing.
        if (resultList.size() > 0) {
            m = CommonUtils.uncheckedCast(resultList.get(0));
        } else {
            // nothing was confirmed, so nothing is applied here
            if (progressBar != null)
                progressBar.dismiss();
            return;
        }

        if (m.containsKey("SetImageGroupOperation")) {

            Map<String, Object> map = (Map<String, Object>) m.get("dtl");
            // A failed picture upload takes group_picture out of values, so updateImageAndName
            // neither stores it nor adds a picture label.
            boolean _isSucceed = map.get("results").equals(
                    "SUCCESS");
            updateTime = (Long) map.get("time");
            if (!_isSucceed)
                values.remove("group_picture");
        }
        /**
         * SetNameGroupOperation request
         */
        if (m.containsKey("SetNameGroupOperation")) {
            Map<String, Object> map = (Map<String, Object>) m.get("dtl");
            boolean _isSucceed = map.get("results").equals(
                    "SUCCESS");
            updateTime = (Long) map.get("time");
            if (!_isSucceed)
                values.remove("group_name");
        }

        /**
         * AddMemberGroupOperation request
         */
        if (m.containsKey("AddMemberGroupOperation")) {
            // The members map carries the confirmed members, which replace _contacts, and a
            // failed_member list that drives the failure dialog.
            Map<String, Object> map = (Map<String, Object>) m.get("members");
            updateTime = (Long) map.get("time");
            _contacts = (ArrayList<Contact>) map.get("AddMemberGroupOperation");
            ArrayList<Contact> successfulAddedContacts = new ArrayList<>();
            successfulAddedContacts = (ArrayList<Contact>) map.get("failed_member");
            showFailedContactsDialog(successfulAddedContacts);
        }

        /**
         * RemoveMemberGroupOperation request
         */
        if (m.containsKey("RemoveMemberGroupOperation")) {
            Map<String, Object> map = (Map<String, Object>) m.get("members");
            _contacts = (ArrayList<Contact>) map.get("RemoveMemberGroupOperation");
            updateTime = (Long) map.get("time");
        }

        /**
         * DeleteGroupOperation request
         */
        if (m.containsKey("DeleteGroupOperation")) {
            if (groupId > 0) {
                GroupOperationUtils.deleteGroup(this, getAndSetConversation().getThreadId());
                TableGroup.deleteThreadFromGroupsTable(groupId, this);
                mConversation.clearThreadId();
            }
            setResult(23);
            finish();
        }

        /**
         * ExitGroupOperation request
         */
        if (m.containsKey("ExitGroupOperation")) {
            // A confirmed exit removes this user's own number from the group. It clears the admin
            // with "--" if this user was admin, reloads the conversation, menu, header and list,
            // and sets _exitGroup for onBackPressed.
            if (groupId > 0) {
                Map<String, Object> map = (Map<String, Object>) m.get("dtl");
                updateTime = (Long) map
                        .get("time");
                Contact me = Contact.get(CommonUtils.getMyNum(), true);
                ContactList list = new ContactList();
                list.add(me);
                GroupOperationUtils.removeContacts(this, list, groupId, updateTime, true, null);

                if (iAdmin) {
                    GroupOperationUtils.UpdateAdmin(this, groupId, "--", updateTime);
                    iAdmin = false;
                    adminName = "";
                }
                mConversation = null;
                getAndSetConversation();
                invalidateOptionsMenu();
                updateDetails();
                setGroupDetails(groupId);
                fillContactAdapter();
                initRecipEditor(mAdapter.getCount());
                _exitGroup = true;
            }
        }

        // Name and picture changes share UPDATE_GROUP; member changes go by REMOVE_CONTACT or
        // ADD_CONTACT.
        if (request.getID() == TMUpdateGroupRequest.UPDATE_GROUP) {
            updateImageAndName();

        } else if (request.getID() == TMUpdateGroupRequest.REMOVE_CONTACT) {
            updateRemvoeMembers();
        } else if (request.getID() == TMUpdateGroupRequest.ADD_CONTACT) {
            updateAddMembers();

        }
        if (progressBar != null)
            progressBar.dismiss();
    }

    /**
     * Shows nothing for a null or empty list. Otherwise it joins the names with ", ", for example
     * "Ann, Bob". The view-group button only closes the dialog; chat-with-group finishes this
     * screen.
     */
    private void showFailedContactsDialog(final ArrayList<Contact> successfulAddedContacts) {

        if (successfulAddedContacts != null && successfulAddedContacts.size() > 0) {
            StringBuilder contactsNames = new StringBuilder();
            for (int i = 0; i < successfulAddedContacts.size(); i++) {
                contactsNames.append(successfulAddedContacts.get(i).getName());
                if (i < successfulAddedContacts.size() - 1) {
                    contactsNames.append(", ");
                }
            }
            String msg = getResources().getString(R.string.we_were_unable_to_add) + " " + contactsNames.toString() + " " + getResources().getString(R.string.to_the_group);
            new AlertDialog.Builder(InfoListActivity.this).setTitle(getResources().getString(R.string.failed_add_contacts)).setMessage(msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getResources().getString(R.string.view_group), null)
                    .setNeutralButton(getResources().getString(R.string.chat_with_group), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        }


    }

    /**
     * Redraws the header from stored data, which also drops a name shown but not confirmed. The
     * network error is shown only when neither Wi-Fi nor mobile data is connected.
     */
    @Override
    public void onFailure(TMRequest request, Object result) {
        updateDetails();
        if (progressBar != null)
            progressBar.dismiss();
        if (!CommonUtils.isWifiOr3GConnection(this))
            CommonUtils.noDataErrorMsg(this);
    }

    /**
     * Shows a non-cancelable, indeterminate dialog at once; the caller stores it in progressBar.
     */
    private ProgressDialog setProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.update_group_progress_dialog));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Broadcasts always show rename, add, and delete broadcast. For groups, adding needs an admin
     * of an active group. Exit and delete-and-exit need an active group, and plain delete only an
     * inactive one. Rename shows only when the name field is not VISIBLE and the group is active.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isBroadcast) {
            menu.findItem(R.id.edit_name).setTitle(R.string.rename_broadcast);
            menu.findItem(R.id.edit_name).setVisible(true);
            menu.findItem(R.id.add_contact_to_list).setVisible(true);
            menu.findItem(R.id.add_contact).setVisible(true);
            menu.findItem(R.id.delete_broadcast).setVisible(true);
        } else {
            boolean isActiv = GroupOperationUtils.isActivGroup(this, mConversation);
            menu.findItem(R.id.add_contact_to_list).setVisible(iAdmin && isActiv);
            menu.findItem(R.id.add_contact).setVisible(iAdmin && isActiv);
            menu.findItem(R.id.exit_group).setVisible(isActiv);
            menu.findItem(R.id.edit_name).setVisible(editListName.getVisibility() == View.VISIBLE ? false : isActiv);
            menu.findItem(R.id.delete_group_and_exit).setVisible(isActiv);
            menu.findItem(R.id.delete_group).setVisible(!isActiv);
            menu.findItem(R.id.delete_broadcast).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_contact_to_list:
            case R.id.add_contact:
                addContact();
                break;
            case R.id.exit_group:
                if (groupId > 0) {
                    if (GroupOperationUtils.isActivGroup(this, mConversation))
                        deleteAndExitGroupSendReq(this, groupId, this, "ExitGroupOperation", false);
                }
                break;
            case R.id.delete_group_and_exit:
                // A locked chat cannot be deleted: a toast appears and no request is sent.
                if (ThreadsStorage.getInstance(getApplicationContext()).checkLockStateThread(threadId, null)) {

                    //show "chat is locked" toast
                    CommonUtils.makeToast(getBaseContext(), null, R.string.chat_is_locked_from_delete_toast);
                    return true;
                }
                if (groupId > 0) {
                    if (GroupOperationUtils.isActivGroup(this, mConversation))
                        deleteAndExitGroupSendReq(this, groupId, this, "DeleteGroupOperation", CommonUtils.isThereLockedMessages(this, null, mConversation));
                }
                break;
            case R.id.delete_broadcast:
            case R.id.delete_group:
                if (ThreadsStorage.getInstance(getApplicationContext())
                        .checkLockStateThread(threadId, null)) {//check if chat locked
                    /*show "chat is locked" toast*/
                    CommonUtils.makeToast(getBaseContext(), getString(R.string.chat_is_locked_from_delete_toast), 0);
                } else {
                    // Deleting a broadcast or an inactive group is local only and sends no server
                    // request.
                    deleteThread();
                }
                break;
            case R.id.edit_name:
                preperdToChange(null);
                break;
            case android.R.id.home:
                onBackPressed();
                break;

        }
        // Every item, known or not, is reported as handled.
        return true;
    }

    /**
     * Opens the contact picker with the current numbers and global group ids to exclude, plus a
     * ContactData entry for each current row. A contact's type is set as follows. A database
     * contact found in TmContacts is synced, and one not found is device-only. Otherwise a
     * server-cache entry with the app is a server TM contact, one without the app a server
     * contact, and no entry means device-only.
     */
    private void addContact() {
        List<String> numbers = new ArrayList<String>();
        List<String> globalGroupsIds = new ArrayList<String>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            IParticipant p = mAdapter.getItem(i);
            // Any row whose type is not "Contact" is treated as a global group and passed by id.
            if (p.getParticipantType().equals("Contact")) {
                numbers.add(p.getParticipantNumber());
            } else {
                globalGroupsIds.add(p.getParticipantId() + "");
            }
        }
        String[] num = numbers.toArray(new String[numbers.size()]);
        String[] ids = globalGroupsIds.toArray(new String[globalGroupsIds.size()]);
        Intent intent = new Intent(InfoListActivity.this, AddContactsActivity.class);
        intent.putExtra("state", isGroup ? 3 : 4);
        intent.putExtra("numbersToExclude", num);
        intent.putExtra("globalGroupsToExclude", ids);

        ArrayList<ContactData> countList = new ArrayList<ContactData>();

        if (numbers.size() > 0) {
            for (String contactNum : numbers) {
                Contact c = Contact.get(contactNum, true);
                int contactType = 0;
                if (c.existsInDatabase()) {
                    if (TmContacts.getInstance(this).contains(contactNum)) {
                        contactType = ContactData.DEVICE_SYNCED_CONTACT;
                    } else {
                        contactType = ContactData.DEVICE_ONLY;
                    }
                } else {
                    ServerContactsCache.ServerContactDetails serverContacts = ServerContactsCache.getServerContactFromCache(contactNum, this);
                    if (serverContacts != null) {
                        if (serverContacts.isHasTmApp()) {
                            contactType = ContactData.SERVER_TM_CONTACT;
                        } else {
                            contactType = ContactData.SERVER_CONTACT;
                        }
                    } else {
                        contactType = ContactData.DEVICE_ONLY;
                    }
                }
                countList.add(new ContactData(c.getName(), c.getNumber(), c.getRecipientId(), contactType));
            }
        }

        if (globalGroupsIds.size() > 0) {
            List<GlobalGroup> globalGroups = GlobalGroup.getByIds(getBaseContext(), globalGroupsIds);
            for (GlobalGroup globalGroup : globalGroups) {
                countList.add(new ContactData(globalGroup.getParticipantName(), globalGroup.getParticipantNumber(), globalGroup.getParticipantId(), globalGroup.getParticipantId(), ContactData.GLOBAL_GROUP_CONTACT));
            }
        }

        intent.putExtra("countMembers", countList);
        // The request code tells onActivityResult which kind of add returned.
        startActivityForResult(intent, isGroup ? ADD_CONTACTS_TO_GROUP : ADD_CONTACTS_TO_BROADCAST);
    }

    /**
     * Loads a conversation only when the field is null. Callers set the field to null first to
     * force a fresh load of the group or the broadcast.
     */
    private Conversation getAndSetConversation() {
        if (mConversation == null) {
            if (groupId <= 0) {
                mConversation = ConversationBroadcast.get(this, threadId, broadcastId);
            } else {
                mConversation = ConversationGroup.get(this, threadId, groupId);
            }
        }
        return mConversation;
    }

    /**
     * Writes the staged name and picture columns to the groups row. Each column still present gets
     * its own label, stamped with updateTime. The conversation is then dropped from the cache and
     * the header redrawn.
     */
    private void updateImageAndName() {
        /** store the new name and image locally **/
        SqliteWrapper.update(this, getContentResolver(),
                TMAppContentProvider.TM_GROUPS_CONTENT_URI, values,
                "group_id = ?",
                new String[]{Long.toString(getAndSetConversation().getGroupId())});

        if (values.containsKey("group_name")) {
            String name = values.getAsString("group_name");
            GroupOperationUtils.addLabel(this, getAndSetConversation(), GroupOperationUtils.CHANGE_GROUP_NAME, "", name, updateTime);
        }

        if (values.containsKey("group_picture")) {
            GroupOperationUtils.addLabel(this, getAndSetConversation(), GroupOperationUtils.CHANGE_AVATAR, "", "", updateTime);
        }
        mConversation.removeFromCache();
        setResult(24);
        /** update the UI**/
        updateDetails();
    }

    /**
     * Order matters here. First the recipient ids, then the stored phone numbers, then the list
     * refresh, then a cache drop and reload so that the labels attach to the updated conversation,
     * then one label per added contact, and finally the header recount.
     */
    private void updateAddMembers() {
        mConversation = getAndSetConversation();
        updateDatabase(_contacts);
        updateGroupTable(_contacts);
        fillContactAdapter();
        mConversation.removeFromCache();
        mConversation = null;
        getAndSetConversation();
        for (Contact c : _contacts) {
            GroupOperationUtils.addLabel(this, getAndSetConversation(), GroupOperationUtils.MEMBER_ADDED_BY, getString(R.string.you), c.getName(), updateTime);
        }
        setResult(24);
        initRecipEditor(mAdapter.contacts.size());
    }

    /**
     * Runs only after a removal chosen in the participant dialog. The adapter index trims the
     * recipient ids, and the member's number the stored phone_numbers. It is reset to -1 so a
     * later response does not repeat the removal.
     */
    private void updateRemvoeMembers() {
        if (_position != -1) {
            if (_contacts.size() > 0 && _position >= 0) {
                // The number is read before removeContact takes the row out of the adapter at this
                // index.
                String number = mAdapter.contacts.get(_position).getParticipantNumber();
                removeContact(_position);
                removeContactFromGroup(number);
                _position = -1;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Asks to confirm an exit or a delete; yes sends the operation for the group with no member
     * list. The title, button and message follow the operation, and a delete with locked messages
     * gets its own warning.
     */
    public static void deleteAndExitGroupSendReq(final Context context, final long groupId, final ITMRequest ext, final String opt, boolean isGroupLocked) {
        boolean isExit = opt
                .equalsIgnoreCase("ExitGroupOperation");
        int title = isExit ? R.string.exit_group : R.string.delete;
        String message;
        int button;


        button = isExit ? R.string.exit_group
                : android.R.string.yes;
        message = isExit ? context
                .getString(R.string.group_confirm_exit)
                : isGroupLocked ? context
                .getString(R.string.confirm_clear_chat_message_locked) :
                String.format(context
                        .getString(R.string.group_confirm_delete), "");
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                TMNetworkManager.getInstance()
                                        .getUpdateGroupRequest(
                                                context, ext, null,
                                                groupId, opt);

                            }
                        }).setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Yes deletes the thread via deleteBroadcast, sets result 23 and finishes; the message
     * includes the current subject.
     */
    private void deleteThread() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete)
                .setMessage(String.format(getString(isBroadcast ? R.string.broadcast_confirm_delete : R.string.group_confirm_delete), subject))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                deleteBroadcast();
                                setResult(23);
                                finish();
                            }
                        }).setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * ArrayAdapter keeps the list it is given, and this class keeps the same reference, so changes
     * through contacts are what the adapter displays.
     */
    public class BroadcastInfoArrayAdapter extends ArrayAdapter<IParticipant> {

        private final Context context;
        private final ArrayList<IParticipant> contacts;

        public BroadcastInfoArrayAdapter(Context context, ArrayList<IParticipant> _contacts) {
            super(context, R.layout.contact_list_item_group, _contacts);
            this.context = context;
            this.contacts = _contacts;

        }

        /**
         * Rows are built once and reused through the ViewHolder set as their tag. The mobile-flag
         * check runs last, so it alone decides whether the number is visible.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(
                        R.layout.contact_list_item_group, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.contactName = (TextView) convertView
                        .findViewById(R.id.contact_group_name);
                holder.contactNumber = (TextView) convertView
                        .findViewById(R.id.contact_group_phone);
                holder.contactColor = (ImageView) convertView
                        .findViewById(R.id.avatar_color);
                holder.letters = (TextView) convertView
                        .findViewById(R.id.senderInitials2);

                holder.adminField = (TextView) convertView.findViewById(R.id.admin_field);
                holder.tmIcon = (ImageView) convertView.findViewById(R.id.conversation_type_icon);

                convertView.setTag(holder);

                holder.contactName.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
                holder.contactNumber.setGravity(CommonUtils.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
                holder.contactNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            IParticipant contact = contacts.get(position);
            holder.contactName.setText(contact.getParticipantName());
            holder.contactNumber.setText(contact.getParticipantNumber());
            if (contact.getParticipantNumber().equals("")) {
                holder.contactNumber.setVisibility(View.GONE);
            } else {
                holder.contactNumber.setVisibility(View.VISIBLE);
            }

            setLettersAndImage(contact, holder);

            // The admin label shows when the row's number matches adminName under
            // PhoneNumberUtils.compare; INVISIBLE keeps its space so that rows stay aligned.
            boolean isAdmin = PhoneNumberUtils.compare(contact.getParticipantNumber(), adminName);
            if (isAdmin) {
                holder.adminField.setVisibility(View.VISIBLE);
            } else {
                holder.adminField.setVisibility(View.INVISIBLE);
            }

            if (CommonUtils.getMobileFlag(context)) {
                holder.contactNumber.setVisibility(View.VISIBLE);
            } else {
                holder.contactNumber.setVisibility(View.GONE);
            }
            return convertView;
        }

        public void addContacts(ArrayList<Contact> array) {
            contacts.addAll(array);
            notifyDataSetChanged();
        }

        public void addGlobalGroups(ArrayList<GlobalGroup> array) {
            contacts.addAll(array);
            notifyDataSetChanged();
        }

        /**
         * Replaces the whole backing list and redraws.
         */
        public void reloadContacts(ArrayList<IParticipant> array) {
            contacts.clear();
            contacts.addAll(array);
            notifyDataSetChanged();
        }

    }

    /**
     * Picks the avatar. A database contact without a stored avatar, or a non-database name, gets
     * two initials on a colour circle. A stored avatar is rounded, with a circle when rounding
     * gives null. A system thread gets the logo, and a name starting with "+" or a digit gets the
     * generic user icon. The type icon shows for contacts that isTmContact accepts and for every
     * global group.
     */
    private void setLettersAndImage(IParticipant contact, ViewHolder holder) {
        if (contact.existsInDatabase()) {
            if (contact.getAvatar(null) == null) {
                holder.letters.setVisibility(View.VISIBLE);
                holder.letters.setText(CommonUtils.getInstance(this).getTwoLettersName(contact.getParticipantName()));
                int drawId = getCircleHashBased(contact.getParticipantName());
                holder.contactColor.setImageResource(drawId);
            } else {
                holder.letters.setVisibility(View.INVISIBLE);
                //if contact image exists set it and round it if we can
                BitmapDrawable bitmapDrawable = CommonUtils.getInstance(this).loadAvatarById(contact.getParticipantPersonId(), this);
                RoundedDrawable rounded = CommonUtils.getInstance(this).createRoundedDrawable(bitmapDrawable.getBitmap());
                if (rounded != null) {
                    holder.contactColor.setImageDrawable(rounded);
                } else {
                    int drawId = getCircleHashBased(contact.getParticipantName());
                    holder.contactColor.setImageResource(drawId);
                }
            }
        } else {
            if (CommonUtils.getInstance(getBaseContext()).isSystemThread(contact.getParticipantNumber(), getBaseContext())) {
                holder.letters.setVisibility(View.INVISIBLE);
                holder.contactColor.setImageResource(R.drawable.button_infocontact_logo);
            } else if (contact.getParticipantName().startsWith("+") ||
                    Character.isDigit(contact.getParticipantName().charAt(0))) {
                holder.letters.setVisibility(View.INVISIBLE);
                holder.contactColor.setImageResource(R.drawable.button_infocontact_user);
            } else {
                holder.letters.setVisibility(View.VISIBLE);
                holder.letters.setText(CommonUtils.getInstance(this).getTwoLettersName(contact.getParticipantName()));
                int drawId = getCircleHashBased(contact.getParticipantName());
                holder.contactColor.setImageResource(drawId);
            }
        }

        if (contact.getParticipantType().equals("Contact")) {
            if (CommonUtils.isTmContact(this, (Contact) contact)) {
                holder.tmIcon.setVisibility(View.VISIBLE);
            } else {
                holder.tmIcon.setVisibility(View.GONE);
            }
        } else {
            holder.tmIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get a circle drawable chosen by the hash of the name
     *
     * @param name - the participant name
     * @return drawable circle
     */
    public static int getCircleHashBased(String name) {
        // In Java the % operator keeps the sign of the hash. A hash of 12 gives 2, so orange; a
        // hash of -7 gives -2, which matches no case and leaves the green default.
        int idx = name.hashCode() % 5;
        int res = R.drawable.button_infocontact_green;
        switch (idx) {
            case 0:
                res = R.drawable.button_infocontact_yellow;
                break;
            case 1:
                res = R.drawable.button_infocontact_green;
                break;
            case 2:
                res = R.drawable.button_infocontact_orange;
                break;
            case 3:
                res = R.drawable.button_infocontact_red;
                break;
            case 4:
                res = R.drawable.button_infocontact_purple;
                break;
        }
        return res;
    }

    /**
     * Groups that are still active show the participant count. Inactive groups show a red
     * not-a-member message. Broadcasts always show the count. The header is added last and cannot
     * be selected.
     */
    private void initHeaderView(int i) {
        LayoutInflater mInflater = getLayoutInflater();

        headerView = (LinearLayout) mInflater.inflate(R.layout.contact_info_header, null);
        TextView participants = (TextView) headerView.findViewById(R.id.participants);
        String msg = null;
        if (isGroup) {
            if (GroupOperationUtils.isActivGroup(this, mConversation)) {
                msg = String.format(getString(R.string.participants), i + "");
            } else {
                msg = getString(R.string.not_part_of_group_msg);
                participants.setTextColor(getResources().getColor(R.color.red_not_autorised));

            }
        }
        participants.setText(isBroadcast ? String.format(getString(R.string.participants), i + "") : msg);
        mListView.addHeaderView(headerView, headerView, false);
    }


    /**
     * An empty or unchanged name only leaves edit mode. A new group name is staged in values and
     * sent as SetNameGroupOperation. A new broadcast name is stored locally, using the reverted
     * local thread id, and shown at once. Focus then moves to the container and the field stops
     * taking touch focus.
     */
    public void changeGroupName(View view) {

        if (TextUtils.isEmpty(editListName.getText().toString().trim()) || editListName.getText().toString().trim().equals(mConversation.getName())) {
            editListName.setFocusableInTouchMode(false);
            edit.setVisibility(View.VISIBLE);
            edit2.setVisibility(View.GONE);
            groupNameEdit.setClickable(true);
        } else {
            if (isGroup) {
                String name = editListName.getText().toString().trim();
                Map<String, String> map = new HashMap<String, String>();
                values = new ContentValues(1);
                values.put("group_name", name);
                map.put("SetNameGroupOperation", name);
                TMNetworkManager.getInstance().getUpdateGroupRequest(this, this, map, groupId);
                progressBar = setProgressDialog();
            } else {
                CreateBroadcast.updateBroadcastName(this, CommonUtils.revertOffsetID(mConversation.getLocalThreadId()), editListName.getText().toString());
                ((ConversationBroadcast) mConversation).setBroadcastName(editListName.getText().toString());
                setResult(24);
                mConversation.clearThreadId();
                updateDetails();
            }
        }
        groupNameEdit.requestFocus();
        editListName.setFocusableInTouchMode(false);
        editListName.clearFocus();
    }

    /**
     * While the name is being edited, back restores the saved name and leaves edit mode. Otherwise
     * it returns result 98 after an exit and closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (editListName.isFocused()) {
            String last = isGroup ? mConversation.getName() : mConversation.getBroadcastName();
            editListName.setFocusable(false);
            editListName.setText(last);
            editListName.clearFocus();
            changeGroupName(editListName.getRootView());
        } else {
            if (_exitGroup)
                setResult(98);
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The text is saved only during an edit, for onCreate to restore.
        super.onSaveInstanceState(outState);
        if (editListName.isFocused()) {
            outState.putString("subject_edit", editListName.getText().toString());
        }
    }

    /**
     * Enters edit mode: the field gets the current name, focus and the cursor at its end, and the
     * confirm button replaces the edit button.
     */
    public void preperdToChange(View view) {
        String oldName = groupId > 0 ? mConversation.getName() : mConversation
                .getBroadcastName();
        editListName.setText(oldName);
        editListName.setFocusableInTouchMode(true);
        editListName.requestFocus();

        editListName.setSelection(editListName.getText().length());
        edit.setVisibility(View.GONE);
        edit2.setVisibility(View.VISIBLE);
        groupNameEdit.setClickable(false);
    }

    /**
     * Rebuilds the rows in the same order as onCreate: sorted global groups first (broadcasts
     * only), then sorted contacts. It replaces the adapter's contents.
     */
    private void fillContactAdapter() {
        ArrayList<IParticipant> _contacts = new ArrayList<IParticipant>();
        List<GlobalGroup> globalGroupsInBroadcast = null;
        if (broadcastId > 0) {
            globalGroupsInBroadcast = mConversation.getGlobalGroups();
        }
        if (globalGroupsInBroadcast != null) {
            Collections.sort(globalGroupsInBroadcast, new ContactComperator());
            _contacts.addAll(globalGroupsInBroadcast);
        }
        ArrayList<Contact> numbers = new ArrayList<Contact>(mConversation.getRecipients());
        if (numbers.size() > 0) {
            Collections.sort(numbers, new ContactComperator());
            _contacts.addAll(numbers);
        }

        mAdapter.reloadContacts(_contacts);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void handleBackgroundEvent(int bgEventId, Bundle bundle) {
        // Background event 7 drops the cached conversation, reloads it and refills the list.
        if (bgEventId == 7) {
            if (mConversation != null)
                mConversation.removeFromCache();
            mConversation = null;
            getAndSetConversation();
            fillContactAdapter();
        }

    }

    @Override
    protected void onResume() {
        if (groupId <= 0 && mListName != null)
            updateDetails();

        super.onResume();
        // Registering here and unregistering in onPause means snackbar events reach this screen
        // only while it is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean registerBackgroundEvent() {
        return true;
    }

    /**
     * Runs on the main thread and shows the permission snackbar anchored to the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SnackBarEvent event) {
        CommonUtils.showSnackBarPermission(this, mListView);
    }

    /**
     * Row views looked up once in getView and reused when a row is recycled.
     */
    public class ViewHolder {
        TextView contactName;
        TextView contactNumber;
        ImageView contactColor;
        TextView letters;
        TextView adminField;
        ImageView tmIcon;
    }

}
