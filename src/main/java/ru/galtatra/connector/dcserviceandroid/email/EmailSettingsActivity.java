/*
 * Presents a form for an email account's SMTP settings, fills it from the stored
 * EmailServerSettings when created, and writes it back when Save is pressed. onCreate binds the
 * views, fills the encryption spinner with every EncryptionType value, makes this activity the
 * click listener for both buttons, and then loads the saved values. Save runs validateInputs,
 * builds a fresh settings object from the trimmed fields, saves it and closes with RESULT_OK;
 * Cancel closes without setting a result.
 */
package ru.galtatra.connector.dcserviceandroid.email;

import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ru.galtatra.connector.dcserviceandroid.R;

public class EmailSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "EmailSettingsActivity";

    private EditText editEmailAddress;
    private EditText editPassword;
    private EditText editSmtpServer;
    private EditText editSmtpPort;
    private Spinner spinnerEncryption;
    private Button buttonSave;
    private Button buttonCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_settings);

        Log.d(TAG, "onCreate called");

        initViews();
        setupSpinner();
        setupButtonListeners();
        // Must come after setupSpinner, because the selection loop in loadSavedSettings walks the
        // adapter's items and would find none before the adapter is set.
        loadSavedSettings();
    }

    private void initViews() {
        editEmailAddress = findViewById(R.id.editEmailAddress);
        editPassword = findViewById(R.id.editPassword);
        editSmtpServer = findViewById(R.id.editSmtpServer);
        editSmtpPort = findViewById(R.id.editSmtpPort);
        spinnerEncryption = findViewById(R.id.spinnerEncryption);
        buttonSave = findViewById(R.id.buttonSave);
        buttonCancel = findViewById(R.id.buttonCancel);
    }

    private void setupSpinner() {
        // The spinner items are the enum constants themselves, so getSelectedItem can be cast back
        // to EncryptionType in getCurrentSettings; each shown label comes from the constant's
        // toString.
        ArrayAdapter<EmailServerSettings.EncryptionType> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                EmailServerSettings.EncryptionType.values()
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerEncryption.setAdapter(adapter);
    }

    private void setupButtonListeners() {
        buttonSave.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // One listener serves both buttons, so the view id decides the action; clicks from any
        // other view are ignored.
        int id = view.getId();
        if (id == R.id.buttonSave) {
            saveSettings();
        } else if (id == R.id.buttonCancel) {
            finish();
        }
    }

    private void saveSettings() {
        Log.d(TAG, "saveSettings called");

        // On failure validateInputs has already shown a message and moved focus, so the activity
        // stays open for correction.
        if (validateInputs()) {
            EmailServerSettings settings = getCurrentSettings();
            settings.save(this);
            Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    private void loadSavedSettings() {
        EmailServerSettings settings = EmailServerSettings.load(this);

        editEmailAddress.setText(settings.getEmailAddress());
        editPassword.setText(settings.getPassword());
        editSmtpServer.setText(settings.getSmtpServer());
        editSmtpPort.setText(String.valueOf(settings.getSmtpPort()));

        // Selects the spinner entry equal to the stored encryption type; if none matches, the
        // spinner keeps its default first entry.
        for (int i = 0; i < spinnerEncryption.getCount(); i++) {
            if (spinnerEncryption.getItemAtPosition(i).equals(settings.getEncryption())) {
                spinnerEncryption.setSelection(i);
                break;
            }
        }
    }

    /**
     * Checks the fields in screen order and stops at the first problem, showing a long toast and
     * focusing that field; returns true only when all checks pass. Values are trimmed first, so a
     * field holding only spaces counts as empty.
     */
    private boolean validateInputs() {
        String email = editEmailAddress.getText().toString().trim();
        String password = editPassword.getText().toString().trim();
        String server = editSmtpServer.getText().toString().trim();
        String port = editSmtpPort.getText().toString().trim();

        if (email.isEmpty()) {
            showError("Введите email адрес");
            editEmailAddress.requestFocus();
            return false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError("Введите корректный email адрес");
            editEmailAddress.requestFocus();
            return false;
        }

        if (password.isEmpty()) {
            showError("Введите пароль");
            editPassword.requestFocus();
            return false;
        }

        if (server.isEmpty()) {
            showError("Введите SMTP сервер");
            editSmtpServer.requestFocus();
            return false;
        }

        if (port.isEmpty()) {
            showError("Введите порт SMTP сервера");
            editSmtpPort.requestFocus();
            return false;
        }

        // The port must parse as an int in 1..65535: "587" passes, "0" and "70000" fail the range
        // check, and "abc" or "99999999999" (beyond int range) throw NumberFormatException and get
        // the format message.
        try {
            int portNum = Integer.parseInt(port);
            if (portNum <= 0 || portNum > 65535) {
                showError("Порт должен быть в диапазоне 1-65535");
                editSmtpPort.requestFocus();
                return false;
            }
        } catch (NumberFormatException e) {
            showError("Введите корректный номер порта");
            editSmtpPort.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Builds a new settings object from the current field values, trimmed the same way
     * validateInputs reads them.
     */
    private EmailServerSettings getCurrentSettings() {
        EmailServerSettings settings = new EmailServerSettings();
        settings.setEmailAddress(editEmailAddress.getText().toString().trim());
        settings.setPassword(editPassword.getText().toString().trim());
        settings.setSmtpServer(editSmtpServer.getText().toString().trim());

        try {
            settings.setSmtpPort(Integer.parseInt(editSmtpPort.getText().toString().trim()));
        } catch (NumberFormatException e) {
            // Fallback port for text that does not parse; saveSettings only calls this after
            // validation, where the parse has already succeeded.
            settings.setSmtpPort(587);
        }

        settings.setEncryption((EmailServerSettings.EncryptionType) spinnerEncryption.getSelectedItem());

        return settings;
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
