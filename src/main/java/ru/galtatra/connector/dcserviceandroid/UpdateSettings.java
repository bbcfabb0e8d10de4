/*
 * Lets the user edit and store the FTP update server address, login and password, and download an
 * update with them. The screen is filled from the saved settings. Save stores the fields, Cancel
 * closes the screen, and Download first saves and then starts DownloadUpdate with the same
 * settings. Progress messages appear in a dialog. A downloaded file's path is written to the
 * shared preferences that MainActivity reads.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Окно настроек FTP-сервера обновлений: адрес, имя, пароль; Download скачивает обновление, путь
 * к скачанному файлу хранится для кнопки Update service главного окна
 */
public class UpdateSettings extends AppCompatActivity implements View.OnClickListener, DownloadUpdate.IAsynHandler {

    private EditText editAddress;
    private EditText editLogin;
    private EditText editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_settings);
        editAddress = findViewById(R.id.editFTPAddress);
        editLogin = findViewById(R.id.editTextFTPLogin);
        editPassword = findViewById(R.id.editTextFTPPassword);
        Button buttonDownload = findViewById(R.id.buttonDownload);
        Button buttonSave = findViewById(R.id.buttonSave);
        Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonDownload.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        // Fields start from the stored settings, so reopening the screen shows the last saved
        // values.
        SettingsFTP settings = SettingsFTP.loadSettings();
        editAddress.setText(settings.getAddress());
        editLogin.setText(settings.getLogin());
        editPassword.setText(settings.getPassword());
    }

    private SettingsFTP saveSettings() {
        // Login and address are trimmed but the password is kept exactly as typed; the constructor
        // takes login, password, address in that order.
        SettingsFTP settings = new SettingsFTP(editLogin.getText().toString().trim(),
                editPassword.getText().toString(), editAddress.getText().toString().trim());
        SettingsFTP.saveSettings(settings);
        return settings;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonDownload) {
            // Settings are saved before the download starts, so a download always uses what was
            // just stored.
            new DownloadUpdate(this).execute(saveSettings());
        } else if (id == R.id.buttonSave) {
            saveSettings();
            Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.buttonCancel) {
            // Cancel closes the screen without saving the current fields.
            finish();
        }
    }

    @Override
    public void OnDone(File file) {
        // With no file nothing is written, so any path stored earlier stays.
        if (file != null) {
            // The path goes into the private preferences file named by MainActivity.settingsId,
            // under the MainActivity.updateFile key.
            getSharedPreferences(MainActivity.settingsId, Context.MODE_PRIVATE).edit()
                    .putString(MainActivity.updateFile, file.getPath()).apply();
        }
    }

    @Override
    public void OnProgress(String msg) {
        Dialogs.downloadDialog(this, msg);
    }

    @Override
    public void OnProgress(String caption, String echoMsg, String msg) {
        // The parts are joined into one message; for example caption "A", echo "b" and message "c"
        // give "A: b c".
        Dialogs.downloadDialog(this, caption + ": " + echoMsg + " " + msg);
    }

    @Override
    public void OnProgress(String msg, String[] actions) {
        // The action labels are passed to the dialog together with the message.
        Dialogs.downloadDialog(this, msg, actions);
    }
}
