/*
 * Polls the server for incoming IP messages and stores them in the local SMS and MMS inbox
 * providers. preRun builds the request body from a 15-day window, the last server timestamp and
 * the server ids acknowledged by the previous poll. postRun walks the returned
 * "messagePresentationInfos", skips or acknowledges some entries, and inserts each remaining
 * message as an SMS row or as an MMS row with parts. It then updates notifications, TTL entries,
 * callback storage and auto-forwarding, and saves the new timestamp and id list for the next poll.
 * postExecute reads the fallback messages and first-run flag that postRun leaves in fields, so it
 * must run after postRun.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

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
import com.tm.mms.TeleMessageClientApp.data.CallbackObj;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ThreadObj;
import com.tm.mms.TeleMessageClientApp.data.ThreadsStorage;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.transaction.DeleteTokenService;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.transaction.TMForwardManager;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelperBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.GroupOperationUtils;
import com.tm.mms.TeleMessageClientApp.utils.IPSMSUnifier;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMGetInboxRequest extends TMRequest implements ITMRequest{

    private static final String TAG = "TMGetInboxRequest";
    /**
     * Holds the timestamp sent by preRun; postRun sets it back to 0, so getLastTimeStamp reports
     * the sent value only between the two calls.
     */
    private long lastTimeStamp;
    /**
     * Collects the SMS-fallback messages of this batch, each tagged with its local thread_id and
     * msg_id, for postExecute to hand to IPSMSUnifier; it is filled only when this is not the
     * first run.
     */
    private JSONArray fallbackMessages =new JSONArray();
    /**
     * Copied from the first-run preference inside postRun; it stays false if postRun returns
     * before reading it, as when the response is null.
     */
    private boolean isFirstTime;
    /**
     * True when the stored list of fallback ids not yet deleted is anything other than "[]", which
     * makes postExecute run unification even with an empty batch.
     */
    private boolean oldfallback = false;
    public TMGetInboxRequest(Context context, ITMRequest iPostExecute, ITMNetorkManager manager) {
        super(context, iPostExecute, manager);
    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder builder = new JsonIPRequestBuilder(_context);
        builder.put(Integer.valueOf(1296000000)); // 15 days in milliseconds
        // Without a stored value the request starts five minutes (300000 ms) before the server
        // time, so a fresh install asks only for very recent messages.
        lastTimeStamp = PrefManager.getLongPref(_context,R.string.tm_last_received_messages_time_stamp, ServerTimeManager.get(_context).getAsyncServerTime() - (60 * 5 * 1000));
        builder.put(Long.valueOf(lastTimeStamp));
        // This is the id list postRun saved at the end of the previous poll, sent back as the
        // third request value so those ids go back to the server with the next request.
        String string = PrefManager.getStringPref(_context, R.string.tm_last_received_messages_ids, "[]");
        JSONArray jArrayExclude = new JSONArray(string);
        builder.put(jArrayExclude);
        // The values must be put in this order: window, timestamp, excluded ids.
        _postString = builder.getRequest().toString();
    }

    @Override
    protected void postRun() throws Exception {
        JSONObject result = getJasonObject();
        // Reset as soon as a response is handled; the next timestamp comes from the saved
        // preference, not from this field.
        lastTimeStamp = 0;
        String fallBackIdsNotDeleted = PrefManager.getStringPref(_context, R.string.tm_fallback_messages_ids_not_deleted);
        oldfallback = !fallBackIdsNotDeleted.equalsIgnoreCase("[]"); // if false no fallback IDs pending from old try.

        if (result != null) {
            JSONArray messagePresentationInfos = new JSONArray();

            JSONArray jsonMessageArray = result.getJSONArray("messagePresentationInfos");
            // When the array is null _messageData becomes 2 and no preference is written, so the
            // next poll repeats the same timestamp and id list.
            if (jsonMessageArray  == null)
            {
                _messageData = 2;
            }
            else {
                int messagePresentationLength = jsonMessageArray.length();
                // Carries the time of the last handled message; it is reused when the callback
                // number is stored for that message.
                Long timeStamp = 0L;
                // mmsId keeps its value from one message of the batch to the next; the uri and the
                // callback number are reset for each message
                long mmsId = 0;
                String callbackNumberToStore = "";
                Uri insertedUri = null;
                // Distinct thread ids that need a notification; they are collected here so a
                // single notification update is sent after the loop.
                ArrayList<Long> threadsToNotify = new ArrayList<Long>();
                // Defaults to true, so until the flag is cleared at the end of an empty poll,
                // fallback messages are not collected.
                isFirstTime = PrefManager.getBooleanPref(_context, R.string.tm_ip_pop_up_first_time,true);
                boolean inside = false;

                // Builds the JSON id list as text; each acknowledged id is followed by a comma and
                // the trailing ",]" is removed at the end, e.g. ids 5 and 7 give "[5,7,]" then
                // "[5,7]".
                StringBuilder serverIds = new StringBuilder("[");

                for (int i = 0; i < messagePresentationLength; i++) {
                    JSONObject msgObj = jsonMessageArray.getJSONObject(i);
                    insertedUri = null;
                    callbackNumberToStore = "";
                    //for ip_sms_unify
                    boolean isFallBack = false;
                    // isNull is true both for a missing key and for JSON null, so the message is
                    // treated as not a fallback in either case.
                    if(!msgObj.isNull("hadSMSFallback")){
                        isFallBack = msgObj.getBoolean("hadSMSFallback");
                    }

                    JSONArray mmsArray = null;
                    // getLong throws when "messageType" is missing, which ends postRun for the
                    // whole batch.
                    Long messageType = Long.valueOf(msgObj.getLong("messageType"));

                    // messages of type 190 are only acknowledged
                    if(messageType == 190L){
                        serverIds.append(msgObj.get("id"));
                        serverIds.append(",");
                        continue;
                    }

                    // A missing or non-numeric "ttl" leaves -1, meaning the message does not
                    // expire.
                    long ttl = -1;
                    try {
                        ttl = Long.parseLong(msgObj.getString("ttl"));
                    }
                    catch (Exception e){}

                    // The sign picks the case: ttl "30" gives 1 (expiring), "0" gives 0
                    // (acknowledged and not stored), and the default -1 gives -1 (stored
                    // normally).
                    int disapearing = (int)Math.signum(ttl);
                    if(disapearing == 0)
                    {
                        serverIds.append(msgObj.get("id"));
                        serverIds.append(",");
                        continue;
                    }

                    boolean isLocationMessage = false;
                    // getJSONArray throws when "fileMessages" is absent or not an array; only then
                    // is the text checked for a location message.
                    try
                    {
                         mmsArray = msgObj.getJSONArray("fileMessages");
                    }
                    catch(JSONException e)
                    {
                        String m = msgObj.getString("text");
                        boolean isLM = CommonUtils.isLocationMessage(m);
                        if(isLM)
                        {
                            isLocationMessage = true;
                            // A location message is turned into a file array so it follows the MMS
                            // path below.
                            mmsArray = CommonUtils.createLocation(msgObj);
                            if(CommonUtils.isMUALocation(msgObj.getString("text")))
                            {
                                long sentDate = msgObj.getLong("date");
                                String subject = msgObj.getString("subject");
                                String mua = CommonUtils.getMUAMessage(_context, subject, msgObj.getString("text"));
                                // The MUA text is inserted as its own message dated one
                                // millisecond before the location message so it sorts first.
                                CommonUtils.insertMUALocationMessage(_context, msgObj.getString("from"), mua, (sentDate - 1));
                                // Leaving here skips the message before its id is appended to
                                // serverIds.
                                if(mmsArray == null)
                                    continue;

                            }
                        }
                    }

                    boolean disableSubject = CommonUtils.hasEnterpriseNumber(_context);
                    // An empty "fileMessages" array counts as no files, so the message goes
                    // through the SMS path.
                    boolean isMms = mmsArray != null && mmsArray.length() > 0;
                    long thread_id = 0;
                    long msgId = 0;
                    long serverMsgId = 0;
                    String phoneNumber = "";
                    String body = "";
                    if (isMms) {
                        long[] localMsgIds = new long[mmsArray.length()];
                        long[] serverMsgIds = new long[mmsArray.length()];
                        for (int k=0; k<mmsArray.length(); ++k) {

                            JSONObject jsonMms = mmsArray.getJSONObject(k);
                            String fileName = jsonMms.getString("value");
                            String mmsFilename = jsonMms.getString("fileName");
                            String mimeType = jsonMms.getString("mimeType");
                            // Plain-text files are stored with an HTML content type.
                            if(mimeType.equals("text/plain")) {
                                mimeType = "text/html";
                            }
                            // Each file gets its own time: the server date plus 2000 ms plus k
                            // seconds, e.g. date 1000000 gives 1002000 for file 0 and 1003000 for
                            // file 1.
                            Long date = msgObj.getLong("date") + 2000l;
                            GregorianCalendar  gDate = new GregorianCalendar();
                            gDate.setTime(new Date(date.longValue()));
                            // each file of the message is dated one second later
                            gDate.add(Calendar.SECOND, k);
                            timeStamp = gDate.getTimeInMillis();
                            long dialogId = msgObj.getLong("dialogGroupId");
                            Long origId = msgObj.getLong("originalMsgId");
                            String sender = msgObj.getString("from");
                            phoneNumber = sender;

                            ThreadObj thread = ThreadsStorage.getInstance(_context).getThreadObjByPhone(sender);
                            // A sender whose thread has a block value above 0 is hidden; such
                            // one-to-one messages are not inserted, while group messages still
                            // are.
                            boolean isHide = (thread != null && thread.getBlock() > 0) ? true : false;
                            serverMsgId = msgObj.getLong("id");

                            String subject;
                            // With an enterprise number the subject is dropped whenever
                            // removeSubject accepts it.
                            if(disableSubject && CommonUtils.removeSubject(msgObj.getString("subject")))
                                subject = "";
                            else
                                subject = msgObj.getString("subject");
                            String msgText = msgObj.getString("text");
                            long msgSize = msgObj.getLong("size");

                            // The server sends JSON null as the string "null", which is stored as
                            // empty here and for the text below.
                            if(subject.equals("null")) {
                                subject = "";
                            }
                            if(msgText.equals("null")) {
                                msgText = "";
                            }

                            // The row is put in msg_box 1 with m_type 132, the values this code
                            // writes for received multimedia rows.
                            ContentValues content = new ContentValues(6);
                            if(msgObj.getBoolean("isRead")) {
                                content.put("read", 1);
                            } else {
                                content.put("read", 0);
                            }
                            content.put("tm_msg_type",MessageItem.TM_TYPE_IP);
                            content.put("server_msg_id", serverMsgId);

                            content.put("msg_box", 1);
                            content.put("m_type", 132);
                            // Only a positive originalMsgId marks the message as a reply.
                            if(origId > 0)
                            {
                                content.put("tm_reply_to_server_id", origId);
                            }

                            // Location messages already carry their content, so they are marked
                            // downloaded; other files must be fetched later.
                            if (!isLocationMessage)
                            {
                                content.put("st", MessageItem.STATUS_DOWNLOADABLE);
                            }else{
                                content.put("st", MessageItem.STATUS_DOWNLOADED);
                            }

                            // The MMS row stores its date in seconds while the SMS path stores
                            // milliseconds.
                            content.put("date", timeStamp/1000);

                            ArrayList<String> phoneLists = new ArrayList<String>();
                            phoneLists.add(sender);
                            ContactList recipients = ContactList.getByNumbers(phoneLists, false);
                            Conversation conv = null;
                            // A positive dialogGroupId means a group message, which is routed to
                            // the thread mapped to that group.
                            if (dialogId > 0)
                            {
                                long threadIDGroup = GroupOperationUtils.getThreadIdByGroupId(_context,dialogId);
                                if (threadIDGroup > 0)
                                {
                                   conv =  ConversationGroup.get(_context, threadIDGroup, dialogId);
                                    if(!((ConversationGroup)conv).isNeedUpdate(timeStamp))
                                    {
                                        // This continue is inside the file loop, so it moves to
                                        // the next file of the same message, not to the next
                                        // message; the id is still recorded.
                                        serverIds.append(msgObj.get("id"));
                                        serverIds.append(",");
                                        continue;
                                    }
                                }
                                else
                                {
                                    // No local thread for the group: the file is acknowledged and
                                    // skipped, and the same happens for every other file of that
                                    // message.
                                    serverIds.append(msgObj.get("id"));
                                    serverIds.append(",");
                                    continue;
                                }
                            }else {
                                conv = Conversation.get(_context, recipients,false,true);
                            }
                            // thread_id is read before the thread id may be cleared below, so the
                            // inserted row still gets the local id.
                            thread_id = conv.ensureLocalThreadId();
                            if (conv.getNativeMsgCount() == 0)
                            {
                                conv.clearThreadId();
                            }
                            // revertOffsetID is applied before the thread id is stored in the
                            // provider row.
                            content.put("thread_id", CommonUtils.revertOffsetID(thread_id));
                            content.put("ct_t",sender);
                            if(!StringUtils.isEmpty(subject)) {
                                content.put("sub", subject);
                            }

                            insertedUri = null;
                            // Inserted for any group message, or for a one-to-one message whose
                            // sender is not blocked; otherwise insertedUri stays null.
                            if(dialogId > 0 || !isHide)
                            {
                                insertedUri = SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(Telephony.Mms.Inbox.CONTENT_URI), content);
                                mmsId = ContentUris.parseId(insertedUri);
                                Uri partUri = Uri.parse("content://mms/" +mmsId + "/part");
                                // The message text is stored once, as a text part attached with
                                // the first file (k == 0) before that file's own part.
                                if(!StringUtils.isEmpty(msgText) && k==0) {
                                    ContentValues textContent = new ContentValues();
                                    textContent.put("text", msgText);
                                    Long newDate = timeStamp;
                                    // Hook that may add columns to the text part before it is
                                    // inserted; it is empty in this class.
                                    createQuestionMessage(msgText, newDate, sender, textContent);

                                    textContent.put("cl", "text_0.txt");
                                    textContent.put("cid", "<text_0>");
                                    textContent.put("ct", "text/plain");
                                    SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(partUri), textContent);
                                }
                                // Each file becomes one part: cl holds the server "value" and cid
                                // wraps the file name in angle brackets.
                                ContentValues fileContent = new ContentValues();
                                fileContent.put("cl", fileName);
                                fileContent.put("cid", "<" + mmsFilename + ">");
                                fileContent.put("name", mmsFilename);
                                fileContent.put("ct", mimeType);
                                fileContent.put("ctt_s", msgSize);
                                SqliteWrapper.insert(_context, _context.getContentResolver(), CommonUtils.appendIPParameter(partUri), fileContent);
                                // a row shown before its parts were stored cached them as missing
                                CommonUtils.getInstance(_context).removeIPMsgItem(mmsId);

                                // localMsgIds[k] and serverMsgIds[k] are filled per file here and
                                // below.
                                localMsgIds[k] = mmsId;
                                // Every file except the last gets its TTL here, under the negated
                                // MMS id and ttl + k seconds, e.g. ttl 30 with three files
                                // registers 30000 and 31000 ms; the last file is registered after
                                // the loop.
                                if(k<mmsArray.length() -1 && disapearing > 0 )
                                {
                                    TTLServiceIP.insertNewMessage(_context, mmsId * (-1), (thread_id), (ttl + k) * 1000);
                                }
                            }
                            // The id is appended once per file, so a three-file message adds the
                            // same id three times.
                            serverIds.append(msgObj.get("id"));
                            serverIds.append(",");
                            serverMsgIds[k]= serverMsgId;
                        }
                    }
                    else
                    {
                        // SMS rows keep the server date plus 2000 ms, in milliseconds.
                        Long date = msgObj.getLong("date") + 2000l;
                        timeStamp = date;
                        phoneNumber = msgObj.getString("from");
                        ThreadObj thread = ThreadsStorage.getInstance(_context).getThreadObjByPhone(phoneNumber);
                        boolean isHide = (thread != null && thread.getBlock() > 0) ? true : false;
                        serverMsgId = msgObj.getLong("id");
                        Long tempId = msgObj.getLong("originalMsgId");
                        String subject;
                        if(disableSubject && CommonUtils.removeSubject(msgObj.getString("subject")))
                            subject = "";
                        else
                            subject = msgObj.getString("subject");

                        String msgText = msgObj.getString("text");

                        if(subject.equals("null")) {
                            subject = "";
                        }
                        if(msgText.equals("null")) {
                            msgText = "";
                        }
                        String remCallback = "";
                        // The text is checked with its callback suffix removed; a delete-for-all
                        // message deletes the earlier message from this sender, is acknowledged,
                        // and stores nothing.
                        if(DeletForAllHandler.isDeleteMSG(removeCallBack(msgText)))
                        {
                            serverIds.append(msgObj.get("id"));
                            serverIds.append(",");
                            new DeletForAllHandler(_context).deleteExistMessage(msgText,phoneNumber);
                            continue;
                        }

                        // The body combines subject and text with the format string when both
                        // exist, otherwise uses whichever is present, or "" when neither is.
                        if(!TextUtils.isEmpty(msgText) && !TextUtils.isEmpty(subject)) {
                            body = String.format(_context.getString(R.string.message_body_with_subject_format), subject, msgText);
                        } else if(TextUtils.isEmpty(msgText) && TextUtils.isEmpty(subject)) {
                            body = "";
                        } else if(TextUtils.isEmpty(msgText)) {
                            body = subject;
                        } else {
                            body = msgText;
                        }
                        // local callback store
                        callbackNumberToStore = CommonUtils.getCallbackFromBody(body);
                        if (callbackNumberToStore != null) callbackNumberToStore = callbackNumberToStore.trim();

                        // Everything from the first " CB#: " to the end is removed, e.g. "Hi CB#:
                        // 555" becomes "Hi".
                        if(!TextUtils.isEmpty(callbackNumberToStore))
                        {
                            remCallback = " CB#: ";
                            Pattern pattern = Pattern.compile(remCallback);
                            Matcher matcher = pattern.matcher(body);
                            if (matcher.find())
                            {
                                body = body.replace(body.substring(matcher.start()),"");
                            }
                        }


                        ContentValues values = new ContentValues(6);

                        values.put("date", timeStamp);
                        if(msgObj.getBoolean("isRead")) {
                            values.put("read", 1);
                        } else {
                            values.put("read", 0);
                        }
                        values.put("address", phoneNumber);
                        values.put("server_msg_id", serverMsgId);

                        values.put("subject", subject);
                        values.put("tm_msg_type", MessageItem.TM_TYPE_IP);
                        values.put("body", body);
                        if(tempId > 0) {
                            values.put("reply_to_server_msg_id", tempId);
                        }
                        Long newDate = timeStamp;
                        // Hook that may add columns to the SMS row before it is inserted; it is
                        // empty in this class.
                        createAnswerMessage(msgText, newDate, phoneNumber, values);

                        // Only group messages set thread_id before insertion; for one-to-one
                        // messages it stays 0 and is looked up from the inserted row below.
                        thread_id =0;
                        long dialogId = msgObj.getLong("dialogGroupId");
                        if(dialogId>0)
                        {
                            thread_id = GroupOperationUtils.getThreadIdByGroupId(_context,dialogId);
                            // No local thread for the group: the message is acknowledged and
                            // dropped.
                            if (thread_id <= 0)
                            {
                                serverIds.append(msgObj.get("id"));
                                serverIds.append(",");
                                continue;
                            }
                            else
                            {
                                // Messages that ConversationGroup.isNeedUpdate rejects for this
                                // timestamp are acknowledged without being stored.
                                if(!ConversationGroup.get(_context,thread_id,dialogId).isNeedUpdate(timeStamp))
                                {
                                    serverIds.append(msgObj.get("id"));
                                    serverIds.append(",");
                                    continue;
                                }
                                if (!msgObj.isNull("senderFirstName")) {
                                    msgObj.getString("senderFirstName");
                                }
                                if (!msgObj.isNull("senderLastName")) {
                                    msgObj.getString("senderLastName");
                                }

                            }
                            // The group thread id is passed through revertOffsetID before it is
                            // stored.
                            values.put("thread_id", CommonUtils.revertOffsetID(thread_id));
                        }

                        Uri.Builder builder = UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI.buildUpon();
                        CommonUtils.appendIPParameter(builder);
                        // Same insert rule as for MMS: groups always, one-to-one only when the
                        // sender is not blocked.
                        if(dialogId>0 || !isHide)
                        {
                            insertedUri = SqliteWrapper.insert(_context, _context.getContentResolver(),
                                    builder.build(), values);
                        }
                        else
                        {
                            insertedUri = null;
                        }

                        serverIds.append(msgObj.get("id"));
                        serverIds.append(",");
                    }

                    // Both paths meet here: a non-null insertedUri means a row was written, and
                    // its first path segment is used as the local message id.
                    if(insertedUri != null) {
                        if(thread_id==0)
                        {
                            if(insertedUri != null) {
                                Cursor c = null;
                                try {
                                    // The provider is queried with msg_id for the thread it
                                    // assigned; on any exception the trace is printed and
                                    // thread_id stays 0.
                                    msgId = Long.parseLong(insertedUri.getPathSegments().get(0));
                                    Uri.Builder uribuilder;
                                    // The MMS inbox URI is used without the IP parameter, while
                                    // the SMS one gets it.
                                    if (isMms)
                                        uribuilder = MessageUtils.MMS_INBOX_CONTENT_URI.buildUpon();
                                    else {
                                        uribuilder = MessageUtils.SMS_INBOX_CONTENT_URI.buildUpon();
                                        CommonUtils.appendIPParameter(uribuilder);
                                    }
                                    uribuilder.appendQueryParameter("msg_id", String.valueOf(msgId));
                                    c = SqliteWrapper.query(_context, _context.getContentResolver(), uribuilder.build(), new String[]{"thread_id"}, null, null, null);

                                    if (c != null && c.moveToNext())
                                        thread_id = c.getLong(c.getColumnIndex("thread_id"));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (c != null)
                                        c.close();
                                }
                            }
                        }
                        else
                        {
                            // With a known thread only the message id has to be taken from the
                            // URI.
                            msgId = Long.parseLong(insertedUri.getPathSegments().get(0));
                        }
                    }
                    else
                    {
                        // Blocked senders and group messages that were skipped also end here;
                        // thread_id 0 stops callback storage, notification and forwarding.
                        Log.e(TAG, "Failed to insert message to DB, msg content: " + msgObj.toString());
                        thread_id = 0;
                    }

                    Log.d(TAG, "thread_Id: " + thread_id);
                    if(thread_id > 0)
                    {
                        // callback savings, only valid numbers
                        if (!TextUtils.isEmpty(callbackNumberToStore) && PhoneNumberUtils.isGlobalPhoneNumber(callbackNumberToStore)) CallbackStorage.addCallbackToDataStorage(new CallbackObj(msgId,callbackNumberToStore,thread_id,timeStamp),_context);
                        Conversation conv = Conversation.get(_context, thread_id, true);

                        // When the user is already in this conversation, the message is marked
                        // read and a sound is played instead of a notification.
                        if(CommonUtils.insideSameConv(_context, thread_id,phoneNumber))
                        {

                            Log.d(TAG, "insideSameConv true");
                            inside = true;
                            conv.markAsReadNonThreaded();

                            ComposeMessageActivityBase.resetUnreadCount(_context);
                            CommonUtils.makeSound(_context, R.raw.uneven_c5);
                        }else {
                            inside = false;
                            //for ip_sms_unify
                            if(! isFallBack) {
                                Log.d(TAG, "notification checked");
                                if(!threadsToNotify.contains(thread_id)) {
                                    ThreadObj threadToNotifyObj = ThreadsStorage.getInstance(_context).getObj(conv.getThreadId(), null);
                                    // A thread is notified when it has no stored object or is
                                    // neither hidden nor muted; the unread count below rises
                                    // either way.
                                    if (threadToNotifyObj == null || (threadToNotifyObj.getHide() == 0 && threadToNotifyObj.getMute() == 0)) { //only if not hidden or muted
                                        threadsToNotify.add(thread_id);
                                    }
                                    Log.d(TAG, "threadsList size = " + threadsToNotify.size());
                                }
                                int count = conv.unreadMessagesCount();
                                count++;
                                conv.setUnreadMessagesCount(count);
                            }
                        }
                        boolean enableAutoForward = PrefManager.getBooleanPref(_context, R.string.pref_key_enable_auto_forward, false);
                        //for ip_sms_unify
                        if(enableAutoForward && !isFallBack) {
                            if (isMms) {
                                // An MMS is downloaded only when the user is not inside the
                                // conversation.
                                if (!inside) {
                                    Uri newUri = Uri.parse("content://mms/" + msgId);
                                    TMNetworkManager.getInstance().downloadMultimediaRequest(TeleMessageAppBase.getTeleMessageAppContext(), null, CommonUtils.appendIPParameter(newUri));
                                }
                            } else {

                                Contact contact = Contact.get(phoneNumber, true);
                                // phoneNumber is replaced by the contact name so the forward body
                                // names the sender, e.g. "Sender:Ann\nFwd: Hi".
                                phoneNumber = contact.getName();

                                String forwardBody = "Sender:" + phoneNumber + "\n" + "Fwd" + ": " + body;

                                String forwardNumber = PrefManager.getStringPref(_context, R.string.pref_key_set_auto_forward_number, "");
                                // Nothing is forwarded when no forward number is set.
                                if (!TextUtils.isEmpty(forwardNumber)) {
                                    ArrayList<String> forwardNumberList = new ArrayList<String>();
                                    forwardNumberList.add(forwardNumber);
                                    ContactList forwardlist = ContactList.getByNumbers(forwardNumberList, false);
                                    Conversation forwardConversation = Conversation.get(_context, forwardlist, false, true);
                                    // The signature is added for the conversation with the forward
                                    // number, not the incoming one.
                                    String signedBody = SignatureUtils.addSignature(_context, forwardBody, forwardConversation.getUri(), forwardConversation.getLocalThreadId());
                                    TMForwardManager forwardManager = new TMForwardManager(_context);
                                    forwardManager.sendIpMessage(forwardNumber, signedBody, body, -1, forwardConversation);
                                }
                            }
                        }
                    }

                    //for ip_sms_unify
                    if(isFallBack && ! isFirstTime) {
                        msgObj.put("thread_id",thread_id);
                        msgObj.put("msg_id",msgId);
                        fallbackMessages.put(msgObj);
                    }
                    // The default -1 becomes -1000 and fails the check, so only messages with a
                    // positive ttl are registered.
                    ttl *= 1000; // timeStamps in Milliseconds ttl in seconds
                    if(ttl > 0)
                    {
                        // MMS entries use the negated id, matching the per-file entries registered
                        // inside the file loop.
                        TTLServiceIP.insertNewMessage(_context, isMms ? msgId * (-1) : msgId, (thread_id), ttl);
                    }
                    if(isLocationMessage)
                    {
                        // The location image is stored with the inserted URI and mmsId; mmsId
                        // keeps the id of the last row this batch wrote when the current message
                        // inserted none.
                        String msgtext = (String)msgObj.get("text");
                        CommonUtils.storeLocationImage(msgtext,insertedUri, mmsId);
                    }
                }
                // Observers are told once per batch whenever the server returned any entries, even
                // if all were skipped.
                if(messagePresentationLength > 0)
                {
                    CommonUtils.sendObserverEvent(_context);
                }
                Log.d(TAG, " length = " +  messagePresentationLength + "  list size="+threadsToNotify.size());
                if(messagePresentationLength > 0 && threadsToNotify.size() > 0)
                {
                    Log.d("TMGEtInboxRequest", "before updateNewMessageIndicator");
                    // A copy of the list is passed so the notification code gets its own list.
                    MessagingNotification.updateNewMessageIndicator(_context, false, true, true, new ArrayList<Long>(threadsToNotify));
                }

                serverIds.append("]");
                String serverIdsListString = serverIds.toString();
                // Turns "[5,7,]" into "[5,7]"; an empty batch stays "[]".
                serverIdsListString = serverIdsListString.replace(",]", "]");

                // getLong throws when "timeStamp" is missing, and then no preference below is
                // written.
                Long timeStampServer = result.getLong("timeStamp");

                boolean invalidToken = result.optBoolean("invalidToken", false);

                // The folder date is set only once, from the first response that gets this far.
                if(PrefManager.getLongPref(_context, R.string.get_message_folder_last_date, 0) == 0) {
                    PrefManager.setLongPref(_context, R.string.get_message_folder_last_date, timeStampServer);
                }

                // The saved timestamp and id list are what the next preRun sends.
                PrefManager.setLongPref(_context, R.string.tm_last_received_messages_time_stamp, timeStampServer);
                PrefManager.setStringPref(_context, R.string.tm_last_received_messages_ids, serverIdsListString );
                // _messageData becomes a Boolean that is true only when no id was acknowledged in
                // this batch.
                _messageData =  serverIdsListString.equalsIgnoreCase("[]");
                if((Boolean) _messageData)
                {
                    // The first-run flag is cleared, and the completion broadcast is sent, only by
                    // the first poll that returns no ids.
                    if(isFirstTime)
                    {
                        PrefManager.setBooleanPref(_context, R.string.tm_ip_pop_up_first_time,false);
                        PrefManager.setBooleanPref(_context, R.string.getinboxDone,true);
                        Intent intent = new Intent("com.tm.mms.FIRST_DATA_RETRIEVE_COMPLETE");
                        TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intent);
                    }
                }

                if(invalidToken)
                {
                    // An invalidToken flag in the response starts the token deletion service.
                    DeleteTokenService.startService(_context);
                }
                ActivityHelperBase._lastRestartCheck = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void postExecute() throws Exception {
        // Runs unification after the first run when this batch held fallback messages or earlier
        // fallback ids are still pending; with only pending ids, an empty array is passed.
        if (!isFirstTime && (fallbackMessages.length() != 0 || oldfallback)) new IPSMSUnifier(_context).ProcessUnification(fallbackMessages);
    }

    @Override
    public int getNumberOfTries()
    {
        // The request allows three tries.
        return 3;
    }

    /**
     * Returns the timestamp sent by preRun, or 0 once postRun has handled a response.
     */
    public long getLastTimeStamp() {
        return lastTimeStamp;
    }

    /**
     * Left empty; this request takes no action on its own failure callback.
     */
    @Override
    public void onFailure(TMRequest tmRequest, Object obj)
    {

    }

    /**
     * Left empty; results are handled in postRun and postExecute.
     */
    @Override
    public void onSuccess(TMRequest tmRequest, Object obj)
    {

    }

    /**
     * Both hooks receive the ContentValues before insertion, so a subclass can add columns; here
     * they do nothing.
     */
    public void createAnswerMessage(String messageText, Long timeStamp, String sender, ContentValues content){}
    public void createQuestionMessage(String messageText, Long timeStamp, String sender, ContentValues content){}

    /**
     * Same stripping as in postRun: when the body carries a callback number, everything from the
     * first " CB#: " on is removed; otherwise the body is returned unchanged.
     */
    public String removeCallBack(String body)
    {
        String callback = "";
        String remCallback = "";
        callback = CommonUtils.getCallbackFromBody(body);
        if (callback != null) callback = callback.trim();

        if(!TextUtils.isEmpty(callback))
        {
            remCallback = " CB#: ";
            Pattern pattern = Pattern.compile(remCallback);
            Matcher matcher = pattern.matcher(body);
            if (matcher.find())
            {
                body = body.replace(body.substring(matcher.start()),"");
            }
        }

        return body;
    }
}
