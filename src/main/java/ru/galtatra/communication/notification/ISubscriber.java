package ru.galtatra.communication.notification;

/**
 * Подписка объекта на проверку состояния
 */
public interface ISubscriber {

    void subscribe(Object object);

    void unsubscribe();
}
