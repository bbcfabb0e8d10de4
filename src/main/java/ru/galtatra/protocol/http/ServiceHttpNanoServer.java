/*
 * Runs a singleton HTTP service on NanoHTTPD and passes each incoming request, and separately a
 * locally connected device, to ExchangeThreadNano exchanges. start() sets the shared static
 * parameters, creates the cached thread pool and, if enabled, loads saved confirmation records. It
 * then binds the HTTP server and launches a device-polling loop on that pool. The HTTP handler and
 * the device loop share the static CashierRequest, executor and confirmation list. stop() cancels
 * the loop, frees opened communications, waits for the pool to end, saves confirmations and drops
 * the server, so the next start builds a new pool and server.
 */
package ru.galtatra.protocol.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;

import ru.galtatra.communication.FactoryCommunication;
import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.pc.Serial;
import ru.galtatra.connector.core.CashierRequest;
import ru.galtatra.connector.core.ConfirmOperationData;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.protocol.sa.enums.DecodeStates;
import ru.galtatra.service.ServiceMain;
import ru.galtatra.threads.UncaughtExceptionHandler;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Основной класс службы обеспечения обмена протоколом по http.
 */
public class ServiceHttpNanoServer {

    private static final String LOG_TAG = ServiceHttpNanoServer.class.getSimpleName();

    private static final int DELAY_DEVICE_CANCEL = 1000;// 1 сек.

    /**
     * Pause in milliseconds before reopening the device after an exchange ends in any state other
     * than CANCEL or DEVICE_BUSY, including when the exchange threw and no state was set.
     */
    private static final int DELAY_DEVICE_EXCHANGE = 1000;// 1 сек.

    /**
     * Pause in milliseconds when no usable device was obtained or the exchange reported
     * DEVICE_BUSY.
     */
    private static final int DELAY_DEVICE_NULL = 10000;// 10 сек.

    private static final int DELAY_SHUTDOWN = 5;// 5 сек.

    /**
     * Link to the cashier GUI, shared by every exchange; recreated on each start, and left as it
     * was if the constructor throws IllegalArgumentException.
     */
    private static CashierRequest cashierRequest;

    private static Thread deviceThread;

    private static ServiceHttpNanoServer instance;

    /**
     * Volatile because start() replaces it while the device loop and HTTP request threads read it.
     */
    private static volatile ServiceParameters parameters;

    /**
     * Confirmation records shared by all exchanges; loaded by start() and saved by stop() only
     * when isConfirm() is true.
     */
    private static LinkedList<ConfirmOperationData> confirmOperationsData = new LinkedList<>();

    /**
     * Null while stopped; stop() clears it so the next start binds the port from the current
     * settings.
     */
    private static NanoHTTPDImpl server = null;

    private static final Log logger = Log.getInstance();

    /**
     * Starts true, cleared by startHttpServer and set again by cancel(); the device loop runs only
     * while it is false, and stop() acts only while it is false, so a second stop() does nothing.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean(true);

    /**
     * Cleared at start and set only at the end of a stop() that actually ran.
     */
    private final AtomicBoolean mStopped = new AtomicBoolean(true);

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    public final boolean isStopped() {
        return mStopped.get();
    }

    public final void setStopped(boolean stopped) {
        mStopped.set(stopped);
    }

    private static ExecutorService executorService = null;

    /**
     * Only raises the flag; the device loop and its exchange notice it at their next check rather
     * than being interrupted.
     */
    private void cancel() {
        logger.e(LOG_TAG + " cancel");
        mCancelled.set(true);
    }

