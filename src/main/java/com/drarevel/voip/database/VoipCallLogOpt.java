/*
 * Writes single call-log rows and reads one account's log through DBHelper, in the same feerate.db
 * database as the fee rates.
 */
package com.drarevel.voip.database;

import static com.drarevel.voip.database.DBHelper.CALLLOG_TABLE_NAME;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

public class VoipCallLogOpt {

	private DBHelper mDBHelper;
	private SQLiteDatabase db;

	public VoipCallLogOpt(Context context) {
		mDBHelper = new DBHelper(context);
	}

	/**
	 * The return value does not reflect whether the insert succeeded.
	 */
	public boolean saveCallLog(ContentValues cv) {
		db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		db.insert(CALLLOG_TABLE_NAME, null, cv);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		return true;
	}

	public Cursor queryCallLog(String account) {
		db = mDBHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(CALLLOG_TABLE_NAME);

		String where="account = ?";
		String[] selectionArgs = {account};
		// Grouping by number returns one row per number. SQLite does not specify which row of each
		// group it returns, and the groups are ordered newest first.
		String groupBy = "number";
		
		return qb.query(db, null, where, selectionArgs, groupBy, null, DBHelper.VoipCallLog.DEFAULT_SORT_ORDER);
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		mDBHelper.close();
	}

}
