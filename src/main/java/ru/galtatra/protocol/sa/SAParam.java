package ru.galtatra.protocol.sa;

import java.util.EnumMap;
import java.util.Map;

import ru.galtatra.util.Utils;

/**
 * Поля одного пакета SA: номер поля - данные
 */
public class SAParam {

    /**
     * Номера полей пакета SA; номер поля равен порядковому номеру константы
     */
    public enum ID {
        SAF_TRX_AMOUNT, // сумма операции
        SAF_TRX_ADD_AMOUNT, // дополнительная сумма; в пакетах SOH - признак части пакета
        SAF_02_NOT_USED, // в пакетах SOH - номер оставшейся части
        SAF_03_NOT_USED,
        SAF_04_NOT_USED,
        SAF_05_NOT_USED,
        SAF_06_NOT_USED,
        SAF_07_NOT_USED,
        SAF_08_NOT_USED,
        SAF_09_NOT_USED,
        SAF_10_NOT_USED,
        SAF_11_NOT_USED,
        SAF_12_NOT_USED,
        SAF_AUTH_CODE, // код авторизации
        SAF_14_NOT_USED,
        SAF_RESPONSE_CODE, // код ответа
        SAF_16_NOT_USED,
        SAF_17_NOT_USED,
        SAF_18_NOT_USED,
        SAF_19_NOT_USED,
        SAF_20_NOT_USED,
        SAF_21_NOT_USED,
        SAF_22_NOT_USED,
        SAF_23_NOT_USED,
        SAF_24_NOT_USED,
        SAF_OPER_ID, // код операции SAOperation
        SAF_STAN, // номер операции на кассе
        SAF_TERMINAL_ID, // идентификатор терминала
        SAF_28_NOT_USED,
        SAF_29_NOT_USED,
        SAF_30_NOT_USED,
        SAF_31_NOT_USED,
        SAF_32_NOT_USED,
        SAF_33_NOT_USED,
        SAF_34_NOT_USED,
        SAF_35_NOT_USED,
        SAF_36_NOT_USED,
        SAF_37_NOT_USED,
        SAF_38_NOT_USED,
        SAF_RESULT, // результат операции
        SAF_CARD_TIMEOUT, // время ожидания ответа кассира, сек
        SAF_SETT_CRED_VOID_CNT, // номер чека подтверждаемой операции
        SAF_SETT_DEB_VOID_CNT, // статус подтверждаемой операции
        SAF_FORCED_REQUEST, // событие запроса кассиру
        SAF_MODELNO, // модель и версия терминала
        SAF_PROCESSING_FLAG, // флаг обработки
        SAF_CMD_MODE1, // режим команды
        SAF_CMD_MODE2, // код пользовательской команды
        SAF_CMD_ADDRESS, // адрес хоста пользовательской команды
        SAF_CMD_DATA; // данные пользовательской команды

        public int getValue() {
            return ordinal();
        }

        /**
         * @return поле с номером value, или null, если такого нет
         */
        public static ID valueOf(int value) {
            ID[] ids = values();
            return value >= 0 && value < ids.length ? ids[value] : null;
        }
    }

    private final Map<ID, byte[]> fields = new EnumMap<>(ID.class);

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public boolean isEmpty(ID id) {
        byte[] data = fields.get(id);
        return data == null || data.length == 0;
    }

    public String getString(ID id) {
        byte[] data = fields.get(id);
        return data == null ? null : new String(data, Utils.defaultCharset());
    }

    /**
     * Пустое или null значение удаляет поле
     */
    public void putString(ID id, String value) {
        putBytes(id, value == null ? null : value.getBytes(Utils.defaultCharset()));
    }

    /**
     * @return число из поля, или null, если поля нет или в нем не число
     */
    public Integer getInteger(ID id) {
        try {
            return Integer.valueOf(getString(id).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void putInteger(ID id, int value) {
        putString(id, Integer.toString(value));
    }

    public byte[] getBytes(ID id) {
        return fields.get(id);
    }

    public void putBytes(ID id, byte[] data) {
        if (data == null || data.length == 0) {
            fields.remove(id);
        } else {
            fields.put(id, data);
        }
    }

    /**
     * @return размер полей в пакете: на поле номер, два байта длины и данные
     */
    public int getSize() {
        int size = 0;
        for (byte[] data : fields.values()) {
            size += 3 + data.length;
        }
        return size;
    }

    /**
     * Разбирает поля пакета: номер поля, длина (младший байт первый), данные
     */
    public void init(byte[] packet, int offset, int length) {
        clear();
        int pos = offset;
        int end = offset + length;
        while (pos + 3 <= end) {
            int number = packet[pos] & 0xFF;
            int size = Utils.binToInt(packet, pos + 1, 2);
            pos += 3;
            if (pos + size > end) {
                throw new IllegalArgumentException("Field " + number + " is longer than the packet");
            }
            ID id = ID.valueOf(number);
            if (id != null) {
                byte[] data = new byte[size];
                System.arraycopy(packet, pos, data, 0, size);
                putBytes(id, data);
            }
            pos += size;
        }
    }

    /**
     * Заменяет поля to полями этого пакета
     */
    public void copy(SAParam to) {
        if (to != null && to != this) {
            to.clear();
            to.fields.putAll(fields);
        }
    }

    public void clear() {
        fields.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<ID, byte[]> field : fields.entrySet()) {
            sb.append(System.lineSeparator()).append('[').append(field.getKey().getValue()).append("] ")
                    .append(field.getKey().name()).append(" = '").append(getString(field.getKey())).append('\'');
        }
        return sb.toString();
    }
}