    /**
     * открытие устройства
     */
    private void openDevice() {
        try {
            // The Thread object serves as a Runnable: executorService.execute calls its run() on a
            // pool worker, and run() renames that worker "local".
            deviceThread = new Thread() {
                IDevice device = null;

                @Override
                public void run() {
                    String errorDevice = "";
                    Thread.currentThread().setName("local");
                    logger.i(parameters.toString());
                    // With an IP connection the loop is skipped and only HTTP requests drive
                    // exchanges.
                    if (getParameters().getConnection() != DeviceParameters.Connection.IP) {
                        // Each pass obtains the device from the factory, runs one exchange to
                        // completion, then sleeps in finally before the next pass.
                        while (!isCancelled()) {
                            DecodeStates decodeStates = null;
                            try {
                                device = FactoryCommunication.getInstance().getCommunication(getParameters());
                                if ((device == null) || !device.isInit()) {
                                    if (device != null) {
                                        final String error = device.getErrorDescription();
                                        final String errorDev = error == null ? device.getError().toString() : error;
                                        // A repeated identical error is logged only at verbose
                                        // level and a new one at error level, so a persistent
                                        // fault does not flood the log.
                                        if (errorDev.equals(errorDevice)) {
                                            logger.v("Device error" + errorDev);
                                        } else {
                                            errorDevice = errorDev;
                                            logger.e("Device error" + errorDevice);
                                        }
                                        // an uninitialized device is treated as absent
                                        device = null;
                                    } else {
                                        logger.e(IDevice.ErrorNetwork.ERR_INIT_PARAMS.toString());
                                    }
                                } else {
                                    // The exchange runs on the pool while this thread waits for
                                    // its result.
                                    ExchangeThreadNano exchangeThread = new ExchangeThreadNano(executorService, getParameters(), cashierRequest,
                                            device, confirmOperationsData);
                                    Future<DecodeStates> taskFuture = executorService.submit(exchangeThread);
                                    // Waits in one-second slices so cancellation is seen while the
                                    // exchange runs: the first slice after cancel() closes the
                                    // exchange once (guarded by its own flag), and waiting
                                    // continues until the task returns. An ExecutionException is
                                    // not a TimeoutException, so it leaves this loop and is logged
                                    // by the outer catch with decodeStates still null.
                                    do {
                                        if (isCancelled() && !exchangeThread.isCancelled()) {
                                            logger.d("future exchangeThread close");
                                            exchangeThread.close();
                                        }
                                        try {
                                            decodeStates = taskFuture.get(1, TimeUnit.SECONDS);
                                            logger.v("openDevice " + decodeStates);
                                            break;
                                        } catch (TimeoutException e) {
                                        }
                                    } while (true);
                                }
                            } catch (InterruptedException e) {
                                // An interrupt cancels the service unless it was already being
                                // cancelled.
                                if (!isCancelled()) {
                                    logger.e(LOG_TAG, e);
                                    cancel();
                                }
                            } catch (Exception e) {
                                logger.e(LOG_TAG, e);
                            } finally {
                                try {
                                    // Example: no device gives a 10 s sleep; CANCEL gives none, so
                                    // the loop rechecks the flag at once; DEVICE_BUSY gives 10 s;
                                    // any other state, or null after an exception, gives 1 s.
                                    if (device == null) {
                                        Thread.sleep(DELAY_DEVICE_NULL);
                                    } else
                                        if (decodeStates != DecodeStates.CANCEL) {
                                            Thread.sleep(decodeStates == DecodeStates.DEVICE_BUSY ? DELAY_DEVICE_NULL : DELAY_DEVICE_EXCHANGE);
                                        }
                                    // After a failed open on a COM connection with auto-search
                                    // enabled, scans the ports using the current parameters before
                                    // the next attempt.
                                    if ((device == null) && (getParameters().getConnection() == DeviceParameters.Connection.COM)
                                            && parameters.isAutoSearch()) {
                                        Serial.searchCOMPort(getParameters());
                                    }
                                } catch (InterruptedException e) {
                                    // Same handling as above for an interrupt during the pause.
                                    if (!isCancelled()) {
                                        logger.e(LOG_TAG, e);
                                        cancel();
                                    }
                                } catch (FileNotFoundException e) {
                                    logger.e(LOG_TAG, e);
                                }
                            }
                        }
                        logger.i("openDevice while is isCancelled() = " + isCancelled());
                    } else {
                        logger.i("Start without listener");
                    }
                }
            };
            // The daemon flag is set on the Thread object; the code actually runs on the pool
            // worker that executes it.
            deviceThread.setDaemon(true);
            executorService.execute(deviceThread);
            logger.v("openDevice deviceThread isDaemon = " + deviceThread.isDaemon());
        } catch (Exception e) {
            logger.e(LOG_TAG, e);
        }
    }

    private static ServiceParameters getCopyParameters() {
        // Each HTTP exchange gets its own ServiceParameters built from the current shared one.
        return new ServiceParameters(parameters);
    }

    private ServiceHttpNanoServer() {
        // Installs a process-wide default handler; the constructor runs once because getInstance
        // is the only caller.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
    }

    public static synchronized ServiceHttpNanoServer getInstance() {
        if (instance == null) {
            instance = new ServiceHttpNanoServer();
        }
        return instance;
    }

    public static boolean setConfig(IParameters config) {
        // Same object succeeds with no change; for example, null config with no parameters set
        // also returns true here. Any non-ServiceParameters config returns false and keeps the
        // current parameters.
        if (parameters == config) {
            return true;
        }
        if (config instanceof ServiceParameters) {
            parameters = (ServiceParameters) config;
            return true;
        }
        return false;
    }

