package ru.galtatra.service;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.galtatra.util.logging.Log;

/**
 * Планировщик регулярной работы сервиса: очистка журналов старше LOG_CLEARTIME дней
 */
public class Scheduler {

    private static final long PERIOD = TimeUnit.HOURS.toMillis(1);

    private final Timer timer = new Timer("scheduler", true);

    private Scheduler() {
    }

    public static Scheduler startScheduler() {
        Scheduler scheduler = new Scheduler();
        scheduler.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int deleted = Log.getInstance().clearLogs();
                if (deleted > 0) {
                    Log.getInstance().i("Scheduler: old log files deleted " + deleted);
                }
            }
        }, 0, PERIOD);
        return scheduler;
    }

    public void cancel() {
        timer.cancel();
    }
}
