/*
 * Shows the stored USSD request whose row id arrives in the "mRowId" extra, with its body and
 * title at the top and its past replies in a list below. populateFields reads both through
 * USSDNotesDbAdapter, which is opened in onCreate and closed in onDestroy. populateFields runs
 * again in onResume, so the list picks up replies saved while the screen was hidden.
 */
package requests.notepad;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Simple activity to show request history to user.
 */
public class USSDHistory extends Activity {
	
	static String TAG="USSDHistory";
	 private USSDNotesDbAdapter mDbHelper;
	 Long mRowId;
	 private ListView lvHistory;
	    private TextView mNumberText;
	    private TextView mDescriptionText;
	    


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getLong returns 0 when the extra is absent.
        mRowId = getIntent().getExtras().getLong("mRowId");
        mDbHelper = new USSDNotesDbAdapter(this);
        mDbHelper.open();
        setContentView(R.layout.ussd_history_list); 
        setTitle(R.string.title_history_activity);
        
        mNumberText = findViewById(R.id.number);
        mDescriptionText = findViewById(R.id.description);
        lvHistory = findViewById(R.id.historylist);
        // onResume calls this too, so the first start fills the views twice.
        populateFields();
        
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	@Override
    protected void onDestroy() {
        
        mDbHelper.close();
        super.onDestroy();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        populateFields();
    }
	
	protected void populateFields () {
		Cursor c = mDbHelper.fetchNote(mRowId.longValue()); 
        String number = c.getString(c
                .getColumnIndex("body"));
        String description = c.getString(c
                .getColumnIndex("title"));
        mNumberText.setText(number);
        mDescriptionText.setText(description);
        c.close();
        
        // Copies replies from the last cursor row to the first, so the array is reversed: rows r1,
        // r2, r3 show as r3, r2, r1.
        c = mDbHelper.fetchHistory(mRowId);
        // The array is sized from the row count, so an empty history gives a zero-length array and
        // an empty list.
        String[] notes = new String[c.getCount()];
        if (c.moveToLast()) {
        int i=0;
        do {
          	notes[i] = c.getString(c.getColumnIndex("reply"));
        	i++;
    } while (c.moveToPrevious());     
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.ussd_history_row, notes);
       lvHistory.setAdapter(adapter);
       c.close(); 
	}
	
}
