package ru.galtatra.communication.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

/**
 * Класс взаимодействия через протокол TCP/IP
 */

public class TcpClient implements IDevice {

    /**
     * Поток для чтения
     */
    private InputStream mInputStream = null;
    /**
     * Поток для записи
     */
    private OutputStream mOutputStream = null;
    /**
     * Канал для установки соединения
     */
    private SocketChannel mSocketChannel = null;
    /**
     * IP адрес
     */
    private String terminalIPAddress = null;
    /**
     * IP порт
     */
    private int terminalIPPort = 0;
    /**
     * Тэг поиска
     */
    private final String logName = "TCPIP ";
    /**
     * Logger
     */
    private static Log logger = Log.getInstance();
    /**
     * Код последней ошибки
     */
    ErrorNetwork error = ErrorNetwork.NO_INIT;
    /**
     * Описание ошибки
     */
    private String addErrDescription = "";
    /**
     * Флаг инициализации
     */
    private boolean init = false;
    /**
     * Флаг открытия
     */
    private boolean open = false;
    /**
     * Время ожидания открытия сокета (в шагах по 100 мс)
     */
    private int connectTimeOut = 30;
    /**
     * Время открытия приема данных
     */
    private int receiveTimeOut = 30;
    /**
     * Тип интерфейса
     */
    private final DeviceType mDeviceType = DeviceType.TCPIPTYPE;

    /**
     * Конструктор класса
     */
    public TcpClient() {
        logger.d(logName + "Create TCPIP connection");
    }

    /**
     * Конструктор класса
     *
     * @param terminalIPAddress - IP адрес
     * @param terminalIPPort    - IP порт
     */
    public TcpClient(String terminalIPAddress, int terminalIPPort) {
        // The address and port are only stored here; nothing connects until open() is called.
        this();
        this.terminalIPAddress = terminalIPAddress;
        this.terminalIPPort = terminalIPPort;
    }

    /**
     * Задать или переопределить настраиваемые параметры
     * (не выполнять, если этого не требуется)
     *
     * @param parameters- не нужен
     * @return true - Если инициализация прошла успешно или выполнена ранее
     */
    @Override
    public boolean init(IParameters parameters) {
        // Parameters are ignored. Only the first call sets the flag and resets the error to OK.
        logger.d(logName + "init");
        if (!init) {
            init = true;
            error = ErrorNetwork.OK;
        }
        return init;
    }

