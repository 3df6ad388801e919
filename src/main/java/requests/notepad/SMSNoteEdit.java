/*
 * Edits one SMS note (title, number, message) stored through SMSNotesDbAdapter. The row id comes
 * from saved state or else the launching intent's "_id" extra, and null means a new note. The
 * fields load from the database once; confirm inserts or updates the row, then stores a fresh
 * count of sent messages to stored numbers under "globalSMSsentcount" before finishing. The
 * contact button fills the number field with the chosen contact's first phone number. The adapter
 * is opened in onCreate and closed in onDestroy.
 */
package requests.notepad;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

@TargetApi(5)
public class SMSNoteEdit extends Activity {

	private EditText mTitleText;
	private EditText mNumberText;
	private EditText mMessageText;
	
	/**
	 * Null until the note is inserted; afterwards it holds the row id, so later saves update that
	 * row.
	 */
	private Long mRowId;
	/**
	 * Stops onResume from reloading the row over a picked contact or unsaved edits.
	 */
	private boolean mFieldsLoaded;
	
	private SMSNotesDbAdapter SMSmDbHelper;
	
	private static final int PICK_CONTACT_REQUEST = 1;

	static final String TAG = "SMSNoteEdit";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SMSmDbHelper = new SMSNotesDbAdapter(this);
		SMSmDbHelper.open();
		setContentView(R.layout.sms_note_edit);

		setTitle(R.string.edit_sms_note);
		
		mTitleText = findViewById(R.id.title);
		mNumberText = findViewById(R.id.number);
		mMessageText = findViewById(R.id.message);

		Button confirmButton = findViewById(R.id.confirm_ussd);
		Button cancelButton = findViewById(R.id.cancel_ussd);

		// Saved state comes first so a recreated activity keeps an id assigned by an insert during
		// this session.
		mRowId = (savedInstanceState == null) ? null
				: (Long) savedInstanceState
						.getSerializable("_id");

		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			mRowId = extras != null ? extras
					.getLong("_id") : null;
		}
		
		populateFields();

/******************************************************************************/		
// saving note
/******************************************************************************/	
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				
				// The result is set before saving, so a failed insert still reports RESULT_OK.
				setResult(RESULT_OK);

				saveState();
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SMSNoteEdit.this.getBaseContext());
				SharedPreferences.Editor editor = sharedPrefs.edit();
				// Computed after saveState so that the number just saved is part of the count.
				editor.putLong("globalSMSsentcount", outgoingSMScount());			
				editor.commit();
				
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
/******************************************************************************/
// getting phone number from the contacts book and write it to Number field
/******************************************************************************/
	public void onContactButtonClick(View v){
		// The picker returns the chosen contact's URI to onActivityResult under
		// PICK_CONTACT_REQUEST.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	    startActivityForResult(intent, PICK_CONTACT_REQUEST);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
        case (PICK_CONTACT_REQUEST) : {
                if (resultCode == Activity.RESULT_OK) {
                        // Get the URI that points to the selected contact
                        Uri contactUri = data.getData();

                        // managedQuery ties this cursor to the activity lifecycle, unlike the
                        // phones cursor, which is closed explicitly.
                        Cursor cur = managedQuery(contactUri, null, null, null, null);
                        
	                              
                        try 
                        {
                            if (cur.moveToFirst()) 
                            {
                                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                                // HAS_PHONE_NUMBER is 1 when the contact has at least one number;
                                // otherwise a toast is shown and the field is left as is.
                                if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 1)
                                {
                                   // Selects the phone rows whose CONTACT_ID equals the picked
                                   // contact's id.
                                   Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+ id, null, null);
                                   if (phones.moveToFirst()) 
                                   {
                                       // Take the first phone number
                                	   String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                	   
                                	   if (phoneNumber != null){
                                		   TextView tv = findViewById(R.id.number);
                                		   tv.setText(phoneNumber);
                                	   }
                                   }
                                   phones.close();
                                }
                                else
                                	Toast.makeText(this, R.string.contact_hasnt_phone, Toast.LENGTH_SHORT).show();
                                
                            }
                        }                        
                        catch (IllegalArgumentException e){
                        	// Logged only; the number field keeps its previous text.
                        	Log.e(TAG, e.getMessage());
                        }
                    }
               }
       }
 }
/******************************************************************************/
	private void populateFields() {

		// Loads the stored note once, so a resume keeps a picked contact and unsaved edits.
		if (mRowId != null && !mFieldsLoaded) {
			mFieldsLoaded = true;
			
			// The cursor is handed to startManagingCursor so the activity controls its lifecycle.
			Cursor note = SMSmDbHelper.fetchNote(mRowId);
			
			startManagingCursor(note);
																						
			// getColumnIndexOrThrow throws if the column is missing rather than returning -1.
			mTitleText.setText(note.getString(note
					.getColumnIndexOrThrow("title")));
			
			mNumberText.setText(note.getString(note
					.getColumnIndexOrThrow("number")));
			
			mMessageText.setText(note.getString(note
					.getColumnIndexOrThrow("message")));
			
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written on every save of instance state so onCreate can restore it ahead of the intent's
		// extra.
		outState.putSerializable("_id", mRowId);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, but populateFields loads the stored note only once.
		populateFields();
	}
	
	@Override
	protected void onDestroy() {
		// Closed before super.onDestroy, matching the open in onCreate.
		SMSmDbHelper.close();
		super.onDestroy();
	}
	
	private void saveState() {
		
		String title = mTitleText.getText().toString();
		String number = mNumberText.getText().toString();
		String message = mMessageText.getText().toString();
		
		if (mRowId == null) {
			
			// A new note also stores the no_sms_reply string as its fourth value; updateNote takes
			// no such value.
			long id = SMSmDbHelper.createNote(title, number, message, getString(R.string.no_sms_reply));
			
			// If the insert fails and returns -1, mRowId stays null and the next save tries
			// another insert.
			if (id > 0) {
				mRowId = id;
			}
			
		} else {

			SMSmDbHelper.updateNote(mRowId, title, number, message);
		}
	}
/******************************************************************************/
// count sent SMS addressed to any of the stored phone numbers
/******************************************************************************/			
	public long outgoingSMScount() {
		// One placeholder per stored number: three numbers give "address=? OR address=? OR
		// address=?", matching three arguments.
		String selection = "address=?";
		
		String[] phnums = SMSmDbHelper.getPhoneNumbers();
		
		// With no stored numbers the count is 0 and the SMS provider is not queried.
		if(phnums == null) return 0;
		for (int i = 1; i < phnums.length; i++){
			selection += " OR address=?";
		}
	
		Uri uriSMSURI = Uri.parse("content://sms/sent");		

		// The phone numbers act as the selection arguments, each compared exactly to a sent
		// message's address.
		Cursor cur = getContentResolver().query(uriSMSURI, null, selection, phnums, null);
		
		// Each matching sent message counts once, so several messages to one number add up.
		long count = cur.getCount();
		cur.close();
		return count;
	}
}
