/*
 * Imports notes from a CSV file the user picks into either the USSD or the SMS notes database,
 * chosen by whether the launching intent's data equals "sms". onCreate opens the matching adapter,
 * loads every existing note into a cursor, caches its column indexes and then starts FileDialog to
 * pick a .csv file. onActivityResult reads the file row by row, skips rows that match an existing
 * note, creates the rest, shows how many were added and finishes. The adapter and cursor opened in
 * onCreate are shared with onActivityResult, which closes them, and with onDestroy, which closes
 * the adapter again.
 */
package requests.notepad.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import au.com.bytecode.opencsv.CSVReader;
import requests.notepad.R;
import requests.notepad.SMSNotesDbAdapter;
import requests.notepad.USSDNotesDbAdapter;

public class ImportCSVActivity extends Activity{
		
	
	private static final String TAG = "ImportCSVActivity";
	private static final int REQUEST_LOAD = 2;
	/**
	 * Holds LOAD_SMS or LOAD_USSD after onCreate picks a database, and stays 0 if onCreate returns
	 * early; both later methods branch on it.
	 */
	int file_for_load;
	/**
	 * True when the database had at least one note at startup; the do-while scans below read the
	 * current row before moving, so they run only when this is true.
	 */
	boolean notesExist;
	boolean noteExist = false;
	Cursor cursor;
	int idColIndex;
	int titleColIndex;
	int numberColIndex;
	int messageColIndex;
	static int wait_for_dialog = 100;
	static Intent intent;
	/**
	 * Counts notes created during the import and is shown in the closing toast.
	 */
	int addNotesCounter = 0;
	private static final int LOAD_USSD = 3;
	private static final int LOAD_SMS = 4;
	final String DIR_SD = "RequestsNotepad";
	String data[] = {"Load USSD database","Load SMS database"};
	
