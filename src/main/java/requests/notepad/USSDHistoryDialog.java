/*
 * Dialog form of the request history screen: for the row id given to the constructor, it shows the
 * request's body and title and its replies in reverse cursor order. It opens the database in
 * onCreate, reads everything once and closes it before returning. The list is therefore not
 * refreshed while the dialog stays open.
 */
package requests.notepad;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class USSDHistoryDialog extends Dialog {

	private USSDNotesDbAdapter mDbHelper;
	private Long mRowId;
	private ListView lvHistory;
	private TextView mNumberText;
	private TextView mDescriptionText;
	private Context context;

	public USSDHistoryDialog(Context context, Long mRowId) {
		super(context);
		this.context = context;
		this.mRowId = mRowId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ussd_history_list);
		setTitle(R.string.title_history_activity);

		mNumberText = findViewById(R.id.number);
		mDescriptionText = findViewById(R.id.description);
		lvHistory = findViewById(R.id.historylist);

		mDbHelper = new USSDNotesDbAdapter(context);
		mDbHelper.open();
		
		
		Cursor c = mDbHelper.fetchNote(mRowId.longValue());
		String number = c.getString(c
				.getColumnIndex("body"));
		String description = c.getString(c
				.getColumnIndex("title"));
		mNumberText.setText(number);
		mDescriptionText.setText(description);
		c.close();

		c = mDbHelper.fetchHistory(mRowId);
		String[] notes = new String[c.getCount()];
		// Fills the array back to front: history rows r1, r2, r3 appear as r3, r2, r1.
		if (c.moveToLast()) {
			int i = 0;
			do {
				notes[i] = c.getString(c
						.getColumnIndex("reply"));
				i++;
			} while (c.moveToPrevious());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.ussd_history_row, notes);
		lvHistory.setAdapter(adapter);
		c.close(); 
		mDbHelper.close();
	}


}
