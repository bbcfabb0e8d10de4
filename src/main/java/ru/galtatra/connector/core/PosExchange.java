/*
 * Runs one exchange between a POS and a payment device as a Callable, returning the packet for the
 * POS. call() picks one path. It resends the stored packet when the session is marked WAIT in
 * Sessions, or waits for a command packet when no request packet was given. It answers a cashier
 * request locally, or answers an operation 26 query from terminalfunctionality.xml. Otherwise it
 * sends the request through the SADecoder and runs exchange() until a response arrives. Callers
 * configure the object, call start() to open the decoder, then call(), then stop(). cancel() and
 * notification() abort the loop from other threads through the decoder and the atomic flags.
 */
package ru.galtatra.connector.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.JAXBException;

import ru.galtatra.common.models.TerminalFunctionality;
import ru.galtatra.communication.CommunicationException;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.notification.INotification;
import ru.galtatra.communication.notification.ISubscriber;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.SADecoder;
import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.protocol.sa.enums.SAOperation;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.XMLCommon;

/**
 * Обеспечивает обмен с POS.
 */
public class PosExchange implements Callable<SAParam>, INotification {

	private static Log logger = Log.getInstance();

	private static Sessions sessions = Sessions.getInstance();

	/**
	 * Used both synchronously in call() and on processGuiThread inside exchange(), so it must be
	 * set before any cashier request packet can arrive; stop() only touches it inside a try block.
	 */
	private CashierRequest cashierRequest;
	private int confirmTimeout; // таймаут ожидания подтверждения пакета Х
	private InputStream inputStream;
	/**
	 * Thread running the current cashier request during exchange(); exchange() stops and joins it
	 * before starting the next, and stop() waits up to 5 seconds for it.
	 */
	Thread processGuiThread;
	private ISubscriber subscriber;
	/**
	 * Set by setParameters only when positive; a positive value is appended to the settlement info
	 * built in addDCInfo.
	 */
	private long timeout;

	/**
	 * Set by check() when no request packet was supplied and cleared again by setSAData.
	 */
	private boolean waitCommand = false; // ожидание приема пакета Х или пакета-команды от POS

	/**
	 * cancel() does nothing while this is false; stop() resets it to true.
	 */
	private AtomicBoolean cancelable = new AtomicBoolean(true); // возможность отмены обмена с устройством

	/**
	 * Set by cancel() and notification(); reported by isCancelled().
	 */
	private AtomicBoolean cancel = new AtomicBoolean(false);
	/**
	 * Becomes true once the device accepted the request or sent a packet; stop() sends EOT only
	 * when it is true.
	 */
	private AtomicBoolean exchange = new AtomicBoolean(false);
	/**
	 * Makes the teardown in stop() run at most once.
	 */
	private AtomicBoolean isStop = new AtomicBoolean(false);

	/**
	 * Outcome of the last call(), or the error type derived by start() when the decoder cannot be
	 * opened; stop() tears down whenever it is not OK.
	 */
	private DecodeStates error = DecodeStates.OK; // состояние устройства - ошибка/исправно

	/**
	 * Sessions ignores empty IDs, so with the empty default Sessions.isWait is false and call()
	 * performs a normal exchange.
	 */
	private String sessionID = ""; // контрольный номер операции
	/**
	 * Captured in the constructing thread; call() later renames its executing thread to this name
	 * plus that thread's id.
	 */
	private String threadName = Thread.currentThread().getName();
	private Status workStatus; // текущий статус обмена

	/**
	 * Request packet from the POS; null means call() waits for a command instead, and addDCInfo
	 * rewrites its model field in place before sending.
	 */
	private SAParam saParameters;

	private SADecoder saDecoder;

	public PosExchange() {
		super();

		logger.d(getClass().getSimpleName()+" method: create PosExchange threadName = "+threadName);

		this.workStatus = Status.INIT;
	}

	/**
	 * Leaves the request packet null, so check() later switches call() to waiting for a command
	 * packet.
	 */
	public PosExchange(SADecoder saDecoder) {
		this();
		setSADecoder(saDecoder);
	}

