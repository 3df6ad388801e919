/*
 * Captures USSD replies through the platform's extended network service binder and passes them on
 * to the app as broadcasts. Control strings sent to getUserMessage arm and disarm capture through
 * the static mActive flag, so every binder call sees the same state. While armed, the next message
 * is broadcast twice: once as an ACTION_GET_CONTENT intent carrying it in a ussd URI, and once as
 * an ACTION intent carrying it as an extra. The message is then stored in mRetVal and capture
 * switches off.
 */
package requests.notepad;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.telephony.IExtendedNetworkService;

/**
 * Extended network service that catches USSD replies and creates a broadcast
 * for MainTabActivity to read the reply.
 */
public class USSDDumbExtendedNetworkService extends Service {
	
	public static final String URI_SCHEME = "ussd";
	public static final String URI_AUTHORITY = "RequestsNotepad.com";
	public static final String URI_PATH = "/";
	public static final String URI_PAR = "return"; 
	static String ACTION="requests.notepad.USSDReplyReceiver";
	public static final String URI_PARON = "on"; 
	public static final String URI_PAROFF = "off";
	public static final String LOG_STAMP = "*USSDTestExtendedNetworkService bind successfully*"; 
	public static final String TAG = "RequestsNotepad"; 
	public static final String MAGIC_ON = ":ON;)";
	public static final String MAGIC_OFF = ":OFF;(";
	public static final String MAGIC_RETVAL = ":RETVAL;(";
	/**
	 * Static, so arming done through one call is seen by the next call, whatever service instance
	 * handles it.
	 */
	private static boolean mActive = false;
	private static CharSequence mRetVal = "Still no responds";
	private Context mContext = null;
	private String msgUssdRunning = "Running USSD..";
	 
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, LOG_STAMP);
		return this.mBinder;
	}

	private final IExtendedNetworkService.Stub mBinder = new IExtendedNetworkService.Stub() {
		
		@Override
		public void setMmiString(String number) throws RemoteException {
		}
		
		@Override
		public void clearMmiString() throws RemoteException {	
		}
		
		@Override
		public CharSequence getMmiRunningText() throws RemoteException {
			return msgUssdRunning;
		}
		
		// Control strings switch state and are returned unchanged; messages that arrive while
		// capture is off also pass through unchanged.
		@Override
		public CharSequence getUserMessage(CharSequence text) throws RemoteException {
			CharSequence retval = text;
			Uri uri;
			// RETVAL disarms and returns the last captured reply.
			if (MAGIC_ON.contentEquals(text)) {
				mActive = true;
			} else if (MAGIC_OFF.contentEquals(text)) {
				mActive = false;
			} else if (MAGIC_RETVAL.contentEquals(text)) {
				mActive = false;
				retval = mRetVal;
			} else if (mActive) {
				// Builds a URI with scheme ussd, authority URI_AUTHORITY, path "/" and a
				// URL-encoded query parameter return=<text>.
				uri = new Uri.Builder().scheme(URI_SCHEME).authority(URI_AUTHORITY)
						.path(URI_PATH).appendQueryParameter(URI_PAR, text.toString())
						.build();
				Intent ussdIntent = new Intent(
						Intent.ACTION_GET_CONTENT,  uri);
				ussdIntent.setPackage(getPackageName());
				sendBroadcast(ussdIntent);
				mActive=false;
				mRetVal=text;
				// The extra key is the package name plus ".mRetVal", so receivers must read it
				// with the same key; setPackage confines both broadcasts to this app.
				String retvalStamp = MainTabActivity.PACKAGE_NAME + ".mRetVal";
				Intent retvalIntent = new Intent (ACTION);
				retvalIntent.putExtra(retvalStamp, mRetVal);
				retvalIntent.setPackage(getPackageName());
				sendBroadcast(retvalIntent);
				// Returns null for a captured reply instead of the text.
				retval = null;
			}
			return retval;
		}			
};
		
		
// -------------------- Service Methods --------------------
	public IBinder asBinder() {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
	
	
	
}
