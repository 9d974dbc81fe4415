/*
 * Pulls one page of shared address-book changes from the server and applies them to the local
 * server-contacts table and to global groups. preRun builds the request from the marker saved by
 * the last successful run. postRun walks the returned operation entries, batches contact deletes
 * and inserts, then stores the new marker. The two methods share state only through preferences:
 * the marker written at the end of postRun is what the next preRun sends, so each call continues
 * from where the previous page ended.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ServerContactUtils;
import com.tm.mms.TeleMessageClientApp.data.ServerContactUtils.CONTACT_OPERATIONS;
import com.tm.mms.TeleMessageClientApp.data.TMContactObject;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.SiblingRequestManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.ServerContactsCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class designed to hold HTTP Post Request
 */
public class TMgetAddressBookOperations extends TMRequest {
    /**
     * Page size sent to the server; postRun separately flushes contact deletes every 500 ids.
     */
    public static final int batchSize = 1000;
    private final static String TAG = "TMgetAddressBookOperations";

    public TMgetAddressBookOperations(Context context, ITMRequest caller, ITMNetorkManager iTMNetorkManager) {
        super(context, caller, iTMNetorkManager);
    }

    @Override
    protected void preRun() throws Exception {
        Log.d(TAG, "preRun");
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);

        // An empty or absent stored marker is sent as null; otherwise the saved JSON text is
        // parsed back into the object the server returned last time.
        String prevMarkerString = PrefManager.getStringPref(_context, R.string.get_address_book_op_marker, "");
        JSONObject prevMarker = null;
        if (!TextUtils.isEmpty(prevMarkerString))
            prevMarker = new JSONObject(prevMarkerString);

