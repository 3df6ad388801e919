package requests.notepad;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import requests.notepad.Preferences.EnterPINcode;

/**
 * The SMS tab. While a PIN is set, its notes show only during a session opened with the PIN;
 * PINCountThread counts the session's minutes and locks the tab again at the end.
 */
public class SMSNotepad extends ListActivity {

	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_EDIT = 1;
	private static final int CHECK_PIN = 2;
	private static final int INSERT_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int EDIT_ID = Menu.FIRST + 2;
	/**
	 * Counts the minutes of a PIN session. PrefActivity interrupts it when the session time
	 * changes, which ends the session. It stays null while no session was opened.
	 */
	public static Thread PINCountThread;
	private SMSNotesDbAdapter SMSmDbHelper;
	SharedPreferences sharedPrefs;
	boolean sessionOpen = false;
	boolean pinAsked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_notes_list);
		SMSmDbHelper = new SMSNotesDbAdapter(this);
		SMSmDbHelper.open();
		registerForContextMenu(getListView());
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!sharedPrefs.contains("PINcode") || sessionOpen) {
			pinAsked = false;
			fillData();
		} else {
			setListAdapter(null);
			// The PIN is asked on every other resume while locked: the resume that follows a PIN
			// screen left without the right PIN does not ask again at once.
			pinAsked = !pinAsked;
			if (pinAsked)
				startActivityForResult(new Intent(this, EnterPINcode.class), CHECK_PIN);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSmDbHelper.close();
	}

	private void fillData() {
		Cursor notesCursor = SMSmDbHelper.fetchAllNotes();
		startManagingCursor(notesCursor);
		String[] from = new String[] { "title", "number", "message", "reply" };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
		setListAdapter(new SimpleCursorAdapter(this, R.layout.sms_notes_row, notesCursor, from, to));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, INSERT_ID, 0, R.string.menu_insert);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == INSERT_ID) {
			startActivityForResult(new Intent(this, SMSNoteEdit.class), ACTIVITY_CREATE);
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		TextView descriptionTV = info.targetView.findViewById(R.id.text1);
		View header_view = getLayoutInflater().inflate(R.layout.context_menu_header, null, false);
		TextView header_text = header_view.findViewById(R.id.context_menu_header);
		header_text.setText(descriptionTV.getText());
		menu.setHeaderView(header_view);
		menu.add(0, EDIT_ID, 0, R.string.menu_edit);
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case EDIT_ID:
			Intent i = new Intent(this, SMSNoteEdit.class);
			i.putExtra("_id", info.id);
			startActivityForResult(i, ACTIVITY_EDIT);
			return true;
		case DELETE_ID:
			SMSmDbHelper.deleteNote(info.id);
			fillData();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** Opens the messaging app on the note's number, with its message. */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Cursor note = SMSmDbHelper.fetchNote(id);
		startManagingCursor(note);
		Intent sms = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("smsto:" + note.getString(note.getColumnIndexOrThrow("number"))));
		sms.putExtra("sms_body", note.getString(note.getColumnIndexOrThrow("message")));
		startActivity(sms);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == CHECK_PIN && resultCode == RESULT_OK) {
			sessionOpen = true;
			PINCountThread = new Thread(countSession);
			PINCountThread.start();
		}
	}

	/** Shows the minutes left in MainTabActivity.Timer, then locks the tab. */
	Runnable countSession = new Runnable() {
		public void run() {
			int minutes = Integer.parseInt(sharedPrefs.getString("session_time", "5"));
			try {
				for (int left = minutes; left > 0; left--) {
					showTimer(Integer.toString(left));
					Thread.sleep(60 * 1000);
				}
			} catch (InterruptedException e) {
				// a new session time ends the session
			}
			showTimer("");
			runOnUiThread(new Runnable() {
				public void run() {
					sessionOpen = false;
					setListAdapter(null);
				}
			});
		}
	};

	private void showTimer(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				MainTabActivity.Timer.setText(text);
			}
		});
	}
}
