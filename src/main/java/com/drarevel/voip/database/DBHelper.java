/*
 * Creates and versions one SQLite database, feerate.db, with two tables: fee-rate rows (area code,
 * location, fee, group id) and a VoIP call log. The nested column classes supply the column names
 * used both in the CREATE statements here and by callers building queries, and both inherit _id
 * from BaseColumns. Any version change drops both tables and recreates them, so stored rows do not
 * survive an upgrade.
 */
package com.drarevel.voip.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

//feerate.db
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * FEERATE_TABLE_NAME is declared below, but as a compile-time constant it is inlined here, so
	 * the string is complete when this initializer runs.
	 */
	private static final String FEERATE_TABLE_CREATE = "CREATE TABLE "+DBHelper.FEERATE_TABLE_NAME+" (_id INTEGER PRIMARY KEY, "
			+ FeeRate.AREACODE + " TEXT," + FeeRate.LOCATION + " TEXT,"+FeeRate.FEE+" TEXT,"+FeeRate.GROUP_ID+" TEXT);";
	public final static String FEERATE_TABLE_NAME = "feerate";
	private static final String CALLLOG_TABLE_CREATE = "CREATE TABLE "+DBHelper.CALLLOG_TABLE_NAME+" (_id INTEGER PRIMARY KEY, "
			+ VoipCallLog.DISPLAY_NAME + " TEXT,"+VoipCallLog.ACCOUNT+" TEXT,"+VoipCallLog.NUMBER+" TEXT,"+VoipCallLog.DATE+" LONG,"+VoipCallLog.TYPE+" INT,"+VoipCallLog.DURATION+" INT);";
	public final static String CALLLOG_TABLE_NAME = "voip_calllog";

	private static final String DBNAME = "feerate.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
	 * both tables.
	 */
	private static final int DATABASE_VERSION =3;
	
	public DBHelper(Context context) {
		super(context, DBNAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(FEERATE_TABLE_CREATE);
		db.execSQL(CALLLOG_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are ignored: every upgrade discards all fee rates and call
		// logs, then rebuilds the empty schema.
		db.execSQL("DROP TABLE IF EXISTS "+FEERATE_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS "+CALLLOG_TABLE_NAME);
		onCreate(db);
	}

	public static final class FeeRate implements BaseColumns {
		public static final String AREACODE = "areacode";
		public static final String LOCATION = "location";
		public static final String FEE = "fee";
		public static final String GROUP_ID = "group_id";
	}
	public static final class VoipCallLog implements BaseColumns {
		public static final String DISPLAY_NAME = "display_name";
		public static final String ACCOUNT = "account";
		public static final String NUMBER = "number";
		public static final String DATE = "date";
		public static final String TYPE = "type";
		public static final String DURATION = "duration";
		
		/**
		 * Values for the TYPE column.
		 */
		public static final int INCOMING_TYPE = 1;
		public static final int OUTGOING_TYPE = 2;
		public static final int MISSED_TYPE = 3;
		
		/**
		 * Raw ORDER BY text, newest call first; it spells out the column name, so it must change
		 * if DATE does.
		 */
		public static final String DEFAULT_SORT_ORDER = "date DESC";
	}
}
