/*
 * Runs MainActivity, BootCompletedIntentReceiver and ExerciseJobService under Robolectric against
 * a PosTerminal reached over TCP, whose address setUp writes into the saved config before any test
 * builds an activity. setUp also clears the static MainActivity.serviceRunning flag, and tearDown
 * stops the shared ServiceHttpNanoServer and closes the terminal, so each test starts from a
 * stopped app. A click or intent only requests the service, so tests follow it with
 * AndroidTestSupport.startRequestedService and then idle the main looper before checking buttons,
 * notifications, scheduled jobs or a payment answer.
 */
package ru.galtatra.connector.dcserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import stubs.PosTerminal;

/** The app started as Android starts it, with the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PosTerminal terminal;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The flag is static and outlives a test in the same JVM, so a service left marked as
        // running would change what the buttons and receiver do in the next test.
        MainActivity.serviceRunning.set(false); // a new app process
        terminal = PosTerminal.tcp(0);
        // The port comes from the terminal's getPort, so the config follows whatever port that
        // terminal reports instead of a fixed number.
        AndroidTestSupport.saveConfig("CONNECTION_TYPE", "IP", "IPADDRESS", "127.0.0.1:" + terminal.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when an assertion failed mid-test, so a server left running cannot make the
        // next test's start fail.
        ServiceHttpNanoServer.stop();
        terminal.close();
    }


    @Test
    public void startButtonRunsTheServiceThatAnswersPaymentsAndStopButtonEndsIt() throws Exception {
        // setup() takes the activity through create, start and resume, so the buttons exist with
        // their initial enabled state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Button start = activity.findViewById(R.id.startServiceButton);
        Button stop = activity.findViewById(R.id.stopServiceButton);
        assertTrue(start.isEnabled() && !stop.isEnabled());

        start.performClick();
        // The returned controller is kept to read the foreground notification and to destroy the
        // service once stop has been requested.
        ServiceController<BackgroundService> service = AndroidTestSupport.startRequestedService();
        // Lets work queued on the main looper by the start run before the button states are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(start.isEnabled());
        assertTrue(stop.isEnabled());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        // The payment goes through the running HTTP server to the terminal, and the reply is XML
        // built from field elements.
        String answer = AndroidTestSupport.pay("1200");
        // The whole answer is the failure message, so a wrong reply is printed in full.
        assertTrue(answer, answer.contains("<field id=\"39\">0</field>") && answer.contains("<field id=\"27\">A1</field>"));

        stop.performClick();
        // Stop only records a stop request in Robolectric, so the test destroys the service itself
        // to finish its lifecycle before checking the server.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ServiceHttpNanoServer.getInstance().isStopped());
        assertTrue(start.isEnabled() && !stop.isEnabled());
    }

    @Test
    public void sendIntentStartsAndStopsTheService() {
        new BootCompletedIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServiceController<BackgroundService> service = AndroidTestSupport.startRequestedService();
        // The external stop command is an ACTION_SEND whose text is the app's stop string
        // resource.
        Intent stopIntent = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, app.getString(R.string.external_stop_service));
        Robolectric.buildActivity(MainActivity.class, stopIntent).setup();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The first service is destroyed before the start intent, so the start that follows is for
        // a new service.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent startIntent = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, app.getString(R.string.external_start_service));
        Robolectric.buildActivity(MainActivity.class, startIntent).setup();
        // The test relies on this call to find the service that the start intent requested.
        AndroidTestSupport.startRequestedService();
    }

    @Test
    public void bootAndRestartIntentsStartTheServiceUnlessStopped() {
        BootCompletedIntentReceiver receiver = new BootCompletedIntentReceiver();

        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedService removes the start it returns, so each later check sees only starts
        // made after it.
        assertNotNull(shadowOf(app).getNextStartedService());
        receiver.onReceive(app, new Intent("ru.galtatra.RestartConnectorService.Stop"));
        receiver.onReceive(app, new Intent("ru.galtatra.RestartConnectorService"));
        // After the Stop action, the plain restart action records no start; the Start action on
        // the following lines lifts that.
        assertNull(shadowOf(app).getNextStartedService());
        receiver.onReceive(app, new Intent("ru.galtatra.RestartConnectorService.Start"));
        receiver.onReceive(app, new Intent("ru.galtatra.RestartConnectorService"));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keepAliveJobRefreshesTheNotificationWhileTheServerRuns() {
        ExerciseJobService job = Robolectric.setupService(ExerciseJobService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // With no server running, the job posts no notification.
        job.onStartJob(null);
        assertEquals(0, shadowOf(notifications).size());

        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.startServiceButton).performClick();
        AndroidTestSupport.startRequestedService();
        // Clearing the service's own notification first means the one found afterwards must have
        // been posted by the job.
        notifications.cancelAll();
        job.onStartJob(null);
        assertNotNull(shadowOf(notifications).getNotification(BackgroundService.NOTIFICATION_ID));
    }
}
