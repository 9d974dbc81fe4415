/*
 * Expires messages that carry a time-to-live. The static helpers pack an operation code and ids
 * into an Intent and enqueue it as work, and onHandleWork unpacks it and dispatches to
 * handleOperation. Expiry records live in the message-conf table of TMContentProvider. A refresh
 * walks them by ascending ttd_date, deletes the messages whose moment has passed by server time,
 * and sets one wake-up alarm for the first record still in the future; its broadcast reaches
 * TtlReceiver, which enqueues the next refresh. The static fields _messageID, _firstTtd and
 * _pendingIntent carry the scheduled record between calls, so insert and delete can tell whether
 * the alarm must move.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMgObj;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.server.comunication.ServerTimeManager;
import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class TTLServiceIP extends TTLService {
    /**
     * Intent extra keys read back in onHandleWork; TTLService_OPERATION is also put on the alarm
     * broadcast intent.
     */
    public static final String MSG_ID = "MSG_ID";
    public static final String MSG_IDS = "MSG_IDS";
    public static final String THREAD_ID = "THREAD_ID";
    public static final String TTL = "ttl";
    public static final String TTLService_OPERATION = "ttl_operation";
    private static final String TAG = "TTLService";
    /**
     * Operation codes for handleOperation; a missing operation extra reads as 0, matches no case,
     * and only the observer event is sent.
     */
    public static final int DELETE_MESSAGE = 1;
    public static final int REFRESH_MESSAGES = 2;
    public static final int INSERT_NEW_MESSAGE = 3;
    public static final int DELETE_ALL_MESSAGES = 4;
    /**
     * Id of the last record the refresh loop examined; when the loop stops at a future record,
     * this is the id the alarm waits for, and DELETE_MESSAGE compares deleted ids against it.
     */
    private static long _messageID = 0;
    /**
     * ttd_date of that record; INSERT_NEW_MESSAGE compares a new expiry against it only while
     * _pendingIntent is non-null.
     */
    public static long _firstTtd = 0;
    /**
     * Non-null only while a refresh has set an alarm; refresh start and cancelPreviosAlarm reset
     * it. Being static, it is shared by every instance of the service in the process.
     */
    private static PendingIntent _pendingIntent = null;
    /**
     * The same request code and the same target intent make getBroadcast with flags 0 return the
     * existing PendingIntent, so a new alarm replaces the old one instead of adding a second.
     */
    public static final int requestCode = 3210;

    /**
     * Every helper below routes through here, so all requests share the fixed job id 1904.
     */
    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, TTLServiceIP.class, 1904, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Missing extras default to 0, and msgIDs to null; only DELETE_MESSAGE reads the array and
        // only INSERT_NEW_MESSAGE reads the scalars.
        long messageID = intent.getLongExtra(MSG_ID,0);
        long threadID = intent.getLongExtra(THREAD_ID,0);
        long ttl = intent.getLongExtra(TTL,0);
        int operation = intent.getIntExtra(TTLService_OPERATION,0);
        long[] msgIDs = intent.getLongArrayExtra(MSG_IDS);
        handleOperation(operation, messageID, msgIDs,threadID,ttl);
    }


    /**
     * Builds the same request as startService; TtlReceiver calls this when the alarm fires.
     */
    public static void refreshMessage(final Context context) {

        Log.d(TAG,"refreshMessage");

        Intent service = new Intent(context, TTLServiceIP.class);
        service.putExtra(TTLService_OPERATION, REFRESH_MESSAGES);
        enqueueWork(context, service);
    }

    /**
     * Only the lifetime is passed; the expiry moment is computed in handleOperation from the
     * server time when the work runs.
     */
    public static void insertNewMessage(Context context,long messageId, long threadId, final long ttl) {
        Intent service = new Intent(context, TTLServiceIP.class);
        service.putExtra(TTLService_OPERATION, INSERT_NEW_MESSAGE);
        service.putExtra(MSG_ID, messageId);
        service.putExtra(THREAD_ID, threadId);
        service.putExtra(TTL, ttl);

        enqueueWork(context, service);

    }

    public static void startService(Context context) {

        Intent service = new Intent(context, TTLServiceIP.class);
        service.putExtra(TTLService_OPERATION, REFRESH_MESSAGES);
        enqueueWork(context, service);
    }

    /**
     * Removes the expiry records of the given ids; if one of them is the scheduled record, the
     * alarm is moved to the next one.
     */
    public static void deleteMessage(Context context, final long[] messageId) {
        Intent service = new Intent(context, TTLServiceIP.class);
        service.putExtra(TTLService_OPERATION, DELETE_MESSAGE);
        service.putExtra(MSG_IDS, messageId);
        enqueueWork(context, service);

    }

    /**
     * Cancels the alarm and removes every expiry record; the messages themselves are not touched
     * here.
     */
    public static void deletAllMessage (Context context) {
        Intent service = new Intent(context, TTLServiceIP.class);
        service.putExtra(TTLService_OPERATION, DELETE_ALL_MESSAGES);
        enqueueWork(context, service);
    }

    /**
     * Recursive calls with REFRESH_MESSAGES reschedule the alarm, and each of them also sends its
     * own observer event at the end.
     */
    private void handleOperation(int operation, final long messageId, final long[] mId, final long tId, final long ttd) {
        Log.d(TAG,"Thread.currentThread().getId() = " + Thread.currentThread().getId() + " operation = " + operation);
        boolean isCurrentDeleted = false;
        switch (operation) {
            case DELETE_MESSAGE:

                // Deletes only the expiry record for each id, not the message it refers to.
                for (Long id : mId) {
                    final String deleteWhere = "message_id = " + id;
                    int i = SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(),
                            TMContentProvider.MESSAGE_CONF_CONTENT_URI, deleteWhere, null);
                    Log.e(TAG, "DELETE_MESSAGE i = " + i);
                    if (_messageID == id){
                        isCurrentDeleted = true;
                    }
                }
               // The alarm was aimed at a record that is now gone, so it is cancelled and a rescan
               // aims it at the next earliest record.
               if (isCurrentDeleted){
                   cancelPreviosAlarm();
                   handleOperation(REFRESH_MESSAGES,0,null,0,0);
                   isCurrentDeleted=false;
               }
            break;
            case REFRESH_MESSAGES:
                Log.d(TAG,"REFRESH_MESSAGES");
                // Ascending order makes the first future row the earliest pending expiry, which is
                // why the loop can stop there.
                Cursor c = SqliteWrapper.query(this,this.getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI,null,null,null, "ttd_date ASC");
                // Cleared before the scan so that, if no future row exists, the state shows no
                // alarm pending.
                _messageID=0;
                _pendingIntent =null;
                while (c != null && c.moveToNext()) {
                    _firstTtd = c.getLong(c.getColumnIndex("ttd_date"));
                    // Milliseconds left before expiry, measured against server time; e.g. ttd_date
                    // 10000 at server time 9000 gives 1000, so the alarm fires in one second. Zero
                    // or less means expired now.
                    long pass = _firstTtd - ServerTimeManager.get(TTLServiceIP.this).getAsyncServerTime();
                    _messageID =c.getInt(c.getColumnIndex("message_id"));
                    if (pass <=0) {
                        Log.d(TAG,"pass==0");
                        Uri uriToDelete = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, _messageID);
                        Uri newUri = Telephony.Mms.CONTENT_URI;
                        // A negative id is used negated as the MMS row id; e.g. -42 builds the MMS
                        // uri for 42 with the IP parameter appended.
                        if (_messageID<0) {
                            newUri = CommonUtils.appendIPParameter(ContentUris.withAppendedId(newUri, _messageID * -1));
                        } else {
                            newUri = CommonUtils.appendIPParameter(ContentUris.withAppendedId(newUri, _messageID ));
                        }




                        String where = "message_id = " + _messageID;
                        String [] projection = new String[] { "is_expired" };
                        Uri uri = TMContentProvider.MESSAGE_CONF_CONTENT_URI;
                        // Re-reads is_expired for this id; only a record still at 0 is processed
                        // further.
                        Cursor c1 = SqliteWrapper.query(this.getApplicationContext(),this.getContentResolver(), uri, projection, where, null, null);
                        if (c1 != null && c1.moveToNext()) {
                            Log.d(TAG,"c != null && c.moveToNext()");
                            if (c1.getLong(c1.getColumnIndex("is_expired")) == 0) {
                                ContentValues values = new ContentValues(1);
                                values.put("is_expired",1);
                                final String deleteWhere = "message_id = " + _messageID;
                                // The expiry record is removed before the message, so a later scan
                                // cannot pick it up again.
                                int i = SqliteWrapper.delete(this.getApplicationContext(), this.getContentResolver(),
                                        TMContentProvider.MESSAGE_CONF_CONTENT_URI, deleteWhere, null);
                                String[] smsProjection = new String[3];
                                smsProjection[0] = "thread_id";
                                smsProjection[1] = "date";
                                smsProjection[2] = "ct_t";

                                // only a negative id is an MMS; a positive one is an SMS
                                Cursor smsMmsCursor = _messageID < 0 ? SqliteWrapper.query(this.getApplicationContext(), this.getContentResolver(),
                                        newUri, smsProjection, null, null, null) : null;

                                // Positive id: the SMS row is looked up by the id after
                                // revertOffsetID.
                                if (_messageID > 0) {
                                    Cursor smsCursor = SqliteWrapper.query(this.getBaseContext(), this.getContentResolver(), Telephony.Sms.CONTENT_URI,
                                            null, "_id =?",
                                            new String[] { Long.toString(CommonUtils.revertOffsetID(_messageID)) }, null);
                                    if (smsCursor != null && smsCursor.moveToFirst()) {
                                        long threadId = smsCursor.getLong(smsCursor.getColumnIndex("thread_id"));
                                        long threadIdOffseted = CommonUtils.revertOffsetID(threadId);
                                        String destAddress = smsCursor.getString(smsCursor.getColumnIndex("address"));
                                        long replyToServerMsgId = smsCursor.getLong(smsCursor.getColumnIndex("reply_to_server_msg_id"));
                                        // getMessageCountOnThread counts SMS and MMS rows on the
                                        // thread; when this is the last one, a cleared-chat
                                        // message is written to the sent box first so the thread
                                        // keeps an entry.
                                        if (getMessageCountOnThread(threadIdOffseted) == 1) {
                                            Uri.Builder b = Uri.parse("content://sms/sent").buildUpon();
                                            CommonUtils.appendIPParameter(b);
                                            // Insert dummy TextMessage for refresh Chat List
                                            Telephony.Sms.addIPMessageToUri(this.getApplicationContext(), this.getContentResolver(), b.build(), destAddress, this.getString(R.string.cleared_chat), null, System.currentTimeMillis(), true /* read */, false /* failed */,
                                                    threadIdOffseted, 73, 0, replyToServerMsgId);
                                        }
                                        SqliteWrapper.delete(this.getApplicationContext(), this.getContentResolver(), uriToDelete, null, null);
                                    }
                                    // Enqueues separate DELETE_MESSAGE work for this id rather
                                    // than deleting inline.
                                    deleteMessage(this.getApplicationContext(), new long[] { _messageID });
                                    if (smsCursor != null) {
                                        smsCursor.close();
                                    }
                                } // end if (messageID > 0)


                                // Only reached with a cursor for negative ids, because
                                // smsMmsCursor is null otherwise.
                                if (smsMmsCursor != null && smsMmsCursor.moveToNext()) {

                                    final long threadId = smsMmsCursor.getLong(smsMmsCursor.getColumnIndex("thread_id"));
                                    final long threadIdOffsetted = CommonUtils.revertOffsetID(threadId);
                                    // The address handed to the placeholder message is read from
                                    // the ct_t column of the MMS row.
                                    final String destAddress = smsMmsCursor.getString(smsMmsCursor.getColumnIndex("ct_t"));
                                    if (getMessageCountOnThread(threadIdOffsetted) == 1) {
                                        Uri.Builder b = Uri.parse("content://sms/sent").buildUpon();
                                        CommonUtils.appendIPParameter(b);
                                        // Insert dummy TextMessage for refresh Chat List
                                        Telephony.Sms.addIPMessageToUri(this.getApplicationContext(), this.getContentResolver(), b.build(), destAddress, this.getString(R.string.cleared_chat), null, System.currentTimeMillis(), true /* read */, false /* failed */,
                                                threadIdOffsetted, 73, 0, 0L);
                                    }

                                    // Positive form of the id, as used by the IP item and preview
                                    // caches.
                                    long tmpMessageId = _messageID * -1;
                                    CommonUtils.getInstance(this.getApplicationContext()).removeIPMsgItem(tmpMessageId);
                                    CommonUtils.getInstance(this.getApplicationContext()).removePreviewBitmap(tmpMessageId);
                                    SqliteWrapper.delete(this.getApplicationContext(), this.getContentResolver(),
                                            newUri, null, null);
                                    deleteMessage(this.getApplicationContext(), new long[] { _messageID });

                                } // end if(smsMmsCursor != null && ...)
                                if (smsMmsCursor != null) {
                                    smsMmsCursor.close();
                                }

                            }
                        }
                        if (c1 != null) c1.close();


                    } else {
                        // The wait derived from server time is added to device uptime, so the
                        // alarm keeps its delay even if the wall clock is changed.
                        Log.d(TAG,"trigger ="+(SystemClock.elapsedRealtime() + pass)+"  pass:" + pass);
                        Intent ttlIntent = new Intent(this, TtlReceiver.class);
                        ttlIntent.putExtra(TTLService_OPERATION, REFRESH_MESSAGES);
                        // Flags 0 reuse any existing matching PendingIntent; the broadcast goes to
                        // TtlReceiver.
                        _pendingIntent = PendingIntent.getBroadcast(this, requestCode, ttlIntent, 0);
                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // ELAPSED_REALTIME_WAKEUP wakes the device; on newer platforms set() may
                        // deliver the alarm somewhat late.
                        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + pass, _pendingIntent);
                        // Leaves the while loop, not the switch: only the earliest future record
                        // gets an alarm, and later ones wait for the next refresh.
                        break;
                    }

                }
                if (c != null) c.close();


            break;
            case INSERT_NEW_MESSAGE:
                Log.d(TAG,"INSERT_NEW_MESSAGE");
                // Same clock the refresh compares against; e.g. server time 1000000 and ttl 60000
                // give ttd_date 1060000.
                long receivedDate = ServerTimeManager.get(TTLServiceIP.this).getAsyncServerTime();
                long ttdDate = receivedDate+ttd;
                ContentValues values = new ContentValues();
                values.put("message_id",messageId);
                values.put("received_date",receivedDate);
                values.put("ttl",ttd);
                values.put("ttd_date",ttdDate);
                values.put("thread_id",tId);
                SqliteWrapper.insert(TTLServiceIP.this, getContentResolver(), TMContentProvider.MESSAGE_CONF_CONTENT_URI,values);
                // When the thread is open in the compose screen, a background event with extra 15
                // is broadcast through the app context.
                if(tId ==ComposeMessageActivity.getCurrentConversationThreadId()){
                    Log.d(TAG,"threadID == ComposeMessageActivity.getCurrentConversationThreadId()");
                    Intent intent = new Intent("com.tm.mms.BACKGROUND_EVENT");
                    intent.putExtra("EXTRA",15);
                    TeleMessageAppBase.getTeleMessageAppContext().sendBroadcast(intent);
                }
                boolean isTimerSet = false;
                // Keep the alarm if it already fires no later than the new record; otherwise
                // cancel and rescan. E.g. alarm at 2000 and new record at 1500 cancels, and the
                // refresh sets the alarm for 1500. With no alarm pending, a rescan always runs.
                if( null != _pendingIntent) {
                    Log.d(TAG,"11");
                    if (_firstTtd <= ttdDate) {
                        //we are ok time is right
                        Log.d(TAG,"33");
                    } else {
                        //we need to change
                        Log.d(TAG,"22");
                        cancelPreviosAlarm();
                        isTimerSet=true;
                    }
                } else {
                    isTimerSet = true;
                }
                if (isTimerSet) {
                    Log.d(TAG,"44");
                    handleOperation(REFRESH_MESSAGES,0,null,0,0);
                }

            break;
            case DELETE_ALL_MESSAGES:
                // Cancelled first so no alarm fires for records that are about to vanish.
                cancelPreviosAlarm();
                int i = SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(),
                        TMContentProvider.MESSAGE_CONF_CONTENT_URI, null, null);
                Log.e(TAG, "DELETE_ALL_MESSAGES  i = " + i);
            break;
        }

        Log.d(TAG, "sendObserverEvent");
        // Sent after every operation, including the nested refresh calls.
        CommonUtils.sendObserverEvent(this);

    }

    /**
     * Does nothing when no alarm is recorded; clearing the field tells INSERT_NEW_MESSAGE that no
     * alarm is pending.
     */
    private void cancelPreviosAlarm(){
        Log.d(TAG,"cancelPreviosAlarm");
        if (_pendingIntent!= null){
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(_pendingIntent);
            _pendingIntent=null;
            Log.d(TAG,"_pendingIntent == null");
        }
    }

    /**
     * Sums the rows with this thread id in the SMS provider and in the MMS provider queried with
     * the IP and local_db parameters; the id passes through revertOffsetID here, and a query that
     * returns null adds 0.
     */
    private int getMessageCountOnThread(long threadId) {
        int count = 0;

        Uri newUri = Telephony.Mms.CONTENT_URI;
        Uri.Builder builder = newUri.buildUpon();
        CommonUtils.appendIPParameter(builder);
        builder.appendQueryParameter("local_db", "true");


        Cursor csrSms = SqliteWrapper.query(this.getBaseContext(),this.getContentResolver(),
                Telephony.Sms.CONTENT_URI, null, "thread_id =?", new String[] { Long.toString(CommonUtils.revertOffsetID(threadId)) }, null);
        Cursor csrMms = SqliteWrapper.query(this.getApplicationContext(),this.getContentResolver(),
                builder.build(), null, "thread_id =?", new String[] { Long.toString(CommonUtils.revertOffsetID(threadId)) }, null);
        if (csrSms != null) {
            count += csrSms.getCount();
            csrSms.close();
        }
        if (csrMms != null) {
            count += csrMms.getCount();
            csrMms.close();
        }
        return count;
    }

    /**
     * Runs on the main looper. If the SMS belongs to a split message, every part is deleted with
     * its expiry record; otherwise only the single SMS is deleted.
     */
    private void handleDeleteMessage(final long messageId){
        Handler handler = new Handler(this.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                Log.e(TAG, "handleDeleteMessage messageId = " + messageId);
                Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI,messageId);
                String []projection = new String[1];
                projection[0]="thread_id";
                boolean isSplitMessage = false;
                Cursor c = SqliteWrapper.query(TTLServiceIP.this,getContentResolver(), uri,projection,null,null,null);
                if (c != null && c.moveToNext()){
                    long threadID = c.getLong(c.getColumnIndex("thread_id"));
                    SplitMgObj splitMgObj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(threadID,messageId,TTLServiceIP.this);

                    if (splitMgObj != null){
                        isSplitMessage = true;
                        //need to delete all object parts
                        for (long msgID : splitMgObj.getMessagesIds() ){

                            uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI,msgID);
                            int i = SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(), uri, null, null);
                            Log.e(TAG,"handleDeleteMessage splitMsgObj delete sms  i = "+i +"messageId = "+messageId);
                            String where = "message_id = "+msgID;
                            i = SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(),
                                    TMContentProvider.MESSAGE_CONF_CONTENT_URI, where, null);
                            // Priority is removed by the original messageId on every pass, not by
                            // each part's id.
                            PriorityStorage.deletePriorityByMsgId(messageId,TTLServiceIP.this);

                        }
                    }
                }
                if (c != null) c.close();

                // Also reached when the thread lookup failed; uri still points at the original
                // message in that case.
                if (!isSplitMessage){
                    int i = SqliteWrapper.delete(TTLServiceIP.this, getContentResolver(), uri, null, null);
                    Log.e(TAG,"handleDeleteMessage delete sms  i = "+i+"messageId = "+messageId);
                    PriorityStorage.deletePriorityByMsgId(messageId,TTLServiceIP.this);
                }
                // Updates the new-message indicator once, after the deletions.
                MessagingNotification.updateNewMessageIndicator(TTLServiceIP.this);
            }
        });
    }


    /**
     * Only logs; the static scheduling state and any set alarm outlive the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying service");
    }
}
