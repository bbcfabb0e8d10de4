package ru.galtatra.connector.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.galtatra.communication.IDevice;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Не больше одного идущего обмена {@link PosExchange} на канал связи
 */
public class FactoryExchange {

    private static final FactoryExchange instance = new FactoryExchange();

    private static final Log logger = Log.getInstance();

    /** Сколько ожидающий команды обмен освобождает канал для запроса по HTTP, мсек */
    private static final long YIELD_TIMEOUT = 10000;

    /** Сколько запрос ждет завершения чужого обмена (отправки ACK/EOT), мсек */
    private static final long FINISH_TIMEOUT = 2000;

    private final Map<IDevice, PosExchange> exchanges = new ConcurrentHashMap<>();

    /** Сколько запросов по HTTP ждут канал: пока ждут, локальный цикл его не занимает */
    private final Map<IDevice, Integer> claims = new ConcurrentHashMap<>();

    private FactoryExchange() {
    }

    public static FactoryExchange getInstance() {
        return instance;
    }

    /**
     * Обмен для канала связи.
     *
     * @param device      канал связи
     * @param waitCommand обмен ждет команд терминала (локальный цикл устройства)
     * @param yieldable   обмен уступает канал запросу по HTTP
     * @param sessionID   номер сессии запроса
     * @return новый обмен; обмен сессии, ждущей подтверждения; null, пока канал занят
     */
    public PosExchange getExchange(IDevice device, boolean waitCommand, boolean yieldable, String sessionID) {
        if (waitCommand) {
            synchronized (this) {
                PosExchange current = exchanges.get(device);
                return claims.containsKey(device) || (current != null && !current.isStop()) ? null : create(device, yieldable);
            }
        }
        claims.merge(device, 1, Integer::sum);
        try {
            PosExchange current;
            long wait = FINISH_TIMEOUT;
            synchronized (this) {
                current = exchanges.get(device);
                if (current != null && !current.isStop()) {
                    if (!Utils.isNullOrEmpty(sessionID) && sessionID.equals(current.getSessionID())
                            && Sessions.isWait(sessionID)) {
                        return current;
                    }
                    if (current.isCancelable() && current.getStatus() != PosExchange.Status.ACTIVE) {
                        logger.i("Waiting exchange yields " + device.getName());
                        current.cancel();
                        wait = YIELD_TIMEOUT;
                    }
                }
            }
            long end = System.currentTimeMillis() + wait;
            while (current != null && !current.isStop() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            synchronized (this) {
                PosExchange last = exchanges.get(device);
                return last != null && !last.isStop() ? null : create(device, yieldable);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            claims.computeIfPresent(device, (key, count) -> count > 1 ? count - 1 : null);
        }
    }

    private PosExchange create(IDevice device, boolean yieldable) {
        PosExchange exchange = new PosExchange();
        exchange.setCancelable(yieldable);
        exchanges.put(device, exchange);
        return exchange;
    }

    /**
     * @return идущий обмен канала, или null
     */
    public PosExchange PosExchangeByDevice(IDevice device) {
        PosExchange exchange = device == null ? null : exchanges.get(device);
        return exchange == null || exchange.isStop() ? null : exchange;
    }

    /**
     * @return true, если есть обмен в этом состоянии
     */
    public boolean getStateExchange(PosExchange.Status status) {
        for (PosExchange exchange : exchanges.values()) {
            if (!exchange.isStop() && exchange.getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    public void delete(PosExchange exchange) {
        exchanges.values().remove(exchange);
    }
}
