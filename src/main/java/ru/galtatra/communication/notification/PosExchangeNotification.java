/*
 * Watches one PosExchange and stops it once its session has waited too long or has ended. check
 * starts a timer when the session is first seen waiting or ended. It stops the exchange when the
 * session has ended or the confirmation timeout has passed.
 */
package ru.galtatra.communication.notification;

import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.connector.core.Sessions;

/**
 * Следит за обменом сессии с контролем отправки данных: после подтверждения клиентом сессия ждет
 * повторного запроса не дольше таймаута подтверждения, после чего обмен завершается
 */
public class PosExchangeNotification extends BaseNotification {

    private PosExchange exchange;

    /**
     * Zero means the wait has not yet been seen; setObject resets it for each new exchange.
     */
    private long waitStart;

    @Override
    public boolean check() {
        String sessionID = exchange.getSessionID();
        // With no positive confirmation timeout, or a session neither waiting nor ended, the
        // exchange is left alone.
        if (exchange.getConfirmTimeout() <= 0 || !(Sessions.isWait(sessionID) || Sessions.isEnd(sessionID))) {
            return true;
        }
        if (waitStart == 0) {
            waitStart = System.currentTimeMillis();
        }
        boolean end = Sessions.isEnd(sessionID);
        // The timeout is in seconds: with 30, the exchange stops after more than 30000 ms since
        // the wait was first seen. Returning false ends the watcher thread.
        if (end || System.currentTimeMillis() - waitStart > exchange.getConfirmTimeout() * 1000L) {
            Sessions.setEnd(sessionID);
            exchange.stop(true, end);
            return false;
        }
        return true;
    }

    @Override
    public boolean condition() {
        return exchange != null && !exchange.isStop();
    }

    @Override
    public boolean setObject(Object object) {
        if (object instanceof PosExchange) {
            exchange = (PosExchange) object;
            waitStart = 0;
            return true;
        }
        return false;
    }
}
