/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It serves the phone rows the app reads from a real SQLite table: Phone.CONTENT_URI
 * with the caller's projection, selection, arguments and order, and Phone.CONTENT_FILTER_URI/<text>
 * for the rows whose name, or a word of it, starts with the text or whose number contains it.
 * Rows are added with insert(Phone.CONTENT_URI, display_name, data1, photo_id). The start and the
 * tests register it with Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts").
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ContactsStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, photo_id INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("phones");
		if (uri.getPathSegments().contains("filter") && !"filter".equals(uri.getLastPathSegment())) {
			String filter = uri.getLastPathSegment();
			qb.appendWhere("(display_name LIKE ");
			qb.appendWhereEscapeString(filter + "%");
			qb.appendWhere(" OR display_name LIKE ");
			qb.appendWhereEscapeString("% " + filter + "%");
			qb.appendWhere(" OR data1 LIKE ");
			qb.appendWhereEscapeString("%" + filter + "%");
			qb.appendWhere(")");
		}
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("phones", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/phone_v2";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
