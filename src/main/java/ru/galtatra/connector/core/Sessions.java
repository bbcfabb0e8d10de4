package ru.galtatra.connector.core;

import java.util.Hashtable;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Хранит и обеспечивает доступ к информации о состоянии сессий.
 */
public class Sessions {

	/**
	 * The instance holds no state. The map and all accessors are static.
	 */
	private static final Sessions ourInstance = new Sessions();
	/**
	 * Entries are only added or overwritten, never removed. A session in END still counts as in
	 * use.
	 */
	private static Hashtable<String, State> map = new Hashtable<>();
	private static Log logger = Log.getInstance();

	private Sessions() {
	}

	/**
	 * Возвращает состояние сессии {@link State} с номером sessionID
	 *
	 * @param sessionID номер сессии
	 * @return состояние {@link State}
	 */
	private static synchronized State getState(String sessionID) {
		// A null or empty id is never looked up, so isUsing, isWait and isEnd all return false for
		// it.
		if (!Utils.isNullOrEmpty(sessionID))
			return map.get(sessionID);
		else
			return null;
	}

	/**
	 * Добавляет сессию с номером sessionID и состоянием {@link State}
	 *
	 * @param sessionID номер сессии
	 * @param state     состояние {@link State}
	 */
	private static synchronized void setState(String sessionID, State state) {
		// A null or empty id is ignored without logging, so no state is stored for it.
		if (!Utils.isNullOrEmpty(sessionID)) {
			logger.v("setState " + sessionID + " - " + state);
			map.put(sessionID, state);
		}
	}

	/**
	 * Добавляет сессию с состоянием {@link State#START}
	 *
	 * @param sessionID номер сессии
	 */
	public static void add(String sessionID) {
		setState(sessionID, State.START);
	}

	/**
	 * Изменяет статус сессии на {@link State#WAIT}
	 *
	 * @param sessionID номер сессии
	 */
	public static void setWait(String sessionID) {
		setState(sessionID, State.WAIT);
	}

	/**
	 * Изменяет статус сессии на {@link State#END}
	 *
	 * @param sessionID номер сессии
	 */
	public static void setEnd(String sessionID) {
		setState(sessionID, State.END);
	}

	/**
	 * Проверяет по номеру сессии, используется ли она или нет
	 *
	 * @param sessionID номер сессии
	 * @return true - сессия используется
	 */
	public static boolean isUsing(String sessionID) {
		return getState(sessionID) != null;
	}


	/**
	 * Проверяет по номеру сессии, ждет ли подтверждения (ACK)
	 *
	 * @param sessionID номер сессии
	 * @return true - сессия ожидает подтверждения
	 */
	public static boolean isWait(String sessionID) {
		return State.WAIT.equals(getState(sessionID));
	}


	/**
	 * Проверяет, завершилась сессия или нет
	 *
	 * @param sessionID номер сессии
	 * @return true - сессия завершена
	 */
	public static boolean isEnd(String sessionID) {
		return State.END.equals(getState(sessionID));
	}


	public static Sessions getInstance() {
		return ourInstance;
	}

	/**
	 * Возможные состояния сессии
	 */
	public enum State {
		/** Старт */
		START,
		/** Ожидание подтверждения (ACK) */
		WAIT,
		/** Завершение сессии */
		END,
	}
}
