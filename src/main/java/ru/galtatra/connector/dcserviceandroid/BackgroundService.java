/*
 * Runs a sticky foreground service that hosts the shared ServiceHttpNanoServer and holds a partial
 * wake lock from onCreate until onDestroy. When onStartCommand finds the server stopped, it reads
 * the configuration into the static parameters and applies the log settings. It then starts the
 * server, creates the notification channel, schedules the periodic ExerciseJobService job and
 * moves the service to the foreground. Status strings are broadcast through sendMessageToActivity.
 * Destruction stops the server, cancels the job and broadcasts a restart action, and removing the
 * task arms a five-second alarm that starts the service again.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.AndroidUtils;
import ru.galtatra.util.logging.Log;

public class BackgroundService extends Service {

    /**
     * Initialised to the service itself; createJobScheduler uses it to build the job's component
     * name.
     */
    public Context context = this;
    public static final String Version = "1.0.1.0";
    public final static String CHANNEL_ID = "DCServiceChannel";
    public final static int NOTIFICATION_ID = 1;
    public final static int JOB_SCHEDULER_ID = 1;

    private static final String LOG_TAG = BackgroundService.class.getSimpleName();
    /**
     * Replaced with a fresh instance on every start that finds the server stopped; being static,
     * it is shared by every instance of the service in the process.
     */
    private static ServiceParameters parameters;
    private static Log serviceLogger = Log.getInstance();
    private static android.util.Log androidDefaultLogger;

    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, so helpers that read AndroidContextProvider, such as
        // AndroidUtils.readConfig in onStartCommand, have an application context.
        AndroidContextProvider.getInstance().setContext(this.getApplicationContext());

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The result is only logged and changes nothing below.
        boolean status = powerManager.isIgnoringBatteryOptimizations("ru.galtatra.connector.dcserviceandroid");
        android.util.Log.d(LOG_TAG, "Service  BatteryOptimizations = " + status);

        // A partial wake lock keeps the CPU running while the screen is off. It is acquired with
        // no timeout, so it stays held until the release in onDestroy.
        wakeLock = powerManager
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "whatever");
        wakeLock.acquire();

        android.util.Log.d(LOG_TAG, "Service onCreate!");
    }

    @Override
    public void onDestroy() {
        // Tear-down order is: stop the server, notify the UI, release the wake lock, cancel the
        // periodic job, then broadcast the restart action. BootCompletedIntentReceiver answers
        // that action by starting the service again unless its stop flag is set.
        ServiceHttpNanoServer.getInstance().stop();
        android.util.Log.d(LOG_TAG, "Service onDestroy");
        Toast.makeText(this, "Service stopped", Toast.LENGTH_LONG).show();
        sendMessageToActivity(getString(R.string.service_status_stopped));
        wakeLock.release();

        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_SCHEDULER_ID);

        Intent broadcastIntent = new Intent("ru.galtatra.RestartConnectorService");
        sendBroadcast(broadcastIntent);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.util.Log.d(LOG_TAG, "Service onStartCommand.");
        try{
            ServiceHttpNanoServer serviceHttpNanoServer = ServiceHttpNanoServer.getInstance();
            // Two guards apply: isStopped decides whether to reconfigure at all, and isCancelled
            // below keeps a still-running server from being started twice.
            if (!serviceHttpNanoServer.isStopped()) {
                sendMessageToActivity(getString(R.string.service_status_running));
                android.util.Log.d(LOG_TAG, "Already launched");
            } else {
                parameters = new ServiceParameters();
                AndroidUtils.readConfig(parameters);
                android.util.Log.d(LOG_TAG, "Params read successfully.");
                serviceLogger.setLogLevel(parameters.getLogType());
                serviceLogger.setLogClearTime(parameters.getLogClearTime());

                android.util.Log.i(LOG_TAG, "Service version " + Version);

                if (!serviceHttpNanoServer.isCancelled()) {
                    android.util.Log.d(LOG_TAG, "Attempted to start already running service");
                } else {
                    // start runs only when setConfig accepts the parameters; if it rejects them,
                    // nothing is started and the service is not moved to the foreground.
                    if (ServiceHttpNanoServer.setConfig(parameters)) {
                        ServiceHttpNanoServer.start(parameters);

                        // The channel must exist before startForeground shows the notification
                        // built on CHANNEL_ID.
                        createNotificationChannel();
                        createJobScheduler();
                        startForeground(NOTIFICATION_ID, getNotification());

                        android.util.Log.d(LOG_TAG, "http server started successfully.");
                        Toast.makeText(this, "Service started!", Toast.LENGTH_LONG).show();
                        sendMessageToActivity(getString(R.string.service_status_running));
                    }
                }
            }
        }catch(IllegalArgumentException illegalArgumentException) {
            // An IllegalArgumentException thrown during configuration or logger setup still ends
            // in startForeground, so the service goes to the foreground with its notification even
            // when the server did not start.
            android.util.Log.e("logger exception", illegalArgumentException.getMessage());
            createNotificationChannel();
            startForeground(NOTIFICATION_ID, getNotification());
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    private void createJobScheduler (){
        ComponentName componentName = new ComponentName(context, ExerciseJobService.class);
        // 300000 ms is five minutes and is used as the job's period; the job also requires an
        // unmetered network.
        long minimumLatencyMillis = 300000;
        int networkType = JobInfo.NETWORK_TYPE_UNMETERED;

        JobInfo.Builder builder = new JobInfo.Builder(JOB_SCHEDULER_ID, componentName)
                .setPeriodic(minimumLatencyMillis)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(networkType);
        android.util.Log.d(LOG_TAG, "Create JobScheduler");
        builder.setRequiresBatteryNotLow(false);
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    private Notification getNotification (){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE prevents the wrapped intent
        // from being filled in by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_text))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .build();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        android.util.Log.e(LOG_TAG, "ServiceOn TaskRemoved()");
        Intent restartService = new Intent(getApplicationContext(),
                BackgroundService.class);
        // The request code reuses NOTIFICATION_ID, and FLAG_ONE_SHOT lets the pending intent fire
        // only once.
        PendingIntent restartServicePI = PendingIntent.getService(
                this, NOTIFICATION_ID, restartService, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Fires 5000 ms of elapsed realtime after removal, waking the device if it is asleep, and
        // starts this service again.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000, restartServicePI);
        super.onTaskRemoved(rootIntent);
    }


    private void sendMessageToActivity(String str) {
        // The action name comes from a string resource, so a receiver must register for that same
        // value; the status text travels in the "Status" extra.
        Intent intent = new Intent(getString(R.string.status_update_service_intent));
        intent.putExtra("Status", str);
        sendBroadcast(intent);
    }

    private void createNotificationChannel() {
        // Low importance shows the notification without sound. Re-creating a channel with an
        // existing id does not add a second channel, so calling this on each start is harmless.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "DC Service Channel",
                importance
        );

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

}
