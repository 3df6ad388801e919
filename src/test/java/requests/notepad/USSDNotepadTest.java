/*
 * Tests the USSD notes tab. open starts the app, switches to the USSD tab, adds each title and
 * code pair through the options menu and USSDNoteEdit, then refreshes so the list shows them.
 * Tapping a note dials its code and arms the USSD service, and replies then passed through the
 * bound service interface become that note's reply and history. The context menu opens history,
 * edits or deletes a note, and pressing back twice within a short time leaves the app.
 */
package requests.notepad;

import static org.junit.Assert.*;
import static requests.notepad.Phone.*;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.IExtendedNetworkService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class USSDNotepadTest {

	ActivityController<MainTabActivity> main;
	USSDNotepad ussd;
	ListView list;

	void open(boolean serviceRunning, String... titlesAndCodes) {
		main = start(serviceRunning);
		ussd = (USSDNotepad) tab(main, "USSD");
		list = ussd.getListView();
		// The varargs alternate titles and codes, so each step of 2 adds one note.
		for (int i = 0; i < titlesAndCodes.length; i += 2) {
			menu(ussd, Menu.FIRST);
			fill(USSDNoteEdit.class, started(main.get()), R.id.confirm_ussd,
					R.id.title, titlesAndCodes[i], R.id.body, titlesAndCodes[i + 1]);
		}
		refresh(main);
	}

	@Test
	public void notesAreAddedEditedAndDeleted() {
		open(false, "Balance", "*100#", "Minutes", "*101#");
		assertEquals(2, list.getCount());
		assertEquals("Balance", text(list, 0, R.id.text1));
		assertEquals("*100#", text(list, 0, R.id.text2));
		assertEquals(ussd.getString(R.string.error_ussd_msg), text(list, 0, R.id.text3));
		assertEquals("Minutes", text(list, 1, R.id.text1));

		// Context menu item 1 edits a row, item 2 deletes one and item 0 opens its history.
		contextMenu(list, 0, 1);
		ActivityController<USSDNoteEdit> edit = Robolectric.buildActivity(USSDNoteEdit.class, started(main.get())).setup();
		((TextView) edit.get().findViewById(R.id.title)).setText("Balance now");
		// The activity is re-created before saving, so the typed title must survive re-creation.
		edit.recreate().get().findViewById(R.id.confirm_ussd).performClick();
		contextMenu(list, 1, 2);
		refresh(main);
		assertEquals(1, list.getCount());
		assertEquals("Balance now", text(list, 0, R.id.text1));
		assertEquals("*100#", text(list, 0, R.id.text2));
	}

	@Test
	public void tapDialsTheEncodedCodeArmsTheServiceAndHighlightsTheRow() throws Exception {
		open(true, "Balance", "*100#", "Minutes", "*101#");
		tap(list, 0);
		refresh(main);
		assertTrue("the run row stays highlighted", list.getChildAt(0).findViewById(R.id.text1).isSelected());
		assertFalse(list.getChildAt(1).findViewById(R.id.text1).isSelected());
		Intent dial = started(main.get());
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The '#' in the code is encoded as %23 in the tel URI.
		assertEquals("tel:*100%23", dial.getData().toString());
		// Once armed, the service returns null for a reply, so the phone's own dialog does not
		// show it.
		assertNull("armed, the reply is broadcast", MainTabActivity.svc.getUserMessage("Balance 10"));

		// With dialer_cb off, a tap places the call directly with ACTION_CALL instead of opening
		// the dialer.
		MainTabActivity.sp.edit().putBoolean("dialer_cb", false).commit();
		tap(list, 0);
		assertEquals(Intent.ACTION_CALL, started(main.get()).getAction());
	}

	@Test
	public void repliesBecomeTheRunNotesReplyAndHistory() throws Exception {
		open(true, "Balance", "*100#", "Minutes", "*101#");
		// A second binding gives the interface the phone app would use to pass replies in.
		IExtendedNetworkService phone = IExtendedNetworkService.Stub.asInterface(bindService());
		tap(list, 1);
		phone.getUserMessage("10 min left");
		tap(list, 1);
		phone.getUserMessage(":ON;)");
		// Row 1 was tapped last, so its reply becomes "9 min left", while row 0 keeps
		// error_ussd_msg.
		phone.getUserMessage("9 min left");
		idle();
		refresh(main);
		assertEquals("9 min left", text(list, 1, R.id.text3));
		assertEquals(ussd.getString(R.string.error_ussd_msg), text(list, 0, R.id.text3));
		// ":RETVAL;(" returns the last reply kept by the service.
		assertEquals("9 min left", phone.getUserMessage(":RETVAL;(").toString());
		phone.getUserMessage(":ON;)");
		phone.getUserMessage(":OFF;(");
		// After ":OFF;(" the service is disarmed and returns plain text unchanged.
		assertEquals("disarmed, the text is not caught", "ad", phone.getUserMessage("ad").toString());

		contextMenu(list, 1, 0);
		USSDHistory history = Robolectric.buildActivity(USSDHistory.class, started(main.get())).setup().get();
		assertHistory(history.findViewById(R.id.number).getRootView());
		// The dialog is built from row 1's id and must show the same history as the activity.
		USSDHistoryDialog dialog = new USSDHistoryDialog(history, list.getItemIdAtPosition(1));
		dialog.show();
		assertHistory(dialog.findViewById(R.id.number).getRootView());
	}

	private void assertHistory(android.view.View view) {
		assertEquals("*101#", ((TextView) view.findViewById(R.id.number)).getText().toString());
		assertEquals("Minutes", ((TextView) view.findViewById(R.id.description)).getText().toString());
		ListView replies = view.findViewById(R.id.historylist);
		assertEquals(2, replies.getCount());
		// History lists replies newest first.
		assertEquals("9 min left", replies.getItemAtPosition(0));
		assertEquals("10 min left", replies.getItemAtPosition(1));
	}

	@Test
	public void backTwiceWithinThreeSecondsLeaves() {
		open(false);
		ussd.onBackPressed();
		assertEquals(ussd.getString(R.string.Exiting_toast), ShadowToast.getTextOfLatestToast());
		// After three seconds the first press no longer counts, so the next press only shows the
		// toast again, and a third press right after it finishes.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		ussd.onBackPressed();
		assertFalse(ussd.isFinishing());
		ussd.onBackPressed();
		assertTrue(ussd.isFinishing());
	}
}
