package requests.notepad.Preferences.AutoUpdate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;

import requests.notepad.USSDNotesDbAdapter;

/**
 * Sets the alarm of the scheduled updates of requests: one "requests.notepad.UPDATE_REQUESTS"
 * broadcast, request code 0, at the nearest scheduled time. AlarmReceiver runs it.
 */
public class Alarms {

	public static final String UPDATE_REQUESTS = "requests.notepad.UPDATE_REQUESTS";
	/** Extra of the broadcast: the scheduled time it is set for, in minutes of the day. */
	public static final String TIME = "time";

	/**
	 * Sets the broadcast for the nearest scheduled time after now, or cancels it when no update
	 * is scheduled.
	 */
	public static void setNextAlert(Context context) {
		USSDNotesDbAdapter dbHelper = new USSDNotesDbAdapter(context);
		dbHelper.open();
		Cursor c = dbHelper.fetchUpdates();
		long now = System.currentTimeMillis();
		long next = Long.MAX_VALUE;
		int nextTime = 0;
		Calendar calendar = Calendar.getInstance();
		while (c.moveToNext()) {
			int hour = c.getInt(c.getColumnIndex("hour"));
			int minutes = c.getInt(c.getColumnIndex("minutes"));
			calendar.setTimeInMillis(now);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			if (calendar.getTimeInMillis() <= now)
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			if (calendar.getTimeInMillis() < next) {
				next = calendar.getTimeInMillis();
				nextTime = hour * 60 + minutes;
			}
		}
		c.close();
		dbHelper.close();

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(UPDATE_REQUESTS);
		if (next == Long.MAX_VALUE) {
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_NO_CREATE);
			if (sender != null) {
				am.cancel(sender);
				sender.cancel();
			}
		} else {
			intent.putExtra(TIME, nextTime);
			am.set(AlarmManager.RTC_WAKEUP, next, PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	/** Removes every scheduled update of the request with this code and title. */
	public static void delRequest(Context context, String ussd, String title) {
		USSDNotesDbAdapter dbHelper = new USSDNotesDbAdapter(context);
		dbHelper.open();
		dbHelper.deleteUpdates(ussd, title);
		dbHelper.close();
		setNextAlert(context);
	}
}
