/*
 * Holds an FTP login, password and address and keeps them between runs as one Java-serialized
 * object in the app's cache directory. loadSettings and saveSettings both find that directory
 * through AndroidContextProvider, so they do nothing useful until a context has been supplied
 * there. loadSettings never returns null: it falls back to a default instance whenever the file is
 * missing or cannot be read.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ru.galtatra.util.AndroidContextProvider;

public class SettingsFTP implements Serializable {

    private static final String FILE_NAME = "ftp_settings.dat";
    private String login;
    private String password;
    private String address;

    /**
     * These values are used whenever no saved settings can be loaded.
     */
    public SettingsFTP() {
        login = "ftpuser";
        password = "FTP_PASSWORD_PLACEHOLDER";
        address = "ftp.vendor.example";
    }

    public SettingsFTP(String login, String password, String address) {
        this.login = login;
        this.password = password;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Every failure leaves sFTP null and yields a new default instance: no context, no file, an
     * I/O or class error, or a stored object of another type. Adding or removing fields changes
     * the class's computed serialization identity, so files written before such a change fail to
     * read and defaults come back.
     */
    public static SettingsFTP loadSettings() {
        Context context = AndroidContextProvider.getInstance().getContext();
        SettingsFTP sFTP = null;
        if (context != null) {
            String fname = AndroidContextProvider.getInstance().getContext().getCacheDir().getPath() + "/" + FILE_NAME;
            File file = new File(fname);
            if (file.exists()) {
                try (ObjectInputStream oin = new ObjectInputStream(new FileInputStream(file))) {
                    Object o = oin.readObject();
                    if (o instanceof SettingsFTP) {
                        sFTP = (SettingsFTP) o;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return sFTP != null ? sFTP : new SettingsFTP();
    }

    /**
     * Does nothing when no context is available or ftpSettings is null; otherwise it replaces the
     * file contents, since the stream opens with append set to false.
     */
    public static void saveSettings(SettingsFTP ftpSettings) {
        if (AndroidContextProvider.getInstance().getContext() != null) {
            if (ftpSettings != null) {
                String fname = AndroidContextProvider.getInstance().getContext().getCacheDir().getPath() + "/" + FILE_NAME;
                File file = new File(fname);
                try {

                    if (!file.exists()) file.createNewFile();

                    ObjectOutputStream oos = null;

                    try {
                        oos = new ObjectOutputStream(new FileOutputStream(file, false));
                        oos.writeObject(ftpSettings);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } finally {
                        // An exception from close is caught by the outer handler and only printed.
                        if (oos != null) oos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
