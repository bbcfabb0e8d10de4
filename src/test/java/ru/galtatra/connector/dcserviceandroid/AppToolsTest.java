/*
 * Robolectric tests of the app's tool screens, each driven by real clicks against servers started
 * on this machine. They cover log export through a mail chooser and over SMTP to a GreenMail
 * server, the e-mail settings form, update download from a fake FTP server and the install prompt,
 * cache clearing, and the signed VID/PID list downloaded over HTTP with its alarm schedule. setUp
 * binds the application as the context for code that reads AndroidContextProvider and empties the
 * shared device storage. Most helpers idle the main looper, so work posted to the main thread runs
 * before assertions read dialogs, toasts or preferences.
 */
package ru.galtatra.connector.dcserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.galtatra.ServiceTestSupport;
import ru.galtatra.communication.android.USBFactory;
import ru.galtatra.connector.dcserviceandroid.email.EmailServerSettings;
import ru.galtatra.connector.dcserviceandroid.email.EmailSettingsActivity;
import ru.galtatra.connector.dcserviceandroid.vidpid.DownloadSchedulerReceiver;
import ru.galtatra.connector.dcserviceandroid.vidpid.DownloadVidPidActivity;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.logging.Log;

/** Log export, e-mail settings, update download, cache, VID/PID list, against servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AppToolsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidContextProvider.getInstance().setContext(app);
        // DEVICE_STORAGE is static and outlives a single test, so it is cleared to keep one test's
        // VID/PID entries out of the next.
        USBFactory.DEVICE_STORAGE.clear();
    }

    @After
    public void idle() {
        // Runs work still posted to the main looper when a test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each 50 ms poll also idles the main looper, so results that other threads post to the main
     * thread reach the UI before the next check; the loop fails after 15 seconds.
     */
    private static void waitFor(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Dialog latestDialog() {
        // Idling first makes a dialog that was posted but not yet shown the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        android.widget.TextView message = latestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** The field that a dialog of the app shows (androidx or framework AlertDialog). */
    private static EditText dialogField(Dialog dialog) {
        // The container of the custom view has a different id in the androidx AlertDialog than in
        // the framework one; the app's input field is its first child.
        int custom = dialog instanceof AlertDialog ? androidx.appcompat.R.id.custom : android.R.id.custom;
        return (EditText) ((ViewGroup) dialog.findViewById(custom)).getChildAt(0);
    }

    private static void press(Dialog dialog, int button) {
        // The two AlertDialog classes both have getButton but share no type that declares it, so
        // each is cast separately.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        // Idling after the click runs whatever the button handler posted, such as the next dialog
        // or a toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportLogOpensAMailChooserAndSendMailsTheZippedLog() throws Exception {
        // An SMTP server on a free local port with one account; the settings saved below point the
        // app at it without encryption.
        GreenMail smtp = new GreenMail(new ServerSetup(ServiceTestSupport.freePort(), "127.0.0.1", "smtp"));
        smtp.start();
        try {
            smtp.setUser("dc@shop.local", "dc@shop.local", "secret");
            EmailServerSettings settings = new EmailServerSettings();
            settings.setEmailAddress("dc@shop.local");
            settings.setPassword("secret");
            settings.setSmtpServer("127.0.0.1");
            settings.setSmtpPort(smtp.getSmtp().getPort());
            settings.setEncryption(EmailServerSettings.EncryptionType.NONE);
            settings.save(app);
            // Prefills the export address that the dialog is expected to show.
            app.getSharedPreferences(app.getString(R.string.sharedPref_id), Context.MODE_PRIVATE).edit()
                    .putString(app.getString(R.string.sharedPref_exportEmail), "ops@shop.local").commit();
            // Writes a line so there is a log file to zip.
            Log.getInstance().i("a line to export");
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = screen.get();

            activity.findViewById(R.id.editExportLogToEmail).performClick();
            Dialog dialog = latestDialog();
            assertEquals("ops@shop.local", dialogField(dialog).getText().toString());
            // The positive button hands off to a chooser whose wrapped intent is an ACTION_SEND
            // with the zipped log attached as dc.log.zip.
            press(dialog, AlertDialog.BUTTON_POSITIVE);
            Intent chooser = shadowOf(app).getNextStartedActivity();
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("dc.log.zip", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

            activity.findViewById(R.id.editExportLogToEmail).performClick();
            // The neutral button sends the mail straight over SMTP, so GreenMail must receive it
            // within 15 seconds.
            press(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
            assertTrue(smtp.waitForIncomingEmail(15000, 1));
            MimeMessage message = smtp.getReceivedMessages()[0];
            assertEquals("ops@shop.local", message.getAllRecipients()[0].toString());
            // The zipped log is expected as the second body part of the received message.
            assertEquals("dc.log.zip", ((Multipart) message.getContent()).getBodyPart(1).getFileName());

            activity.findViewById(R.id.editExportLogToEmail).performClick();
            dialog = latestDialog();
            // An address without @ must be refused with the invalid-address toast.
            dialogField(dialog).setText("ops.shop.local");
            press(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals(app.getString(R.string.string_exportEmailInvalidAddress), ShadowToast.getTextOfLatestToast());

            // The screen is destroyed before the broadcast, so the second mail comes from the
            // receiver alone.
            screen.pause().stop().destroy();
            // The SendLog action with a "to" extra makes the boot receiver mail the log; a second
            // received message proves it.
            new BootCompletedIntentReceiver().onReceive(app,
                    new Intent("ru.galtatra.RestartConnectorService.SendLog").putExtra("to", "boss@shop.local"));
            assertTrue(smtp.waitForIncomingEmail(15000, 2));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void emailSettingsAreCheckedSavedAndShownAgain() {
        EmailSettingsActivity screen = Robolectric.buildActivity(EmailSettingsActivity.class).setup().get();
        // Saving an empty form must stop at the missing address.
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals("Введите email адрес", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.editEmailAddress)).setText("dc@shop.local");
        ((EditText) screen.findViewById(R.id.editPassword)).setText("secret");
        ((EditText) screen.findViewById(R.id.editSmtpServer)).setText("smtp.shop.local");
        ((EditText) screen.findViewById(R.id.editSmtpPort)).setText("70000");
        // Port 70000 is above 65535, so saving stops at the range check.
        screen.findViewById(R.id.buttonSave).performClick();
        assertEquals("Порт должен быть в диапазоне 1-65535", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.editSmtpPort)).setText("465");
        ((Spinner) screen.findViewById(R.id.spinnerEncryption)).setSelection(EmailServerSettings.EncryptionType.SSL.ordinal());
        // With a valid port and SSL selected, saving finishes the screen.
        screen.findViewById(R.id.buttonSave).performClick();
        assertTrue(screen.isFinishing());

        // A new screen must load the saved server, port and encryption back into its fields.
        EmailSettingsActivity again = Robolectric.buildActivity(EmailSettingsActivity.class).setup().get();
        assertEquals("smtp.shop.local", ((EditText) again.findViewById(R.id.editSmtpServer)).getText().toString());
        assertEquals("465", ((EditText) again.findViewById(R.id.editSmtpPort)).getText().toString());
        assertEquals(EmailServerSettings.EncryptionType.SSL, ((Spinner) again.findViewById(R.id.spinnerEncryption)).getSelectedItem());
    }

    /**
     * An FTP server whose root holds an android.xml manifest naming the version and APK path, and
     * the APK itself with the text "apk " plus the version, so the downloaded bytes can be
     * matched. Its control port is fixed at 21, so the test needs the right to bind that port and
     * each server is stopped before the next starts.
     */
    private static FakeFtpServer ftp(String version) {
        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(21);
        server.addUserAccount(new UserAccount("dc", "secret", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new FileEntry("/android.xml", "<Root><Version>" + version + "</Version><Path>/DCAndroidService-" + version
                + ".apk</Path><Name>DCAndroidService</Name></Root>"));
        files.add(new FileEntry("/DCAndroidService-" + version + ".apk", "apk " + version));
        server.setFileSystem(files);
        server.start();
        return server;
    }

    /**
     * Grants the media-read permissions, opens UpdateSettings through the main screen's button so
     * it gets the intent the app builds, and fills in the local FTP address and account.
     */
    private UpdateSettings openUpdateSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonDownloadSettings).performClick();
        UpdateSettings screen = Robolectric.buildActivity(UpdateSettings.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.editFTPAddress)).setText("127.0.0.1");
        ((EditText) screen.findViewById(R.id.editTextFTPLogin)).setText("dc");
        ((EditText) screen.findViewById(R.id.editTextFTPPassword)).setText("secret");
        return screen;
    }

    @Test
    public void newerUpdateIsDownloadedByFtpAndKeptForUpdateService() throws Exception {
        FakeFtpServer server = ftp("2.0.16.0");
        try {
            UpdateSettings screen = openUpdateSettings();
            screen.findViewById(R.id.buttonDownload).performClick();
            String stored = null;
            long end = System.currentTimeMillis() + 15000;
            // The stored update path appears only once the download finishes, so the loop polls it
            // for up to 15 seconds, idling the looper each time.
            while (stored == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                stored = app.getSharedPreferences(MainActivity.settingsId, Context.MODE_PRIVATE).getString(MainActivity.updateFile, null);
            }
            assertNotNull(stored);
            // The kept file must hold exactly what the server served.
            assertEquals("apk 2.0.16.0", new String(Files.readAllBytes(new File(stored).toPath()), StandardCharsets.UTF_8));
            assertTrue(dialogMessage(), dialogMessage().contains("DCAndroidService-2.0.16.0.apk"));

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.buttonUpdateService).performClick();
            // The update button's dialog names the stored file.
            assertTrue(dialogMessage(), dialogMessage().contains(stored));
            // Drains the started activities, so the check after onActivityResult sees only what
            // that call starts.
            while (shadowOf(app).getNextStartedActivity() != null) {
                // drop the screens started so far
            }
            main.onActivityResult(124, Activity.RESULT_CANCELED, null); // back from the unknown-sources setting, not granted
            // A refused unknown-sources setting must not start any further screen.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void sameOrOlderVersionNeedsNoUpdateAndNoFileMeansNothingToInstall() throws Exception {
        // Clears the stored update path left by the other test, so the final check finds no file.
        app.getSharedPreferences(MainActivity.settingsId, Context.MODE_PRIVATE).edit().clear().commit();
        FakeFtpServer server = ftp("2.0.15.4");
        try {
            openUpdateSettings().findViewById(R.id.buttonDownload).performClick();
            // An equal version must produce the no-update message.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogMessage().startsWith("Обновление не требуется"));
        } finally {
            server.stop();
        }
        FakeFtpServer withoutApk = ftp("2.0.16.0");
        // The manifest still names the APK but the file is gone, which must produce the no-file
        // message.
        withoutApk.getFileSystem().delete("/DCAndroidService-2.0.16.0.apk");
        try {
            openUpdateSettings().findViewById(R.id.buttonDownload).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogMessage().startsWith("Не найдено файла для установки"));
        } finally {
            withoutApk.stop();
        }
        // With no update path stored, the update button reports that there is no file.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.buttonUpdateService).performClick();
        assertEquals("Нет файла для обновления", dialogMessage());
    }

    @Test
    public void clearCacheKeepsLogFiles() throws Exception {
        File cache = app.getCacheDir();
        File sub = new File(cache, "sub");
        sub.mkdirs();
        Files.writeString(new File(cache, "a.tmp").toPath(), "a");
        Files.writeString(new File(sub, "b.bin").toPath(), "b");
        // One file at the top of the cache, one in a subfolder, and one .log file.
        Files.writeString(new File(cache, "keep.log").toPath(), "log");

        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.buttonClearCache).performClick();

        // Both the top-level and the nested file are gone, so clearing reaches subfolders, while
        // the .log file stays.
        assertFalse(new File(cache, "a.tmp").exists() || new File(sub, "b.bin").exists());
        assertTrue(new File(cache, "keep.log").exists());
    }

    /** A device list signed as XmlSignatureVerifier checks it, with a key of the test's own. */
    private static String signedList(String vid) throws Exception {
        // The Description holds a newline, so the signed bytes include it exactly as written.
        String content = "<TerminalModels><TerminalModel><Vid>" + vid + "</Vid><Pid>0042</Pid><Model>Listed</Model>"
                + "<Mode>PAX</Mode><Description>two\nlines</Description></TerminalModel></TerminalModels>";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The signature is made over the SHA-512 hash of the content rather than the content
        // itself, so SHA512withRSA hashes those 64 bytes once more; DigestValue carries the same
        // 64 bytes in Base64.
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(content.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(hash);
        Base64.Encoder b64 = Base64.getEncoder();
        // The Signature element goes last inside the root and carries the public key, digest and
        // signature in Base64 plus the algorithm name.
        return content.replace("</TerminalModels>", "<Signature><PublicKey>" + b64.encodeToString(keys.getPublic().getEncoded())
                + "</PublicKey><DigestValue>" + b64.encodeToString(hash) + "</DigestValue><SignatureValue>"
                + b64.encodeToString(signature.sign()) + "</SignatureValue><Algorithm>SHA512withRSA</Algorithm></Signature></TerminalModels>");
    }

    @Test
    public void vidPidListIsKeptOnlyWhenSignedAndItsScheduleSetsAnAlarm() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String signed = signedList("0AB1");
        // Three bodies: a valid list for 0AB1, the same signed text with its VID changed to 0AB2
        // so the digest no longer matches, and a freshly signed list for 0AB3.
        byte[][] bodies = {signed.getBytes(StandardCharsets.UTF_8), signed.replace("0AB1", "0AB2").getBytes(StandardCharsets.UTF_8),
                signedList("0AB3").getBytes(StandardCharsets.UTF_8)};
        String[] paths = {"/vidpid.xml", "/tampered.xml", "/scheduled.xml"};
        for (int i = 0; i < paths.length; i++) {
            // A local copy per iteration lets each handler lambda serve its own body.
            byte[] body = bodies[i];
            http.createContext(paths[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        // The path where a kept list is expected on disk.
        File kept = new File(app.getExternalFilesDir(null), "downloads/vidpid.xml");
        try {
            DownloadVidPidActivity screen = Robolectric.buildActivity(DownloadVidPidActivity.class).setup().get();
            ((EditText) screen.findViewById(R.id.editUrl)).setText(base + "/tampered.xml");
            screen.findViewById(R.id.buttonDownload).performClick();
            waitFor(() -> "Ошибка сохранения файла".equals(ShadowToast.getTextOfLatestToast()));
            // The tampered list must be rejected with the save-error toast and nothing written.
            assertFalse(kept.exists());

            ((EditText) screen.findViewById(R.id.editUrl)).setText(base + "/vidpid.xml");
            screen.findViewById(R.id.buttonDownload).performClick();
            waitFor(() -> "Файл успешно скачан".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(kept.exists());
            // VID and PID are read as hex: 0AB1 becomes 0x0AB1 and 0042 becomes 0x42.
            assertTrue(USBFactory.DEVICE_STORAGE.getVidPidMapping().get(0x0AB1).contains(0x42));
            assertNull(USBFactory.DEVICE_STORAGE.getVidPidMapping().get(0x0AB2));

            // The receiver's download action with a URL extra runs the same download; 0AB3
            // appearing in storage shows it finished.
            new DownloadSchedulerReceiver().onReceive(app, new Intent("ru.galtatra.connector.DOWNLOAD_ACTION")
                    .putExtra("download_url", base + "/scheduled.xml"));
            waitFor(() -> USBFactory.DEVICE_STORAGE.getVidPidMapping().containsKey(0x0AB3));
        } finally {
            http.stop(0);
        }

        DownloadVidPidActivity screen = Robolectric.buildActivity(DownloadVidPidActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.spinnerSchedule)).setSelection(2); // WEEKLY
        ((Spinner) screen.findViewById(R.id.spinnerWeekDay)).setSelection(2); // WEDNESDAY
        // The hour is set through its dialog, not typed into the screen.
        screen.findViewById(R.id.textHour).performClick();
        Dialog hour = latestDialog();
        dialogField(hour).setText("10");
        press(hour, AlertDialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.buttonSave).performClick();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Calendar next = Calendar.getInstance();
        // The next alarm must fall on a Wednesday at 10, later than now and no more than a week
        // ahead.
        next.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(Calendar.WEDNESDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(10, next.get(Calendar.HOUR_OF_DAY));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
        // One week in milliseconds: 7 × 24 × 3600 × 1000 = 604800000.
        assertTrue(next.getTimeInMillis() <= System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
        // The chosen schedule is kept by name in the DownloadSettings preferences.
        assertEquals("WEEKLY", app.getSharedPreferences("DownloadSettings", Context.MODE_PRIVATE).getString("schedule", null));

        ((Spinner) screen.findViewById(R.id.spinnerSchedule)).setSelection(0); // NO
        // Saving with the schedule set to NO must leave no alarm scheduled.
        screen.findViewById(R.id.buttonSave).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
