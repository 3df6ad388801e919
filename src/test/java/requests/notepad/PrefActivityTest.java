/*
 * Drives the settings screen and its effects. The PIN checkbox starts EnterPINcode in "newPIN" or
 * "deletePIN" mode, and the PIN typed there decides whether PINcode is stored or removed. Session
 * times above 60 or that are not numbers are refused. Turning off dialer_cb enables auto updates
 * and the lock screen, and admin_cb adds or removes the device admin. The last test locks the SMS
 * tab until a PIN session opens and again once the session time runs out. click, enterPIN, peek
 * and openSession must be used in the order the app starts its screens, since each reads the
 * intent the one before it started.
 */
package requests.notepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static requests.notepad.Phone.*;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import requests.notepad.Preferences.EnterPINcode;
import requests.notepad.Preferences.PrefActivity;
import requests.notepad.Preferences.AutoUpdate.DeviceAdminSample;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {

	/**
	 * Both fields are set again for each test, since JUnit makes a new test instance for every
	 * test method, so each test gets a fresh PrefActivity.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	ActivityController<PrefActivity> settings = Robolectric.buildActivity(PrefActivity.class).setup();

	Preference click(String key) {
		Preference pref = settings.get().findPreference(key);
		// performClick needs the preference screen as its parent, and idle runs the work the click
		// posts to the main looper.
		pref.performClick(settings.get().getPreferenceScreen());
		idle();
		return pref;
	}

	/**
	 * Types the minutes into the session_time dialog and presses its positive button, as a user
	 * saving the value would.
	 */
	void sessionTime(String minutes) {
		EditTextPreference pref = (EditTextPreference) click("session_time");
		pref.getEditText().setText(minutes);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Enters the PINs one after the other in the EnterPINcode that the intent starts. */
	static Activity enterPIN(Intent intent, String... pins) {
		// Fails early if the app started some other screen than the PIN entry.
		assertEquals(EnterPINcode.class.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(EnterPINcode.class, intent).setup().get();
		// Each PIN is typed and confirmed in turn: newPIN mode takes the PIN and its repeat,
		// deletePIN mode takes one.
		for (String pin : pins) {
			((TextView) activity.findViewById(R.id.editText1)).setText(pin);
			activity.findViewById(R.id.confirm_ussd).performClick();
		}
		// The PIN screen must have finished after the last PIN, whether or not the PIN was
		// accepted.
		assertTrue(activity.isFinishing());
		return activity;
	}

	static Intent peek(Activity activity) {
		// Peeking leaves the start request in the queue, so openSession can still take it later to
		// read its request code.
		return shadowOf(activity).peekNextStartedActivityForResult().intent;
	}

	boolean pinChecked() {
		// Pausing and resuming settings makes the checkbox show the PIN state written by the PIN
		// screen.
		refresh(settings);
		return ((CheckBoxPreference) settings.get().findPreference("PINchb")).isChecked();
	}

	@Test
	public void pinIsSetTwiceAndRemovedWithTheRightPin() {
		click("PINchb");
		Intent intent = started(settings.get());
		assertEquals("newPIN", intent.getStringExtra("lanchMode"));
		// Two different PINs give the mismatch toast, store nothing and leave the checkbox off.
		enterPIN(intent, "1234", "1235");
		assertEquals(settings.get().getString(R.string.pin_code_mismatch), ShadowToast.getTextOfLatestToast());
		assertFalse(pinChecked());
		click("PINchb");
		enterPIN(started(settings.get()), "1234", "1234");
		assertEquals("1234", prefs.getString("PINcode", null));
		assertTrue(pinChecked());

		click("PINchb");
		intent = started(settings.get());
		assertEquals("deletePIN", intent.getStringExtra("lanchMode"));
		// A wrong PIN in delete mode keeps the stored PIN and the checkbox on.
		enterPIN(intent, "0000");
		assertEquals(settings.get().getString(R.string.wrong_pin_code), ShadowToast.getTextOfLatestToast());
		assertTrue(pinChecked());
		click("PINchb");
		// The right PIN finishes with RESULT_OK and removes the PINcode key altogether.
		assertEquals(Activity.RESULT_OK, shadowOf(enterPIN(started(settings.get()), "1234")).getResultCode());
		assertFalse(prefs.contains("PINcode"));
		assertFalse(pinChecked());
	}

	@Test
	public void sessionTimeOverAnHourOrNotANumberIsRefused() {
		// 61 is over an hour; "abc" is not a number; both give the same toast, and the stored
		// value stays 5.
		sessionTime("61");
		assertEquals(settings.get().getString(R.string.wrong_session_time), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		sessionTime("abc");
		assertEquals(settings.get().getString(R.string.wrong_session_time), ShadowToast.getTextOfLatestToast());
		assertEquals("5", prefs.getString("session_time", null));
	}

	@Test
	public void dialerOffEnablesAutoUpdatesAdminIsAddedAndRemovedScreenOffCloses() {
		Preference update = settings.get().findPreference("set_update");
		// Auto updates start disabled while dialer_cb is on, and clicking dialer_cb turns them on.
		assertFalse(update.isEnabled());
		click("dialer_cb");
		assertTrue(update.isEnabled());
		assertTrue(settings.get().findPreference("lock_screen").isEnabled());
		assertEquals(settings.get().getString(R.string.auto_updates_enabled), update.getSummary());

		click("admin_cb");
		Intent add = started(settings.get());
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
		ComponentName admin = add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		assertEquals(DeviceAdminSample.class.getName(), admin.getClassName());
		DevicePolicyManager dpm = settings.get().getSystemService(DevicePolicyManager.class);
		// The shadow marks the admin active as if the user had accepted, so the second click has
		// an admin to remove.
		shadowOf(dpm).setActiveAdmin(admin);
		click("admin_cb");
		assertFalse(dpm.isAdminActive(admin));

		click("dialer_cb");
		assertFalse(settings.get().findPreference("admin_cb").isEnabled());
		assertEquals(settings.get().getString(R.string.auto_updates_disabled), update.getSummary());

		// A screen-off broadcast must close settings, which the assert checks through isFinishing.
		settings.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue("screen off closes Settings", settings.get().isFinishing());
	}

	@Test
	public void smsTabIsLockedOutsideThePinSession() throws Exception {
		// commit writes the PIN and the 5-minute session synchronously, before the app reads them
		// at start.
		prefs.edit().putString("PINcode", "1234").putString("session_time", "5").commit();
		SMSNotesDbAdapter db = new SMSNotesDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.createNote("Bank", "900", "BAL", "");
		ActivityController<MainTabActivity> main = start(false);
		SMSNotepad sms = (SMSNotepad) tab(main, "SMS");
		// Outside a session the SMS tab has no list adapter, so no notes are shown.
		assertNull(sms.getListAdapter());

		openSession(main, enterPIN(peek(main.get()), "1234"));
		assertEquals(1, sms.getListAdapter().getCount());
		// A background thread fills the timer text, so this polls up to 500 times 10 ms, about 5
		// seconds, running posted main-looper work between sleeps.
		for (int i = 0; i < 500 && MainTabActivity.Timer.getText().length() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals("5", MainTabActivity.Timer.getText().toString());

		// A session time of 0 is accepted; joining the count thread and then idling lets the tab
		// lock as the session ends.
		sessionTime("0");
		assertEquals("0", prefs.getString("session_time", null));
		SMSNotepad.PINCountThread.join();
		idle();
		assertNull(sms.getListAdapter());

		// With the time now 0, a fresh session ends at once, so the tab is locked again after the
		// PIN.
		refresh(main);
		openSession(main, enterPIN(peek(main.get()), "1234"));
		SMSNotepad.PINCountThread.join();
		idle();
		assertNull(sms.getListAdapter());
	}

	/**
	 * Hands the PIN screen's result to the SMS tab before the tab resumes, as the phone does
	 * through ActivityGroup.dispatchActivityResult (Robolectric's receiveResult passes it by).
	 */
	static void openSession(ActivityController<MainTabActivity> main, Activity pin) {
		// Pausing first means the tab gets the PIN result before it resumes, in the order a phone
		// uses.
		main.pause();
		// The request code comes from the start-for-result record that peek left in the queue.
		int request = shadowOf((Activity) main.get()).getNextStartedActivityForResult().requestCode;
		// The result is routed to the child activity with id "SMS"; the data intent and caller are
		// null and "result" is the reason string.
		ReflectionHelpers.callInstanceMethod(ActivityGroup.class, main.get(), "dispatchActivityResult",
				from(String.class, "SMS"), from(int.class, request), from(int.class, shadowOf(pin).getResultCode()),
				from(Intent.class, null), from(ComponentCaller.class, null), from(String.class, "result"));
		main.resume();
		idle();
	}
}
