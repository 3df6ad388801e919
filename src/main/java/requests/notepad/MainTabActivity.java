/*
 * Hosts the USSD and SMS notepads as two tabs, each run as its own activity, and keeps shared
 * static state for them: the preferences, the package name, the timer view, the SMS tab title and
 * the bound USSD network service proxy. On creation it registers a receiver that closes the
 * activity on screen-off, reboot or shutdown, and it schedules the update alarm when none is
 * pending. It binds to the extended network service if that service is running, and otherwise
 * tells the user a reboot is needed. onResume checks again and asks for an app restart when the
 * service is up but no binding was made.
 */
package requests.notepad;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.telephony.IExtendedNetworkService;

import requests.notepad.Preferences.AutoUpdate.Alarms;
import requests.notepad.Preferences.PrefActivity;

public class MainTabActivity extends TabActivity {

	/**
	 * Set true in onResume and false in onPause, and static so the tab activities can read whether
	 * the host is on screen.
	 */
	protected static boolean isVisible = true;

	protected static boolean isPhoneRestarted = false;

	private static final String TAG = "MainTabActivity";

	private static final int SETTINGS_ID = Menu.FIRST + 1;

	public static SharedPreferences sp;

	public static String PACKAGE_NAME;

	static boolean exiting = false;

	static TextView Timer;

	static TextView SMS_tab_title;

	static TabHost.TabSpec SMSspec;

	public static boolean waitForReply = true;

	SharedPreferences sharedPrefs;

	SharedPreferences.Editor editor;

	TabHost tabHost;

	private static final String SVC = "com.android.ussd.IExtendedNetworkService";

	/**
	 * Set only when onCreate finds the service running; onResume reads null as a sign the service
	 * came up after onCreate, and onDestroy unbinds and clears it.
	 */
	private static ServiceConnection sc = null;

	/**
	 * Stays null until onServiceConnected delivers the binder, and is reset to null on disconnect,
	 * so callers must check it before use.
	 */
	public static IExtendedNetworkService svc = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		PACKAGE_NAME = getApplicationContext().getPackageName();

		Timer = findViewById(R.id.timer);

		exiting = false;

		/*********************************************/
		/*
		 * Receiving screen off, reboot and shutdown broadcasts to finish the
		 * app
		 */
		/********************************************/
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_REBOOT);
		filter.addAction(Intent.ACTION_SHUTDOWN);

		registerReceiver(screenOffReceiver, filter);

		// FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so non-null
		// means the update broadcast is already scheduled and setNextAlert is skipped.
		boolean alarmUp = (PendingIntent.getBroadcast(this, 0, new Intent(Alarms.UPDATE_REQUESTS),
                PendingIntent.FLAG_NO_CREATE) != null);

        // Set the alarm here.
        if (!alarmUp) {
        	Log.d(TAG, "Alarm was no active");
            Alarms.setNextAlert(this);
        }
		
		/**************************************************************************************************/
		if (isMyServiceRunning()) {
			// Only this branch assigns sc, so the null check in onResume depends on it.
			sc = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {
					svc = null;
				}

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					svc = IExtendedNetworkService.Stub.asInterface(service);
				}
			};
			// Flags 0 omit BIND_AUTO_CREATE, so the bind attaches to the already running service
			// and does not start it.
			bindService(new Intent(SVC), sc, 0);
		} else {
			// No binding is attempted here, so sc and svc both stay null.
			new AlertDialog.Builder(
					MainTabActivity.this)
					.setIcon(R.drawable.ic_menu_info_details)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.msgNeedReboot))
					.show();
		}

		/*******************************************************************************************************/

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		editor = sharedPrefs.edit();
		// Cleared on every creation of the host activity.
		editor.putBoolean("isRestarted", false);
		editor.commit();

		tabHost = getTabHost();

		// ussd tab
		TabHost.TabSpec USSDspec = tabHost.newTabSpec("USSD");
		USSDspec.setIndicator("USSD");
		Intent USSDIntent = new Intent(this, USSDNotepad.class);
		USSDspec.setContent(USSDIntent);

		// sms tab
		SMSspec = tabHost.newTabSpec("SMS");
		SMSspec.setIndicator("SMS");
		Intent SMSIntent = new Intent(this, SMSNotepad.class);
		SMSspec.setContent(SMSIntent);

		// adding all TabSpec to TabHost
		tabHost.addTab(USSDspec); // Adding ussd tab
		tabHost.addTab(SMSspec); // Adding sms tab

		// Index 1 is the SMS tab because it is added second; changing the tab order would return
		// the USSD title instead.
		SMS_tab_title = tabHost.getTabWidget().getChildAt(1)
				.findViewById(android.R.id.title); // get the title
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem mi = menu.add(0, SETTINGS_ID, 1, R.string.menu_settings);
		mi.setIntent(new Intent(this, PrefActivity.class));
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// sc is null when the service was not running at creation, and unbinding an unbound
		// connection would throw.
		if (sc != null) {
			unbindService(sc);
			sc = null;
		}
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(screenOffReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		isVisible = true;

		// Binding happens only in onCreate, so a service started later cannot be used until the
		// activity is recreated.
		if (isMyServiceRunning() && sc == null) {

			new AlertDialog.Builder(
					MainTabActivity.this)
					.setIcon(R.drawable.ic_menu_info_details)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.msgNeedRestartApp))
					.setPositiveButton(android.R.string.ok, dlgfinish).show();
		}

	}

	DialogInterface.OnClickListener dlgfinish = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closes the host activity once the user confirms the restart message.
			finish();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		isVisible = false;
	}

	/*
	 * check if the USSD service is running
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lists every running service. The match is on the exact class name.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matches the service implementation's class name, not the SVC action string used for
			// binding.
			if (USSDDumbExtendedNetworkService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the three filtered actions closes the activity.
			finish();
		}
	};

	@Override
	public void finish() {
		super.finish();

	}

}
