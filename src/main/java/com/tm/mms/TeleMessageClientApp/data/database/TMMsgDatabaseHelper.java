/*
 * Creates the encrypted message database in onCreate. That covers the tables owned by the Table
 * classes, the pdu, part, canonical_addresses and message_conf tables declared here, and then the
 * triggers. createTriggers runs last because a trigger can only be attached to sms and pdu once
 * they exist. After that, every insert, update or delete on sms or pdu reruns the UPDATE built by
 * updateThread for the affected thread. Deleting a pdu row also clears its part and addr rows.
 */
package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The encrypted message store: SMS and MMS messages, their threads and addresses, served by
 * TMContentProvider. Triggers keep each thread's date, snippet, message count, read flag and
 * attachment flag in step with its messages.
 */
public class TMMsgDatabaseHelper extends PasswordDatabaseHelper {
	private static final String DATABASE_NAME = "tm_mmssms.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_PDU = "pdu";
	public static final String TABLE_PART = "part";
	public static final String TABLE_CANONICAL_ADDRESSES = "canonical_addresses";
	public static final String TABLE_MESSAGE_CONF = "message_conf";

	/**
	 * server_msg_id and the tm_ columns default to 0, so rows inserted without them read back as
	 * 0.
	 */
	private static final String PDU_CREATE = "create table " + TABLE_PDU + "("
			+ "_id integer primary key autoincrement, thread_id integer, date integer, date_sent integer default 0, "
			+ "msg_box integer, read integer default 0, seen integer default 0, m_id text, sub text, sub_cs integer, "
			+ "ct_t text, ct_l text, m_type integer, m_size integer, st integer, locked integer default 0, "
			+ "text_only integer default 0, server_msg_id integer default 0, tm_msg_type integer default 0, "
			+ "tm_reply_to_server_id integer default 0, tm_ip_msg_status integer default 0, "
			+ "tm_pending_status integer default 0);";
	/**
	 * mid holds the owning pdu row's _id; pdu_cleanup deletes parts by it.
	 */
	private static final String PART_CREATE = "create table " + TABLE_PART + "("
			+ "_id integer primary key autoincrement, mid integer, seq integer default 0, ct text, name text, "
			+ "chset integer, cd text, fn text, cid text, cl text, ctt_s integer, ctt_t text, _data text, text text);";
	private static final String CANONICAL_CREATE = "create table " + TABLE_CANONICAL_ADDRESSES + "("
			+ "_id integer primary key autoincrement, address text);";
	private static final String MESSAGE_CONF_CREATE = "create table " + TABLE_MESSAGE_CONF + "("
			+ "_id integer primary key autoincrement, message_id integer, received_date integer, ttl integer, "
			+ "ttd_date integer, thread_id integer, is_expired integer default 0);";

	/** Recomputes the summary columns of the thread whose id the expression gives. */
	private static String updateThread(String threadId) {
		// messages unions both stores into one row set with four matching columns. pdu dates are
		// multiplied by 1000 before comparison with sms dates, the pdu subject serves as the
		// snippet, and a pdu counts as having an attachment when text_only is 0. threadId is
		// pasted in as SQL text, so it must be an expression such as NEW.thread_id.
		String messages = "(SELECT date, read, body AS snippet, 0 AS attachment FROM sms WHERE thread_id = " + threadId
				+ " UNION ALL SELECT date * 1000, read, sub, text_only = 0 FROM pdu WHERE thread_id = " + threadId + ")";
		// Example: thread 3 holds an sms (date 5000, read 1) and a pdu (date 7, read 0, text_only
		// 0). The result is date 7000, message_count 2, snippet the pdu sub, read 0 and
		// has_attachment 1. A thread left with no messages keeps its old date through IFNULL and
		// gets count 0, snippet NULL, read 1 and has_attachment 0.
		return "UPDATE threads SET"
				+ " date = IFNULL((SELECT MAX(date) FROM " + messages + "), date),"
				+ " message_count = (SELECT COUNT(*) FROM " + messages + "),"
				+ " snippet = (SELECT snippet FROM " + messages + " ORDER BY date DESC LIMIT 1),"
				+ " read = NOT EXISTS (SELECT 1 FROM " + messages + " WHERE read = 0),"
				+ " has_attachment = EXISTS (SELECT 1 FROM " + messages + " WHERE attachment)"
				+ " WHERE _id = " + threadId + ";";
	}

	private static void createTriggers(SQLiteDatabase db) {
		// The same three triggers go on both message tables, named after the table, e.g.
		// sms_insert or pdu_update.
		for (String table : new String[]{TableSms.TABLE_SMS, TABLE_PDU}) {
			db.execSQL("CREATE TRIGGER " + table + "_insert AFTER INSERT ON " + table + " BEGIN "
					+ updateThread("NEW.thread_id") + " END;");
			// Refreshes both the new and the old thread, so a message moved to another thread
			// updates the thread it left as well as the one it joined. When thread_id is
			// unchanged, the same thread is simply recomputed twice.
			db.execSQL("CREATE TRIGGER " + table + "_update AFTER UPDATE ON " + table + " BEGIN "
					+ updateThread("NEW.thread_id") + updateThread("OLD.thread_id") + " END;");
			db.execSQL("CREATE TRIGGER " + table + "_delete AFTER DELETE ON " + table + " BEGIN "
					+ updateThread("OLD.thread_id") + " END;");
		}
		// Removes the deleted message's parts (by mid) and addresses (by msg_id), so neither table
		// keeps rows for a pdu that is gone.
		db.execSQL("CREATE TRIGGER pdu_cleanup AFTER DELETE ON " + TABLE_PDU + " BEGIN "
				+ "DELETE FROM " + TABLE_PART + " WHERE mid = OLD._id; DELETE FROM " + TableAddr.TABLE_ADDR
				+ " WHERE msg_id = OLD._id; END;");
	}

	/**
	 * Single instance, created lazily under the class lock.
	 */
	private static TMMsgDatabaseHelper _instance;

	private TMMsgDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	public static synchronized TMMsgDatabaseHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new TMMsgDatabaseHelper(context.getApplicationContext());
		}
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All tables are created before createTriggers, which needs sms and pdu to exist.
		TableSms.onCreate(db);
		TableThreads.onCreate(db);
		TableSmsSplitMsgIntel.onCreate(db);
		TableSplitMsg.onCreate(db);
		TableSplitMsgBody.onCreate(db);
		TableRate.onCreate(db);
		TableSettings.onCreate(db);
		TableAddr.onCreate(db);
		db.execSQL(PDU_CREATE);
		db.execSQL(PART_CREATE);
		db.execSQL(CANONICAL_CREATE);
		db.execSQL(MESSAGE_CONF_CREATE);
		createTriggers(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
