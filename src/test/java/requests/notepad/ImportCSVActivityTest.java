/*
 * Exercises CSV import from start to finish under Robolectric. Each test writes CSV files into a
 * folder on shadowed external storage and clicks a Load entry in the settings screen. It follows
 * the started intents into ImportCSVActivity and then into FileDialog, picks a file by name and
 * hands the picker's result back to the importer. The checks read the importer's latest toast and,
 * after a good import, count rows in the matching notes database. The picker helper must run
 * before importFile or the asserts, because it is what sets the importer field they read.
 */
package requests.notepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static requests.notepad.Phone.*;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import requests.notepad.Preferences.FileDialog;
import requests.notepad.Preferences.ImportCSVActivity;
import requests.notepad.Preferences.PrefActivity;

@RunWith(RobolectricTestRunner.class)
public class ImportCSVActivityTest {

	/**
	 * Positions of the two Load entries on the settings preference screen, passed to
	 * getPreference, so the tests rely on the screen keeping this order.
	 */
	static final int LOAD_USSD = 6, LOAD_SMS = 7;
	File dir;
	Activity importer;

	@Before
	public void writeFiles() throws IOException {
		// Storage is marked mounted before anything is written under the external storage
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "RequestsNotepad");
		// mkdirs on the empty sub folder also creates dir itself, so the writes below have a
		// parent, and sub gives the picker a folder to enter and leave.
		new File(dir, "sub").mkdirs();
		write("ussd.csv", "id,title,code\n1,Balance,*100#\n2,Minutes,*101#\n");
		write("sms.csv", "id,title,number,message\n1,Bank,900,BAL\n2,Bank,900,BAL2\n");
		// short.csv has a row with two fields under a three-field header, for the error case, and
		// notes.txt is not a .csv, so the listing test expects it to be left out.
		write("short.csv", "id,title,code\n1,Balance\n");
		write("notes.txt", "1,Balance,*100#\n");
	}

	void write(String name, String text) throws IOException {
		FileWriter out = new FileWriter(new File(dir, name));
		out.write(text);
		out.close();
	}

	/** Opens a Load entry in Settings and returns the file picker that its importer starts. */
	FileDialog picker(int entry) {
		PrefActivity settings = Robolectric.setupActivity(PrefActivity.class);
		// The click makes PrefActivity start ImportCSVActivity, and started takes that intent to
		// build the importer, which in turn starts the FileDialog built on the next line; importer
		// is kept in a field so importFile and the tests can reach it.
		settings.getPreferenceScreen().getPreference(entry).performClick(settings.getPreferenceScreen());
		importer = Robolectric.buildActivity(ImportCSVActivity.class, started(settings)).setup().get();
		return Robolectric.buildActivity(FileDialog.class, started(importer)).setup().get();
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add((String) list.getItemAtPosition(i));
		return names;
	}

	/** Picks the file, hands the picker's result to the importer and returns its toast. */
	String importFile(int entry, String name) {
		FileDialog dialog = picker(entry);
		// If the name is not listed, indexOf gives -1 and the click below hits no file.
		int position = names(dialog.getListView()).indexOf(name);
		dialog.getListView().performItemClick(null, position, position);
		// Robolectric does not pass a finished activity's result back to its caller, so the
		// picker's result code and intent are delivered to the importer by hand, keyed by the
		// intent the picker was started with.
		shadowOf(importer).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(),
				shadowOf(dialog).getResultIntent());
		// The importer finishes after handling the result, whether the import worked or failed.
		assertTrue(importer.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Walks the cursor to its end and closes it, so each cursor can be counted only once; it
	 * counts rows whose reply column equals the given text.
	 */
	int count(Cursor notes, String reply) {
		int count = 0;
		while (notes.moveToNext())
			if (reply.equals(notes.getString(notes.getColumnIndex("reply"))))
				count++;
		notes.close();
		return count;
	}

	@Test
	public void pickerListsFoldersAndCsvFilesAndGoesInAndUp() {
		FileDialog dialog = picker(LOAD_USSD);
		ListView list = dialog.getListView();
		// Listing order is ".." first, then folders with a trailing slash, then CSV files by name;
		// notes.txt is missing because only .csv files are shown.
		assertEquals("[.., sub/, short.csv, sms.csv, ussd.csv]", names(list).toString());
		// Position 1 is the empty sub folder, which lists only ".."; clicking position 0 then goes
		// back up.
		list.performItemClick(null, 1, 1);
		assertEquals("[..]", names(list).toString());
		list.performItemClick(null, 0, 0);
		assertTrue(names(list).contains("ussd.csv"));
		list.performItemClick(null, 4, 4);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(new File(dir, "ussd.csv").getPath(),
				shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
	}

	@Test
	public void ussdNotesAreImportedOnce() {
		String added = RuntimeEnvironment.getApplication().getString(R.string.ussdnotes_add);
		assertEquals("2 " + added, importFile(LOAD_USSD, "ussd.csv"));
		// The same file imported a second time adds 0 notes, and the count is put in front of the
		// message text.
		assertEquals("0 " + added, importFile(LOAD_USSD, "ussd.csv"));
		USSDNotesDbAdapter db = new USSDNotesDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// Each new USSD note starts with error_ussd_msg as its reply, so exactly 2 such rows means
		// the second import added none.
		assertEquals(2, count(db.fetchAllNotes(), importer.getString(R.string.error_ussd_msg)));
	}

	@Test
	public void smsNotesAreImported() {
		assertEquals("2 " + RuntimeEnvironment.getApplication().getString(R.string.smsnotes_add),
				importFile(LOAD_SMS, "sms.csv"));
		SMSNotesDbAdapter db = new SMSNotesDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		assertEquals(2, count(db.fetchAllNotes(), importer.getString(R.string.no_sms_reply)));
	}

	@Test
	public void aRowWithTooFewFieldsOrAFileGoneAfterThePickIsAnError() {
		ShadowToast.reset();
		importFile(LOAD_USSD, "short.csv");
		assertTrue(ShadowToast.showedToast(importer.getString(R.string.import_file_error)));

		ShadowToast.reset();
		FileDialog dialog = picker(LOAD_USSD);
		// Position 4 is ussd.csv, which is deleted after the pick and before the importer gets the
		// path, so reading it fails and the import error toast shows.
		dialog.getListView().performItemClick(null, 4, 4);
		new File(dir, "ussd.csv").delete();
		shadowOf(importer).receiveResult(dialog.getIntent(), Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		assertTrue(importer.isFinishing());
		assertTrue(ShadowToast.showedToast(importer.getString(R.string.import_file_error)));
	}
}