	/**
	 * Конструктор
	 *
	 * @param saParam пакет сообщения от POS
	 * @param sadec       протокол, используемый для обмена с POS
	 */
	public PosExchange(SAParam saParam, SADecoder sadec) {
		this();

		// The message names every null argument, e.g. both null gives "SAParam is null. SADecoder
		// is null. ".
		if (saParam == null || sadec == null) {
			String messages =
					(saParam == null ? SAParam.class.getSimpleName() + " is null. " : "")
					+ (sadec == null ? SADecoder.class.getSimpleName() + " is null. " : "");
			throw new NullPointerException(messages);
		}

		if (saParam.isEmpty()) {
			String message = SAParam.class.getSimpleName() + " is Empty. ";
			throw new NullPointerException(message);
		}

		this.saParameters = saParam;
		this.saDecoder = sadec;
	}


	/**
	 * Проверка необходимых входных данных
	 */
	private void check() {
		if (saDecoder == null) {
			throw new NullPointerException(SADecoder.class.getSimpleName() + " is null. ");
		}
		// No request packet means the device is expected to send first, so call() only listens.
		if (saParameters == null) {
			waitCommand = true;
		}
	}

	/**
	 * Выполняет обмен с устройством и возвращает пакет для POS
	 */
	@Override
	public SAParam call() {
		// Must run first: it throws without a decoder and decides the waitCommand path.
		check();

		// переименовываем поток
		Thread.currentThread().setName(threadName + "-" + Thread.currentThread().getId());

		logger.d(getClass().getSimpleName()+" method: call");
		// Starts as ERROR so any path that never assigns it reports failure; it shadows the field,
		// which changes only through setError below.
		DecodeStates error = DecodeStates.ERROR;
		SAParam sap = new SAParam();
		try {
			// WAIT is set by confirm(); the stored packet is resent and the session marked END,
			// and sap stays empty, so the POS receives an empty packet.
			if (Sessions.isWait(getSessionID())) { //если сессия действительно ждет подтверждения
				logger.v("WAIT CONFIRMATION send SA");
				error = saDecoder.sendSA(saParameters);
				logger.i("sessions.setEnd");
				Sessions.setEnd(getSessionID());
			} else {
				setStatus(Status.WORK);
				if (waitCommand) {
					logger.d("wait command from terminal");
					error = exchange(DecodeStates.OK, sap); // ожидаем приема пакета-команды от
					// POS
				} else {
					// A cashier request is answered by cashierRequest without the device; an
					// IllegalArgumentException is only logged, and whatever saFromKPP holds is
					// still returned with OK.
					if (saDecoder.isCashierRequest(saParameters)) {
						SAParam saFromKPP = new SAParam();
						try {
							cashierRequest.start(saParameters, saFromKPP);
						} catch (IllegalArgumentException e1) {
							logger.e("Error GUI data", e1);
						}
						setError(DecodeStates.OK);
						return saFromKPP;
					}
					// The functionality lookup runs only when the decoder parameters have the flag
					// set, the operation id is "26" and the processing flag is "2".
					File filePath = null;
					// ищем файл с описанием функционального набора терминала
					if (saDecoder.getParameters().isFlagFunc()
							&& Objects.equals(saParameters.getString(SAParam.ID.SAF_OPER_ID), "26")
							&& Objects.equals(saParameters.getString(SAParam.ID.SAF_PROCESSING_FLAG), "2")
					) {
						filePath = Paths.get(Utils.getInstallFolder(), "terminalfunctionality.xml").toFile();
						try (
								InputStream inputStream = new FileInputStream(filePath)
						) {
							TerminalFunctionality terminalFunctionality = XMLCommon.deserializeXml(inputStream, TerminalFunctionality.class);
							// A missing or empty list is turned into an IOException, so the catch
							// below logs it and the request continues to the device.
							if (terminalFunctionality != null && terminalFunctionality.getFunctionalities() != null && terminalFunctionality.getFunctionalities().size() > 0) {
								// The whole request is copied, so the return below carries every
								// request field plus the extended model field.
								saParameters.copy(sap);
								// For functionalities A and B with model M1 the field becomes
								// "M1^FAN:A;B;"; without a model it is just "FAN:A;B;".
								String fan = "FAN:" + String.join(";", terminalFunctionality.getFunctionalities()) + ";";
								String modelno = saParameters.getString(SAParam.ID.SAF_MODELNO);
								modelno = (modelno != null ? modelno + "^" : "") + fan;
								sap.putString(SAParam.ID.SAF_MODELNO, modelno);
								setError(DecodeStates.OK);
								return sap;
							} else {
								throw new IOException("File is empty");
							}
						} catch (JAXBException | IOException e) {
							logger.e(" File: " + filePath.getName() + ". Error: " + e.getMessage());
						}
					}

					// Must precede sendSA because it rewrites the model field of the packet being
					// sent.
					addDCInfo(saParameters); // добавляем к пакету данные DC
					error = saDecoder.sendSA(saParameters); // отправляем пакет на устройство
					// Only an accepted send starts the loop; the exchange flag and ACTIVE status
					// set here tell stop() to send EOT.
					if (error == DecodeStates.OK) { // если отправка прошла успешно, начинаем обмен
						setExchange(true);
						setStatus(Status.ACTIVE);
						saDecoder.setWaitCustomCommand(false);
						error = exchange(error, sap);
					} else {
						logger.e("error send packet");
					}
				}
			}
		} catch (Exception e) {
			// Any exception becomes ERROR, and sap is returned without the response data.
			error = DecodeStates.ERROR;
			logger.e("PosExchange call error ", e);
		}
		setError(error);

		return sap;
	}

