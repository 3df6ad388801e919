package requests.notepad.Preferences.AutoUpdate;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import requests.notepad.MainTabActivity;
import requests.notepad.USSDDumbExtendedNetworkService;
import requests.notepad.USSDNotepad;
import requests.notepad.USSDNotesDbAdapter;

/**
 * Runs the requests scheduled for the time of the UPDATE_REQUESTS broadcast as a tap on the
 * note runs them, but with ACTION_CALL, so that USSDReplyReceiver stores their replies. Then it
 * locks the screen when lock_screen is on and DeviceAdminSample is active, and sets the next
 * alert.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		int time = intent.getIntExtra(Alarms.TIME, -1);
		USSDNotesDbAdapter dbHelper = new USSDNotesDbAdapter(context);
		dbHelper.open();
		Cursor c = dbHelper.fetchUpdates();
		while (c.moveToNext()) {
			if (c.getInt(c.getColumnIndex("hour")) * 60 + c.getInt(c.getColumnIndex("minutes")) != time)
				continue;
			USSDNotepad.globalcurrid = c.getLong(c.getColumnIndex("note_id"));
			if (MainTabActivity.svc != null) {
				try {
					MainTabActivity.svc.getUserMessage(USSDDumbExtendedNetworkService.MAGIC_ON);
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			}
			String ussdcode = c.getString(c.getColumnIndex("body")).replace("#", Uri.encode("#"));
			Intent launchCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdcode));
			launchCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchCall);
		}
		c.close();
		dbHelper.close();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefs.edit().putBoolean("humanStarted", false).commit();
		DevicePolicyManager mDPM = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (sharedPrefs.getBoolean("lock_screen", false)
				&& mDPM.isAdminActive(new ComponentName(context, DeviceAdminSample.class)))
			mDPM.lockNow();
		Alarms.setNextAlert(context);
	}
}
