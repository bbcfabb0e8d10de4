/*
 * Handles a broadcast carrying a download URL: it fetches the XML over HTTP or HTTPS on a
 * background thread, writes it to vidpid.xml in a "downloads" folder under the app's external
 * files directory, runs the signature check, then parses the devices and stores them in
 * MainActivity.DEVICE_STORAGE. Each stage catches its own exceptions and only logs them, to both
 * the Android log and the app logger, so failures are not passed back to the broadcast sender.
 */
package ru.galtatra.connector.dcserviceandroid.vidpid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import ru.galtatra.connector.dcserviceandroid.MainActivity;
import ru.galtatra.connector.dcserviceandroid.vidpid.model.Device;
import ru.galtatra.connector.dcserviceandroid.vidpid.model.DeviceMapper;
import ru.galtatra.util.logging.Log;

public class DownloadSchedulerReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloadSchedulerReceiver";
    public static final Log logger = Log.getInstance();
    private final String vidPidFileName = "vidpid.xml";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action, or without a download_url extra, are ignored.
        if (intent.getAction() != null && intent.getAction().equals("ru.galtatra.connector.DOWNLOAD_ACTION")) {
            String downloadUrl = intent.getStringExtra("download_url");
            if (downloadUrl != null) {
                downloadFile(context, downloadUrl);
            }
        }
    }

    private void downloadFile(Context context, String url) {
        logger.i("DownloadSchedulerReceiver start downloadFile");
        // Network I/O runs on a new thread because Android forbids it on the main thread where
        // onReceive is called; onReceive returns before the download finishes.
        new Thread(() -> {
            try {
                URL urlObj = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                connection.setRequestMethod("GET");

                // Only HTTPS connections get a socket factory; plain HTTP URLs are fetched as they
                // are.
                if (connection instanceof HttpsURLConnection) {
                    setupSSL((HttpsURLConnection) connection);
                }

                connection.connect();

                // Any status other than 200 just closes the connection, with nothing saved or
                // logged.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuilder xmlContent = new StringBuilder();
                    String line;

                    // readLine drops line terminators, so each line is re-joined with '\n'; the
                    // body is decoded with the platform default charset.
                    while ((line = reader.readLine()) != null) {
                        xmlContent.append(line).append('\n');
                    }

                    inputStream.close();
                    connection.disconnect();

                    saveXmlFile(context, xmlContent.toString(), vidPidFileName);


                    android.util.Log.d(TAG, " Файл успешно скачан по расписанию");
                    logger.i("DownloadSchedulerReceiver downloadFile Файл успешно скачан по расписанию");
                } else {
                    connection.disconnect();
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Ошибка скачивания по расписанию: " + e.getMessage());
                logger.e("DownloadSchedulerReceiver Ошибка скачивания по расписанию: " + e.getMessage());
            }
        }).start();
    }

    private void saveXmlFile(Context context, String xmlContent, String fileName) {
        try {
            // mkdirs creates any missing parent folders; an existing vidpid.xml is overwritten on
            // each download.
            File directory = new File(context.getExternalFilesDir(null), "downloads");
            if (!directory.exists()) {
                directory.mkdirs();
            }

            File xmlFile = new File(directory, fileName);

            try (FileOutputStream fos = new FileOutputStream(xmlFile)) {
                fos.write(xmlContent.getBytes());
            }

            XmlSignatureVerifier verifier = new XmlSignatureVerifier();
            // Device parsing runs only if this call returns without throwing; an exception jumps
            // to the catch below and skips processing.
            verifier.verifyXmlSignature(xmlFile);

            processDownloadedFile(xmlFile);

            android.util.Log.d(TAG, "Файл сохранен: " + xmlFile.getAbsolutePath());
            logger.i("DownloadSchedulerReceiver saveXmlFile Файл сохранен по расписанию: " + xmlFile.getAbsolutePath());

        } catch (Exception e) {
            logger.e("DownloadSchedulerReceiver Ошибка сохранения файла по расписанию: " + e.getMessage());
            android.util.Log.e(TAG, "Ошибка сохранения файла: " + e.getMessage());
        }
    }

    /**
     * Parses the saved file into Device objects, maps them with DeviceMapper and hands the whole
     * list to the shared static storage in one saveAll call.
     */
    private void processDownloadedFile(File xmlFile) {
        try {

            DeviceDomParser parser = new DeviceDomParser();
            List<Device> devices = parser.parseDevicesFromFile(xmlFile);

            List deviceInfos = DeviceMapper.mapToDeviceInfo(devices);
            MainActivity.DEVICE_STORAGE.saveAll(deviceInfos);
            logger.d("DownloadSchedulerReceiver saveAll" + deviceInfos);

        } catch (Exception e) {
            android.util.Log.e(TAG, "Ошибка парсинга XML: " + e.getMessage());
            logger.e("DownloadSchedulerReceiver Ошибка парсинга XML " + e.getMessage());
        }
    }

    private void setupSSL(HttpsURLConnection connection) {
        try {
            // Default trust managers and hostname verification
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults; if setup
            // throws, the connection keeps its own default factory.
            sslContext.init(null, null, new SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            android.util.Log.e(TAG, "Ошибка настройки SSL: ", e);
            logger.e("DownloadSchedulerReceiver setupSSL Ошибка настройки SSL: " + e.getMessage());
        }
    }
}
