package requests.notepad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: USSD notes with their reply history, and the scheduled updates of
 * requests. SMSNotesDbAdapter keeps its notes in the same database.
 */
public class USSDNotesDbAdapter {

	private static final String DATABASE_NAME = "notes.db";
	private static final int DATABASE_VERSION = 1;
	/** In this order: USSDNotepad reads title and reply by position. */
	private static final String[] COLUMNS = { "_id", "title", "body", "reply" };

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table notes (_id integer primary key autoincrement, "
					+ "title text not null, body text not null, reply text)");
			db.execSQL("create table history (_id integer primary key autoincrement, "
					+ "note_id integer not null, reply text)");
			db.execSQL("create table updates (_id integer primary key autoincrement, "
					+ "note_id integer not null, title text, body text, hour integer, minutes integer)");
			db.execSQL("create table sms_notes (_id integer primary key autoincrement, "
					+ "title text not null, number text not null, message text, reply text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public USSDNotesDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	public USSDNotesDbAdapter open() {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public long createNote(String title, String body, String reply) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", body);
		values.put("reply", reply);
		return mDb.insert("notes", null, values);
	}

	/** Deletes the note with its history. */
	public boolean deleteNote(long rowId) {
		String[] args = { Long.toString(rowId) };
		mDb.delete("history", "note_id=?", args);
		return mDb.delete("notes", "_id=?", args) > 0;
	}

	public Cursor fetchAllNotes() {
		return mDb.query("notes", COLUMNS, null, null, null, null, null);
	}

	/** The cursor is already on the note's row. */
	public Cursor fetchNote(long rowId) {
		Cursor c = mDb.query("notes", COLUMNS, "_id=?",
				new String[] { Long.toString(rowId) }, null, null, null);
		c.moveToFirst();
		return c;
	}

	public boolean updateNote(long rowId, String title, String body) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", body);
		return mDb.update("notes", values, "_id=?", new String[] { Long.toString(rowId) }) > 0;
	}

	/** Sets the note's reply and adds it to the note's history. */
	public boolean updateReply(long rowId, String reply) {
		ContentValues history = new ContentValues();
		history.put("note_id", rowId);
		history.put("reply", reply);
		mDb.insert("history", null, history);
		ContentValues values = new ContentValues();
		values.put("reply", reply);
		return mDb.update("notes", values, "_id=?", new String[] { Long.toString(rowId) }) > 0;
	}

	/** The note's replies, oldest first. */
	public Cursor fetchHistory(long rowId) {
		return mDb.query("history", new String[] { "_id", "reply" }, "note_id=?",
				new String[] { Long.toString(rowId) }, null, null, "_id");
	}

	public long createUpdate(long noteId, String title, String body, int hour, int minutes) {
		ContentValues values = new ContentValues();
		values.put("note_id", noteId);
		values.put("title", title);
		values.put("body", body);
		values.put("hour", hour);
		values.put("minutes", minutes);
		return mDb.insert("updates", null, values);
	}

	/** The scheduled updates, with a label of title, code and time for the schedule's list. */
	public Cursor fetchUpdates() {
		return mDb.query("updates", new String[] { "_id", "note_id", "body", "hour", "minutes",
				"printf('%s  %s  %02d:%02d', title, body, hour, minutes) AS label" },
				null, null, null, null, "hour, minutes");
	}

	public void deleteUpdate(long rowId) {
		mDb.delete("updates", "_id=?", new String[] { Long.toString(rowId) });
	}

	/** Removes every scheduled update of the request with this code and title. */
	public void deleteUpdates(String body, String title) {
		mDb.delete("updates", "body=? AND title=?", new String[] { body, title });
	}
}
