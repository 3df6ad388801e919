/*
 * Checks the main tab screen at start: two tabs with USSDNotepad under the "USSD" tag, the reboot
 * message dialog, and the options menu opening settings. The other tests fake the USSD service
 * through Phone, once running before start and once found only after start, when a restart dialog
 * appears and OK finishes the activity.
 */
package requests.notepad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import requests.notepad.Preferences.PrefActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	@Test
	public void startsWithTabsAndRebootDialogAndOpensSettings() {
		MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
		assertEquals(2, main.getTabHost().getTabWidget().getTabCount());
		assertTrue(main.getLocalActivityManager().getActivity("USSD") instanceof USSDNotepad);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msgNeedReboot), shadowOf(dialog).getMessage());

		// Options menu item id 2 is the one expected to start PrefActivity.
		assertTrue(main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 2, 0));
		Intent settings = shadowOf((android.app.Activity) main).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), settings.getComponent().getClassName());
	}

	@Test
	public void bindsTheRunningService() {
		Phone.start(true);
		assertNotNull(MainTabActivity.svc);
	}

	@Test
	public void aServiceFoundLaterAsksForARestartAndOkLeaves() {
		// Static fields can keep values from earlier tests in the same process, so sc is set to
		// null before the app starts.
		ReflectionHelpers.setStaticField(MainTabActivity.class, "sc", null);
		ActivityController<MainTabActivity> main = Phone.start(false);
		// The service is reported running only after the app has started, and the pause and resume
		// in refresh are what make the app see it.
		Phone.serviceRunning();
		Phone.refresh(main);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.get().getString(R.string.msgNeedRestartApp), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(main.get().isFinishing());
	}
}