	USSDNotesDbAdapter ussddbhelper;
	SMSNotesDbAdapter smsdbhelper; 
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_LONG).show();
			// Returning here leaves file_for_load at 0, so onDestroy closes no adapter.
			finish();
			return;
		}
		// Any data string other than "sms" selects the USSD database.
		if (getIntent().getData().toString().equals("sms"))
			file_for_load = LOAD_SMS;
		else file_for_load = LOAD_USSD;
		switch (file_for_load)
		{
			case LOAD_USSD: 
				ussddbhelper = new USSDNotesDbAdapter(getApplicationContext());
				ussddbhelper.open();
				cursor = ussddbhelper.fetchAllNotes();
				// moveToFirst is false on an empty result, and the column indexes are looked up
				// only when a row exists.
				notesExist = cursor.moveToFirst();
				if (notesExist)
				{
					idColIndex = cursor.getColumnIndex("_id");
					titleColIndex = cursor.getColumnIndex("title");
					// The USSD table keeps its number in "body" and its reply in "reply", so the
					// shared index fields point at those columns.
					numberColIndex = cursor.getColumnIndex("body");
					messageColIndex = cursor.getColumnIndex("reply");
				}				
			break;
			case LOAD_SMS:
				smsdbhelper = new SMSNotesDbAdapter(getApplicationContext());
				smsdbhelper.open();
				cursor = smsdbhelper.fetchAllNotes();
				notesExist = cursor.moveToFirst();
				if (notesExist)
				{
					idColIndex = cursor.getColumnIndex("_id");
					titleColIndex = cursor.getColumnIndex("title");
					numberColIndex = cursor.getColumnIndex("number");
					messageColIndex = cursor.getColumnIndex("message");
				}	
			break;
			default: break;
		}
	//Java FileDialog		
		intent = new Intent(getBaseContext(), FileDialog.class);
		// The picker starts in the RequestsNotepad folder on external storage when it exists,
		// otherwise at the storage root.
		File found_dir = new File(Environment.getExternalStorageDirectory() + "/" + DIR_SD);
		if (found_dir.isDirectory())
			intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath()+"/"+DIR_SD);
		else
			intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
		intent.putExtra("CAN_SELECT_DIR", false);
		intent.putExtra("FORMAT_FILTER", new String[] { "csv" });
		intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		startActivityForResult(intent, REQUEST_LOAD);	
	}

	protected void onResume()
	{
		super.onResume();
	}
	
	
	
	public synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {
				if (resultCode == Activity.RESULT_OK) 
				{
					String filePath = data.getStringExtra("RESULT_PATH");
					CSVReader reader = null;
					try {
						// Comma separator, double-quote quoting, and the first line of the file is
						// skipped.
						reader = new CSVReader(new FileReader(filePath),',','"',1);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.import_file_error), Toast.LENGTH_LONG).show();
					}
					String [] nextLine;
					try {
						// A file that could not be opened leaves reader null and adds no notes.
						while (reader != null && (nextLine = reader.readNext()) != null) {
							noteExist = false;
							switch (file_for_load)
							{						
							case LOAD_USSD: 
								if (notesExist)
								{
									// A USSD row matches a note when columns 1 and 2 joined equal
									// title and body joined; column 0 is ignored, so a row
									// "5,Balance,*100#" gives "Balance*100#" and matches a note
									// titled "Balance" with body "*100#".
									String string_from_file = nextLine[1]+nextLine[2];
									// Rewinds for each row, because the previous scan leaves the
									// cursor past the last note.
									cursor.moveToFirst();
									do
										{
											String string_from_base = cursor.getString(titleColIndex)+cursor.getString(numberColIndex);
											if (string_from_file.equals(string_from_base))
												noteExist=true;
										} while(cursor.moveToNext());
									if (!noteExist)
									{
										// The cursor holds only the notes that existed in
										// onCreate, so notes created here are not compared against
										// later rows of the same file.
										ussddbhelper.createNote(nextLine[1], nextLine[2], getString(R.string.error_ussd_msg));
										addNotesCounter ++;
									}
								}
								else
								{
									ussddbhelper.createNote(nextLine[1], nextLine[2], getString(R.string.error_ussd_msg));
									addNotesCounter ++;
								}
							break;
							case LOAD_SMS: 
								if (notesExist)
								{
									// SMS rows match on three columns, title, number and message,
									// joined in that order.
									String string_from_file = nextLine[1]+nextLine[2]+nextLine[3];
									cursor.moveToFirst();
									do
										{
											String string_from_base = cursor.getString(titleColIndex)+cursor.getString(numberColIndex)+cursor.getString(messageColIndex);
											if (string_from_file.equals(string_from_base))
												noteExist=true;
										} while(cursor.moveToNext());
									if (!noteExist)
									{
										smsdbhelper.createNote(nextLine[1], nextLine[2], nextLine[3], getString(R.string.no_sms_reply));
										addNotesCounter ++;
									}
								}
								else
								{
									smsdbhelper.createNote(nextLine[1], nextLine[2], nextLine[3], getString(R.string.no_sms_reply));
									addNotesCounter ++;
								}
							break;
							default: break;
							}
					    }
					} catch (IOException e) {
						e.printStackTrace();
					}
					catch (ArrayIndexOutOfBoundsException e) 
					{
						Toast.makeText(this, getString(R.string.import_file_error), Toast.LENGTH_LONG).show();
					}
					finally {
						try {
							if (reader != null) reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
			
				} 
		// Runs whether or not a file was chosen, so a cancelled picker still shows a count of 0.
		cursor.close();
		if (file_for_load == LOAD_SMS)
		{
			smsdbhelper.close();
			String notesAdd = Integer.toString(addNotesCounter)+" "+getString(R.string.smsnotes_add);
			Toast.makeText(this, notesAdd, Toast.LENGTH_LONG).show();
		} 
		else if (file_for_load == LOAD_USSD)
		{
			ussddbhelper.close();
			String notesAdd = Integer.toString(addNotesCounter)+" "+getString(R.string.ussdnotes_add);
			Toast.makeText(this, notesAdd, Toast.LENGTH_LONG).show();
		}			
		finish();
	}
	protected void onDestroy(){
		// Closes whichever adapter onCreate opened; nothing is closed when file_for_load is still
		// 0.
		if (file_for_load == LOAD_SMS)
		{
			smsdbhelper.close();
		} 
		else if (file_for_load == LOAD_USSD)
		{
			ussddbhelper.close();
		}
		super.onDestroy();
	}
}
