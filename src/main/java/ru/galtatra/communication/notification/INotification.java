package ru.galtatra.communication.notification;

/**
 * Получатель уведомления о событии, за которым следит подписка
 */
public interface INotification {

    void notification();
}
