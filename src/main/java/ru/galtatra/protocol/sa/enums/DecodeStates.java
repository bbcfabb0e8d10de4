/*
 * Result codes for packet decoding and device exchange, ranging from OK through error kinds,
 * timeouts, cancellation and the end of an exchange.
 */
package ru.galtatra.protocol.sa.enums;

/**
 * Состояния обработки пакетов и обмена с устройством
 */
public enum DecodeStates {
    OK,
    OK_PARTIAL,
    ERROR,
    ACK_ERROR,
    NAK_ERROR,
    CRC_ERROR,
    TIMEOUT,
    DATA_ERROR,
    DATA_LEN_ERROR,
    PACKET_ERROR,
    FIELD_ERROR,
    RESPONSE_ERROR,
    DEVICE_ERROR,
    DEVICE_BUSY,
    CANCEL,
    ERR_EOT,
    EXCHANGE_TIMEOUT,
    EXCHANGE_END_WITH_TERMINAL
}
