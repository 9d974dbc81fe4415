/*
 * Runs the screen that builds a broadcast list from a name, individual contacts and global groups.
 * updateOkButtonState recomputes the go flag, and the options menu shows the accept item only
 * while go is true. Accepting calls createBroadcast. It deduplicates and caps the recipients,
 * creates the broadcast conversation, stores its name, recipient ids and group ids, and adds a
 * creation label. The compose screen then opens on the new thread. When launched with
 * fromNewMessage, back navigation returns to the compose screen instead of the previous one.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MultipleActivtyBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CreateBroadcast extends MultipleActivtyBase implements CreateListInterface {

  private ImageView icon;
  /**
   * Controls whether the accept menu item is visible. It is recomputed on each updateOkButtonState
   * call and cleared by handleBroadcast.
   */
  private boolean go = false;
  /**
   * Set from the fromNewMessage extra. It decides whether onCreate preloads contacts from the
   * intent and how onBackPressed navigates.
   */
  private boolean _returnToNewMessage = false;

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getIntent() != null) {
      _returnToNewMessage = getIntent().getBooleanExtra("fromNewMessage", false);
      // The draft text is kept so that handleBroadcast can forward it to the compose screen.
      _draftText = getIntent().getStringExtra("draft");
    }
    // Only when fromNewMessage is true is the launching intent passed to addContacts.
    if (_returnToNewMessage) {
      addContacts(getIntent());
    }
  }

  @Override
  protected boolean showDistributionList () {
    return true;
  }

  @Override
  protected void initIcon (Bundle savedInstanceState) {
    icon = (ImageView) findViewById(R.id.groupIcon);
    icon.setImageResource(R.drawable.ic_new_broadcast);
    icon.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.new_list_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    // invalidateOptionsMenu re-runs this, so the accept item tracks the current value of go.
    menu.findItem(R.id.contactlist_accept).setVisible(go);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    switch (item.getItemId()) {
      case R.id.contactlist_accept:
        handleBroadcast();
        break;

      // Every item id falls through to return true, including ids not handled here.
      case android.R.id.home:
        onBackPressed();
    }
    return true;
  }

  /**
   * Strips commas from entries that end with "," or ", ". Because replace acts on every comma,
   * "12,3," becomes "12 3 " and "555, " becomes "555 ". Collections.replaceAll only sets elements
   * and never changes the list size, so the for-each loop can continue safely.
   */
  private static void removeComma (List<String> numbers) {
    for (String number : numbers) {
      if (number.endsWith(",")) {
        Collections.replaceAll(numbers, number, number.replace(",", " "));
      }
      else if (number.endsWith(", ")) {
        Collections.replaceAll(numbers, number, number.replace(", ", " "));
      }
    }
  }

  private void handleBroadcast () {
    // go is cleared and the menu invalidated so the accept item disappears while the broadcast is
    // being built.
    go = false;
    // handleReplaceTextToTiles runs before the editor's contacts and group ids are read on the
    // next lines.
    mRecipientsEditor.handleReplaceTextToTiles();
    this.invalidateOptionsMenu();

    long threadId = createBroadcast(this, mRecipientsEditor.getAuthorizedContacts(true), mRecipientsEditor.getGlobalGroupsIds(), listName.getText().toString(), _draftText);
    // The intent targets the conversation loaded by the thread id that createBroadcast returned.
    Intent i = ComposeMessageActivity.createIntent(this, Conversation.get(this, threadId, true), 206, null);

    i.putExtra("contacts_extra", true);
    i.putExtra("draft", _draftText);
    startActivity(i);

    // Finishing this screen keeps it off the back stack behind the compose screen.
    this.finish();
  }

  /**
   * Returns the thread id of the new broadcast conversation. The caller's own number is never
   * included among its recipients.
   */
  public static long createBroadcast (Context context, List<Contact> contacts, List<String> globalGroupsIds, String broadcastName, String draftText) {
    List<String> numbers = new ArrayList<>();
    String myNumber = CommonUtils.getMyNum();
    for (Contact contact : contacts) {
      String number = contact.getNumber();
      // PhoneNumberUtils.compare matches numbers despite formatting differences, so the user's own
      // number is skipped even when written differently.
      if(!PhoneNumberUtils.compare(number, myNumber)){
        numbers.add(number);
      }
    }

    removeComma(numbers);
    // A HashSet removes duplicates but loses input order. The numbers trimmed by the cap below are
    // therefore in no particular order.
    HashSet set = new HashSet(numbers);
    numbers = new ArrayList(set);
    set = new HashSet(globalGroupsIds);
    ArrayList<String> uniqueGroupsIds = new ArrayList(set);

    // Recipients and global groups together are capped at 99
    while (numbers.size() + uniqueGroupsIds.size() > 99){
      numbers.remove(numbers.size() - 1);
    }

    ContactList cl = ContactList.getByNumbers(numbers, true);
    ArrayList<GlobalGroup> gl = GlobalGroup.getByIds(context, uniqueGroupsIds);

    // Each call requests a fresh broadcast id from Conversation.getNewBroadcastId.
    ConversationBroadcast conv = Conversation.getBroadcastConversation(context, cl, gl, Conversation.getNewBroadcastId(context));
    conv.ensureLocalThreadId();
    long threadId = conv.getThreadId();
    long BroadcastLocalID = conv.getLocalThreadId();
    // The local thread id passes through revertOffsetID, and the result is used as the _id of the
    // row that updateBroadcastName updates.
    BroadcastLocalID = CommonUtils.revertOffsetID(BroadcastLocalID);
    updateBroadcastName(context, BroadcastLocalID, broadcastName);
    conv.setBroadcastName(broadcastName);
    // Builds a space-separated list of recipient ids for the contacts that isTmContact accepts,
    // such as "12 40 ", including the trailing space.
    StringBuilder tmUserStringBuilder = new StringBuilder();
    for(Contact contact : cl) {
      boolean isTMContact = CommonUtils.isTmContact(context, contact);
      if(isTMContact)
        tmUserStringBuilder.append(contact.getRecipientId() + " ");
    }
    String tmUsersString = tmUserStringBuilder.toString();
    conv.updateBroadcastTmIds(context, tmUsersString, true);
    conv.updateBroadcastGlobalGroupIds(context,uniqueGroupsIds);

    //Add the new label of "create broadcast" for the initiator
    long currentTime = System.currentTimeMillis();
    // The null checks let the member count fall back to zero for either list.
    int cMembers = cl != null ? cl.size() : 0;
    int gMembers = gl != null ? gl.size() : 0;

    // The label's count is contacts plus groups. For example, 5 contacts and 2 groups give "7".
    GroupOperationUtils.addLabel(TeleMessageApp.getTeleMessageAppContext(), conv, GroupOperationUtils.CREATE_BROADCAST_LABEL, context.getString(R.string.you), String.valueOf(cMembers + gMembers), currentTime);
    // threadId was captured earlier, so clearing it here does not change the returned value.
    conv.clearThreadId();

    return threadId;
  }

  /**
   * Writes broadcast_name into the TMThreads row whose _id equals broadcastId. The content URI
   * first passes through appendIPParameter.
   */
  public static void updateBroadcastName(Context context, long broadcastId, String broadcastName) {

    String[] params = new String[]{Long.toString(broadcastId)};
    ContentValues values = new ContentValues(1);

    values.put("broadcast_name", broadcastName);
    SqliteWrapper.update(
            context,
            context.getContentResolver(),
            CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI),
            values,
            "_id=?",
            params
    );
  }

  /**
   * Same update pattern as updateBroadcastName, but it writes the tm_recipientsIds column.
   */
  public static void updateBroadcastTmIds(Context context, long broadcastId, String tmIdsString) {

    String[] params = new String[]{Long.toString(broadcastId)};
    ContentValues values = new ContentValues(1);

    values.put("tm_recipientsIds", tmIdsString);
    SqliteWrapper.update(
            context,
            context.getContentResolver(),
            CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI),
            values,
            "_id=?",
            params
    );
  }

  /**
   * True only when onlyIpMessaing is on and the device has no enterprise number.
   */
  @Override
  public boolean isNeedDiscovery() {
    boolean ipUser = CommonUtils.hasEnterpriseNumber(CreateBroadcast.this);
    return CommonUtils.getInstance(CreateBroadcast.this).onlyIpMessaing() && !ipUser;
  }

  @Override
  public void updateOkButtonState () {
    super.updateOkButtonState();
    boolean before = go;
    String enteredBroadcastName = listName.getText().toString().trim();
    if (!TextUtils.isEmpty(enteredBroadcastName)) {
      if (mRecipientsEditor.getNumbers().size() >= 1) {
        boolean ipUser = CommonUtils.hasEnterpriseNumber(CreateBroadcast.this);
        // Without IP-only messaging any recipient is enough. Otherwise, enterprise users are
        // blocked only by NOT_AUTHORIZED_IP, and other users need the AUTHORIZED status.
        if (!CommonUtils.getInstance(CreateBroadcast.this).onlyIpMessaing()) {
          go = true;
        } else {
          if (ipUser) {
            go = !mRecipientsEditor.getContactStatus().equals(CommonUtils.ContactStatus.NOT_AUTHORIZED_IP);
          } else {
            go = mRecipientsEditor.getContactStatus().equals(CommonUtils.ContactStatus.AUTHORIZED);
          }
        }
        // A list led by the user's own number is accepted only if a later entry differs. For
        // example, [mine, mine] gives false and [mine, other] gives true. The check looks only at
        // the first entry.
        if(CommonUtils.isEqualToMyNum(mRecipientsEditor.getNumbers().get(0))) {
          go = false;
          for (int i = 1 ; i < mRecipientsEditor.getNumbers().size() ; i++) {
            if(!CommonUtils.isEqualToMyNum(mRecipientsEditor.getNumbers().get(i))) {
              go = true;
              break;
            }
          }
        }
      } else {
        go = false;
      }

      // Any chosen global group enables accept, even when there are no numbers or the checks above
      // set go to false.
      if (mRecipientsEditor.getGlobalGroupsIds().size() >= 1) {
        go = true;
      }
    } else {
      go = false;
    }
    // The menu is invalidated only when go actually changes.
    if (before != go)
      this.invalidateOptionsMenu();
  }

  /**
   * Opens AddContactsActivity for request code 18. It passes the current recipients as ContactData
   * in countMembers, together with the numbers and group ids to exclude.
   */
  @Override
  public void addContacts (View view) {
    List<Contact> chosenContacts = mRecipientsEditor.getAuthorizedContacts(true);
    // The cast assumes getGlobalGroupsIds returns an ArrayList.
    ArrayList<String> chosenContactsIds = (ArrayList<String>) mRecipientsEditor.getGlobalGroupsIds();
    List<String> numbersToExclude = new ArrayList<>();
    // The user's own number is placed in the list, but the list is sent only when at least one
    // contact is already chosen.
    numbersToExclude.add(CommonUtils.getMyNum());
    ArrayList<ContactData> contactDataList = new ArrayList<>();

    Intent intent = new Intent(this, AddContactsActivity.class);
    intent.putExtra("state", 4);

    if (chosenContacts != null && chosenContacts.size() > 0) {
      for (Contact contact : chosenContacts) {
        numbersToExclude.add(contact.getNumber());
      }
      intent.putExtra("numbersToExclude", numbersToExclude.toArray(new String[numbersToExclude.size()]));
      for (Contact contact : chosenContacts) {
        contactDataList.add(new ContactData(contact.getName(), contact.getNumber(), contact.getRecipientId(), ContactData.DEVICE_SYNCED_CONTACT));
      }
    }
    if (chosenContactsIds != null && chosenContactsIds.size() > 0) {
      intent.putExtra("globalGroupsToExclude", chosenContactsIds.toArray(new String[chosenContactsIds.size()]));
      ArrayList<GlobalGroup> list = GlobalGroup.getByIds(this.getApplicationContext(), chosenContactsIds);
      for (GlobalGroup currentGroup : list) {
        contactDataList.add(new ContactData(currentGroup.getParticipantName(), currentGroup.getParticipantNumber(), currentGroup.getParticipantId(), currentGroup.getParticipantId(), ContactData.GLOBAL_GROUP_CONTACT));
      }
    }
    intent.putExtra("countMembers", contactDataList);
    this.startActivityForResult(intent, 18);
  }

  @Override
  public String getHintString () {
    return getString(R.string.broadcast_hint);
  }

  /**
   * Unlike onCreate, which reads the extra's boolean value, this sets the flag whenever the key
   * exists, even if the stored value is false.
   */
  private void initReturnState(Bundle savedInstanceState){
    _returnToNewMessage = false;
    if (savedInstanceState != null && savedInstanceState.containsKey("fromNewMessage")) {
      _returnToNewMessage = true;
    } else if (getIntent().hasExtra("fromNewMessage")) {
      _returnToNewMessage = true;
    }
  }

  /**
   * Coming from a new message, this reopens compose with the editor's recipients only if both
   * _contactsFromCompose and the current list are non-empty. Otherwise it opens compose with
   * thread id 0. Either way this screen finishes.
   */
  @Override
  public void onBackPressed () {
    if(_returnToNewMessage) {
      ArrayList<ContactData> contactsFromCompose = mRecipientsEditor.getRecipientsAsContactsData();
      if (_contactsFromCompose == null || _contactsFromCompose.size() == 0 || contactsFromCompose == null || contactsFromCompose.size() == 0) {
        startActivity(ComposeMessageActivity.createIntent(this, 0L));
      } else {
        startActivity(ComposeMessageActivity.createIntent(this, contactsFromCompose));
      }
      finish();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public String getStringTitle () {
    return getString(R.string.create_broadcast);
  }

  @Override
  public int getState () {
    return 1;
  }

  /**
   * Always false for broadcast creation, whatever the IP-messaging settings.
   */
  @Override
  public boolean isNeedOnlyIpQuery() {
    return false;
  }


}