    /**
     * Установка соединения
     *
     * @return true - В случае успешного установления соединения или если соединение уже открыто
     */
    @Override
    public boolean open() {
        logger.d(logName + "open");
        error = ErrorNetwork.ERR_OPEN;
        if (!init) {
            error = ErrorNetwork.NO_INIT;
        } else if (open) {
            error = ErrorNetwork.OK;
        } else {
            // Port 0 counts as "not configured", the same as a null address.
            if (terminalIPAddress == null || terminalIPPort == 0) {
                logger.e("IP address is " + terminalIPAddress + " IP port is " + terminalIPPort);
            } else {
                try {
                    // Non-blocking mode makes connect return immediately, so the wait below can be
                    // bounded.
                    mSocketChannel = SocketChannel.open();
                    mSocketChannel.configureBlocking(false);
                    mSocketChannel.connect(new InetSocketAddress(terminalIPAddress, terminalIPPort));
                    logger.d("Connect to " + terminalIPAddress + ":" + terminalIPPort);
                    // Counts 100 ms steps: with 30, the loop sleeps 30 times, about 3 seconds,
                    // before giving up on the 31st check.
                    int timeout = connectTimeOut;
                    while (!mSocketChannel.finishConnect()) {
                        try {
                            // On expiry the channel is closed and nulled, so the setup below is
                            // skipped and the error stays ERR_OPEN.
                            if (--timeout < 0) {
                                try {
                                    mSocketChannel.close();
                                    mSocketChannel = null;
                                    break;
                                } catch (Exception ignored) {
                                }
                            }
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {
                            // An interrupt during the wait also abandons the attempt the same way.
                            try {
                                mSocketChannel.close();
                                mSocketChannel = null;
                                break;
                            } catch (Exception ignored2) {
                            }
                        }
                    }
                    if (mSocketChannel != null) {
                        // Streams from a channel's socket throw IllegalBlockingModeException in
                        // non-blocking mode, so blocking is restored first.
                        mSocketChannel.configureBlocking(true);
                        // Each read waits at most 100 ms and then throws SocketTimeoutException,
                        // which read() reports as TIMEOUT.
                        mSocketChannel.socket().setSoTimeout(100);
                        mInputStream = mSocketChannel.socket().getInputStream();
                        mOutputStream = mSocketChannel.socket().getOutputStream();
                        logger.d("mInputStream " + mInputStream);
                        logger.d("mOutputStream " + mOutputStream);
                        error = ErrorNetwork.OK;
                        open = true;
                    }
                } catch (Throwable throwable) {
                    logger.d("ERROR");
                    try {
                        if (mSocketChannel != null) mSocketChannel.close();
                    } catch (Exception ignored) {
                    }
                    mSocketChannel = null;
                    mInputStream = null;
                    mOutputStream = null;
                }
            }
        }
        if (error != ErrorNetwork.OK) {
            logger.d(logName + "open error");
        }
        return isOpen();
    }

    /**
     * Чтение из порта
     *
     * @param data - Множество в которое положить считанные данные
     * @return Количество считанных байтов
     */
    @Override
    public int read(byte[] data) {
        // Returns 0 on a 100 ms timeout (or for a null or empty buffer), -1 at end of stream or on
        // an IOException, otherwise the byte count.
        int res = 0;
        if (data != null && data.length > 0) {
            try {
                res = mInputStream.read(data);
                error = res > 0 ? ErrorNetwork.OK : ErrorNetwork.ERR_READ;
            } catch (SocketTimeoutException e1) {
                error = ErrorNetwork.TIMEOUT;
                addErrDescription = e1.getMessage();
            } catch (IOException io) {
                error = ErrorNetwork.ERR_READ;
                res = -1;
            }
            if (error == ErrorNetwork.OK && res > 0) {
                logger.d("read", data, res);
            }
        }
        return res;
    }

    /**
     * Запись в порт
     *
     * @param data - Записываемый массив
     * @return Количество байт, которые предполагалось отправить
     */
    @Override
    public int write(byte[] data) {
        // Returns 0 for a null or empty array, -1 on IOException, otherwise the full length.
        int res = 0;
        if (data != null && data.length > 0) {
            try {
                mOutputStream.write(data);
                res = data.length;
                logger.d("written", data);
            } catch (IOException e) {
                error = ErrorNetwork.ERR_WRITE;
                res = -1;
            }
        }
        return res;
    }

    /**
     * Разрыв соединения
     *
     * @return Закрытие произошло успешно или если соединение уже закрыто
     */
    @Override
    public boolean close() {
        // Always clears the open flag and returns true. A repeat call only logs, because the
        // channel is already null.
        logger.d(logName + "close");
        open = false;
        if (mSocketChannel != null) {
            try {
                mSocketChannel.close();
            } catch (IOException e) {
                logger.e(logName + "Socket Disconnect error " + e.getMessage());
            } finally {
                // The streams belong to the channel's socket, so they are dropped together with
                // it.
                mSocketChannel = null;
                mInputStream = null;
                mOutputStream = null;
            }
        }
        return !isOpen();
    }

    /**
     * Получить адрес и порт терминала
     *
     * @return адрес и порт терминала
     */
    @Override
    public String getName() {
        // Gives "null:0" when no address or port was supplied.
        return terminalIPAddress + ":" + terminalIPPort;
    }

    /**
     * Does not probe the socket. It waits one second and reports true, or false if interrupted.
     */
    @Override
    public boolean checkDevice() {
        try {
            Thread.sleep(1000);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Код последней ошибки
     *
     * @return Код последней ошибки
     */
    @Override
    public ErrorNetwork getError() {
        return error;
    }

    /**
     * Текстовое пояснение к последней ошибки
     *
     * @return Текстовое пояснение к последней ошибки
     */
    @Override
    public String getErrorDescription() {
        return addErrDescription;
    }

    /**
     * Была ли попытка инициализации?
     *
     * @return flag
     */
    @Override
    public boolean isInit() {
        return init;
    }

    /**
     * Открыто соединение или нет?
     *
     * @return flag
     */
    @Override
    public boolean isOpen() {
        return open;
    }

    /**
     * Закрыто ли соединение ?
     *
     * @return flag
     */
    @Override
    public boolean isClosed() {
        return !open;
    }
}
