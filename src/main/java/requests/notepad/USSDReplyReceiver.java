package requests.notepad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the USSD reply that USSDDumbExtendedNetworkService broadcasts and stores it as the
 * reply of the note last run, USSDNotepad.globalcurrid, adding it to that note's history.
 */
public class USSDReplyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CharSequence reply = intent.getCharSequenceExtra(MainTabActivity.PACKAGE_NAME + ".mRetVal");
		USSDNotesDbAdapter dbHelper = new USSDNotesDbAdapter(context);
		dbHelper.open();
		dbHelper.updateReply(USSDNotepad.globalcurrid, reply.toString());
		dbHelper.close();
	}
}
