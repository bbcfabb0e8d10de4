/*
 * Starts BackgroundService as a foreground service on boot and on the restart action that the
 * service broadcasts from onDestroy. A static flag set by the stop action suppresses restarts, and
 * the start action clears it. A send-log action prepares the log archive through
 * AndroidUtils.LogToEmail. The resulting zip is then emailed to each space-separated address in
 * the "to" extra, using MainActivity's email executor.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import ru.galtatra.connector.dcserviceandroid.email.EmailSender;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.AndroidUtils;
import ru.galtatra.util.Utils;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = BootCompletedIntentReceiver.class.getSimpleName();


    private static NotificationManager notificationManager;
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification_id";


    @Override
    public void onReceive(Context context, Intent intent) {
        // Registers this context before any helper that reads AndroidContextProvider runs.
        AndroidContextProvider.getInstance().setContext(context);

        String action = intent.getAction();

        Log.d(LOG_TAG, "BootCompletedIntentReceiver received Intent with action: " + action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(LOG_TAG, "Intent BOOT_COMPLETED received!");
            ContextCompat.startForegroundService(context,
                    new Intent(context, BackgroundService.class));
        } else if ("ru.galtatra.RestartConnectorService".equals(action)){
            Log.d(LOG_TAG, "Intent RestartConnectorService received!");
            // Only the restart action is gated by the flag; boot completion always starts the
            // service.
            if (!isStop){
                ContextCompat.startForegroundService(context,
                        new Intent(context, BackgroundService.class));
            }
        } else if ("ru.galtatra.RestartConnectorService.Stop".equals(action)) {
            isStop = true;
        } else if ("ru.galtatra.RestartConnectorService.Start".equals(action)){
            isStop = false;
        } else if ("ru.galtatra.RestartConnectorService.SendLog".equals(action)){
            String name = intent.getStringExtra("to");
            // requireNonNull throws when the "to" extra is missing; for example, "a@x b@y" splits
            // into two receivers.
            String[] receivers = Objects.requireNonNull(name).split(" ");
            try {
                // Receives the whole unsplit string as a one-element list. On IOException the
                // method returns before any email is sent.
                AndroidUtils.LogToEmail(List.of(name));
            } catch (IOException e){
                Log.e(LOG_TAG, "BootCompletedIntentReceiver onReceive SendLog AndroidUtils");
                return;
            }
            File file = new File(Utils.getCurrentFolder() + "/dc.log.zip").getAbsoluteFile();

            EmailSender emailSender = new EmailSender();
            // Sending runs on the executor rather than the broadcast thread. A failure for one
            // address is logged, and the loop continues with the next address.
            MainActivity.EMAIL_EXECUTOR.execute(() -> {
                for (String re: receivers){
                    try {
                        emailSender.sendEmailWithAttachment(
                                context,
                                re,
                                file,
                                "Log DC",
                                "LogDC");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "BootCompletedIntentReceiver error send email to " + re);
                    }
                }
            });

        }
    }
    /**
     * Static and in-memory only, so it resets to false whenever a new process starts, and restarts
     * are allowed again.
     */
    private static boolean isStop = false;
}
