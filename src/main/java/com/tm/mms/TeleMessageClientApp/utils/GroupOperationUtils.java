/*
 * Keeps the local group tables, group contact rows and the group's conversation thread in step
 * with group events such as members being added or removed, renames, admin changes and avatar
 * changes. Most update methods follow one path. They look up the thread id for the group id in the
 * groups table and load the ConversationGroup for that pair. They act only when
 * conv.isNeedUpdate(time) is true, and most also require that the local user is still a
 * participant. They then write through SqliteWrapper to the content provider, optionally call
 * addLabel, and finally evict the conversation from its cache so the next get re-reads the
 * database. addLabel builds a status text by event type and stores it as a sent SMS row in the
 * group's thread.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.GroupMember;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.NewGroupObj;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.server.network.GroupAvatarManager;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMCreateGroupRequset;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupOperationUtils {

	private static String TAG = "GroupOperationUtils";

	/**
	 * Values 1 to 6 are not read anywhere in this class. Values 98 to 108 are the label types that
	 * addLabel switches on; any other type leaves its text empty.
	 */
	public static final int ADD_MEMBER = 1;
	public static final int REMOVE_MEMBER = 2;
	public static final int EXIT_AND_DEL = 3;
	public static final int SET_NAME = 4;
	public static final int SET_AVATAR = 5;
	public static final int CREATE_GROUP = 6;
	public static final int CREATE_BROADCAST_LABEL = 98;
	public static final int CREATE_GROUP_LABEL = 99;
	public static final int CHANGE_AVATAR = 100;
	public static final int CHANGE_GROUP_NAME = 101;
	public static final int MEMBER_JOINED = 102;
	public static final int MEMBER_ADDED_BY = 103;
	public static final int MEMBER_LEFT = 104;
	public static final int MEMBER_REMOVED_BY = 105;
	public static final int YOU_WERE_REMOVED = 106;
	public static final int YOU_WERE_ADDED = 107;
	public static final int YOU_WERE_ADDED_BY_ADMIN = 108;

	/**
	 * Merges a batch of server groups into the local database. A group whose id already has a
	 * groups row is overwritten through overridGroupDb. Any other group is inserted, with isAdmin
	 * true when the owner's descriptor matches the local number. PhoneNumberUtils.compare
	 * tolerates formatting differences, so "+1 555 0100" and "15550100" can match.
	 */
	public static void updateGroupDb(Context context, ArrayList<NewGroupObj> newGroupList) {
		boolean isExist;
		for (NewGroupObj newGroup : newGroupList) {
			long groupId = newGroup.getGroupId();
			isExist = isRealGroup(context, groupId);
			if (isExist) {
				long threadId = getThreadIdByGroupId(context, groupId);
				ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
				overridGroupDb(context, newGroup, conv);
			}
			// isExist is not changed after the first branch, so exactly one of the two branches
			// runs for each group.
			if (!isExist) {
				String myNum = CommonUtils.getMyNum();
				boolean isAdmin = PhoneNumberUtils.compare(newGroup.getOwner().getMemberDescriptor(), myNum);
				TMCreateGroupRequset.insertGroupDb(newGroup, isAdmin, false);
			}
		}
	}

	/**
	 * Replaces a stored group's name, admin, admin flag, picture and times with the server copy,
	 * and rebuilds the participant list from the members plus the owner. conv is cast to
	 * ConversationGroup when the participants are written, so any other Conversation subtype
	 * throws a ClassCastException there.
	 */
	public static void overridGroupDb(Context context, NewGroupObj newGroup, Conversation conv) {
		long threadId = conv.getLocalThreadId();
		long groupId = conv.getGroupId();
		ContentValues values = new ContentValues();
		values.put("group_name", newGroup.getGroupName());
		GroupMember admin = newGroup.getOwner();
		values.put("admin_name", admin.getMemberDescriptor());
		String myNum = CommonUtils.getMyNum();
		if (PhoneNumberUtils.compare(newGroup.getOwner().getMemberDescriptor(), myNum)) {
			values.put("is_admin", 1);
		} else {
			values.put("is_admin", 0);
		}
		values.put("group_picture", newGroup.getImage());
		values.put("last_update_time", newGroup.getTime());
		// Both create_time and last_update_time take the same server time, so a stored group's
		// creation time moves forward on every override.
		values.put("create_time", newGroup.getTime());

		ArrayList<Contact> participants = new ArrayList<Contact>();
		ArrayList<GroupMember> members = newGroup.getGroupMembers();
		for (GroupMember member : members) {
			participants.add(Contact.get(member.getMemberDescriptor(), true));
		}
		// The owner is appended after the members, so the admin is part of the participant list
		// written below even when getGroupMembers leaves the owner out.
		participants.add(Contact.get(admin.getMemberDescriptor(), true));

		// Passes the complete participant list with the same flag pair (true, false) that
		// removeContacts uses for its full remaining-member list. addContacts uses the opposite
		// pair with only the newly added members.
		InfoListActivity.updateDatabase(context, participants, (ConversationGroup) conv, true);
		InfoListActivity.updateGroupTable(context, groupId, participants, false, newGroup.getTime());

		if (values.size() > 0) {
			ContentResolver resolver = context.getContentResolver();
			SqliteWrapper.update(context, resolver, TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", new String[]{Long.toString(conv.getGroupId())});
		}

		// Drops the cached thread id and reloads the conversation for the same thread and group
		// ids, so later reads pick up the rewritten rows.
		conv.clearThreadId();
		conv = ConversationGroup.get(context, threadId, groupId);
	}

	/**
	 * Adds members to a group, but only when isNeedUpdate(time) accepts the event time. The
	 * recipient list is captured before the database update so that labels are written only for
	 * people who were not already in the group. For example, if the group holds A and B and
	 * members is B and C, only C gets an "added" label.
	 */
	public static void addContacts(Context context, ArrayList<Contact> members, long groupId, long time, boolean needLabel, Contact addedBy) {
		Log.d(TAG, "addContacts");
		long threadId = getThreadIdByGroupId(context, groupId);
		ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
		ContactList contacts = conv.getRecipients();
		Log.d(TAG, "addContacts - threadId =" + threadId + ", groupId = " + groupId + ", ids = " + conv.getRecipientsIds());
		if (conv.isNeedUpdate(time)) {
			Log.d(TAG, "conv.isNeedUpdate");
			InfoListActivity.updateDatabase(context, members, conv, false);
			InfoListActivity.updateGroupTable(context, groupId, members, true, time);
			// Reloads after the write so that addLabel sees the new recipients when it reads the
			// display names.
			conv = ConversationGroup.get(context, threadId, groupId);

			Log.d(TAG, "addContacts after update db, ids = " + conv.getRecipientsIds());
			if (needLabel) {
				for (Contact member : members) {
					if (!contacts.contains(member)) {
						// When the local user is among the added members, the label passes the
						// member's own name as the adder and the localized "you" as the added
						// person. addLabel then produces "<name> added you". A label for any other
						// member is written only when addedBy is known.
						if (CommonUtils.isEqualToMyNum(member.getNumber())) {
							addLabel(context, conv, MEMBER_ADDED_BY, member.getName(), context.getString(R.string.you), time);
						} else if (addedBy != null) {
							addLabel(context, conv, MEMBER_ADDED_BY, addedBy.getName(), member.getName(), time);
						}
					}
				}
			}
			conv.removeFromCache();
		}
	}

	/**
	 * Removes members only when the event is newer than the group state and the local user is
	 * still a participant. A group the user has already left is therefore not rewritten. The
	 * remaining list is computed from the current recipients, and it is that list, not the removed
	 * members, that gets written.
	 */
	public static void removeContacts(Context context, ArrayList<Contact> members, long groupId, long time, boolean needLabel, Contact removedBy) {
		Log.d(TAG, "removeContacts from gid = " + groupId);
		long threadId = getThreadIdByGroupId(context, groupId);
		ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
		Log.d(TAG, "removeContacts - threadId " + threadId);
		if (conv.isNeedUpdate(time) && isActivGroup(context, conv)) {
			ArrayList<Contact> contacts = getStayList(conv, members);
			InfoListActivity.updateDatabase(context, contacts, conv, true);
			InfoListActivity.updateGroupTable(context, groupId, contacts, false, time);

			if (needLabel) {

				// The label is chosen per member. If the local user was removed by someone, the
				// label reads "X removed you". If nobody removed the local user, it reads "you
				// left". For another member, a remover with the same number as that member counts
				// as leaving. A different remover gives "X removed Y", and no remover gives "Y
				// left".
				for (Contact member : members) {
					if (CommonUtils.isEqualToMyNum(member.getNumber())) {
						if (removedBy != null) {
							addLabel(context, conv, MEMBER_REMOVED_BY, removedBy.getName(), context.getString(R.string.you), time);
						} else {
							addLabel(context, conv, MEMBER_LEFT, member.getName(), "", time);
						}
					} else {
						if (removedBy != null) {
							if (PhoneNumberUtils.compare(member.getNumber(), removedBy.getNumber())) {
								addLabel(context, conv, MEMBER_LEFT, member.getName(), "", time);
							} else {
								addLabel(context, conv, MEMBER_REMOVED_BY, removedBy.getName(), member.getName(), time);
							}
						} else {
							addLabel(context, conv, MEMBER_LEFT, member.getName(), "", time);
						}
					}
				}
			}
			conv.removeFromCache();
		}
	}

	/**
	 * Copies the conversation's recipients into a new ContactList so that iterator removal does
	 * not touch the conversation's own list. Each recipient whose number matches any number in
	 * removeList is then dropped. Recipients A, B and C with B removed give A and C. An empty
	 * removeList returns a full copy.
	 */
	public static ArrayList<Contact> getStayList(ConversationGroup conv, ArrayList<Contact> removeList) {
		Log.d(TAG, "getStayList");
		ContactList contacts = new ContactList();
		ContactList existsParticipants = conv.getRecipients();
		for (Contact contact : existsParticipants) {
			contacts.add(contact);
		}
		for (Iterator<Contact> it = contacts.iterator(); it.hasNext(); ) {
			Contact recipient = it.next();
			for (Contact removedUser : removeList) {
				if (PhoneNumberUtils.compare(recipient.getNumber(), removedUser.getNumber())) {
					// Stops at the first match because the recipient is already removed, and a
					// second it.remove() would throw.
					it.remove();
					break;
				}
			}
		}
		Log.d(TAG, "getStayList size - " + contacts.size());
		return contacts;
	}

	/**
	 * Writes the new name and last_update_time only for a newer event on a group the local user is
	 * still in. addLabel treats an empty byUser, or the localized "you", as the local user.
	 */
	public static void updateGroupName(Context context, long groupId, String groupName, long time, String byUser, boolean needLabel) {
		Log.d(TAG, "updateGroupName");
		long threadId = getThreadIdByGroupId(context, groupId);
		ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
		Log.d(TAG, "updateGroupName - threadId = " + threadId + ", gid = " + groupId);
		if (conv.isNeedUpdate(time) && isActivGroup(context, conv)) {
			ContentValues values = new ContentValues();
			values.put("group_name", groupName);
			values.put("last_update_time", time);
			ContentResolver resolver = context.getContentResolver();
			SqliteWrapper.update(context, resolver, TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", new String[]{Long.toString(conv.getGroupId())});
			if (needLabel) {
				addLabel(context, conv, CHANGE_GROUP_NAME, byUser, groupName, time);
			}
			conv.removeFromCache();
		}
	}

	/**
	 * Unlike the name and member updates, this checks only the event time and not whether the
	 * local user is still a participant. is_admin becomes 1 exactly when the new admin's number is
	 * the local number.
	 */
	public static void UpdateAdmin(Context context, long groupId, String admin, long time) {
		Log.d(TAG, "UpdateAdmin");
		long threadId = getThreadIdByGroupId(context, groupId);
		ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
		Log.d(TAG, "UpdateAdmin - threadId = " + threadId + ", gid = " + groupId);
		if (conv.isNeedUpdate(time)) {
			ContentValues values = new ContentValues(3);
			values.put("admin_name", admin);
			values.put("last_update_time", time);
			if (CommonUtils.isEqualToMyNum(admin)) {
				values.put("is_admin", 1);
			} else {
				values.put("is_admin", 0);
			}
			ContentResolver resolver = context.getContentResolver();
			SqliteWrapper.update(context, resolver, TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", new String[]{Long.toString(conv.getGroupId())});
			conv.removeFromCache();
		}
	}

	/**
	 * Returns the admin_name of the first groups row for the id, or "" when no row exists. The
	 * local number is used instead only when the query throws and nothing has been read yet.
	 */
	public static String getAdminName(Context context, long groupId) {
		String adminName = "";
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			c = SqliteWrapper.query(context, resolver, TMAppContentProvider.TM_GROUPS_CONTENT_URI, null, "group_id=" + groupId, null, null);
			if (c != null) {
				// On a freshly opened cursor, moveToNext lands on the first row, the same as
				// moveToFirst.
				if (c.moveToNext()) {
					adminName = c.getString(c.getColumnIndex("admin_name"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (TextUtils.isEmpty(adminName)) {
				adminName = CommonUtils.getMyNum();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return adminName;
	}

	/**
	 * Handles an avatar event for a newer event on a group the local user belongs to. When
	 * isAnUpdatedAvatar(imageId) is false, a one-group NewGroupObj carrying the new image id is
	 * handed to GroupAvatarManager together with needLabel, so any label comes from there.
	 * Otherwise only the label is written here. An owner with an empty first name gets the "you
	 * changed the icon" wording.
	 */
	public static void updateAvatarManager(Context context, long groupId, long time, long imageId, GroupMember owner, boolean needLabel) {
		long threadId = getThreadIdByGroupId(context, groupId);
		ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
		if (conv.isNeedUpdate(time) && isActivGroup(context, conv)) {
			if (!conv.isAnUpdatedAvatar(imageId)) {
				NewGroupObj tempGroup = new NewGroupObj(groupId, conv.getName(), null, null, owner, time);
				tempGroup.setImageId(imageId);
				List<NewGroupObj> groups = new ArrayList<>();
				groups.add(tempGroup);
				GroupAvatarManager gm = new GroupAvatarManager(context, groups, false, needLabel);
				gm.executeGroupAvatarRequest();
			} else if (needLabel) {
				addLabel(context, conv, CHANGE_AVATAR, owner.getFirstName(), "", time);
			}
		}
	}

	/**
	 * Sends the background-event broadcast with EXTRA set to 14 through the application context,
	 * then fires the app's observer event. It can therefore be called without a Context.
	 */
	public static void updateOnBackgroundEvent() {
		Intent intent = new Intent("com.tm.mms.BACKGROUND_EVENT");
		intent.putExtra("EXTRA", 14);
		TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intent);
		CommonUtils.sendObserverEvent(TeleMessageAppBase.getTeleMessageAppContext());
	}

	/**
	 * Stores a new picture, picture id and update time without any isNeedUpdate or membership
	 * check. The label name comes from a Contact lookup of the owner's descriptor, not from the
	 * owner's first name as in updateAvatarManager.
	 */
	public static void setAvatar(Context context, NewGroupObj newGroup, boolean needLabel) {
		long groupId = newGroup.getGroupId();
		long threadId = getThreadIdByGroupId(context, groupId);
		ConversationGroup conv = ConversationGroup.get(context, threadId, groupId);
		ContentValues values = new ContentValues();
		values.put("group_picture", newGroup.getImage());
		values.put("group_picture_id", newGroup.getImageId());
		values.put("last_update_time", newGroup.getTime());
		GroupMember member = newGroup.getOwner();
		ContentResolver resolver = context.getContentResolver();
		SqliteWrapper.update(context, resolver, TMAppContentProvider.TM_GROUPS_CONTENT_URI, values, "group_id = ?", new String[]{Long.toString(conv.getGroupId())});
		Contact contact = Contact.get(member.getMemberDescriptor(), true);
		if (needLabel) {
			addLabel(context, conv, CHANGE_AVATAR, contact.getName(), "", newGroup.getTime());
		}
		conv.removeFromCache();
	}

	/**
	 * Reads thread_id from the first groups row matching the id. It returns 0 when there is no
	 * row, the cursor is null or the query throws, and callers pass that 0 straight into
	 * ConversationGroup.get.
	 */
	public static long getThreadIdByGroupId(Context context, long groupId) {
		Log.d(TAG, "getThreadIdByGroupId - " + groupId);
		String where = "group_id=" + groupId;
		long threadId = 0;
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			c = SqliteWrapper.query(context, resolver, TMAppContentProvider.TM_GROUPS_CONTENT_URI, null, where, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					threadId = c.getLong(c.getColumnIndex("thread_id"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Log.d(TAG, "getThreadIdByGroupId - threadId =  " + threadId);
		return threadId;
	}

	/**
	 * Inserts a contacts row for each member whose number is not already a TM number, skipping the
	 * local number. Every inserted row therefore carries contact_type 3. The try block wraps the
	 * whole loop, so an exception on one member skips all later members.
	 */
	public static void insertGroupContactsDb(Context context, ArrayList<GroupMember> members, boolean isAdmin) {
		Log.d(TAG, "insertGroupContactsDb");
		ContentResolver resolver = context.getContentResolver();
		try {
			for (GroupMember member : members) {
				boolean isExist = CommonUtils.isTmNumber(context, member.getMemberDescriptor());
				ContentValues value = new ContentValues(7);
				value.put("first_name", member.getFirstName());
				value.put("last_name", member.getLastName());
				value.put("email", "");
				value.put("mobile", member.getMemberDescriptor());
				value.put("display_name", member.getFirstName() + " " + member.getLastName());

				if (!isExist) {
					value.put("contact_type", 3);
				}
				if (!isExist) {
					Log.d(TAG, "insertGroupContactsDb - !isExist");
					if (!CommonUtils.isEqualToMyNum(member.getMemberDescriptor())) {
						Log.d(TAG, "!CommonUtils.isEqualToMyNum");
						// An empty first name is replaced by the member's number. display_name was
						// already built above, so it keeps the empty first name.
						if (member.getFirstName().equals("")) {
							value.put("first_name", member.getMemberDescriptor());
						}
						Uri uri = SqliteWrapper.insertFixed(context, resolver, TMAppContentProvider.TM_CONTACTS_CONTENT_URI, value);
						Log.d("insertGroupContactDb", uri.toString());
					}
				} else {
					Log.d(TAG, "insertGroupContactsDb - isExist");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Group contact rows are shared and reference-counted. For each user, the matching row is
	 * deleted when its counter is 1 and otherwise decremented; for example, a counter of 3 is
	 * written back as 2. The cursor is read once before any change, so every iteration sees the
	 * counters as they were before this call.
	 */
	public static void removeGroupContactDb(Context context, ArrayList<Contact> users) {
		Log.d(TAG, "removeGroupContactDb");
		Cursor c = null;
		try {
			c = SqliteWrapper.queryFixed(context, context.getContentResolver(), TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI, null, null, null, null);
			if (c != null) {
				for (Contact contact : users) {
					// Rewinds to the first row for each user, so every user is matched against the
					// whole table. If the table is empty, every user is skipped.
					if (!c.moveToFirst()) {
						continue;
					}
					String mobile = contact.getNumber();

					do {
						String dbMobile = c.getString(c.getColumnIndex("mobile"));

						if (PhoneNumberUtils.compare(dbMobile, mobile)) {
							// The row is shared between groups; delete it only when the last reference goes
							int counter = c.getInt(c.getColumnIndex("counter"));
							if (counter == 1) {
								SqliteWrapper.deleteFixed(context, context.getContentResolver(), TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI, "mobile = ?", new String[]{dbMobile});
							} else {
								ContentValues value = new ContentValues(1);
								counter--;
								value.put("counter", counter);
								SqliteWrapper.updateFixed(context, context.getContentResolver(), TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI, value, "mobile = ?", new String[]{dbMobile});
							}
							break;
						}
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Deletes a group's thread by building the threads URI with the thread id appended and passing
	 * it through UriChooser. It then adds the same id as the local_thread_id query parameter and
	 * deletes with no selection.
	 */
	public static void deleteGroup(Context context, long threadId) {
		Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
		uri = UriChooser.getUri(uri);
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter("local_thread_id", String.valueOf(threadId));
		uri = builder.build();
		ContentResolver resolver = context.getContentResolver();
		SqliteWrapper.delete(context, resolver, uri, null, null);
	}

	/**
	 * Returns true when at least one groups row has this id. It returns false when there is no
	 * row, the cursor is null or the query throws.
	 */
	public static boolean isRealGroup(Context context, long groupId) {
		boolean res = false;
		Cursor c = null;
		try {
			c = SqliteWrapper.query(context, context.getContentResolver(), TMAppContentProvider.TM_GROUPS_CONTENT_URI, null, "group_id = ?", new String[]{Long.toString(groupId)}, null);
			if (c != null && c.getCount() > 0) {
				res = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return res;
	}

	/**
	 * Reports whether the local number matches any recipient of the conversation; an empty
	 * recipient list gives false. The update methods use it as a guard.
	 */
	public static boolean isActivGroup(Context context, Conversation conv) {
		ContactList participants = conv.getRecipients();
		String myNum = CommonUtils.getMyNum();
		for (Contact contact : participants) {
			if (PhoneNumberUtils.compare(myNum, contact.getNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns a label type and its names into a localized status text, stores it as a sent IP
	 * message in the conversation's thread, and then notifies observers. "You" is recognized by
	 * comparing against the localized R.string.you, ignoring case. Callers must therefore pass
	 * that exact resource text and not a literal.
	 */
	public static void addLabel(Context context, Conversation conv, int type, String name, String otherName, long time) {
		String messageText = "";
		switch (type) {
			case CREATE_GROUP_LABEL:
				if (name.equalsIgnoreCase(context.getString(R.string.you))) {
					messageText = String.format(TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.you_new_group_message), otherName);
				} else {
					messageText = String.format(TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.new_group_message), name, otherName);
				}
				break;

			case CREATE_BROADCAST_LABEL:
				// The regex check makes sure parseInt sees only digits. An otherName of "1"
				// selects the singular broadcast text, while "3" goes on to the creator-based
				// wording.
				if (otherName.matches("[0-9]+") && Integer.parseInt(otherName) == 1) {
					messageText = context.getString(R.string.new_broadcast_list_message_one);
				} else if (name.equalsIgnoreCase(context.getString(R.string.you))) {
					messageText = String.format(TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.you_created_new_broadcast_list_message), otherName);
				} else {
					messageText = String.format(TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.new_broadcast_list_message), name, otherName);
				}
				break;

			case CHANGE_GROUP_NAME:
				// An empty name is treated the same as "you".
				if (TextUtils.isEmpty(name)) {
					messageText = context.getString(R.string.you_change_group_name, otherName);
				} else if (name.equalsIgnoreCase(context.getString(R.string.you))) {
					messageText = context.getString(R.string.you_change_group_name, otherName);
				} else {
					messageText = name + " " + context.getString(R.string.change_group_name, otherName);
				}
				break;

			case CHANGE_AVATAR:
				if (TextUtils.isEmpty(name)) {
					messageText = context.getString(R.string.you_change_group_icon);
				} else {
					messageText = name + " " + context.getString(R.string.change_group_icon);
				}
				break;

			case MEMBER_JOINED:
				if (TextUtils.isEmpty(otherName)) {
					messageText = context.getString(R.string.you_member_was_joined);
				} else if (otherName.equalsIgnoreCase(context.getString(R.string.you))) {
					messageText = context.getString(R.string.you_member_was_joined);
				} else {
					messageText = context.getString(R.string.member_was_joined, otherName);
				}
				break;

			case MEMBER_ADDED_BY:
				// A positive group id selects group wording. A zero or negative id selects
				// broadcast-list wording, which mentions only otherName.
				if (conv.getGroupId() > 0) {
					if (name.equalsIgnoreCase(context.getString(R.string.you))) {
						messageText = context.getString(R.string.you_added_group_member) + " " + otherName;
					} else {
						if (otherName.equalsIgnoreCase(context.getString(R.string.you))) {
							messageText = name + " " + context.getString(R.string.added_group_member_you);
						} else {
							messageText = name + " " + context.getString(R.string.added_group_member) + " " + otherName;
						}
					}
				} else {
					messageText = context.getString(R.string.added_broadcast_member, otherName);
				}
				break;

			case MEMBER_LEFT:
				if (conv.getGroupId() > 0) {
					if (name.equalsIgnoreCase(context.getString(R.string.you))) {
						messageText = context.getString(R.string.you_group_member_left);
					} else {
						messageText = context.getString(R.string.group_member_left, name);
					}
				} else {
					messageText = context.getString(R.string.broadcast_ask_to_remove, name);
				}
				break;

			case MEMBER_REMOVED_BY:
				if (conv.getGroupId() > 0) {
					if (name.equalsIgnoreCase(context.getString(R.string.you))) {
						messageText = context.getString(R.string.you_removed_contact) + " " + otherName;
					} else if (otherName.equalsIgnoreCase(context.getString(R.string.you))) {
						messageText = context.getString(R.string.group_removed_you, name);
					} else {
						messageText = name + " " + context.getString(R.string.group_removed_contact) + " " + otherName;
					}
				} else {
					messageText = context.getString(R.string.broadcast_removed_contact, otherName);
				}
				break;

			case YOU_WERE_REMOVED:
				messageText = context.getString(R.string.you_have_been_removed);
				break;

			case YOU_WERE_ADDED:
				messageText = context.getString(R.string.you_were_added_to_the_group);
				break;

			case YOU_WERE_ADDED_BY_ADMIN:
				messageText = String.format(context.getString(R.string.you_were_added_to_the_group_by_admin), name);
				break;
		}

		ContentResolver resolver = context.getContentResolver();
		// The row is addressed to the conversation's display names at the event time. Its thread
		// is given as revertOffsetID applied to the local thread id.
		Uri uri = Uri.parse("content://sms/sent");
		Uri.Builder builder = uri.buildUpon();
		CommonUtils.appendIPParameter(builder);
		uri = builder.build();
		long revertOffsetID = CommonUtils.revertOffsetID(conv.getLocalThreadId());
		Telephony.Sms.addIPMessageToUri(context, resolver, uri, conv.getDisplayNames(), messageText, null, Long.valueOf(time), true, false, revertOffsetID, Integer.valueOf(73), Integer.valueOf(0), 0L);
		CommonUtils.sendObserverEvent(context);
	}
}
