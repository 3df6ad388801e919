package requests.notepad.Preferences.AutoUpdate;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import requests.notepad.R;

/**
 * The device admin that PrefActivity activates (admin_cb), so that a scheduled update can lock
 * the screen (res/xml/device_admin_sample.xml: force-lock).
 */
public class DeviceAdminSample extends DeviceAdminReceiver {

	@Override
	public void onEnabled(Context context, Intent intent) {
		Toast.makeText(context, R.string.admin_enabled, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Toast.makeText(context, R.string.admin_disabled, Toast.LENGTH_SHORT).show();
	}
}
