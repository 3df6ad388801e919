/*
 * Settings screen built from R.xml.preferences that wires change listeners for PIN protection,
 * dialer mode, device administration and session time. Turning the PIN checkbox on or off launches
 * EnterPINcode in "newPIN" or "deletePIN" mode. Turning the dialer checkbox on disables the
 * auto-update, admin and lock-screen preferences, and turning it off enables them. The admin
 * checkbox either requests device admin for DeviceAdminSample or removes it. onResume sets the PIN
 * and admin checkboxes again from the stored PINcode and the live admin status, and the dependent
 * preferences from dialer_cb, because those can change outside these listeners. A screen-off
 * receiver registered in onCreate finishes the screen and is unregistered in onDestroy.
 */
package requests.notepad.Preferences;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import requests.notepad.Preferences.AutoUpdate.DeviceAdminSample;
import requests.notepad.R;
import requests.notepad.SMSNotepad;

public class PrefActivity extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "PrefActivity";
	private static final int CHEK_PIN = 1;
	private static final int UNCHEK_PIN = 2;
	private static final int RESULT_OK = 3;
	private static final int RESULT_FAIL = 4;
	String currentPINcode;
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;
    CheckBoxPreference checkboxPref;
    CheckBoxPreference dialercheckboxPref;
    CheckBoxPreference admincheckboxPref;
    CheckBoxPreference lockScreencheckboxPref;
    EditTextPreference sessionTime;
    Preference rate_application;
    Preference setupdatepref;
    /**
     * Request code for the system add-device-admin screen, matched in onActivityResult.
     */
    static final int RESULT_ENABLE = 1;
    DevicePolicyManager mDPM;
    ComponentName mDeviceAdminSample;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPrefs.edit();    
		
		//get DevicePolicyManager
		mDeviceAdminSample = new ComponentName(getBaseContext(),
        		DeviceAdminSample.class);
        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		
	    checkboxPref = (CheckBoxPreference)getPreferenceManager().findPreference("PINchb");
	    
	    checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
					
				// A checkbox reports its new value as a Boolean, compared here through its string
				// form.
				if (newValue.toString().equals("true"))
				{
					Intent intent = new Intent (getApplicationContext(), EnterPINcode.class);
					intent.putExtra("lanchMode", "newPIN");
					startActivity(intent);
				}
				else
				{					
					Intent intent = new Intent (getApplicationContext(), EnterPINcode.class);
					intent.putExtra("lanchMode", "deletePIN");
					// After EnterPINcode returns, onResume sets the checkbox from the stored
					// PINcode, so it shows checked again if the PIN was kept.
					startActivityForResult(intent,UNCHEK_PIN);
				}
				return true;
			}});
	    
	    dialercheckboxPref = (CheckBoxPreference)getPreferenceManager().findPreference("dialer_cb");
	    admincheckboxPref = (CheckBoxPreference)getPreferenceManager().findPreference("admin_cb");
	    setupdatepref = getPreferenceManager().findPreference("set_update");
	    lockScreencheckboxPref = (CheckBoxPreference)getPreferenceManager().findPreference("lock_screen");
	    dialercheckboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same enable and disable rules as in onResume, applied at once so the screen
				// reflects the change before the next resume.
				if (newValue.toString().equals("true")){
					setupdatepref.setEnabled(false);
					setupdatepref.setSummary(R.string.auto_updates_disabled);
					admincheckboxPref.setEnabled(false);
					lockScreencheckboxPref.setEnabled(false);
				}
				else{
					setupdatepref.setEnabled(true);
					setupdatepref.setSummary(R.string.auto_updates_enabled);
					admincheckboxPref.setEnabled(true);
					lockScreencheckboxPref.setEnabled(true);
				}
				return true;
			}});
	    
	    admincheckboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue.toString().equals("true"))
					{
						admincheckboxPref.setTitle(R.string.title_admin_cb_1);
	                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
	                            mDeviceAdminSample);
	                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
	                            "Additional text explaining why this needs to be added.");
	                    // The system screen asks the user to confirm, and its outcome comes back
	                    // to onActivityResult under RESULT_ENABLE.
	                    startActivityForResult(intent, RESULT_ENABLE);
					}
					else
					{
						admincheckboxPref.setTitle(R.string.title_admin_cb);
						 mDPM.removeActiveAdmin(mDeviceAdminSample);
					}
				// Returning true stores the checked state before the user confirms; onResume later
				// sets it from isAdminActive.
				return true;
			}});
	    
	    sessionTime = (EditTextPreference)getPreferenceManager().findPreference("session_time");
	    
	    sessionTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean sessionTimeValid = true;
				// Starts above the 60 limit, so input that fails to parse is rejected: "abc"
				// leaves 61 and fails the check, while "45" is accepted.
				int session_min = 61;
				
				try
				{
				 session_min = Integer.parseInt(newValue.toString());
				} catch (NumberFormatException e)  { e.printStackTrace();}
				try
				{
					// Interrupts the PIN countdown thread whenever a value is entered, even one
					// rejected below; a null thread field shows up as the caught
					// NullPointerException.
					SMSNotepad.PINCountThread.interrupt();
				} catch(NullPointerException e) { e.printStackTrace();}
				if (session_min > 60)
				{
					Toast.makeText(getApplicationContext(), R.string.wrong_session_time, Toast.LENGTH_LONG).show();
					sessionTimeValid = false;
				}
				// Returning false keeps the previously stored session time.
				return sessionTimeValid;
			}
		});      

	    // Turning the screen off closes the settings screen.
	    IntentFilter intentFilter1 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOffReceiver, intentFilter1);		
	}
	
	protected void onResume() {
		super.onResume();
	    // The listener is registered only while resumed and removed again in onPause.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    // "not_set" marks that no PIN is stored, which shows the PIN checkbox unchecked.
	    currentPINcode = sharedPrefs.getString("PINcode", "not_set");
	    if (currentPINcode.equals("not_set"))
	    	checkboxPref.setChecked(false);
	    else
	    	checkboxPref.setChecked(true);

	    // Dialer mode counts as on when dialer_cb has never been stored.
	    Boolean use_dialer = sharedPrefs.getBoolean("dialer_cb", true);
	    if (use_dialer)
	    {
			setupdatepref.setEnabled(false);
			setupdatepref.setSummary(R.string.auto_updates_disabled);
			admincheckboxPref.setEnabled(false);
			lockScreencheckboxPref.setEnabled(false);	    	
	    }
		else
		{
			setupdatepref.setEnabled(true);
			setupdatepref.setSummary(R.string.auto_updates_enabled);
			admincheckboxPref.setEnabled(true);
			lockScreencheckboxPref.setEnabled(true);
		}	    
	    // Admin state is read from the system each time, because the user can revoke it outside
	    // this screen.
	    boolean active = mDPM.isAdminActive(mDeviceAdminSample);
	    if (active)
	    {
	    	admincheckboxPref.setTitle(R.string.title_admin_cb_1);
	    	admincheckboxPref.setChecked(true);
	    }	
	    else
	    {
	    	admincheckboxPref.setTitle(R.string.title_admin_cb);
	    	admincheckboxPref.setChecked(false);
	    }	    
	}

	protected void onPause() {
		super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);		
	}

    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{		    
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration at the end of onCreate.
		unregisterReceiver(screenOffReceiver);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the device-admin result is handled here and only logged; the checkbox is corrected
        // on the next onResume, and other request codes go to the superclass.
        switch (requestCode) {
            case RESULT_ENABLE:
                if (resultCode == Activity.RESULT_OK) {
                	
                    Log.i("DeviceAdminSample", "Admin enabled!");
                } else {
                    Log.i("DeviceAdminSample", "Admin enable FAILED!");
                }
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	public void finish() {
	    super.finish();  
	 }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
	}	
}
