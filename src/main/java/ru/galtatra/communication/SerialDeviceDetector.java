package ru.galtatra.communication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Общий детектор последовательных устройств.
 * Используется реализациями мониторинга для единообразного определения COM-портов.
 */
final class SerialDeviceDetector {
    
    // Паттерны для определения последовательных устройств
    private static final Set<String> SERIAL_PATTERNS = new HashSet<>(Arrays.asList(
        // Linux паттерны
        "ttyUSB", "ttyACM", "ttyS", "ttyAMA", "ttyGS", "ttyHSL", 
        "ttyMSM", "ttyMFD", "ttyXRUSB", "ttySC", "ttyRB", "ttyVR",
        "ttyLP"
    ));
    
    /**
     * The private constructor prevents instantiation, because all members are static.
     */
    private SerialDeviceDetector() {
        // Утилитный класс, конструктор не нужен
    }
    
    /**
     * Проверяет, является ли имя устройства последовательным COM-портом.
     * 
     * @param deviceName имя или путь к устройству для проверки
     * @return true если это COM-порт
     */
    public static boolean isSerialDevice(String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) {
            return false;
        }
        
        // Если передан полный путь, берем только имя файла
        final String fileName = deviceName.startsWith("/dev/") 
            ? deviceName.substring(5) 
            : deviceName;
        
        // Проверяем по паттернам
        for (String pattern : SERIAL_PATTERNS) {
            // This is a prefix match, so "ttyUSB0" matches, and so does any other name that merely
            // begins with a pattern.
            if (fileName.startsWith(pattern)) {
                return true;
            }
        }
        
        // Специальная проверка для Windows COM портов
        if (deviceName.matches("^(COM|com)\\d+$")) {
            return true;
        }
        
        return false;
    }
}
