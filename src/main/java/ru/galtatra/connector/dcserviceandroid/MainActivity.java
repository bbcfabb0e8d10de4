/*
 * Runs the main control screen for a background service and its HTTP server. It starts and stops
 * the service, tracks whether it runs in a static flag, and enables the start or stop button to
 * match. The flag is read from the HTTP server singleton in lifecycle callbacks and from status
 * broadcasts caught by an inner receiver. Other buttons open settings screens, export logs through
 * a chooser or by direct email on a shared thread pool, clear the cache while keeping log files,
 * and install a downloaded APK through a PackageInstaller session. The session's result comes back
 * to this activity as an intent with a private action. Storage and install permissions are checked
 * first, and their grant results resume the download-settings or update flow.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.galtatra.communication.android.vidpid.DeviceStorage;
import ru.galtatra.connector.dcserviceandroid.email.EmailSender;
import ru.galtatra.connector.dcserviceandroid.email.EmailSettingsActivity;
import ru.galtatra.connector.dcserviceandroid.vidpid.DownloadVidPidActivity;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.AndroidUtils;
import ru.galtatra.util.Utils;

/**
 * The activity is the click listener for every button, so all button handling goes through the
 * single switch in onClick.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * The same action string is set on the install PendingIntent and matched in onNewIntent; the
     * two only need to agree with each other.
     */
    private static final String PACKAGE_INSTALLED_ACTION =
            "com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED";
    private static final int STORAGE_PERMISSION_CODE = 101;

    public static final DeviceStorage DEVICE_STORAGE = DeviceStorage.getInstance();
    /**
     * Static, so the value outlives one activity instance. It is set from the HTTP server's
     * stopped state in onCreate, onRestart and onResume, and from the Status extra in
     * ServiceIntentReceiver. enableButtons reads it.
     */
    static AtomicBoolean serviceRunning = new AtomicBoolean(false);

    private Button buttonStart;
    private Button buttonStop;
    private Button buttonEditSettings;
    private Button buttonExportLog;
    private Button buttonDownloadSettings;
    private Button buttonUpdate;
    private Button buttonClearCache;
    private Button buttonVidPid;
    private Button buttonSettingsEmailServer;
    ServiceIntentReceiver receiver;
    Intent serviceIntent;
    /**
     * checkPermission reloads this through AndroidUtils.readConfig before each use, so its
     * connection type reflects the current saved settings.
     */
    ServiceParameters parameters = new ServiceParameters();

    public static final String DC_DOWNLOADS = "DC_Downloads";
    /**
     * Name of the preferences file that Update reads to find the stored path of the update APK.
     */
    public static final String settingsId = "ru.galtatra.connector.dcserviceandroid";
    public static final String updateFile = "updateFile";
    /**
     * A pool of three threads shared by all instances, so at most three log emails are sent at
     * once; further sends wait in its queue.
     */
    public final static ExecutorService EMAIL_EXECUTOR = Executors.newFixedThreadPool(3);

    /**
     * On Android Q and later this is a DC_Downloads folder under the app-specific external
     * Downloads directory; earlier versions use the public Downloads directory. The folder is not
     * created here; the download button calls mkdirs itself.
     */
    public static File getDownloadDir(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DC_DOWNLOADS);
        } else {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DC_DOWNLOADS);
        }
    }

    /**
     * Reads the config afresh, then asks for USB permission for a COM connection or Bluetooth
     * permission for BT. Any other connection type requests nothing.
     */
    private void checkPermission() {
        AndroidUtils.readConfig(parameters);
        if (parameters.getConnection() == DeviceParameters.Connection.COM) {
            AndroidUtils.getUSBPermission();
        } else if (parameters.getConnection() == DeviceParameters.Connection.BT) {
            AndroidUtils.getBTPermission(this, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so any code using AndroidContextProvider during start-up
        // already has the application context. install later builds its PendingIntent from this
        // same context.
        AndroidContextProvider.getInstance().setContext(getApplicationContext());
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        buttonStart = findViewById(R.id.startServiceButton);
        buttonStop = findViewById(R.id.stopServiceButton);
        enableButtons();
        buttonEditSettings = findViewById(R.id.editSettingsButton);
        buttonExportLog = findViewById(R.id.editExportLogToEmail);
        buttonDownloadSettings = findViewById(R.id.buttonDownloadSettings);
        buttonUpdate = findViewById(R.id.buttonUpdateService);
        buttonClearCache = findViewById(R.id.buttonClearCache);
        buttonVidPid = findViewById(R.id.buttonVipPid);
        buttonSettingsEmailServer = findViewById(R.id.buttonSettingsEmailServer);

        buttonStart.setOnClickListener(this);
        buttonStop.setOnClickListener(this);
        buttonEditSettings.setOnClickListener(this);
        buttonExportLog.setOnClickListener(this);
        buttonDownloadSettings.setOnClickListener(this);
        buttonUpdate.setOnClickListener(this);
        buttonClearCache.setOnClickListener(this);
        buttonVidPid.setOnClickListener(this);
        buttonSettingsEmailServer.setOnClickListener(this);

        // One intent is kept for both starting and stopping, so stopService always targets the
        // same BackgroundService component that was started.
        serviceIntent = new Intent(getApplicationContext(), BackgroundService.class);
        checkPermission();

        receiver = new ServiceIntentReceiver();
        // The receiver listens only for the status-update action. Above TIRAMISU it is registered
        // with the exported flag; older versions use the plain overload.
        final IntentFilter intentFilter = new IntentFilter(getString(R.string.status_update_service_intent));
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        Log.v(LOG_TAG, "HTTP Service running - " + !ServiceHttpNanoServer.getInstance().isStopped());
        // The running state is taken from whether the HTTP server singleton is stopped, not from
        // the service itself.
        serviceRunning.set(!ServiceHttpNanoServer.getInstance().isStopped());
        final Intent receivedIntent = getIntent();
        final String receivedAction = receivedIntent.getAction();
        Log.v(LOG_TAG, "receivedAction = " + receivedAction);
        // Another app can control the service with ACTION_SEND, putting a resource command string
        // in EXTRA_TEXT. Start happens only when not running and stop only when running, so a
        // repeated command is ignored. Any other text is just logged.
        if (receivedAction != null && receivedAction.equals(Intent.ACTION_SEND)) {
            if (getString(R.string.external_start_service).equals(receivedIntent.getStringExtra(Intent.EXTRA_TEXT))) {
                Log.d(LOG_TAG, "SEND Intent external_start_service received!");
                if (!serviceRunning.get()) {
                    Log.v(LOG_TAG, "Service not running, starting!");
                    ContextCompat.startForegroundService(this, serviceIntent);
                }
            } else if (getString(R.string.external_stop_service).equals(receivedIntent.getStringExtra(Intent.EXTRA_TEXT))) {
                Log.d(LOG_TAG, "SEND Intent external_stop_service received!");
                if (serviceRunning.get()) {
                    Log.v(LOG_TAG, "Service running, stopping!");
                    stopService(serviceIntent);
                }
            } else {
                Log.v(LOG_TAG, "receivedIntent.getStringExtra(Intent.EXTRA_TEXT) = " + receivedIntent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        // Start and stop above happen asynchronously, so the buttons reflect the state before the
        // command; the later status broadcast updates them again.
        enableButtons();
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "MainActivity onDestroy ");
        // Pairs with the registration in onCreate. The receiver lives only as long as this
        // activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "onRestart HTTP Service running - " + !ServiceHttpNanoServer.getInstance().isStopped());
        // Only the flag is refreshed here; the buttons change the next time enableButtons runs.
        serviceRunning.set(!ServiceHttpNanoServer.getInstance().isStopped());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "onResume HTTP Service running - " + !ServiceHttpNanoServer.getInstance().isStopped());
        serviceRunning.set(!ServiceHttpNanoServer.getInstance().isStopped());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startServiceButton:
                Log.d(LOG_TAG, "R.id.startServiceButton clicked");
                checkPermission();
                // An implicit broadcast with the Start action is sent before the service is
                // started in the foreground. On API 26 and later, startForegroundService expects
                // the service to call startForeground promptly.
                Intent intentStartRestarter = new Intent("ru.galtatra.RestartConnectorService.Start");
                sendBroadcast(intentStartRestarter);
                ContextCompat.startForegroundService(this, serviceIntent);
                break;
            case R.id.stopServiceButton:
                Log.d(LOG_TAG, "R.id.stopServiceButton clicked");
                // Stop mirrors start: it broadcasts the Stop action, then stops the same service
                // intent.
                Intent intent = new Intent("ru.galtatra.RestartConnectorService.Stop");
                sendBroadcast(intent);
                stopService(serviceIntent);
                break;
            case R.id.editSettingsButton:
                Log.d(LOG_TAG, "R.id.editSettingsButton clicked");
                startActivity(new Intent(this, ServiceSettings.class));
                break;
            case R.id.editExportLogToEmail:
                Log.d(LOG_TAG, "R.id.editExportLogToEmail clicked");
                // Broadcasts the SendLog action, then opens a dialog filled with the last saved
                // export address from shared preferences.
                Intent intentRestartService = new Intent("ru.galtatra.RestartConnectorService.SendLog");
                sendBroadcast(intentRestartService);
                final EditText editTextEmailAddress = new EditText(this);
                editTextEmailAddress.setSingleLine(true); //single line email
                final SharedPreferences settings = getSharedPreferences(getString(R.string.sharedPref_id), Context.MODE_PRIVATE);
                final String emailAddress = settings.getString(getString(R.string.sharedPref_exportEmail), "");
                editTextEmailAddress.setText(emailAddress);
                final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.string_exportEmailDialogTitle));
                dialog.setMessage(getString(R.string.string_exportEmailDialogMessage));
                dialog.setView(editTextEmailAddress); //edittext to dialog
                dialog.setCancelable(true);
                dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String email = editTextEmailAddress.getText().toString();
                        // Accepts text that begins with "/" or has '@' after its first character.
                        // For example, "a@b" and "/logs" pass, while "@b" and "ab" fail. On
                        // failure a toast is shown and nothing is saved.
                        if (!(email.startsWith("/") || (email.indexOf('@') > 0))) {
                            Toast.makeText(MainActivity.this, getApplicationContext().getString(R.string.string_exportEmailInvalidAddress), Toast.LENGTH_LONG).show();
                        } else {
                            final SharedPreferences.Editor editor = getSharedPreferences(getApplicationContext().getString(R.string.sharedPref_id), Context.MODE_PRIVATE).edit();
                            editor.putString(getApplicationContext().getString(R.string.sharedPref_exportEmail), email);
                            editor.apply();
                            try {
                                // LogToEmail builds the send intent for the given address. The
                                // chooser lets the user pick a mail app, and any exception is only
                                // logged.
                                final Intent emailIntent = AndroidUtils.LogToEmail(Collections.singletonList(email));
                                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                            } catch (final Exception e) {
                                Log.i(LOG_TAG, e.getMessage(), e);
                            }
                        }
                    }
                });
                dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                // The neutral button sends directly through EmailSender instead of a chooser. It
                // does not apply the address check used by the OK button.
                dialog.setNeutralButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendEmails(editTextEmailAddress);
                    }
                });
                dialog.show();
                break;
            case R.id.buttonDownloadSettings:
                final File downloadDir = getDownloadDir(this.getApplicationContext());
                // exists() short-circuits, so mkdirs runs only when the folder is missing. If the
                // folder cannot be created, a dialog names it. If storage permission is missing,
                // it is requested and onRequestPermissionsResult opens UpdateSettings on grant.
                if (!(downloadDir.exists() || downloadDir.mkdirs())) {
                    final String message = "У приложения нет прав доступа к папке " + downloadDir + ". Для корректной работы требуется создать папку " + getDownloadDir(getApplicationContext());
                    Dialogs.downloadDialog(this, message);
                } else if (this.checkPermissionStorage()) {
                    Log.d(LOG_TAG, "R.id.buttonDownloadSettings clicked");
                    startActivity(new Intent(this, UpdateSettings.class));
                } else this.checkAndRequestPermissions();
                break;
            case R.id.buttonUpdateService:
                Update();
                break;
            case R.id.buttonClearCache:
                Log.d(LOG_TAG, "R.id.buttonClearCache clicked");
                // Only the app's internal cache directory is cleared. The toast is shown even if
                // clearing logged an error.
                clearCache(this);
                Toast.makeText(this, "The cache is cleared", Toast.LENGTH_SHORT).show();
                break;
            case R.id.buttonVipPid:
                Log.d(LOG_TAG, "R.id.buttonVipPid clicked");
                startActivity(new Intent(this, DownloadVidPidActivity.class));
                break;
            case R.id.buttonSettingsEmailServer:
                Log.d(LOG_TAG, "R.id.buttonSettingsEmailServer clicked");
                // A failure to launch the email settings screen is caught, logged and shown as a
                // toast instead of crashing the activity.
                try {
                    startActivity(new Intent(this, EmailSettingsActivity.class));
                    Log.d(LOG_TAG, "Email settings activity started successfully");
                } catch (final Exception e) {
                    Log.e(LOG_TAG, "Error starting EmailSettingsActivity: " + e.getMessage(), e);
                    Toast.makeText(this, "Ошибка открытия настроек email", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // created the activity.
        setIntent(intent);
        final Bundle extras = intent.getExtras();
        // Only installer status intents from install are handled; any other new intent is stored
        // and ignored. Status and message come from the extras the installer adds.
        if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
            final int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            final String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                // The installer needs the user to confirm, and supplies a confirmation intent in
                // EXTRA_INTENT.
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The app isn't privileged, so the user has to confirm the install.
                    final Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    if (confirmIntent != null) {
                        // URI-grant flags are stripped, and the intent is launched only if it
                        // resolves to an activity in another package. An intent that resolves to
                        // this app, or to nothing, is logged and dropped.
                        confirmIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        final ComponentName target = confirmIntent.resolveActivity(getPackageManager());
                        if (target != null && !getPackageName().equals(target.getPackageName())) {
                            startActivity(confirmIntent);
                        } else {
                            Log.w(LOG_TAG, "Install confirmation intent ignored: " + target);
                        }
                    }
                    break;
                // Success and every listed failure status show a dialog prefixed with "Done. " or
                // "Fail. ", followed by the installer's message.
                case PackageInstaller.STATUS_SUCCESS:
                    Dialogs.downloadDialog(this, "Done. " + message);
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    // Any other status means we failed for some reason.
                    Dialogs.downloadDialog(this, "Fail. " + message);
                    break;
                // Any status not listed above is ignored.
                default:
                    // none
            }
        }
    }

    /**
     * Reads the stored APK path. A missing entry or file gives a dialog. Below Android S it needs
     * storage permission, then install permission, before calling install; install errors are
     * shown as a dialog with their message. On S and later only a dialog is shown, naming the file
     * for manual install. For example, API 30 with both permissions granted installs the file.
     */
    private void Update() {
        final SharedPreferences settings = getSharedPreferences(settingsId, Context.MODE_PRIVATE);
        final String filePath = settings.getString(updateFile, null);
        if (filePath == null || !(new File(filePath).exists())) {
            Dialogs.downloadDialog(this, "Нет файла для обновления");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (this.checkPermissionStorage()) {
                // When install permission is missing, checkPermissionInstalls opens the system
                // settings screen. onActivityResult calls Update again if permission is then
                // granted.
                if (this.checkPermissionInstalls()) {
                    try {
                        this.install(new File(filePath));
                    } catch (final Exception ex) {
                        Dialogs.downloadDialog(this, ex.getMessage());
                    }
                } else {
                    final String message = "У приложения нет прав на установку обновления. Приложение можно установить через Explore " + filePath;
                    Dialogs.downloadDialog(this, message);
                }
            } else {
                final String message = "У приложения нет прав к папке " + getDownloadDir(getApplicationContext());
                Dialogs.downloadDialog(this, message);
            }
        } else {
            final String message = "Не получилось установить обновление. Приложение можно установить через Explore " + filePath;
            Dialogs.downloadDialog(this, message);
        }
    }


    /**
     * Installs only files named with the DCAndroidService prefix and the .apk suffix. It creates a
     * full-install session, streams the file into it, and commits with a PendingIntent that
     * reopens MainActivity with the private action. Any other file is deleted and false is
     * returned. IO and runtime failures abandon the session and are rethrown as a checked
     * Exception.
     */
    private boolean install(File file) throws Exception {
        PackageInstaller.Session session = null;
        try {
            // For example, "DCAndroidService-2.apk" is installed, while "other.apk" or
            // "DCAndroidService.zip" is deleted.
            boolean isServiceApk = file.getName().startsWith("DCAndroidService");
            if (isServiceApk && file.getName().endsWith(".apk")) {
                Log.i(LOG_TAG, "find file " + file.getName());
                Log.i(LOG_TAG, "path to file  " + file.getPath());
                final PackageManager packageManager = this.getPackageManager();
                final PackageInstaller packageInstaller = packageManager.getPackageInstaller();
                final PackageInstaller.SessionParams sessionParams =
                        new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL
                        );
                final int sessionId = packageInstaller.createSession(sessionParams);
                session = packageInstaller.openSession(sessionId);
                addApkToInstallSession(file.getPath(), session);
                // Create an install status receiver.
                final Context context = AndroidContextProvider.getInstance().getContext();
                // FLAG_MUTABLE lets the installer add its status extras to this intent when it
                // fires. Request code 0 with the same action reuses one PendingIntent.
                final PendingIntent statusBroadcast = PendingIntent.getActivity(
                        context, 0,
                        new Intent(context, MainActivity.class).setAction(PACKAGE_INSTALLED_ACTION),
                        PendingIntent.FLAG_MUTABLE);
                IntentSender statusReceiver = statusBroadcast.getIntentSender();
                Log.i(LOG_TAG, "install");
                // Commit the session (this actually installs it.)
                session.commit(statusReceiver);
                return true;
            }
            // The return value reports whether a session was committed; a non-matching file does
            // not survive this call.
            file.delete();
            return false;
        } catch (final IOException e) {
            Log.i(LOG_TAG, "Couldn't install package " + e.getMessage());
            // session is still null if the failure happened before openSession. Otherwise the
            // session is abandoned so it is not left open.
            if (session != null) {
                session.abandon();
            }
            throw new Exception("Couldn't install package", e);
        } catch (final RuntimeException e) {
            Log.i(LOG_TAG, "Error installation " + e.getMessage());
            if (session != null) {
                session.abandon();
            }
            throw new Exception("Error installation " + e.getMessage(), e);
        }
    }

    /**
     * Copies the APK into the session under the entry name "package" at offset 0, with length -1
     * meaning the size is unknown. fsync runs before the streams close, so the data is flushed
     * before install commits. finally closes both streams on success and on error.
     */
    private void addApkToInstallSession(String path, PackageInstaller.Session session)
            throws IOException {
        // It's recommended to pass the file size to openWrite(). Otherwise installation may fail
        // if the disk is almost full.
        OutputStream packageInSession = session.openWrite("package", 0, -1);
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[16384];
            int n;
            int total = 0;
            // read returns -1 at end of file, and only n bytes are written because the last chunk
            // is usually partial. For example, a 40000-byte file is written as 16384, 16384 and
            // 7232 bytes. total is used only for the log line.
            while ((n = in.read(buffer)) >= 0) {
                total += n;
                packageInSession.write(buffer, 0, n);
            }
            session.fsync(packageInSession);
            Log.i(LOG_TAG, "session write " + total);
        } finally {
            packageInSession.close();
            in.close();
        }
    }


    /**
     * Keeps start and stop opposite to each other: start is enabled exactly when the flag says
     * stopped.
     */
    private void enableButtons() {
        buttonStart.setEnabled(!serviceRunning.get());
        buttonStop.setEnabled(serviceRunning.get());
    }

    /**
     * An inner class, so it can write the outer flag and call enableButtons. Being registered
     * without a handler, onReceive runs on the main thread.
     */
    class ServiceIntentReceiver extends BroadcastReceiver {

        private final String LOG_TAG = ServiceIntentReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            Log.d(LOG_TAG, "ServiceIntentReceiver received Intent with action: " + receivedIntent.getAction());
            if ((context.getString(R.string.status_update_service_intent)).equals(receivedIntent.getAction())) {
                Log.d(LOG_TAG, "Intent status_update_service_intent received!");
                final String serviceStatus = receivedIntent.getStringExtra("Status");
                // Any Status value other than the running-status string marks the service as
                // stopped.
                serviceRunning.set(serviceStatus.equals(getString(R.string.service_status_running)));
                enableButtons();
            }
        }
    }

    /**
     * Only a directory cache path is cleared. Any exception during deletion is logged rather than
     * thrown.
     */
    private void clearCache(final Context context) {
        try {
            final File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteFilesInCache(dir);
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "Error clear cache " + e.getMessage());
        }
    }

    // Deletes cached files recursively, keeping log files
    private void deleteFilesInCache(final File dir) {
        // Recurses into subdirectories and deletes files at every depth, but keeps directories
        // themselves and any file ending in the log extension. A null listFiles result, which
        // signals an IO error, ends that branch.
        if (dir != null && dir.isDirectory()) {
            final File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFilesInCache(file);
                } else if (!(file.getName().endsWith(ru.galtatra.util.logging.Log.LOG_EXTENSION))) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    /**
     * From TIRAMISU on, all three media read permissions must be granted; before that, only
     * READ_EXTERNAL_STORAGE is checked. The same sets are requested in checkAndRequestPermissions.
     */
    private boolean checkPermissionStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final boolean readExternalStorage = PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            final boolean writeExternalStorage = PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
            final boolean accessMediaLocation = PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO);

            return readExternalStorage && writeExternalStorage && accessMediaLocation;
        }
        return PackageManager.PERMISSION_GRANTED == checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Requests the permission set matching checkPermissionStorage for the device's API level. The
     * answer arrives in onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
     */
    private void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO
                    },
                    PERMISSION_REQUEST_CODE
            );
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE
            );
        }
    }

    /**
     * Kept distinct from INSTALL_PERMISSION_REQUEST_CODE (124), so the two result callbacks never
     * react to each other's request.
     */
    private static final int PERMISSION_REQUEST_CODE = 123;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Every entry in grantResults must be granted; a single denial takes the denied path.
            if (Arrays.stream(grantResults).allMatch(result -> result == PackageManager.PERMISSION_GRANTED)) {
                handlePermissionGranted();
            } else {
                handlePermissionDenied();
            }
        }
    }

    /**
     * Continues the download-settings flow that was paused for the permission request.
     */
    private void handlePermissionGranted() {
        Log.d(LOG_TAG, "Permissions granted, proceeding with operation");
        startActivity(new Intent(this, UpdateSettings.class));
    }

    private void handlePermissionDenied() {
        Log.d(LOG_TAG, "Permissions denied");
        // The dialog names the download folder the app could not use.
        final String message = "У приложения нет прав доступа к папке " + getDownloadDir(getApplicationContext());
        Dialogs.downloadDialog(this, message);
    }

    /**
     * Returns true only if the app may request package installs. Otherwise it opens the
     * unknown-sources settings screen for this package and returns false, so Update stops now and
     * resumes from onActivityResult.
     */
    private boolean checkPermissionInstalls() {
        final boolean result = getPackageManager().canRequestPackageInstalls();
        if (!result) {
            // The package: URI points the system settings screen at this app's own entry.
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse(String.format("package:%s", getPackageName()))),
                    INSTALL_PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    private static final int INSTALL_PERMISSION_REQUEST_CODE = 124;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not consulted. Permission is checked again, and only if it is now
        // granted does Update re-run, which re-checks the file and storage permission.
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            if (getPackageManager().canRequestPackageInstalls()) {
                this.Update();
            }
        }
    }

    /**
     * Saves the entered text as the export address, then builds the log archive through
     * LogToEmail. If dc.log.zip exists in the current folder, the text is split on spaces. Each
     * valid address is sent on EMAIL_EXECUTOR, while invalid ones count as failed at once on this
     * thread. Whoever brings doneCount to the token count posts the summary toast.
     */
    private void sendEmails(EditText editTextEmailAddress) {
        final String email = editTextEmailAddress.getText().toString();
        final SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.sharedPref_id), Context.MODE_PRIVATE).edit();
        editor.putString(getString(R.string.sharedPref_exportEmail), email);
        editor.apply();
        try {
            if (AndroidUtils.LogToEmail(Collections.singletonList(email)) != null) {
                final File zipFile = new File(Utils.getCurrentFolder() + "/dc.log.zip").getAbsoluteFile();
                if (zipFile.exists()) {
                    final EmailSender emailSender = new EmailSender();

                    final String[] split = editTextEmailAddress.getText().toString().split(" ");
                    final int count = split.length;
                    final AtomicInteger doneCount = new AtomicInteger(0);
                    final AtomicInteger sentCount = new AtomicInteger(0);
                    final AtomicInteger failedCount = new AtomicInteger(0);

                    for (final String em : split) {
                        // The empty or malformed token is counted here without starting a task.
                        if (Patterns.EMAIL_ADDRESS.matcher(em).matches()) {
                            EMAIL_EXECUTOR.execute(() -> {
                                try {
                                    emailSender.sendEmailWithAttachment(this, em, zipFile, "Log DC", "LogDC");
                                    sentCount.incrementAndGet();

                                } catch (Exception e) {
                                    Log.e(LOG_TAG, e.getMessage(), e);
                                    failedCount.incrementAndGet();
                                    new Handler(Looper.getMainLooper()).post(() ->
                                            Toast.makeText(this, "Error sending Email: " + em, Toast.LENGTH_SHORT).show()
                                    );
                                } finally {
                                    if (doneCount.incrementAndGet() == count) {
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            // The summary is posted to the main looper because
                                            // toasts must be shown from the UI thread, not from a
                                            // pool thread.
                                            if (failedCount.get() == 0) {
                                                Toast.makeText(this, "All emails sent successfully", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(this,
                                                        "Emails sent: " + sentCount.get() + ", Failed: " + failedCount.get(),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            Log.e(LOG_TAG, " Error sent Email: " + em);
                            new Handler(Looper.getMainLooper()).post(() ->
                                    Toast.makeText(this, "Invalid email: " + em, Toast.LENGTH_SHORT).show()
                            );
                            failedCount.incrementAndGet();
                            doneCount.incrementAndGet();
                            // Posts the summary when an invalid token is the last one counted, for
                            // example when every token is invalid.
                            if (doneCount.get() == count) {
                                new Handler(Looper.getMainLooper()).post(() ->
                                        Toast.makeText(this,
                                                "Emails sent: " + sentCount.get() + ", Failed: " + failedCount.get(),
                                                Toast.LENGTH_LONG).show()
                                );
                            }
                        }
                    }

                    // split.length is 0 only for text made solely of spaces, since "" splits to
                    // one empty token. The counters are read right after queueing, so they reflect
                    // only tokens already handled. For example, "bad" gives sent 0, failed 1 and
                    // done 1, which shows this toast as well as the summary.
                    if (split.length == 0 || (sentCount.get() == 0 && failedCount.get() > 0 && doneCount.get() == count)) {
                        new Handler(Looper.getMainLooper()).post(() ->
                                Toast.makeText(this, "No valid emails to send", Toast.LENGTH_SHORT).show()
                        );
                    }
                }
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" before logging.
            Log.e("MainActivity setNeutralButton SEND", String.valueOf(e.getMessage()));
        }
    }

}