	/**
	 * Добавляет к сообщению информацию по протоколу обмена с устройством и его версию
	 */
	private boolean addDCInfo(SAParam saParam) {
		boolean isAdded = false;
		try {
			SAOperation saOperation = SAOperation.valueOf(Integer.parseInt(saParam.getString(SAParam.ID.SAF_OPER_ID)));
			switch (saOperation) {
				case SAO_CASH:
				case SAO_COMPLETE:
				case SAO_MAIL_ORDER:
				case SAO_PAYMENT:
				case SAO_REFUND:
				case SAO_RETURN:
				case SAO_SALE:
				case SAO_SERVICES:
				case SAO_SETTLEMENT:
					isAdded = true;
					break;

				// Customized operations get the info only for mode "20" or "21"; every other
				// operation is left untouched.
				case SAO_CUSTOMIZED: // настраиваемый режим
					String customOper = saParam.getString(SAParam.ID.SAF_CMD_MODE2);
					if (customOper != null && (customOper.equals("20") || customOper.equals("21"))) {
						isAdded = true;
					}
					break;

				default:
					break;
			}

			if (isAdded) {
				String model = saParam.getString(SAParam.ID.SAF_MODELNO); // прошивка/версия терминала

				// формируем информацию о версии протокола и версии дочернего процесса Х
				String info = "CON:SW:DCS;" + ServiceMain.Version + ";SA:;" + SADecoder.SAVersion + ";";
				if (saOperation == SAOperation.SAO_SETTLEMENT) {
                    if (timeout > 0) // если таймаут запроса задан в настройках устройства или параметрам операции
                        info = "CON:SW:DCS;" + ServiceMain.Version + ";SA:;" + SADecoder.SAVersion + ";" + timeout + ";";

					// добавляем информацию для системы мониторинга
					if (Utils.getOSType() == Utils.OSType.WINDOWS) {
						String driverNameCOM = ServiceMain.getCOMPortDriverInfo(saDecoder.getDeviceName());
						info =  dcDataAddInfoMonitoring(info, saParam);

						if(!Utils.isNullOrEmpty(driverNameCOM)) {
							info += "USB:" + driverNameCOM;
						}
						info += "JVM:" + System.getProperty("java.version") + ";";
					}
				}

				// An existing model value is kept in front, e.g. "M1^CON:SW:DCS;...".
				if (model != null && !model.isEmpty())
					info = model + "^" + info; // дполнительно добавляем к информации информация о
				// терминале

				saParam.putString(SAParam.ID.SAF_MODELNO, info);
			}
		} catch (NumberFormatException e) {
			logger.e("PosExchange addDCInfo ", e);
		}

		return isAdded;
	}

