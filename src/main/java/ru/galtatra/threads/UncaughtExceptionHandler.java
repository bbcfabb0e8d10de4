/*
 * Logs an exception that ended a thread, together with that thread's name, through the shared Log
 * instance, and does nothing else.
 */
package ru.galtatra.threads;

import ru.galtatra.util.logging.Log;

/**
 * Пишет в журнал исключения, не перехваченные потоками
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.getInstance().e("Uncaught exception in " + thread.getName(), throwable);
    }
}
