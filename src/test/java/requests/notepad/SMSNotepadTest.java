/*
 * Tests the SMS notes tab against the fake sms and contacts providers from the host package. Notes
 * are added through the options menu and SMSNoteEdit, numbers can come from a picked contact, and
 * the context menu edits or deletes a note. Tapping a note starts an SMSTO intent. Replies are
 * built as SMS-DELIVER PDUs and broadcast as SMS_RECEIVED, and a reply is stored on the note whose
 * number sent the last message, if it comes within three minutes of that message. The setup
 * registers the providers before start, so the app's queries reach them.
 */
package requests.notepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static requests.notepad.Phone.*;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import host.ContactsProvider;
import host.SmsProvider;

@RunWith(RobolectricTestRunner.class)
public class SMSNotepadTest {

	/**
	 * Fixed base time in milliseconds for sent messages and replies; the tests add offsets to it.
	 */
	static final long T = 1_800_000_000_000L;
	ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	ActivityController<MainTabActivity> main;
	SMSNotepad sms;
	ListView list;

	@Before
	public void openSmsTab() {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		main = start(false);
		sms = (SMSNotepad) tab(main, "SMS");
		list = sms.getListView();
	}

	SMSNoteEdit insert() {
		menu(sms, Menu.FIRST);
		return Robolectric.buildActivity(SMSNoteEdit.class, started(main.get())).setup().get();
	}

	void add(String title, String number, String message) {
		menu(sms, Menu.FIRST);
		fill(SMSNoteEdit.class, started(main.get()), R.id.confirm_ussd,
				R.id.title, title, R.id.number, number, R.id.message, message);
	}

	Uri contact(String number) {
		ContentValues values = new ContentValues();
		// A contact with no number gets has_phone_number 0 and no phone row; otherwise a phone row
		// is linked to it by the id taken from the last segment of the inserted contact URI.
		values.put("has_phone_number", number == null ? 0 : 1);
		Uri uri = resolver.insert(ContactsContract.Contacts.CONTENT_URI, values);
		if (number != null) {
			values = new ContentValues();
			values.put("contact_id", uri.getLastPathSegment());
			values.put("data1", number);
			resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
		}
		return uri;
	}

	void pick(SMSNoteEdit edit, Uri contact) {
		edit.findViewById(R.id.add_activity_ib_contact).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The contact is returned the way a contact picker returns one, as the data URI of a
		// RESULT_OK intent.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
	}

	/**
	 * Adds a row to the sent box, where the app finds messages the user has sent.
	 */
	void sent(String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		resolver.insert(Uri.parse("content://sms/sent"), values);
	}

	@Test
	public void notesAreAddedFromContactsEditedAndDeleted() {
		sent("900", "BAL", T);
		add("Bank", "900", "BAL");
		// With one message in the sent box, adding the note stores 1 as globalSMSsentcount.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(sms).getLong("globalSMSsentcount", 0));

		SMSNoteEdit edit = insert();
		pick(edit, contact(null));
		// A contact without a number gives a toast, and the second pick then supplies the number.
		assertEquals(sms.getString(R.string.contact_hasnt_phone), ShadowToast.getTextOfLatestToast());
		pick(edit, contact("+15550100"));
		((TextView) edit.findViewById(R.id.title)).setText("Operator");
		((TextView) edit.findViewById(R.id.message)).setText("INFO");
		edit.findViewById(R.id.confirm_ussd).performClick();
		// Pausing and resuming the main activity makes the list show the new note.
		refresh(main);

		assertEquals(2, list.getCount());
		assertEquals("Operator", text(list, 1, R.id.text1));
		assertEquals("+15550100", text(list, 1, R.id.text2));
		assertEquals("INFO", text(list, 1, R.id.text3));
		// A new note shows no_sms_reply until a reply arrives.
		assertEquals(sms.getString(R.string.no_sms_reply), text(list, 1, R.id.text4));

		// Item 0 of the context menu opens the row for editing; item 1, used below, deletes a row.
		contextMenu(list, 0, 0);
		ActivityController<SMSNoteEdit> editing = Robolectric.buildActivity(SMSNoteEdit.class, started(main.get())).setup();
		((TextView) editing.get().findViewById(R.id.message)).setText("BAL2");
		pick(editing.get(), contact("+15550101"));
		// The edited message and the picked number must survive a pause and resume before they are
		// saved.
		refresh(editing);
		editing.get().findViewById(R.id.confirm_ussd).performClick();
		contextMenu(list, 1, 1);
		refresh(main);
		assertEquals(1, list.getCount());
		assertEquals("Bank", text(list, 0, R.id.text1));
		assertEquals("+15550101", text(list, 0, R.id.text2));
		assertEquals("BAL2", text(list, 0, R.id.text3));
	}

	@Test
	public void tapOpensTheMessagingAppOnTheNote() {
		add("Bank", "900", "BAL");
		refresh(main);
		tap(list, 0);
		Intent send = started(main.get());
		assertEquals(Intent.ACTION_SENDTO, send.getAction());
		// The number goes into the smsto: URI and the message text into the sms_body extra.
		assertEquals("smsto:900", send.getData().toString());
		assertEquals("BAL", send.getStringExtra("sms_body"));
	}

	@Test
	public void aReplyWithinThreeMinutesFromTheNumberIsStored() throws Exception {
		add("Bank", "900", "BAL");
		add("Taxi", "901", "TAXI");
		sent("900", "BAL", T);
		receive("555", T + 60_000, "Spam");
		// One minute after the sent message, a reply from a stranger is ignored, and the two parts
		// from 900 arrive in one broadcast and are joined into "Balance 5".
		receive("900", T + 60_000, "Balance ", "5");
		refresh(main);
		// Row 1 is Taxi, whose number sent nothing, so it keeps no_sms_reply.
		assertEquals(sms.getString(R.string.no_sms_reply), text(list, 1, R.id.text4));
		String reply = text(list, 0, R.id.text4);
		// The reply is followed by a line break and more text, so only its start is compared.
		assertTrue(reply, reply.startsWith("Balance 5" + System.getProperty("line.separator")));

		sent("900", "BAL", T + 600_000);
		// This reply comes exactly 180,000 ms, three minutes, after the second send, which is
		// outside the window, so the earlier reply stays.
		receive("900", T + 600_000 + 180_000, "Late");
		refresh(main);
		assertEquals(reply, text(list, 0, R.id.text4));
	}

	/** One broadcast, a PDU a part, as a long reply comes. */
	void receive(String from, long millis, String... parts) throws Exception {
		// Every part becomes its own PDU, with the same sender and time, and all go in one
		// broadcast.
		byte[][] pdus = new byte[parts.length][];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(from, parts[i], millis);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", pdus);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
	}

	/** A GSM SMS-DELIVER PDU: UCS-2 text, time stamp in UTC. */
	static byte[] pdu(String from, String text, long millis) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The third byte is the number of digits in the sender's number.
		out.write(new byte[] { 0, 4, (byte) from.length(), (byte) 0x81 });
		for (int i = 0; i < from.length(); i += 2)
			out.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
		out.write(new byte[] { 0, 8 });
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millis);
		// Calendar months start at 0, hence the plus one; the year keeps two digits, and the last
		// field is zero.
		int[] fields = { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 };
		for (int v : fields)
			out.write(v % 10 << 4 | v / 10);
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// The length is the UTF-16BE byte count, two per character, so "Spam" gives 8; write keeps
		// only the low eight bits, so parts must stay under 128 characters.
		out.write(ud.length);
		out.write(ud);
		return out.toByteArray();
	}
}