	/**
	 * Этот метод запускает основной цикл обмена с устройством. Цикл прерывается, когда
	 * {@link #saDecoder} возвращает не {@link DecodeStates#OK} или получен ответный пакет
	 */
	private DecodeStates exchange(DecodeStates status, SAParam settlementSAP) {
		SAParam saParams = new SAParam();
		CustomCommand cmd = new CustomCommand(this);
		saDecoder.setCustomCommand(cmd);

		// начинаем цикл обмена с устройством
		while (!saDecoder.isCancelled() && status == DecodeStates.OK) {
			try {
				// saParams is reused, so each receive overwrites the previous packet.
				status = saDecoder.receiveSA(saParams);
				logger.d("SADecoder receiveSA returns " + status+" "+saDecoder.name);
				if (status == DecodeStates.OK) {
					if (logger.isLoggable(Log.LogLevel.DEBUG))
						logger.d("Receive" + saParams.toString());

					setExchange(true);
					setStatus(Status.ACTIVE);

					// если послана команда, обрабатываем ее
					if (saDecoder.isCommand(saParams)) {
						// A wait packet is acknowledged and the loop keeps receiving.
						if (saDecoder.isWaitPacket(saParams)) { // просто ожидание пакета
                            logger.d("Wait packet");
							saDecoder.sendACK();
							continue;
						} else if (saDecoder.isCustomCommand(saParams)) { // исполнение пользовательской
							// команды
							if (saDecoder.isCustomCommandExecute(saParams)) {
								// The execution status decides whether the loop goes on. A custom
								// command that is not an execute request, like any unrecognised
								// command, falls through to the break and is taken as the
								// response.
								status = saDecoder.executeCustomCommand(saParams);
								logger.d("execute CustomCommand");
								continue;
							}
						} else if (saDecoder.isCashierRequest(saParams)) { // обработка запроса к
							// кассиру
							saDecoder.sendACK();
							SAParam saFromKPP = new SAParam();
							SAParam saToKPP = new SAParam();
							saParams.copy(saToKPP);
							try {
								// A previous cashier thread is told to stop and joined first, so
								// at most one runs at a time.
								if (processGuiThread != null) {
									cashierRequest.setCondition(false);
									if (processGuiThread != null) {
										processGuiThread.join();
										processGuiThread = null;
									}
								}
								processGuiThread = new Thread() {
									public void run() {
										Thread.currentThread().setName("cashier-" + Thread.currentThread().getId());
										cashierRequest.start(saToKPP, saFromKPP);

										if (saDecoder != null) saDecoder.sendSA(saFromKPP, false);
									}
								};
								processGuiThread.start();
							} catch (IllegalArgumentException e1) {
								logger.e("Error GUI data", e1);
							}
							continue;
						} //end isCashierRequest
					} //end isCommand
					break; // получен ответный пакет
				}
			} catch (Exception e) {
				status = DecodeStates.ERROR;
				logger.e(this.getClass().getName(), e);
			}
		} //end while

		logger.d("saDecoder.isCancelled() = " + saDecoder.isCancelled());
		// A cancellation that leaves the status OK is reported as CANCEL, and settlementSAP is not
		// filled.
		if (saDecoder.isCancelled() && status == DecodeStates.OK) {
			status = DecodeStates.CANCEL;
		} else {
			if (status == DecodeStates.OK) {
				saParams.copy(settlementSAP); // если обмен прошел удачно, получаем пакет для POS с
				// данными
				logger.d("response");
			}
		}
		// Detaches the command from the decoder on every exit of the loop, including errors.
		saDecoder.setCustomCommand(null);
		cmd.release();
		return status;
	}

	public DecodeStates getError() {
		synchronized (error) {
			return error;
		}
	}

	public boolean isCancelable() {
		return cancelable.get();
	}

	private boolean isExchange() {
		return exchange.get();
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable.set(cancelable);
	}

	public void setError(DecodeStates error) {
		synchronized (error) {
			this.error = error;
		}
	}

	private void setExchange(boolean ex) {
		exchange.set(ex);
	}

