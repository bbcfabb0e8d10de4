package ru.galtatra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * Общие вспомогательные методы сервиса
 */
public final class Utils {

    /**
     * Тип операционной системы
     */
    public enum OSType {
        WINDOWS, LINUX, MAC, ANDROID, OTHER
    }

    private static final Charset DEFAULT_CHARSET = Charset.forName("windows-1251");

    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?");

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Utils() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * @return число из строки, или -1, если строка не число
     */
    public static int tryParseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Кодировка полей пакета и текстов сервиса
     */
    public static Charset defaultCharset() {
        return DEFAULT_CHARSET;
    }

    public static OSType getOSType() {
        if (isAndroid()) {
            return OSType.ANDROID;
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            return OSType.WINDOWS;
        }
        if (os.contains("linux")) {
            return OSType.LINUX;
        }
        if (os.contains("mac")) {
            return OSType.MAC;
        }
        return OSType.OTHER;
    }

    /**
     * Android: the app has handed its context over (its screens, service and receivers do so first)
     */
    private static boolean isAndroid() {
        return AndroidContextProvider.getInstance().getContext() != null;
    }

    /**
     * Проверяет адрес вида "host" или "host{delimiter}port"
     */
    public static boolean isInetAddress(String address, String delimiter) {
        if (isNullOrEmpty(address)) {
            return false;
        }
        String[] parts = address.split(Pattern.quote(delimiter), -1);
        if (parts.length > 2 || !HOST.matcher(parts[0]).matches()) {
            return false;
        }
        if (parts.length == 2) {
            int port = tryParseInt(parts[1]);
            return port >= 0 && port <= 0xFFFF;
        }
        return true;
    }

    public static InetSocketAddress parseInetSocketAddress(String address, String delimiter) throws ParseException {
        String[] parts = address.split(Pattern.quote(delimiter));
        if (parts.length != 2 || tryParseInt(parts[1]) < 0) {
            throw new ParseException("Incorrect address " + address, 0);
        }
        return new InetSocketAddress(parts[0], tryParseInt(parts[1]));
    }

    /**
     * Папка, в которой запущен сервис (на Android - папка файлов приложения): в ней пишутся его
     * файлы
     */
    public static String getCurrentFolder() {
        if (isAndroid()) {
            return AndroidContextProvider.getInstance().getContext().getFilesDir().getPath();
        }
        return System.getProperty("user.dir");
    }

    /**
     * Папка установки сервиса
     */
    public static String getInstallFolder() {
        return getCurrentFolder();
    }

    /**
     * Папка файла настроек connector.xml
     */
    public static String getConfigFolder() {
        return getInstallFolder();
    }

    public static String getUserHomeFolder() {
        return isAndroid() ? getCurrentFolder() : System.getProperty("user.home");
    }

    /**
     * @return первая строка файла без пробелов по краям, или null, если файл не читается
     */
    public static String readOneLine(File file) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Число из length байт, младший байт первый
     */
    public static int binToInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * @param data      байты
     * @param separator разделитель между байтами, null - без разделителя
     * @param length    сколько байт, -1 - все
     * @param prefix    строка перед каждым байтом, null - без нее
     */
    public static String binToHex(byte[] data, String separator, int length, String prefix) {
        if (data == null) {
            return "";
        }
        int count = length < 0 ? data.length : Math.min(length, data.length);
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (prefix != null) {
                sb.append(prefix);
            }
            sb.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Байты из строки шестнадцатеричных цифр; пробелы пропускаются
     */
    public static byte[] HexToBin(String hex) {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new NumberFormatException("Odd hex length " + hex);
        }
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static String byteToHexString(byte[] data) {
        return binToHex(data, " ", -1, null);
    }

    /**
     * @return true, если текст можно записать в XML без шестнадцатеричного вида
     */
    public static boolean checkXMLText(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                return false;
            }
        }
        return true;
    }

    /**
     * Шаблон имени порта: "COM3" или "/dev/ttyS3" находит порт с этим именем
     */
    public static String createRegexByPortName(String portName) {
        String name = portName == null ? "" : portName;
        int slash = name.lastIndexOf('/');
        return "^" + Pattern.quote(slash >= 0 ? name.substring(slash + 1) : name) + "$";
    }
}
