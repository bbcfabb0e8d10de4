package ru.galtatra.util;

/**
 * Контрольная сумма пакетов SA: CRC-16 (полином 0x1021, начальное значение 0xFFFF)
 */
public final class CrcHelper {

    private CrcHelper() {
    }

    /**
     * @return два байта CRC-16, старший первый
     */
    public static byte[] GetCrc16Msb(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new byte[] {(byte) ((crc >> 8) & 0xFF), (byte) (crc & 0xFF)};
    }
}
