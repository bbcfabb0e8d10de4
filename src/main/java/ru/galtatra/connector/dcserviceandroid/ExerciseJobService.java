/*
 * Runs as the periodic job that BackgroundService schedules. On each run it checks the shared HTTP
 * server and, when the server is not stopped, re-posts the foreground notification under
 * BackgroundService.NOTIFICATION_ID on CHANNEL_ID. All of the work finishes synchronously inside
 * onStartJob.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;

public class ExerciseJobService extends JobService {

    private final static String LOG_TAG = ExerciseJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.v(LOG_TAG, "onStartJob!");
        ServiceHttpNanoServer httpNanoServer = ServiceHttpNanoServer.getInstance();
        if (!httpNanoServer.isStopped()) {
            Log.v(LOG_TAG, "server running!");
            Notification notification = getNotification();
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Uses the same id as the startForeground notification, so it replaces that
            // notification instead of adding a second one.
            manager.notify(BackgroundService.NOTIFICATION_ID, notification);
        } else {
            Log.v(LOG_TAG, "server is stopped!");
        }
        // false means no work continues after returning, so this run of the job is finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.v(LOG_TAG, "onStopJob!");
        // false asks the system not to reschedule this run when it is stopped early.
        return false;
    }
    private Notification getNotification (){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // Builds the same content and tap action as BackgroundService.getNotification.
        return new NotificationCompat.Builder(this, BackgroundService.CHANNEL_ID)
                .setContentTitle(getString(R.string.notification_text))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .build();
    }
}
