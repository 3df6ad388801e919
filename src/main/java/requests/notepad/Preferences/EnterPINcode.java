package requests.notepad.Preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import requests.notepad.R;

/**
 * Asks for the PIN. Extra "lanchMode": "newPIN" asks a new PIN twice and stores it as pref
 * "PINcode"; "deletePIN" asks the current PIN and removes it; without it, the current PIN is
 * checked. RESULT_OK tells the caller that the PIN was right.
 */
public class EnterPINcode extends Activity {

	SharedPreferences sharedPrefs;
	String lanchMode;
	String firstPIN;
	TextView descriptor;
	EditText pinText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pin_code);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		lanchMode = getIntent().getStringExtra("lanchMode");
		descriptor = findViewById(R.id.PIN_descriptor);
		pinText = findViewById(R.id.editText1);
		if ("newPIN".equals(lanchMode))
			descriptor.setText(R.string.set_new_pin_code);
		else if ("deletePIN".equals(lanchMode))
			descriptor.setText(R.string.enter_current_pin_code);
		else
			descriptor.setText(R.string.enter_pin_code);

		findViewById(R.id.confirm_ussd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onPINentered(pinText.getText().toString());
			}
		});
	}

	void onPINentered(String pin) {
		if ("newPIN".equals(lanchMode)) {
			if (firstPIN == null) {
				firstPIN = pin;
				pinText.setText("");
				descriptor.setText(R.string.confirm_pin_code);
				return;
			}
			if (firstPIN.equals(pin)) {
				sharedPrefs.edit().putString("PINcode", pin).commit();
				Toast.makeText(this, R.string.pin_code_changed, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
			} else
				Toast.makeText(this, R.string.pin_code_mismatch, Toast.LENGTH_SHORT).show();
		} else if (pin.equals(sharedPrefs.getString("PINcode", null))) {
			if ("deletePIN".equals(lanchMode))
				sharedPrefs.edit().remove("PINcode").commit();
			setResult(RESULT_OK);
		} else
			Toast.makeText(this, R.string.wrong_pin_code, Toast.LENGTH_SHORT).show();
		finish();
	}
}