	/**
	 * @param saParam пакет
	 * @see SAParam
	 */
	public void setSAData(SAParam saParam) {

		if (saParam != null) {
			if (saParam.isEmpty()) {
				String message = SAParam.class.getSimpleName() + " is Empty. ";
				throw new NullPointerException(message);
			}
			saParameters = saParam;
			waitCommand = false;
		}
	}

	/**
	 * Запускает обмен с устройством, осуществляет инициализацию и открытие {@link SADecoder}
	 *
	 * @throws Exception ошибка при инициализации {@link SADecoder}
	 */
	public void start() throws Exception {
		// When a confirmation timeout is set and the session is waiting, call() only resends the
		// stored packet, so the decoder is not reinitialised. If init or open fails, the error
		// field gets the derived network error type before CommunicationException is thrown.
		if (getConfirmTimeout() <= 0 || !Sessions.isWait(getSessionID())) { //Если не ждем подтверждения или не указан таймаут для подтверждения
			if (saDecoder.init() && saDecoder.open()) {
				return;
			}
			String messages = saDecoder.getDeviceErrorDescription();
			IDevice.ErrorNetwork deviceError = saDecoder.getDeviceError();
			this.error = CommunicationException.getTypeError(deviceError, messages);
			throw new CommunicationException(messages);
		}
	}

	/**
	 * Завершает обмен с устройством.
	 *
	 * @param isTransaction выполнена транзакция или нет
	 * @see Status
	 */
	public void stop(boolean isTransaction, boolean isCancel) {
		// Teardown happens only once and only if a transaction was done, the status is still INIT,
		// or the error is not OK; otherwise the call does nothing.
		logger.v("PosExchange stop (ok=" + isTransaction + " ack=" + isCancel + ");");
		if (!isStop.get()) {
			if (isTransaction || Status.INIT == getStatus() || error != DecodeStates.OK) {
				// если устройство в состоянии обработки пакета, посылаем ему запрос обрыва связи
				try {
					if (isExchange())
						saDecoder.sendEOT(isCancel);
				} catch (Exception e1) {
					logger.e("PosExchange stop Error sending EOT: ", e1);
				}

				// закрываем открытые ресурсы
				try {
					cashierRequest.setCondition(false);
				} catch (Exception e) {
					logger.e("PosExchange stop Error setting cashier request condition to false: ", e);
				}
				if (processGuiThread != null) {
					try {
						// Waits at most 5000 ms so a cashier dialog that never finishes cannot
						// block the stop.
						processGuiThread.join(5000);
					} catch (InterruptedException e) {
						logger.e("PosExchange stop Interrupted while waiting for GUI thread to finish", e);
					}
				}
				try {
					saDecoder.close();
				} catch (Exception e) {
					logger.e("PosExchange stop Error closing saDecoder: ", e);
				}

				// Marked stopped only after closing, so later calls skip the whole teardown.
				isStop.set(true);
				setStatus(Status.END);

				// завершаем все подписки
				setCancelable(true);
				try {
					// A missing subscriber throws here and is only logged.
					subscriber.unsubscribe();
				} catch (Exception e) {
					logger.e("PosExchange stop Error during unsubscription: ", e);
				}
			}
		}
	}

	public boolean isStop() {
		return isStop.get();
	}

	public void setSADecoder(SADecoder saDecoder) {
		if (saDecoder == null) {
			throw new NullPointerException(SADecoder.class.getSimpleName() + " is null. ");
		}
		this.saDecoder = saDecoder;
	}

	/**
	 * Возвращает текущий статус обмена
	 *
	 * @return статус {@link Status}
	 */
	public Status getStatus() {
		synchronized (workStatus) {
			return workStatus;
		}
	}

	private void setStatus(Status workStatus) {
		synchronized (this.workStatus) {
			this.workStatus = workStatus;
		}
	}

	/**
	 * Возможные состояния обмена
	 */
	public enum Status {
		/**
		 * Стадия инициализации
		 */
		INIT,
		/**
		 * Рабочее состояние
		 */
		WORK,
		/**
		 * Обработка сообщения на устройстве
		 */
		ACTIVE,
		/**
		 * Обработка завершена
		 */
		END
	}

