/*
 * Keeps the SMTP account used to mail the log in a private SharedPreferences file. load builds an
 * instance from the stored values, falling back to the field defaults for any missing key, and
 * save writes every field back. The setters change only the in-memory copy, so an edit persists
 * only after save is called.
 */
package ru.galtatra.connector.dcserviceandroid.email;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Настройки SMTP-сервера для отправки журнала, в настройках приложения
 */
public class EmailServerSettings {

    /**
     * Шифрование соединения с SMTP-сервером
     */
    public enum EncryptionType {
        NONE, SSL, TLS
    }

    /**
     * load and save must use this file name and the same keys; a key renamed in only one of them
     * silently falls back to the default.
     */
    private static final String PREFERENCES = "email_server_settings";

    private String emailAddress = "";
    private String password = "";
    private String smtpServer = "";
    /**
     * With nothing saved yet, load returns port 587 with TLS and empty address, password and
     * server.
     */
    private int smtpPort = 587;
    private EncryptionType encryption = EncryptionType.TLS;

    public static EmailServerSettings load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        EmailServerSettings settings = new EmailServerSettings();
        settings.emailAddress = preferences.getString("emailAddress", settings.emailAddress);
        settings.password = preferences.getString("password", settings.password);
        settings.smtpServer = preferences.getString("smtpServer", settings.smtpServer);
        settings.smtpPort = preferences.getInt("smtpPort", settings.smtpPort);
        // The stored text must be exactly NONE, SSL or TLS; valueOf throws
        // IllegalArgumentException on any other text, so renaming a constant breaks loading of
        // values saved under the old name.
        settings.encryption = EncryptionType.valueOf(preferences.getString("encryption", settings.encryption.name()));
        return settings;
    }

    public void save(Context context) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // save returns before the file is written.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("emailAddress", emailAddress)
                .putString("password", password)
                .putString("smtpServer", smtpServer)
                .putInt("smtpPort", smtpPort)
                .putString("encryption", encryption.name())
                .apply();
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public EncryptionType getEncryption() {
        return encryption;
    }

    public void setEncryption(EncryptionType encryption) {
        this.encryption = encryption;
    }
}
