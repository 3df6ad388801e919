package requests.notepad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the user and the phone do in the tests: start the app, bind its service, tap, press. */
class Phone {

	/** Starts the app; with the USSD service running, the app binds it as on a phone. */
	static ActivityController<MainTabActivity> start(boolean serviceRunning) {
		MainTabActivity.svc = null;
		if (serviceRunning)
			serviceRunning();
		ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
		idle();
		return main;
	}

	/** The phone reports the USSD service as running; binding it gives the service. */
	static void serviceRunning() {
		ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(),
				USSDDumbExtendedNetworkService.class);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = name;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
				.setServices(Collections.singletonList(info));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.ussd.IExtendedNetworkService"), name, bindService());
	}

	/** Binds the USSD service as the phone app does. */
	static IBinder bindService() {
		return Robolectric.setupService(USSDDumbExtendedNetworkService.class)
				.onBind(new Intent("com.android.ussd.IExtendedNetworkService"));
	}

	static Activity tab(ActivityController<MainTabActivity> main, String tag) {
		main.get().getTabHost().setCurrentTabByTag(tag);
		idle();
		return main.get().getLocalActivityManager().getActivity(tag);
	}

	/** The activity that the app started last, from the given one or from one of its tabs. */
	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static void menu(Activity activity, int id) {
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	static void tap(ListView list, int position) {
		idle();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Long-presses a row, then picks the context menu's item at that index. */
	static void contextMenu(ListView list, int position, int index) {
		idle();
		list.showContextMenuForChild(list.getChildAt(position));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	static String text(ListView list, int position, int id) {
		idle();
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** Types into the views of an activity started by the app, then presses the button. */
	static <T extends Activity> T fill(Class<T> type, Intent intent, int button, Object... idAndText) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < idAndText.length; i += 2)
			((TextView) activity.findViewById((Integer) idAndText[i])).setText((String) idAndText[i + 1]);
		activity.findViewById(button).performClick();
		idle();
		return activity;
	}

	/** Leaves the activity and comes back to it, as the user does after another screen. */
	static void refresh(ActivityController<?> activity) {
		activity.pause().resume();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
