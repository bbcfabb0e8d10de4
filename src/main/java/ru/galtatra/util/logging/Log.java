/*
 * A single process-wide logger that formats each line with the time, the first letter of its level
 * and the thread name, then appends it to a UTF-8 file named after the current date inside the log
 * folder. The writer stays open between lines and is reopened when the date-based name changes, or
 * after close, restart or a path change. File access and the file switch run under the instance
 * monitor. Level, path and retention are set by the setters and read by write, getLogFolder and
 * clearLogs. When the file cannot be written, the line goes to standard error instead.
 */
package ru.galtatra.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.galtatra.util.Utils;

/**
 * Журнал сервиса: строки пишутся в файлы dc_ГГГГ-ММ-ДД.log в папке журнала
 */
public class Log {

    /**
     * Уровни журнала, от одних ошибок до всего
     */
    public enum LogLevel {
        /**
         * Declaration order is the filter: a message passes when its level's ordinal is at most
         * the configured one, so ERROR (0) passes at every setting and VERBOSE (4) passes only at
         * VERBOSE.
         */
        ERROR, WARNING, INFO, DEBUG, VERBOSE
    }

    public static final String LOG_EXTENSION = ".log";

    private static final Log instance = new Log();

    /**
     * Starts at DEBUG, so VERBOSE lines are dropped until setLogLevel raises the level.
     */
    private volatile LogLevel logLevel = LogLevel.DEBUG;
    /**
     * An empty path means the current folder, which getLogFolder resolves again on each file open
     * and on each clearLogs call.
     */
    private volatile String logPath = "";
    /**
     * Retention in days for clearLogs; zero or a negative value turns deletion off.
     */
    private volatile int logClearTime = 30;
    /**
     * The writer and fileName are set together in write and cleared together in close, always
     * under the instance lock, so a non-null writer always belongs to the file named by fileName.
     */
    private Writer writer;
    private String fileName;

    private Log() {
    }

    public static Log getInstance() {
        return instance;
    }

    /**
     * Закрывает файл журнала; следующая строка откроет его заново
     */
    public static void restart() {
        // Only the writer is closed; level, path and retention stay, and the next logged line
        // reopens the file for today's date.
        instance.close();
    }

    public void e(String message) {
        write(LogLevel.ERROR, message, null);
    }

    public void e(String message, Throwable t) {
        write(LogLevel.ERROR, message, t);
    }

    public void w(String message) {
        write(LogLevel.WARNING, message, null);
    }

    public void i(String message) {
        write(LogLevel.INFO, message, null);
    }

    public void i(String message, Throwable t) {
        write(LogLevel.INFO, message, t);
    }

    public void d(String message) {
        write(LogLevel.DEBUG, message, null);
    }

    public void d(String message, Throwable t) {
        write(LogLevel.DEBUG, message, t);
    }

    public void d(String message, byte[] data) {
        // A null array is dumped with length 0.
        d(message, data, data == null ? 0 : data.length);
    }

    /**
     * Шестнадцатеричный дамп первых length байт
     */
    public void d(String message, byte[] data, int length) {
        // The level is checked here, before the hex string is built, so the dump costs nothing
        // when DEBUG lines would be discarded anyway.
        if (isLoggable(LogLevel.DEBUG)) {
            write(LogLevel.DEBUG, message + " [" + length + "] " + Utils.binToHex(data, " ", length, null), null);
        }
    }

    public void v(String message) {
        write(LogLevel.VERBOSE, message, null);
    }

    public boolean isLoggable(LogLevel level) {
        // Example: with logLevel INFO (ordinal 2), WARNING (1) passes and DEBUG (3) does not.
        return level.ordinal() <= logLevel.ordinal();
    }

    public void setLogLevel(LogLevel level) {
        // A null level is ignored and the previous level stays.
        if (level != null) {
            logLevel = level;
        }
    }

    public synchronized void setLogPath(String path) {
        String newPath = path == null ? "" : path;
        // The file is closed only on a real change, so setting the same path again keeps the open
        // file; the new folder takes effect when the next line reopens the file.
        if (!newPath.equals(logPath)) {
            close();
            logPath = newPath;
        }
    }

    /**
     * @param days сколько дней хранятся файлы журнала
     */
    public void setLogClearTime(Integer days) {
        if (days != null) {
            logClearTime = days;
        }
    }

    public File getLogFolder() {
        return new File(Utils.isNullOrEmpty(logPath) ? Utils.getCurrentFolder() : logPath);
    }

    /**
     * Удаляет файлы журнала старше срока хранения
     *
     * @return число удаленных файлов
     */
    public int clearLogs() {
        int deleted = 0;
        // Every .log file in the folder is considered, not only those with the dc_ prefix.
        // listFiles returns null for a missing or unreadable folder, and the count then stays
        // zero.
        File[] files = getLogFolder().listFiles((dir, name) -> name.endsWith(LOG_EXTENSION));
        if (files != null && logClearTime > 0) {
            // Example: with 30 days, a file last modified 31 days ago is older than border and is
            // deleted; a file counts only when delete reports success.
            long border = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(logClearTime);
            for (File file : files) {
                if (file.lastModified() < border && file.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }

    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // the file is closed either way
            }
            // Both fields are reset even after a failed close, so the next write opens a fresh
            // file.
            writer = null;
            fileName = null;
        }
    }

    private void write(LogLevel level, String message, Throwable t) {
        if (!isLoggable(level)) {
            return;
        }
        // One timestamp feeds both the time in the line and the file name, so a line written
        // around midnight lands in the file of the date it shows.
        Date now = new Date();
        // A new SimpleDateFormat is made on each call because that class is not thread-safe and
        // this part runs outside the lock.
        StringBuilder line = new StringBuilder(new SimpleDateFormat("HH:mm:ss.SSS").format(now))
                .append(' ').append(level.name().charAt(0))
                .append(" [").append(Thread.currentThread().getName()).append("] ").append(message);
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            line.append(System.lineSeparator()).append(trace);
        }
        line.append(System.lineSeparator());
        // When this name differs from fileName, the date has changed and the file is switched
        // below.
        String name = "dc_" + new SimpleDateFormat("yyyy-MM-dd").format(now) + LOG_EXTENSION;
        // Only the file switch and the write are serialized; formatting stays outside, and lines
        // from different threads never interleave inside the file.
        synchronized (this) {
            try {
                if (writer == null || !name.equals(fileName)) {
                    close();
                    File folder = getLogFolder();
                    // The result of mkdirs is ignored; if the folder can't be created, the
                    // FileOutputStream constructor throws and the line falls back to standard
                    // error.
                    folder.mkdirs();
                    // Append mode keeps earlier lines of the same day across restarts and path
                    // changes.
                    writer = new OutputStreamWriter(new FileOutputStream(new File(folder, name), true), StandardCharsets.UTF_8);
                    fileName = name;
                }
                writer.write(line.toString());
                // The line is flushed at once, so the file reflects every logged line even if the
                // process ends abruptly.
                writer.flush();
            } catch (IOException e) {
                // The already formatted line is printed as is, so nothing is lost; the next call
                // tries the file again.
                System.err.print(line);
            }
        }
    }
}
