/*
 * Stand-in, for tests and runs only: the phone's Contacts provider (authority
 * "com.android.contacts"), reduced to what SMSNoteEdit's contact button reads: contacts
 * (content://com.android.contacts/contacts and a picked contact's URI, .../contacts/ID) with
 * _id and has_phone_number, and phone rows (.../data/phones) with contact_id and the number,
 * data1. SQLite in memory; register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key autoincrement, has_phone_number integer)");
		db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer, data1 text)");
		return true;
	}

	/** "contacts" or "data", the first segment of the URI's path; a contact's URI adds its id. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = uri.getPathSegments().get(0);
		if (table.equals("contacts") && uri.getPathSegments().size() > 1) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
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
