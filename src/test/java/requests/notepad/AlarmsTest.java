/*
 * Robolectric tests of the schedule, each starting at 08:00 on a fixed day with two USSD notes,
 * Balance (*100#) and Minutes (*101#). They check that the nearer update gets the alarm, that
 * firing it dials the due code, locks the screen and re-arms for the next time, that the reply
 * lands on that note, and that deleting a note clears its updates and the alarm.
 */
package requests.notepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static requests.notepad.Phone.*;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import requests.notepad.Preferences.PrefActivity;
import requests.notepad.Preferences.AutoUpdate.AlarmClock;
import requests.notepad.Preferences.AutoUpdate.Alarms;
import requests.notepad.Preferences.AutoUpdate.DeviceAdminSample;

/** The schedule's classes read the clock that the tests set. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "requests.notepad.Preferences.AutoUpdate")
public class AlarmsTest {

	/**
	 * 3,600,000 ms, used to move the clock and to predict trigger times.
	 */
	static final long HOUR = 3600_000;
	android.app.Application app = RuntimeEnvironment.getApplication();
	USSDNotesDbAdapter db = new USSDNotesDbAdapter(app).open();
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	/**
	 * Epoch milliseconds of the day's 08:00, the clock at each test's start.
	 */
	long eight;
	long balance, minutes;

	@Before
	public void notesAtEightWithTheDialerOff() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(2026, Calendar.DECEMBER, 17, 8, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		eight = calendar.getTimeInMillis();
		SystemClock.setCurrentTimeMillis(eight);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dialer_cb", false).commit();
		balance = db.createNote("Balance", "*100#", "");
		minutes = db.createNote("Minutes", "*101#", "");
	}

	void assertAlarm(int hour) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Only times later that day are predicted: hour 9 gives eight + 3,600,000 and a time extra
		// of 540.
		assertEquals(eight + (hour - 8) * HOUR, alarm.getTriggerAtMs());
		assertEquals(hour * 60, shadowOf(alarm.operation).getSavedIntent().getIntExtra(Alarms.TIME, -1));
	}

	void add(AlarmClock clock, int note, int hour) {
		clock.findViewById(R.id.add_update).performClick();
		// note is the position in the dialog's list of notes; the chosen item opens the time
		// picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(note);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Minutes are always 0, so each update falls on the hour.
		time.updateTime(hour, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void theScheduleSetsTheAlarmForTheNearerUpdate() {
		PrefActivity settings = Robolectric.setupActivity(PrefActivity.class);
		settings.findPreference("set_update").performClick(settings.getPreferenceScreen());
		AlarmClock clock = Robolectric.buildActivity(AlarmClock.class, started(settings)).setup().get();
		add(clock, 1, 10);
		add(clock, 0, 9);
		assertEquals(2, ((ListView) clock.findViewById(R.id.alarms_list)).getCount());
		// Balance at 9:00 was added after Minutes at 10:00, yet the alarm goes to 9:00, the nearer
		// time from 08:00.
		assertAlarm(9);
	}

	@Test
	public void theAlarmCallsTheNoteStoresItsReplyLocksAndSetsTheNextOne() throws Exception {
		db.createUpdate(minutes, "Minutes", "*101#", 10, 0);
		db.createUpdate(balance, "Balance", "*100#", 9, 0);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lock_screen", true).commit();
		shadowOf(app.getSystemService(DevicePolicyManager.class))
				.setActiveAdmin(new ComponentName(app, DeviceAdminSample.class));
		start(true);
		assertAlarm(9);

		// At 09:00 the fired broadcast carries time 540, which matches only the Balance row.
		SystemClock.setCurrentTimeMillis(eight + HOUR);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Uri.encode turns '#' into %23 before the tel: URI is built.
		assertEquals("tel:*100%23", call.getData().toString());
		assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
		// At 09:00 the 9:00 row is not after now, so it moves to the next day; 10:00 today is
		// nearer and is set.
		assertAlarm(10);

		// The reply reaches the note the alarm ran, because AlarmReceiver set
		// USSDNotepad.globalcurrid to it.
		MainTabActivity.svc.getUserMessage("Balance 10");
		idle();
		Cursor note = db.fetchNote(balance);
		assertEquals("Balance 10", note.getString(note.getColumnIndex("reply")));
		// updateReply also adds one history row.
		assertEquals(1, db.fetchHistory(balance).getCount());
	}

	/** Robolectric keeps alarms per context, the phone system-wide: the tab sets and cancels them here. */
	@Test
	public void deletingTheNoteRemovesItsUpdatesAndTheAlarm() {
		db.createUpdate(balance, "Balance", "*100#", 9, 0);
		USSDNotepad ussd = (USSDNotepad) tab(start(false), "USSD");
		Alarms.setNextAlert(ussd);
		contextMenu(ussd.getListView(), 0, 2);
		assertEquals(0, db.fetchUpdates().getCount());
		// An empty schedule leaves next at Long.MAX_VALUE in setNextAlert, the branch that cancels
		// the broadcast rather than setting one.
		assertTrue(shadowOf(ussd.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
	}
}
