/*
 * Sends one request parameter set as an XML dialog over a new TCP connection to a fixed address,
 * and fills the caller's response set from the XML reply. The synchronized start method first
 * stamps the response with identifying fields and result "0". It then connects, writes the request
 * and polls the socket every 100 ms until data arrives, a deadline passes or another thread clears
 * the shared flag through setCondition. After the read, forced-request codes in the reply become
 * result values, and any exception sets the result to "3".
 */
package ru.galtatra.connector.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.logging.Log;
import ru.galtatra.xml.GUIXmlDialog;

public class CashierRequest {

    public static final int DEFAULT_CONN_TIMEOUT = 1000;
    public static final int DEFAULT_READ_TIMEOUT = 30 * 1000;

    private static Log logger = Log.getInstance();

    SAParam request;
    SAParam response;

    Integer connectionTimeOut = DEFAULT_CONN_TIMEOUT;
    /**
     * Forced-request codes as single bits; being final with constant initializers they are
     * constant variables, which is what lets start use them as switch case labels.
     */
    final int dataUnknown = 0x00;
    final int dataOK = 0x01;
    final int dataYes = 0x02;
    final int dataCancel = 0x04;
    final int dataNo = 0x08;
    final int dataTimeout = 0x10;
    final int dataEscape = 0x20;
    final int dataError = 0x40;

    /**
     * Polling flag shared across threads: start sets it true right before waiting, and
     * setCondition, which is not synchronized, can clear it while start holds the lock, ending the
     * wait at the next loop check.
     */
    AtomicBoolean conditionThread = new AtomicBoolean(false);
    SocketAddress address;

    /**
     * The timeout argument is in seconds, so 5 becomes 5000 ms, and 0 keeps the 1000 ms default. A
     * null address leaves the field null, and start then only fills the response header fields
     * with no network exchange.
     */
    public CashierRequest(final SocketAddress address, Integer connectionTimeOut) {
        if (address != null) {
            this.address = address;
        }
        if (connectionTimeOut != 0) {
            this.connectionTimeOut = connectionTimeOut * 1000;
        }
    }

    private void setRequest(final SAParam request) {
        if (request == null || request.isEmpty()) {
            throw new IllegalArgumentException("Incorrect argument");
        }
        this.request = request;
    }

    private void setResponse(final SAParam response) {
        if (response == null)
            throw new IllegalArgumentException("Incorrect argument");
        if (!response.isEmpty()) {
            response.clear();
        }
        this.response = response;
    }

