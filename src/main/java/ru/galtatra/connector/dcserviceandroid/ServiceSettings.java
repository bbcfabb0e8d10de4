/*
 * Shows an editable form of device and service parameters and writes the edited values to the
 * app's private config file. onCreate builds a SettingsParameterControlManager, which lays out one
 * name/value row per parameter. It also registers a local receiver, so that a change of the
 * connection parameter makes the manager recompute which rows are visible. Save collects the
 * values from the manager and writes them through Config; Cancel closes the screen without
 * writing.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;

public class ServiceSettings extends AppCompatActivity implements View.OnClickListener {

	private static final String LOG_TAG = ServiceSettings.class.getSimpleName();
	private static Log logger = Log.getInstance();
	private SettingsParameterControlManager controlManager;
	private ControlChangeIntentReceiver changeIntentReceiver;

	protected void onCreate(Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);
		controlManager = new SettingsParameterControlManager(this);
		changeIntentReceiver = new ControlChangeIntentReceiver();
		// The receiver listens on the app-local broadcast manager for the value_update_spinner
		// action only, and it is unregistered again in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(changeIntentReceiver, new IntentFilter(getString(R.string.value_update_spinner)));
		setContentView(R.layout.activity_service_settings);
		Button buttonSave = findViewById(R.id.saveSettingsButton);
		Button buttonCancel = findViewById(R.id.cancelSettingsButton);
		buttonSave.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);

		// The manager clears this layout before filling it with its rows, so any children that the
		// layout file defines here are replaced.
		LinearLayout l = findViewById(R.id.settings_main_tableLayout);
		l.bringToFront();
		controlManager.fillLayout(l);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(changeIntentReceiver);
	}

	class ControlChangeIntentReceiver extends BroadcastReceiver {

		private final String LOG_TAG = ControlChangeIntentReceiver.class.getSimpleName();

		@Override
		public void onReceive(Context context, Intent intent) {
			android.util.Log.d(LOG_TAG, "ControlChangeIntentReceiver received Intent with action: " + intent.getAction());

			if ((context.getString(R.string.value_update_spinner)).equals(intent.getAction())) {
				android.util.Log.d(LOG_TAG, "Intent value_update_spinner received!");
				String controlName = intent.getStringExtra("Parameter");

				// Only a change of the connection parameter needs a relayout, because that value
				// decides whether the IP address row or the Bluetooth name row is shown.
				if (controlName.equals(DeviceParameters.PARAM_CONNECTION))
				{
					controlManager.invalidate();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Saving leaves the screen open; only Cancel closes it, and Cancel writes nothing.
		case R.id.saveSettingsButton:
			saveSettings();
			android.util.Log.d(LOG_TAG, "R.id.saveSettingsButton clicked");
			break;
		case R.id.cancelSettingsButton:
			finish();
			android.util.Log.d(LOG_TAG, "R.id.cancelSettingsButton clicked");
			break;
		default:
		}
	}

	private void saveSettings()
	{
		Context context = getApplicationContext();
		Config cf = new Config();

		try {
			// MODE_PRIVATE replaces any earlier contents of the config file.
			FileOutputStream os = openFileOutput(context.getString(R.string.config_file_name), Context.MODE_PRIVATE);
			Map<String, String> settings = controlManager.getCurrentSettings();

			// A null map means the manager rejected the IP address value, and the user is told so
			// by a toast.
			if (settings != null)
			{
				cf.setParams(settings);
			}
			else
			{
				Toast.makeText(this,"Error format", Toast.LENGTH_LONG).show();
			}
			cf.writeStream(os);
		} catch (FileNotFoundException e) {
			logger.e("File not found exception. Should never come here.\r\n" + e.getMessage());
		}
	}
}
