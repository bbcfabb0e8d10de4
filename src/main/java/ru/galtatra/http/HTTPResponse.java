/*
 * Immutable reply from the service holding a status code, status message and body text, all set
 * once in the constructor and only read afterwards.
 */
package ru.galtatra.http;

/**
 * Ответ сервиса: код, сообщение и тело
 */
public class HTTPResponse {

    private final int code;
    private final String message;
    private final String body;

    public HTTPResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }
}
