/*
 * Serves terminal custom commands over one TCP socket kept between calls. execute copies the
 * operation ID, command and terminal ID into the answer, runs the command, and sets SAF_RESULT
 * from its outcome. Command 16 must run first: it opens the socket that 17 and 18 use, and 50 or
 * the next 16 closes it. Connect and receive wait for the configured timeout, and the owning
 * exchange's cancellation stops retries and polling.
 */
package ru.galtatra.connector.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import ru.galtatra.protocol.sa.SAParam;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Пользовательские команды терминала (операция 63): касса служит терминалу каналом к хосту.
 * SAF_CMD_MODE2: 16 - открыть соединение с SAF_CMD_ADDRESS ("хост:порт"), 17 - принять данные,
 * 18 - передать SAF_CMD_DATA, 50 - закрыть соединение. Ответ: та же команда, SAF_RESULT 0 при
 * успехе или 1, принятые данные в SAF_CMD_DATA.
 */
public class CustomCommand {

    private static final Log logger = Log.getInstance();

    /** Время ожидания соединения и данных, когда оно не задано, мсек */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Read timeout of each poll, in ms, so cancellation is checked about twice a second while
     * waiting for data.
     */
    private static final int READ_STEP = 500;

    private final PosExchange exchange;

    /**
     * Zero or less means a failed connect is not retried.
     */
    private int reconnectionDelay;

    private int connectTimeOut;

    /**
     * Null until a 16 command connects; then it is reused by commands 17 and 18.
     */
    private Socket socket;

    public CustomCommand(PosExchange exchange) {
        this.exchange = exchange;
    }

    /**
     * @param reconnectionDelay пауза перед повторной попыткой соединения, мсек; 0 - без повтора
     */
    public void setReconnectionDelay(int reconnectionDelay) {
        this.reconnectionDelay = reconnectionDelay;
    }

    /**
     * @param connectTimeOut время ожидания соединения и данных, мсек; 0 - 30 сек
     */
    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    /**
     * @return ответ на команду, или null для неизвестной команды
     */
    public SAParam execute(SAParam command) {
        String cmd = command.getString(SAParam.ID.SAF_CMD_MODE2);
        SAParam answer = new SAParam();
        answer.putString(SAParam.ID.SAF_OPER_ID, command.getString(SAParam.ID.SAF_OPER_ID));
        answer.putString(SAParam.ID.SAF_CMD_MODE2, cmd);
        answer.putString(SAParam.ID.SAF_TERMINAL_ID, command.getString(SAParam.ID.SAF_TERMINAL_ID));
        boolean ok;
        // A missing command is treated as an empty string and ends in the default branch, giving a
        // null answer.
        switch (cmd == null ? "" : cmd) {
            case "16":
                ok = open(command.getString(SAParam.ID.SAF_CMD_ADDRESS));
                break;
            case "17":
                byte[] data = receive();
                ok = data != null;
                // Receive failure or timeout gives null data together with result 1.
                answer.putBytes(SAParam.ID.SAF_CMD_DATA, data);
                break;
            case "18":
                ok = send(command.getBytes(SAParam.ID.SAF_CMD_DATA));
                break;
            case "50":
                release();
                ok = true;
                break;
            default:
                logger.e("Unknown custom command " + cmd);
                return null;
        }
        answer.putString(SAParam.ID.SAF_RESULT, ok ? "0" : "1");
        return answer;
    }

    private int getTimeout() {
        // For example, 0 or a negative value gives 30000 ms, while 5000 is used as it is.
        return connectTimeOut > 0 ? connectTimeOut : DEFAULT_TIMEOUT;
    }

    private boolean open(String address) {
        // The previous connection is dropped first, even when the new address is then rejected.
        release();
        if (!Utils.isInetAddress(address, ":")) {
            logger.e("Custom command: wrong address " + address);
            return false;
        }
        String[] hostPort = address.split(":");
        // With no port part the port is -1, which InetSocketAddress rejects; that
        // IllegalArgumentException is caught like a failed connect.
        int port = hostPort.length > 1 ? Utils.tryParseInt(hostPort[1]) : -1;
        // There are at most two attempts, and the second runs only when a reconnection delay is
        // set and the exchange is not cancelled.
        for (int attempt = 0; attempt < 2 && !isCancelled(); attempt++) {
            Socket candidate = new Socket();
            try {
                candidate.connect(new InetSocketAddress(hostPort[0], port), getTimeout());
                socket = candidate;
                return true;
            } catch (IOException | IllegalArgumentException e) {
                logger.e("Custom command: connect " + address + " " + e.getMessage());
                // A failed socket is closed so that it is not left open.
                closeQuietly(candidate);
            }
            if (reconnectionDelay <= 0) {
                break;
            }
            try {
                Thread.sleep(reconnectionDelay);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that code further up still sees the interrupt.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }

    /**
     * Ждет данные хоста не дольше времени ожидания
     */
    private byte[] receive() {
        if (socket == null) {
            return null;
        }
        // With the default 30000 ms deadline and 500 ms polls, about 60 read attempts fit before
        // giving up.
        long end = System.currentTimeMillis() + getTimeout();
        byte[] buffer = new byte[4096];
        try {
            socket.setSoTimeout(READ_STEP);
            InputStream input = socket.getInputStream();
            while (System.currentTimeMillis() < end && !isCancelled()) {
                try {
                    int count = input.read(buffer);
                    // Returns the first chunk that arrives, up to 4096 bytes; the end of the
                    // stream gives null.
                    return count < 0 ? null : Arrays.copyOf(buffer, count);
                } catch (SocketTimeoutException e) {
                    // ждем дальше
                }
            }
        } catch (IOException e) {
            logger.e("Custom command: receive " + e.getMessage());
        }
        return null;
    }

    private boolean send(byte[] data) {
        if (socket == null || data == null) {
            return false;
        }
        try {
            // The whole array is written and flushed before success is reported.
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            logger.e("Custom command: send " + e.getMessage());
            return false;
        }
    }

    private boolean isCancelled() {
        // With no exchange, commands are never treated as cancelled.
        return exchange != null && exchange.isCancelled();
    }

    /**
     * Закрывает открытое командами соединение
     */
    public void release() {
        // Calling it again, or before any connection, does nothing.
        if (socket != null) {
            closeQuietly(socket);
            socket = null;
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            logger.e("Custom command: close " + e.getMessage());
        }
    }
}
