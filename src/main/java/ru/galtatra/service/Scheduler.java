package ru.galtatra.service;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import ru.galtatra.util.logging.Log;

/**
 * Планировщик регулярной работы сервиса: очистка журналов старше LOG_CLEARTIME дней в LOG_PATH
 */
public class Scheduler {

    private static final long PERIOD = TimeUnit.HOURS.toMillis(1);

    private static final long CHECK = TimeUnit.SECONDS.toMillis(1);

    private final Timer timer = new Timer("scheduler", true);

    private Scheduler() {
    }

    public static Scheduler startScheduler() {
        Scheduler scheduler = new Scheduler();
        scheduler.timer.scheduleAtFixedRate(new TimerTask() {
            private long next = 0;

            @Override
            public void run() {
                // The log gets LOG_PATH and LOG_CLEARTIME of the loaded settings before the server
                // starts, so each clearing waits for a running server.
                if (ServiceHttpNanoServer.getInstance().isCancelled() || System.currentTimeMillis() < next) {
                    return;
                }
                next = System.currentTimeMillis() + PERIOD;
                int deleted = Log.getInstance().clearLogs();
                if (deleted > 0) {
                    Log.getInstance().i("Scheduler: old log files deleted " + deleted);
                }
            }
        }, 0, CHECK);
        return scheduler;
    }

    public void cancel() {
        timer.cancel();
    }
}
