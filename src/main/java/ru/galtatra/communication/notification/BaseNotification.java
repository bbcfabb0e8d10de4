package ru.galtatra.communication.notification;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Подписка с проверкой: пока выполняется condition(), раз в PERIOD миллисекунд вызывается
 * check(); проверки идут до отписки или до первой неудачной check()
 */
public abstract class BaseNotification implements ISubscriber {

    protected static final long PERIOD = 1000;

    private final AtomicReference<Thread> watcher = new AtomicReference<>();

    /**
     * @return false, если проверка не прошла и получатель уведомлен
     */
    public abstract boolean check();

    public abstract boolean condition();

    /**
     * @return true, если объект принят для проверок
     */
    public abstract boolean setObject(Object object);

    @Override
    public synchronized void subscribe(Object object) {
        unsubscribe();
        if (!setObject(object)) {
            return;
        }
        Thread thread = new Thread(getClass().getSimpleName()) {
            @Override
            public void run() {
                while (watcher.get() == this && condition()) {
                    try {
                        Thread.sleep(PERIOD);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (watcher.get() != this || !condition() || !check()) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        watcher.set(thread);
        thread.start();
    }

    @Override
    public void unsubscribe() {
        watcher.set(null);
    }
}
