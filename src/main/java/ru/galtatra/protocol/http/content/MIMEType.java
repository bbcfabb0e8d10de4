package ru.galtatra.protocol.http.content;

/**
 * Типы содержимого ответов сервиса
 */
public class MIMEType {

    public enum ContentType {
        HTML, XML
    }
}