    /**
     * Throws NullPointerException if request is null or empty or response is null. The response is
     * cleared and given the operation id, STAN, terminal id, mode and result "0" before any
     * connection. The caller gets these fields even if the exchange fails or times out; a refused
     * connection, a failed read or a reply that cannot be parsed sets the result to "3".
     */
    public synchronized void start(final SAParam request, final SAParam response) {

        if (request != null && !request.isEmpty() && response != null) {

            setSAParams(request, response);

            if (!response.isEmpty()) {
                response.clear();
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            Integer readTimeOut = DEFAULT_READ_TIMEOUT;

            // A missing or non-positive mode is written back into the caller's request as 1 before
            // serialization, so both the sent XML and the response carry at least 1.
            if (request.isEmpty(SAParam.ID.SAF_CMD_MODE1) || request.getInteger(SAParam.ID.SAF_CMD_MODE1) < 1) {
                request.putInteger(SAParam.ID.SAF_CMD_MODE1, 1);
            }

            response.putString(SAParam.ID.SAF_OPER_ID, request.getString(SAParam.ID.SAF_OPER_ID));
            response.putString(SAParam.ID.SAF_STAN, request.getString(SAParam.ID.SAF_STAN));
            response.putString(SAParam.ID.SAF_TERMINAL_ID, request.getString(SAParam.ID.SAF_TERMINAL_ID));
            response.putInteger(SAParam.ID.SAF_CMD_MODE1, request.getInteger(SAParam.ID.SAF_CMD_MODE1));
            response.putString(SAParam.ID.SAF_RESULT, "0");

            if (address != null) {

                if (!request.isEmpty(SAParam.ID.SAF_CARD_TIMEOUT)) {
                    try {
                        // The card timeout is given in seconds: "60" gives 60000 ms, so the socket
                        // read timeout and the polling deadline both become 65000 ms; a
                        // non-numeric value keeps 30000 ms.
                        readTimeOut = Integer.valueOf(request.getString(SAParam.ID.SAF_CARD_TIMEOUT)) * 1000;
                    } catch (NumberFormatException nfex) {
                        logger.e("Field " + SAParam.ID.SAF_CARD_TIMEOUT + "has wrong format");
                    }
                }
                Socket socket = null;

                try {
                    GUIXmlDialog.saToXmlDialog(buffer, request);
                    socket = new Socket();
                    // Set before connecting so that the same 5 second margin over the read timeout
                    // also bounds any blocking read inside xmlToSA.
                    socket.setSoTimeout(readTimeOut + 5000);
                    socket.connect(address, connectionTimeOut);

                    socket.getOutputStream().write(buffer.toByteArray());

                    long millis = System.currentTimeMillis();
                    long breakTimer = millis + readTimeOut + 5000;

                    // Reset on every call, so a setCondition(false) made before start has no
                    // effect on this exchange.
                    conditionThread.set(true);

                    while (socket.isConnected() && !socket.isClosed() && breakTimer > System.currentTimeMillis() && conditionThread.get()) {

                        // Only the first arrival of data is parsed; if the deadline passes or the
                        // flag is cleared with nothing available, the loop ends without reading
                        // and the result stays "0".
                        if (socket.getInputStream().available() > 0) {
                            GUIXmlDialog.xmlToSA(socket.getInputStream(), response);
                            break;
                        }
                        Thread.sleep(100); //ждем 100мс и проверяем опять
                    }

                    // Forced-request codes go into the response: 0x10 gives result "2", 0x20
                    // gives "1", 0x40 gives "3". A value that does not parse counts as 0 and
                    // changes nothing.
                    if (!response.isEmpty(SAParam.ID.SAF_FORCED_REQUEST)) {

                        int forcedEvent = 0;
                        try {
                            forcedEvent = Integer.parseInt(response.getString(SAParam.ID.SAF_FORCED_REQUEST));
                        } catch (NumberFormatException nfex) {
                            logger.e("Field " + SAParam.ID.SAF_FORCED_REQUEST + "has wrong format");
                        }
                        switch (forcedEvent) {
                            case dataTimeout:
                                response.putString(SAParam.ID.SAF_RESULT, "2");
                                // Once mapped, the forced code is reset to "0", so the response no
                                // longer carries 16, 32 or 64.
                                response.putString(SAParam.ID.SAF_FORCED_REQUEST, "0");
                                break;
                            case dataEscape:
                                response.putString(SAParam.ID.SAF_RESULT, "1");
                                response.putString(SAParam.ID.SAF_FORCED_REQUEST, "0");
                                break;
                            case dataError:
                                response.putString(SAParam.ID.SAF_RESULT, "3");
                                response.putString(SAParam.ID.SAF_FORCED_REQUEST, "0");
                                break;
                            default:
                                break;
                        }
                    }

                } catch (Exception e) {
                    // Besides the cases in the method comment, an interrupted sleep also lands
                    // here and is reported as result "3".
                    logger.e(this.getClass().getName(), e);
                    response.putString(SAParam.ID.SAF_RESULT, "3");
                } finally {
                    try {
                        // Closing the byte buffer has no effect; the socket is closed whether or
                        // not the exchange succeeded.
                        buffer.close();
                        if (socket != null) socket.close();
                    } catch (IOException e) {
                        logger.e(this.getClass().getName(), e);
                    }
                }
            }
        } else {
            throw new NullPointerException("Incorrect request or response");
        }
    }

    /**
     * Stores both sets in the fields and clears the response; the empty-request check in
     * setRequest cannot fail here because start has already tested the same conditions.
     */
    private void setSAParams(final SAParam request, final SAParam response) {
        setRequest(request);
        setResponse(response);
    }

    /**
     * Lets another thread end a running wait early; passing true has no lasting effect because
     * start sets the flag itself.
     */
    public void setCondition(boolean condition) {

        conditionThread.set(condition);
    }
}
