/*
 * Reads and writes the sms_notes table, which USSDNotesDbAdapter.DatabaseHelper creates in the
 * same database file. open() must come before any other call, since every query uses the database
 * it obtains, and close() releases the helper.
 */
package requests.notepad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * SMS notes: title, number, message and the reply caught by SmsReceiver. They are kept in the
 * app's database beside the USSD notes.
 */
public class SMSNotesDbAdapter {

	/**
	 * _id leads so the cursors suit CursorAdapter, which needs that column; SMSNotepad binds the
	 * other four by name.
	 */
	private static final String[] COLUMNS = { "_id", "title", "number", "message", "reply" };

	private final Context mCtx;
	private USSDNotesDbAdapter.DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public SMSNotesDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	public SMSNotesDbAdapter open() {
		mDbHelper = new USSDNotesDbAdapter.DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public long createNote(String title, String number, String message, String reply) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("number", number);
		values.put("message", message);
		values.put("reply", reply);
		// Returns the new row id, or -1 when the insert fails.
		return mDb.insert("sms_notes", null, values);
	}

	public boolean deleteNote(long rowId) {
		return mDb.delete("sms_notes", "_id=?", new String[] { Long.toString(rowId) }) > 0;
	}

	public Cursor fetchAllNotes() {
		return mDb.query("sms_notes", COLUMNS, null, null, null, null, null);
	}

	/** The cursor is already on the note's row. */
	public Cursor fetchNote(long rowId) {
		Cursor c = mDb.query("sms_notes", COLUMNS, "_id=?",
				new String[] { Long.toString(rowId) }, null, null, null);
		// With no such row the cursor is empty and moveToFirst leaves it off any row, so the id
		// must exist before the caller reads a column.
		c.moveToFirst();
		return c;
	}

	/**
	 * Leaves reply as it is; only updateReply changes it, and unlike the USSD adapter it keeps no
	 * history.
	 */
	public boolean updateNote(long rowId, String title, String number, String message) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("number", number);
		values.put("message", message);
		return mDb.update("sms_notes", values, "_id=?", new String[] { Long.toString(rowId) }) > 0;
	}

	public boolean updateReply(long rowId, String reply) {
		ContentValues values = new ContentValues();
		values.put("reply", reply);
		return mDb.update("sms_notes", values, "_id=?", new String[] { Long.toString(rowId) }) > 0;
	}

	/** The stored numbers, each once, or null when there are none. */
	public String[] getPhoneNumbers() {
		// Distinct query: a number stored on two notes is returned once.
		Cursor c = mDb.query(true, "sms_notes", new String[] { "number" }, null, null, null,
				null, null, null);
		String[] numbers = null;
		if (c.getCount() > 0) {
			numbers = new String[c.getCount()];
			// The cursor starts before its first row, so moveToNext fills indexes 0 up to count -
			// 1.
			for (int i = 0; c.moveToNext(); i++)
				numbers[i] = c.getString(0);
		}
		c.close();
		return numbers;
	}
}