	public void cancel() {
		// Ignored while cancelation is disabled; otherwise the decoder is cancelled, which ends
		// the exchange() loop with CANCEL.
		if (isCancelable()) {
			saDecoder.cancel();
			logger.d(saDecoder.getClass().getSimpleName()+" canceled "+saDecoder.name);
			cancel.set(true);
		}
	}

	@Override
	public void notification() {
		logger.d(getClass().getSimpleName()+" notification ");
		// Unlike cancel(), a notification cancels regardless of the cancelable flag.
		saDecoder.cancel();
		logger.d(saDecoder.getClass().getSimpleName()+" canceled "+saDecoder.name);
		cancel.set(true);
	}

	public void confirm() {
		// Marks the session WAIT, so the next call() with this session ID resends its packet, and
		// start() with a positive confirmation timeout skips reopening; an empty ID leaves
		// Sessions unchanged.
		Sessions.setWait(sessionID);
		if (saDecoder != null) {
			saDecoder.sendACK();
		}
	}

	/**
	 * задает номер сессии {@link #sessionID}, только если переданный номер не пустой.
	 */
	public void setSessionID(String sessionID) {
		if (!Utils.isNullOrEmpty(sessionID))
			this.sessionID = sessionID;
	}

	/**
	 * Session ID and confirmation timeout are taken only when send control is enabled and no
	 * session ID is set yet; the request timeout only when positive.
	 */
	public void setParameters(DeviceParameters parameters) {
		if (parameters.isControlSendData() && Utils.isNullOrEmpty(getSessionID())) {
			setSessionID(parameters.getSessionID());
			setConfirmTimeout(parameters.getControlSendDataTimeout());
		}
		if (parameters.getTimeout() > 0)
			setTimeout(parameters.getTimeout());
	}

	public boolean isCancelled() {
		return cancel.get();
	}

	public void setNotification(ISubscriber subscriber) {
		// Unsubscribes the previous subscriber before registering this object with the new one; a
		// null argument throws at subscribe.
		if (this.subscriber != null) {
			this.subscriber.unsubscribe();
		}
		this.subscriber = subscriber;
		subscriber.subscribe(this);
	}

	/**
	 * Appends "LOG:<type>;" and the connection info for the current parameters. If
	 * ServiceMain.readConfig succeeds for the packet's terminal ID, the same parameters object is
	 * described a second time.
	 */
	private String dcDataAddInfoMonitoring(String info, SAParam saParam) {
		StringBuilder sb = new StringBuilder(info);
		String termId = saParam.getString(SAParam.ID.SAF_TERMINAL_ID);
		ServiceParameters serviceParameters = ServiceMain.getParameters();

		sb.append("LOG:").append(serviceParameters.getLogType()).append(";");
		addConfigInfo(sb, serviceParameters);
		if (ServiceMain.readConfig(serviceParameters, termId)) {
			addConfigInfo(sb, serviceParameters);
		} else {
			logger.d("PosExchange dcDataAddInfo конфиг для терминала " + termId + " не найден.");
		}
		return sb.toString();
	}

	private static void addConfigInfo(StringBuilder sb, ServiceParameters serviceParameters) {
		// Appends "TW:ON;" when a GUI address is set, then e.g. "CT:COM;COM:<port>;SP:<baud>;" or
		// "CT:IP;IP:<address>;"; any other connection type adds nothing more.
		sb.append(serviceParameters.getIpAddressGUI() != null ? "TW:ON;" : "TW:OFF;");
		if (serviceParameters.getConnection() == DeviceParameters.Connection.COM) {
			sb.append("CT:COM;COM:").append(serviceParameters.getComPort()).append(";");
			sb.append("SP:").append(serviceParameters.getBaudrate()).append(";");
		} else if (serviceParameters.getConnection() == DeviceParameters.Connection.IP) {
			sb.append("CT:IP;IP:").append(serviceParameters.getIpAddress()).append(";");
		}
	}

	public int getConfirmTimeout() {
		return confirmTimeout;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setCashierRequest(CashierRequest cashierRequest) {
		this.cashierRequest = cashierRequest;
	}

	public void setConfirmTimeout(int confirmTimeout) {
		this.confirmTimeout = confirmTimeout;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
