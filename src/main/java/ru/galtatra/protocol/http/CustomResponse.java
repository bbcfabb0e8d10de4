/*
 * HTTP response that finishes a terminal exchange after NanoHTTPD has written it to the client.
 * send wraps the output stream to note whether any block write or flush failed and lets the base
 * class send. It then takes the exchange set through setPosExchange once, and either confirms it
 * or stops it, depending on delivery, the confirm timeout and the session ID.
 */
package ru.galtatra.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.nanohttpd.protocols.http.response.IStatus;
import org.nanohttpd.protocols.http.response.Response;

import ru.galtatra.connector.core.PosExchange;
import ru.galtatra.util.Utils;

/**
 * Ответ HTTP, после отправки которого клиенту завершается переданный ему обмен с терминалом:
 * терминал получает подтверждение доставки (ACK) или отмену, а сессия с контролем отправки данных
 * и таймаутом подтверждения переходит к ожиданию повторного запроса
 */
public class CustomResponse extends Response {

    /**
     * Null means there is nothing to finish after sending; volatile makes a value set on one
     * thread visible to the thread that runs send.
     */
    private volatile PosExchange posExchange;

    protected CustomResponse(IStatus status, String mimeType, InputStream data, long totalBytes) {
        super(status, mimeType, data, totalBytes);
    }

    public static CustomResponse newFixedLengthResponse(IStatus status, String mimeType, InputStream data, long totalBytes) {
        return new CustomResponse(status, mimeType, data, totalBytes);
    }

    public static CustomResponse newFixedLengthResponse(IStatus status, String mimeType, String text) {
        // A null text gives an empty body of length 0 instead of failing.
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        return newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    public void setPosExchange(PosExchange posExchange) {
        this.posExchange = posExchange;
    }

    @Override
    protected void send(OutputStream outputStream) {
        // A one-element array acts as a flag the anonymous stream can set, since captured locals
        // must be effectively final.
        final boolean[] failed = {false};
        super.send(new FilterOutputStream(outputStream) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    out.write(b, off, len);
                } catch (IOException e) {
                    failed[0] = true;
                    // Rethrown so the base class still sees the write error; the flag only records
                    // it for the choice below.
                    throw e;
                }
            }

            @Override
            public void flush() throws IOException {
                try {
                    out.flush();
                } catch (IOException e) {
                    failed[0] = true;
                    throw e;
                }
            }
        });
        PosExchange exchange = posExchange;
        if (exchange != null) {
            // Cleared before use, so a later send of the same response finds null and leaves the
            // exchange alone.
            posExchange = null;
            boolean delivered = !failed[0];
            // Example: delivered, timeout 30, session "abc" calls confirm; delivered with timeout
            // 0 or an empty session calls stop(true, true); a failed write calls stop(true,
            // false).
            if (delivered && exchange.getConfirmTimeout() > 0 && !Utils.isNullOrEmpty(exchange.getSessionID())) {
                exchange.confirm();
            } else {
                exchange.stop(true, delivered);
            }
        }
    }
}
