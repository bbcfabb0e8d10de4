package ru.galtatra.communication;

import ru.galtatra.parameters.IParameters;

/**
 * Канал связи с терминалом (COM, IP, USB, Bluetooth)
 */
public interface IDevice {

    /**
     * Ошибки канала связи
     */
    enum ErrorNetwork {
        OK,
        NO_INIT,
        NO_OPEN,
        ERR_INIT_PARAMS,
        ERR_OPEN,
        ERR_READ,
        ERR_WRITE,
        ERR_CLOSE,
        TIMEOUT,
        DEVICE_ERR
    }

    /**
     * Типы каналов связи
     */
    enum DeviceType {
        USBTYPE, TCPIPTYPE, NONETYPE
    }

    boolean init(IParameters parameters);

    boolean open();

    /**
     * @return число прочитанных байт, или -1 при ошибке или истечении времени ожидания
     */
    int read(byte[] data);

    /**
     * @return число записанных байт, или -1 при ошибке
     */
    int write(byte[] data);

    boolean close();

    String getName();

    /**
     * @return true, пока устройство исправно
     */
    boolean checkDevice();

    ErrorNetwork getError();

    String getErrorDescription();

    boolean isInit();

    boolean isOpen();

    boolean isClosed();
}
