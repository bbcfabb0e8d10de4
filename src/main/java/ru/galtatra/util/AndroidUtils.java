/*
 * Static helpers for the Android app: filling IParameters from Config, zipping the log files into
 * a share intent, and requesting USB and Bluetooth permissions. LogToEmail and getUSBPermission
 * take the context from AndroidContextProvider, so setContext must have been called first.
 * getBTPermission instead uses the context and activity passed in by the caller.
 */
package ru.galtatra.util;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.galtatra.connector.dcserviceandroid.R;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.Config;

/**
 * Помощники приложения Android: настройки, журнал по почте, разрешения USB и Bluetooth
 */
public final class AndroidUtils {

    /**
     * The archive is written to the current folder and overwritten on each call to LogToEmail.
     */
    public static final String LOG_ZIP = "dc.log.zip";

    /**
     * Identifies this request in the activity's permission result callback.
     */
    private static final int BT_PERMISSION_REQUEST_CODE = 125;

    private static final Log logger = Log.getInstance();

    private AndroidUtils() {
    }

    /**
     * Читает настройки из файла приложения, который пишет окно настроек; без файла настройки
     * остаются по умолчанию
     */
    public static void readConfig(IParameters parameters) {
        parameters.fill(new Config().getParams());
    }

    /**
     * Упаковывает файлы журнала в dc.log.zip в папке сервиса
     *
     * @return письмо с архивом для адресатов
     */
    public static Intent LogToEmail(List<String> addresses) throws IOException {
        Context context = AndroidContextProvider.getInstance().getContext();
        File zip = new File(Utils.getCurrentFolder(), LOG_ZIP);
        // listFiles returns null if the folder is missing or unreadable; the loop below treats
        // that as no logs and produces an empty archive.
        File[] logs = logger.getLogFolder().listFiles((dir, name) -> name.endsWith(Log.LOG_EXTENSION));
        // FileOutputStream truncates any earlier archive, so only the current log files end up in
        // it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (File log : logs == null ? new File[0] : logs) {
                out.putNextEntry(new ZipEntry(log.getName()));
                try (InputStream in = new FileInputStream(log)) {
                    int count;
                    // read returns -1 at end of file; each chunk of up to 8192 bytes is copied
                    // into the current entry.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                out.closeEntry();
            }
        }
        // FileProvider throws IllegalArgumentException unless a provider with this authority is
        // declared and covers the archive's folder.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", zip);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        // Every address becomes a recipient; a null list throws NullPointerException.
        intent.putExtra(Intent.EXTRA_EMAIL, addresses.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Log DC");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving mail app read access to the content URI of the archive.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Просит разрешение на каждое подключенное USB-устройство, у которого его нет
     */
    public static void getUSBPermission() {
        Context context = AndroidContextProvider.getInstance().getContext();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!usbManager.hasPermission(device)) {
                // setPackage makes the broadcast explicit to this app, and FLAG_IMMUTABLE is
                // required on Android 12 and newer; one PendingIntent with request code 0 serves
                // every device.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent(context.getString(R.string.ACTION_USB_PERMISSION)).setPackage(context.getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE);
                logger.i("Request permission for USB device " + device.getDeviceName());
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }

    /**
     * Просит разрешение на подключение к Bluetooth-устройствам (Android 12 и новее)
     */
    public static void getBTPermission(Context context, Activity activity) {
        // BLUETOOTH_CONNECT exists as a runtime permission only from API 31, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, BT_PERMISSION_REQUEST_CODE);
        }
    }
}
