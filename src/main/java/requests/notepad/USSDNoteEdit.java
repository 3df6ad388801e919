/*
 * Edits or creates one USSD note. The row id comes from saved state or the launching intent;
 * populateFields fills the two fields from the database once, and the confirm button writes them
 * back through createNote or updateNote before finishing.
 */
package requests.notepad;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class USSDNoteEdit extends Activity {

	private EditText mTitleText;
	private EditText mBodyText;

	private Long mRowId;
	private boolean mFieldsLoaded;

	private USSDNotesDbAdapter USSDmDbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		USSDmDbHelper = new USSDNotesDbAdapter(this);
		USSDmDbHelper.open();
		setContentView(R.layout.ussd_note_edit);

		setTitle(R.string.edit_ussd_note);

		mTitleText = findViewById(R.id.title);
		mBodyText = findViewById(R.id.body);

		Button confirmButton = findViewById(R.id.confirm_ussd);
		Button cancelButton = findViewById(R.id.cancel_ussd);

		// As in SMSNoteEdit: the saved row id first, then the "_id" extra; null means a new note.
		mRowId = (savedInstanceState == null) ? null
				: (Long) savedInstanceState.getSerializable("_id");

		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			// getLong gives 0 when the bundle lacks the key, so only a launch without any extras
			// leaves mRowId null.
			mRowId = extras != null ? extras.getLong("_id") : null;
		}

		populateFields();

		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// The result is set before finish, which delivers it; cancel returns
				// RESULT_CANCELED and saves nothing.
				setResult(RESULT_OK);
				saveState();
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void populateFields() {
		// As in SMSNoteEdit: loaded once, so a resume keeps unsaved edits.
		if (mRowId != null && !mFieldsLoaded) {
			// Set before the read, so onResume's call after onCreate's does nothing.
			mFieldsLoaded = true;
			Cursor note = USSDmDbHelper.fetchNote(mRowId);
			startManagingCursor(note);
			mTitleText.setText(note.getString(note.getColumnIndexOrThrow("title")));
			mBodyText.setText(note.getString(note.getColumnIndexOrThrow("body")));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the id, possibly null, across recreation so a recreated screen edits the same
		// note.
		outState.putSerializable("_id", mRowId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateFields();
	}

	@Override
	protected void onDestroy() {
		USSDmDbHelper.close();
		super.onDestroy();
	}

	private void saveState() {
		String title = mTitleText.getText().toString();
		String body = mBodyText.getText().toString();

		// A new note gets the error_ussd_msg text as its reply until a real one arrives, as
		// ImportCSVActivity gives imported notes.
		if (mRowId == null) {
			long id = USSDmDbHelper.createNote(title, body, getString(R.string.error_ussd_msg));
			// insert gives -1 on failure; mRowId then stays null.
			if (id > 0) {
				mRowId = id;
			}
		} else {
			// Only title and body change; the stored reply stays.
			USSDmDbHelper.updateNote(mRowId, title, body);
		}
	}
}