        // operation types
        JSONArray ops = new JSONArray();
        // The body holds, in the order added: the operation types, the subject types, the previous
        // marker and the page size.
        ops.put("SHARED");
        builder.put(ops);
        // subject type
        JSONArray subs = new JSONArray();
        subs.put(SiblingRequestManager.includeGroups ? "CONTACTS_ALL" : "SINGLE_CONTACT");
        builder.put(subs);
        builder.put(prevMarker);
        // page size
        builder.put(Integer.valueOf(batchSize));

        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        Set<String> idsToDelete = new HashSet<>();
        ArrayList<ContentValues> contentValuesList = new ArrayList<>();
        // One buffer is reused for every added or modified contact; its five slots take the first
        // five subject fields, and the copy loop ignores any beyond those.
        String[] contactInfo = new String[5];
        JSONObject jsonObject = getJasonObject();
        if (jsonObject == null)
            return;
        JSONObject marker = jsonObject.getJSONObject("marker");
        JSONArray operationsInfo = jsonObject.getJSONArray("operationsInfos");
        // Each entry is an array of operation info, subject info and details, where opInfo[0]
        // names the operation and subInfo[1] is the contact or list id.
        int size = operationsInfo != null ? operationsInfo.length() : 0;
        for (int index = 0; index < size; index++) {
            JSONArray info = operationsInfo.getJSONArray(index);
            if (info.length() > 0) {
                JSONArray opInfo = info.optJSONArray(0);
                JSONArray subInfo = info.optJSONArray(1);
                String op = opInfo.optString(0);
                CONTACT_OPERATIONS cOp = ServerContactUtils.convertToCONTACTOPERATIONS(op);
                if (cOp != null) {
                    // Contact operations go here; every other recognised operation is handled as a
                    // distribution-list change in the else branch.
                    if (ServerContactUtils.isSCoperation(cOp)) {
                        String contactId = subInfo.isNull(1) ? null : subInfo.getString(1);
                        if (!TextUtils.isEmpty(contactId)) {
                            // Every contact operation, adds and modifications included, first
                            // queues its id for deletion, so a modified contact's old row is
                            // removed before its new values are bulk inserted after the loop.
                            idsToDelete.add(contactId);
                            // When the set reaches 500 ids they are deleted as one batch and the
                            // set is cleared; since all inserts happen after the loop, a flushed
                            // delete never removes a row built from this page.
                            if (idsToDelete.size() > 499) {
                                List<String> idsBatch = new ArrayList<>();
                                idsBatch.addAll(idsToDelete);
                                ServerContactUtils.deleteContacts(_context, idsBatch);
                                idsToDelete.clear();
                            }
                            // an earlier add of this contact in the page is replaced, or dropped by a delete
                            ServerContactUtils.removeContactIfExist(Long.valueOf(contactId), contentValuesList);
                            if (cOp == CONTACT_OPERATIONS.SC_ADD || cOp == CONTACT_OPERATIONS.SC_MOD) {// add or modification
                                JSONArray subjectInfos = info.optJSONArray(2);
                                // With fewer than four subject fields no row is built, but the id
                                // is still queued, so such an add ends as a removal.
                                if (!TextUtils.isEmpty(contactId) && subjectInfos != null && subjectInfos.length() >= 4) {
                                    // each contact's own values, none left from the one before
                                    Arrays.fill(contactInfo, null);
                                    // JSON nulls become empty strings; a missing fifth field stays
                                    // null.
                                    for (int infoIndex = 0; infoIndex < subjectInfos.length() && contactInfo.length > infoIndex; infoIndex++) {
                                        contactInfo[infoIndex] = subjectInfos.isNull(infoIndex) ? "" : subjectInfos.getString(infoIndex);
                                    }
                                    // The flag is true when the fifth field is "2" in any case, or
                                    // absent. For ["a","b","c","d"] it is true, for
                                    // ["a","b","c","d","1"] false, and a JSON null fifth field,
                                    // read as "", gives false.
                                    TMContactObject tmContactObject = new TMContactObject(contactInfo[0], contactInfo[1], contactInfo[2], contactInfo[3], Long.valueOf(contactId), contactInfo[4] != null ? contactInfo[4].equalsIgnoreCase("2") : true);
                                    ServerContactUtils.convertToContentValue(tmContactObject, contentValuesList);
                                }
                            } else if (cOp == CONTACT_OPERATIONS.SC_EMP)// empty list
                            {
                                // An empty-list operation drops everything queued so far in the
                                // page and wipes the table, so only the operations after it in the
                                // same page take effect.
                                idsToDelete.clear();
                                contentValuesList.clear();
                                ServerContactUtils.clearContactsTable(_context);
                            }
                        }
                    } else {
                        subInfo = info.optJSONArray(1);
                        String dlContactID = subInfo.isNull(1) ? null : subInfo.getString(1);
                        // The list is always deleted first; for anything but DL_DEL it is rebuilt
                        // from the name in info[2][0] and the member ids in info[3], so an add and
                        // a modification both replace the whole list.
                        ServerContactUtils.deleteList(_context, dlContactID);
                        if (cOp != CONTACT_OPERATIONS.DL_DEL) {
                            String contactName = info.getJSONArray(2).getString(0);
                            JSONArray jsonContactIds = info.getJSONArray(3);
                            List<Long> contactIds = new ArrayList<>();
                            for (int j = 0; j < jsonContactIds.length(); j++) {
                                String jsonContactId = jsonContactIds.get(j).toString();
                                // toString lets both numeric and string JSON ids parse as a long;
                                // a non-numeric id throws and ends postRun before the marker is
                                // saved.
                                contactIds.add(Long.parseLong(jsonContactId));
                            }
                            GlobalGroup dlObject = new GlobalGroup(Long.parseLong(dlContactID), contactName, contactIds);
                            ServerContactUtils.insertGlobalGroup(_context, dlObject);

                        }
                    }
                }
            }
        }
        // Ids left below the batch threshold are deleted here, still ahead of the bulk insert.
        if (idsToDelete.size() > 0) {
            List<String> idsBatch = new ArrayList<>();
            idsBatch.addAll(idsToDelete);
            ServerContactUtils.deleteContacts(_context, idsBatch);
        }
        int insertSize = contentValuesList.size() > 0 ? ServerContactUtils.bulkInsertToServerContacts(_context, contentValuesList) : 0;
        Log.d(TAG, "success to modify " + insertSize + " contacts and " + idsToDelete.size() + " in total");
        // put marker into prefs preference
        PrefManager.setLongPref(_context, R.string.get_address_book_op_last_date, ServerTimeManager.get(_context).getAsyncServerTime());
        PrefManager.setStringPref(_context, R.string.get_address_book_op_marker, marker.toString());
        // Cached contact lookups are dropped so later readers see the rows just written.
        Contact.invalidateCache();
        ServerContactsCache.clearServerContactsCache();

        // The result is the number of operation entries in this page, not the number of rows
        // changed.
        _messageData = size;
    }
}
