package ru.galtatra.communication;

import ru.galtatra.protocol.sa.enums.DecodeStates;

/**
 * Ошибка открытия канала связи с терминалом
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommunicationException(String message) {
        super(message);
    }

    /**
     * Состояние обмена по ошибке канала: занятый порт - DEVICE_BUSY, иначе DEVICE_ERROR
     */
    public static DecodeStates getTypeError(IDevice.ErrorNetwork error, String description) {
        if (description != null && description.toLowerCase().contains("busy")) {
            return DecodeStates.DEVICE_BUSY;
        }
        return error == IDevice.ErrorNetwork.TIMEOUT ? DecodeStates.TIMEOUT : DecodeStates.DEVICE_ERROR;
    }
}
