/*
 * Replaces and reads the locally cached fee rates for one group through DBHelper. saveFeeRate
 * deletes the group's rows and inserts the new list in a single transaction. queryFeeRates returns
 * a raw cursor that the caller must close. Both methods reuse one helper, and the database object
 * kept in db is shared between them.
 */
package com.drarevel.voip.database;

import static com.drarevel.voip.database.DBHelper.FEERATE_TABLE_NAME;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.drarevel.voip.database.DBHelper.FeeRate;
import com.drarevel.vos.domain.FeeRateDo;

import java.util.List;

public class FeeRateOpt {

	private DBHelper mDBHelper;
	private SQLiteDatabase db;

	public FeeRateOpt(Context context) {
		mDBHelper = new DBHelper(context);
	}

	/**
	 * The delete runs inside the transaction, so an exception in the insert loop also undoes it
	 * and the old rows remain. group_id is stored as text, so 5 becomes "5".
	 */
	public boolean saveFeeRate(List<FeeRateDo> feeRateList, int group_id) {
		db = mDBHelper.getWritableDatabase();
		db.beginTransaction();
		String where = "group_id = ?";
		String[] whereArgs = { group_id+"" };
		db.delete(FEERATE_TABLE_NAME, where, whereArgs);
		
		try {
			for (int i = 0; i < feeRateList.size(); i++) {
				FeeRateDo feeRateDo = feeRateList.get(i);
				ContentValues cv = new ContentValues();
				cv.put(FeeRate.AREACODE, feeRateDo.getAreacode());
				cv.put(FeeRate.LOCATION, feeRateDo.getLocation());
				cv.put(FeeRate.FEE, feeRateDo.getFee());
				cv.put(FeeRate.GROUP_ID, group_id+"");
				db.insert(FEERATE_TABLE_NAME, null, cv);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Ending without setTransactionSuccessful rolls back the delete and any inserts made
			// so far.
			db.endTransaction();
			return false;
		}
		db.endTransaction();
		// Closes the shared connection; a later queryFeeRates reopens it through the helper.
		db.close();
		return true;

	}

	/**
	 * A null projection returns all columns. The cursor depends on the open database, so call
	 * close() only after the cursor is done.
	 */
	public Cursor queryFeeRates(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		db = mDBHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(FEERATE_TABLE_NAME);

		return qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		mDBHelper.close();
	}

}
