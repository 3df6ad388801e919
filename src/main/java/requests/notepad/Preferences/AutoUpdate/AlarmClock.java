/*
 * Lists the scheduled updates and changes them: a new one is built from a chosen USSD note and a
 * 24-hour time, and a long press deletes one. The list shows the computed label column of
 * USSDNotesDbAdapter.fetchUpdates, ordered by hour and minutes. After each insert or delete made
 * here, updated() rebuilds the list and has Alarms.setNextAlert recompute the single pending
 * broadcast from all stored rows.
 */
package requests.notepad.Preferences.AutoUpdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TimePicker;

import java.util.Calendar;

import requests.notepad.R;
import requests.notepad.USSDNotesDbAdapter;

/**
 * The schedule of updates that set_update opens: each a USSD note and a daily time. Add picks a
 * note and a time; context Delete removes one. Each change sets the next alert.
 */
public class AlarmClock extends Activity {

	/**
	 * Item id of the only context-menu entry, checked in onContextItemSelected.
	 */
	private static final int DELETE_ID = 1;
	private USSDNotesDbAdapter mDbHelper;
	private ListView alarmsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_clock);
		setTitle(R.string.set_auto_update);
		// Opened before fillData, which needs it; onDestroy closes it.
		mDbHelper = new USSDNotesDbAdapter(this);
		mDbHelper.open();
		alarmsList = findViewById(R.id.alarms_list);
		alarmsList.setEmptyView(findViewById(android.R.id.empty));
		registerForContextMenu(alarmsList);
		findViewById(R.id.add_update).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addUpdate();
			}
		});
		fillData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbHelper.close();
	}

	private void fillData() {
		Cursor c = mDbHelper.fetchUpdates();
		startManagingCursor(c);
		// SimpleCursorAdapter needs the _id column that fetchUpdates returns, and that id is what
		// the context menu's info later carries to deleteUpdate.
		alarmsList.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c,
				new String[] { "label" }, new int[] { android.R.id.text1 }));
	}

	/** Picks a USSD note, then the daily time of its update. */
	private void addUpdate() {
		final Cursor notes = mDbHelper.fetchAllNotes();
		startManagingCursor(notes);
		new AlertDialog.Builder(this).setTitle(R.string.add_update)
				.setCursor(notes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the row position in the dialog list, and that list is built
						// from this same cursor, so moving to it reads the chosen note.
						notes.moveToPosition(which);
						final long noteId = notes.getLong(notes.getColumnIndex("_id"));
						final String title = notes.getString(notes.getColumnIndex("title"));
						final String body = notes.getString(notes.getColumnIndex("body"));
						Calendar now = Calendar.getInstance();
						// The picker opens at the current hour and minute, in 24-hour form.
						new TimePickerDialog(AlarmClock.this, new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								// The title and code are stored in the update row itself;
								// AlarmReceiver dials that stored body.
								mDbHelper.createUpdate(noteId, title, body, hourOfDay, minute);
								updated();
							}
						}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
					}
				}, "title").show();
	}

	private void updated() {
		fillData();
		// Example: at 08:00 with updates at 10:00 and 09:00, setNextAlert sets the broadcast for
		// 09:00 with a time extra of 540.
		Alarms.setNextAlert(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == DELETE_ID) {
			// The info's id is the _id of the long-pressed row, since the list's adapter is built
			// on the updates cursor.
			mDbHelper.deleteUpdate(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
			updated();
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