    /**
     * A null config is accepted only when parameters were already set earlier; otherwise
     * IllegalArgumentException is thrown before anything starts.
     */
    public static synchronized void start(IParameters config) throws IllegalArgumentException {
        final ServiceHttpNanoServer s = ServiceHttpNanoServer.getInstance();
        if (config != null) {
            if (!ServiceHttpNanoServer.setConfig(config)) {
                throw new IllegalArgumentException("bad instance of parameters");
            }
        } else {
            if (getParameters() == null) {
                throw new IllegalArgumentException("parameters cannot be initialized");
            }
        }
        // stop() sets the pool to null, so a restart creates a new one here.
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        if (parameters.isConfirm()) {
            ConfirmOperationData.loadConfirms(new File(Utils.getUserHomeFolder(), ConfirmOperationData.FILE_NAME),
                    confirmOperationsData);
        }
        logger.i("Version " + ServiceMain.Version);
        s.startHttpServer();
    }

    private void startHttpServer() {
        try {
            // Flags must be cleared before openDevice, or the device loop would exit immediately.
            mCancelled.set(false);
            mStopped.set(false);
            // stop() drops the server object, so each start binds the port of the current settings.
            if (server == null) {
                server = new NanoHTTPDImpl(getParameters().getServerPort());
            }
            logger.i("Start server " + getParameters().getServerPort());
            try {// connect to cashier GUI
                cashierRequest = new CashierRequest(getParameters().getIpAddressGUI(),
                        getParameters().getConnectTimeOutGui());
            } catch (IllegalArgumentException e) {
                logger.e("GUI " + e.getMessage());
            }
            // Request handling is routed through the shared pool, so stop() waiting on the pool
            // also waits for request threads.
            server.setAsyncRunner(new BoundRunner(executorService));
            // 5000 ms socket read timeout, non-daemon listener; if this throws, openDevice is
            // skipped.
            server.start(5000, false);
            // for local connect device
            openDevice();
        } catch (NullPointerException e) {
            logger.e(LOG_TAG, e);
        } catch (BindException e) {
            // BindException is an IOException, so it must be caught first; stop() proceeds here
            // because mCancelled is false and server is set, shutting the pool and clearing the
            // server.
            logger.e(LOG_TAG, e);
            ServiceHttpNanoServer.this.stop();
            logger.e("HTTP server cannot bind to port! Service stopped.");
        } catch (IOException e) {
            logger.e(LOG_TAG, e);
        }
    }

    public static synchronized void stop() {
        final ServiceHttpNanoServer s = getInstance();
        // Acts only once per start: requires a created server and a service not yet cancelled.
        if ((s != null) && (server != null) && !s.mCancelled.get()) {
            s.cancel();
            logger.e(s.toString() + " stop");            
            if (deviceThread != null) {
                logger.e("deviceThread " + deviceThread.isAlive() + " " + deviceThread.isInterrupted() + " " + deviceThread.isDaemon());
            }
            final FactoryCommunication f = FactoryCommunication.getInstance();
            if (f != null) {
                f.freeOpenedCommunications();
                logger.v("FactoryCommunications free'd");
            }
            if (executorService != null) {
                // Waits with no upper bound in one-second steps; the device loop must first see
                // the cancel flag, which can take up to its 10 s pause. If interrupted, the pool
                // is still dropped.
                executorService.shutdown();
                try {
                    while (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                        logger.d("Service shutdown wait...");
                    }
                } catch (InterruptedException e) {
                    logger.e("executorService", e);
                }
                executorService = null;
                logger.v("executorService shutdown");
            }
            if (parameters.isConfirm()) {
                ConfirmOperationData.saveConfirms(new File(Utils.getUserHomeFolder(), ConfirmOperationData.FILE_NAME),
                        confirmOperationsData);
            }
            // The server is stopped after the pool has ended and the confirmations are saved, then
            // cleared for the next start.
            server.stop();
            server = null;
            logger.e("server " + s + " stop OK");
            s.setStopped(true);
        }
    }

    private static ServiceParameters getParameters() {
        return parameters;
    }

    static class NanoHTTPDImpl extends NanoHTTPD {

        NanoHTTPDImpl(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Renames the request thread with its id so log lines can be matched to requests.
            Thread.currentThread().setName("http-" + Thread.currentThread().getId());
            // The exchange runs synchronously on this request thread via call(), and its built
            // response is returned to the client.
            ExchangeThreadNano exchangeThread = new ExchangeThreadNano(executorService, getCopyParameters(),
                    cashierRequest, session, confirmOperationsData);
            final DecodeStates decodeStates = exchangeThread.call();
            ServiceHttpNanoServer.logger.i("ExchangeHttpHandler " + decodeStates);
            return exchangeThread.getResponse();
        }

    }

}
