/*
 * Stand-in, for tests and runs only: the phone's SMS provider (authority "sms"), reduced to the
 * sent folder that SMSNoteEdit and SmsReceiver query, content://sms/sent, with its rows'
 * address, body and date, newest first as the phone gives them. SQLite in memory; register it
 * with Robolectric.setupContentProvider(SmsProvider.class, "sms").
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table sent (_id integer primary key autoincrement, address text, body text, date integer)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query("sent", projection, selection, selectionArgs, null, null,
				sortOrder == null ? "date DESC" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("sent", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
