/*
 * Screen that stores a download URL and a schedule (none, weekly or monthly, plus hour and minute)
 * and can fetch a signed device list from that URL on demand. onCreate finds the views and wires
 * the listeners, then loadSavedSettings fills them from the "DownloadSettings" preferences. The
 * spinner choice decides which of the day and weekday rows is visible. Save persists the fields
 * and then either arms or cancels one exact alarm aimed at DownloadSchedulerReceiver. Download
 * runs on a worker thread: the body goes to a temporary file, its XML signature is checked,
 * devices are parsed into MainActivity.DEVICE_STORAGE, the file is renamed to vidpid.xml, and the
 * outcome is reported by a toast on the UI thread.
 */
package ru.galtatra.connector.dcserviceandroid.vidpid;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import ru.galtatra.connector.dcserviceandroid.MainActivity;
import ru.galtatra.connector.dcserviceandroid.R;
import ru.galtatra.connector.dcserviceandroid.vidpid.model.DeviceMapper;
import ru.galtatra.connector.dcserviceandroid.vidpid.model.DownloadSettings;

/**
 * The three buttons share the onClick below, which tells them apart by view id.
 */
public class DownloadVidPidActivity extends AppCompatActivity implements View.OnClickListener{
    // ===========================================================
    // Constants
    // ===========================================================
    private static final String TAG = "DownloadVidPidActivity";
    /**
     * Shared logger instance; most steps log both here and to android.util.Log under TAG.
     */
    public static final ru.galtatra.util.logging.Log logger = ru.galtatra.util.logging.Log.getInstance();

    // ===========================================================
    // Fields
    // ===========================================================
    private EditText editUrl;
    /**
     * These view fields are filled only by initViews, so initViews must run before any setup
     * method or loadSavedSettings touches them.
     */
    private TextView textHour, textMinute;
    private Spinner spinnerSchedule, spinnerDay, spinnerWeekDay;
    private TableRow rowDay, rowWeekDay;
    private Button buttonDownload, buttonSave, buttonCancel;
    /**
     * Kept in a field because onDestroy needs the same instance to unregister it.
     */
    private ControlChangeIntentReceiver mControlChangeBroadcastReceiver;

    // ===========================================================
    // Lifecycle
    // ===========================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_vid_pid);
        // Логирование создания активности
        Log.d(TAG, "Activity created");
        // Регистрация BroadcastReceiver
        mControlChangeBroadcastReceiver = new ControlChangeIntentReceiver();
        // Registered through LocalBroadcastManager, so it only sees broadcasts sent inside this
        // process with the action taken from the string resource.
        LocalBroadcastManager.getInstance(this)
                                .registerReceiver(mControlChangeBroadcastReceiver, new IntentFilter(getString(R.string.value_update_spinner1)));
        // Инициализация UI
        initViews();
        setupButtonListeners();
        setupInputHandlers();
        setupScheduleListener();

        // Runs last because it writes into the views and spinners that the calls above have
        // already found and wired.
        loadSavedSettings();
    }

    /**
     * Copies the stored DownloadSettings into the widgets, then applies row visibility directly
     * instead of waiting for the spinner listener to fire.
     */
    private void loadSavedSettings() {
        // Загрузка сохраненных настроек из SharedPreferences
        DownloadSettings savedSettings = loadSettingsFromSharedPreferences();

        // Установка значений в UI
        editUrl.setText(savedSettings.getUrl());
        // Hour and minute are stored and shown as strings, for example "00" on first launch.
        textHour.setText(savedSettings.getHour());
        textMinute.setText(savedSettings.getMinute());

        // Установка выбранных значений в Spinner'ах
        setSpinnerSelection(spinnerSchedule, savedSettings.getSchedule());
        setSpinnerSelection(spinnerDay, savedSettings.getDay());
        setSpinnerSelection(spinnerWeekDay, savedSettings.getWeekDay());

        // Обновление видимости полей в зависимости от расписания
        updateVisibilityBasedOnSchedule();
    }

    /**
     * Linear search that compares each adapter item's toString with the stored value and selects
     * the first match; if nothing matches, the spinner keeps its current selection.
     */
    private void setSpinnerSelection(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(value)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void initViews() {
        editUrl = findViewById(R.id.editUrl);
        textHour = findViewById(R.id.textHour);
        textMinute = findViewById(R.id.textMinute);
        spinnerSchedule = findViewById(R.id.spinnerSchedule);
        spinnerDay = findViewById(R.id.spinnerDay);
        spinnerWeekDay = findViewById(R.id.spinnerWeekDay);
        rowDay = findViewById(R.id.rowDay);
        rowWeekDay = findViewById(R.id.rowWeekDay);
        buttonDownload = findViewById(R.id.buttonDownload);
        buttonSave = findViewById(R.id.buttonSave);
        buttonCancel = findViewById(R.id.buttonCancel);
    }


    /**
     * Every change of schedule re-runs the visibility logic so the matching day or weekday row
     * appears.
     */
    private void setupScheduleListener() {
        spinnerSchedule.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long l) {
                updateVisibilityBasedOnSchedule();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                // Пустая реализация
            }
        });
    }

    /**
     * The string cases must match the spinner entries and the schedule values that
     * calculateNextTriggerTime tests. MONTHLY shows the day row, WEEKLY shows the weekday row, and
     * "NO" or any other value hides both.
     */
    private void updateVisibilityBasedOnSchedule() {
        String selectedSchedule = spinnerSchedule.getSelectedItem().toString();

        switch (selectedSchedule) {
            case "MONTHLY":
                rowDay.setVisibility(View.VISIBLE);
                rowWeekDay.setVisibility(View.GONE);
                break;
            case "WEEKLY":
                rowDay.setVisibility(View.GONE);
                rowWeekDay.setVisibility(View.VISIBLE);
                break;
            case "NO":
            default:
                rowDay.setVisibility(View.GONE);
                rowWeekDay.setVisibility(View.GONE);
                break;
        }
    }

    private void setupButtonListeners() {
        buttonDownload.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
    }

    /**
     * Tapping the hour or minute text opens a numeric dialog bounded to 0–23 or 0–59.
     */
    private void setupInputHandlers() {
        // Обработчик для ввода часов
        textHour.setOnClickListener(v -> {
            // The "HOUR" and "MINUTE" labels appear in the dialog title and also choose which
            // field the OK handler writes, so they must match the checks there.
            showNumberInputDialog("HOUR", textHour.getText().toString(), 0, 23);
        });

        // Обработчик для ввода минут
        textMinute.setOnClickListener(v -> {
            showNumberInputDialog("MINUTE", textMinute.getText().toString(), 0, 59);
        });
    }

    /**
     * Shared click handler for the three buttons; other views routed here are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.buttonDownload) {
            Log.d(TAG, "R.id.buttonDownload clicked");
            downloadVidPid();
        } else if (id == R.id.buttonSave) {
            Log.d(TAG, "R.id.buttonSave clicked");
            saveSettings();
        } else if (id == R.id.buttonCancel) {
            Log.d(TAG, "R.id.buttonCancel clicked");
            // Closes without saving, so any edits not stored with Save are lost.
            finish();
        }

    }

    /**
     * Builds a numeric input dialog seeded with the current text. OK parses the entry, clamps it
     * to [min, max] and writes it back zero-padded. For example, 75 typed for MINUTE becomes "59",
     * and 7 becomes "07". Empty input leaves the field untouched.
     */
    private void showNumberInputDialog(String fieldType, String currentValue, int min, int max) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_value, fieldType));

        final EditText input = new EditText(this);
        // Numeric input class without the signed flag, so the keyboard offers only digits; the
        // clamp below still bounds the value.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(currentValue);
        // Selecting all lets the first keystroke replace the old value.
        input.selectAll(); // Выделяем весь текст
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                if (!value.isEmpty()) {
                    try {
                        // Digit strings too long for an int, such as "99999999999", make parseInt
                        // throw, and the catch below shows the format toast instead.
                        int numericValue = Integer.parseInt(value);
                        // Ограничиваем значение диапазоном
                        if (numericValue < min) numericValue = min;
                        if (numericValue > max) numericValue = max;

                        // Устанавливаем значение в соответствующее поле с двумя цифрами
                        if (fieldType.equals("HOUR")) {
                            // %02d pads single digits, so 5 becomes "05", which matches the "00"
                            // defaults and stays parseable by Integer.parseInt later.
                            textHour.setText(String.format("%02d", numericValue));
                        } else if (fieldType.equals("MINUTE")) {
                            textMinute.setText(String.format("%02d", numericValue));
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(DownloadVidPidActivity.this,
                                getString(R.string.invalid_number_format), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without changing either field.
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Показываем клавиатуру
        input.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 100);
    }

    /**
     * Reads the URL as typed. An empty string gives a toast and makes no request; otherwise the
     * background download starts.
     */
    private void downloadVidPid() {
        Log.d(TAG, "downloadVidPid method called");

        String url = editUrl.getText().toString();

        Log.d(TAG, "Download parameters - URL: " + url);

        if (url != null && !url.isEmpty()) {
            downloadXmlFile(url);
        } else {
            Toast.makeText(this, "URL не может быть пустым", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads every widget, builds a DownloadSettings, persists it, then arms or cancels the alarm.
     * Preferences are written before scheduling. So if scheduling throws, for example because
     * parseInt fails on the hour, the values stay saved, the alarm stays as it was, and only the
     * error toast appears.
     */
    private void saveSettings() {
        Log.d(TAG, "saveSettings method called");

        try {
            // Получаем значения из UI элементов
            String schedule = spinnerSchedule.getSelectedItem().toString();
            String day = spinnerDay.getSelectedItem().toString();
            String weekDay = spinnerWeekDay.getSelectedItem().toString();
            String hour = textHour.getText().toString();
            String minute = textMinute.getText().toString();
            String url = editUrl.getText().toString();

            // Создаем объект настроек
            DownloadSettings settings = new DownloadSettings(schedule, day, weekDay, hour, minute, url);

            // Сохраняем настройки
            saveSettingsToSharedPreferences(settings);

            // Планируем загрузку
            if (settings.isScheduled()) {
                scheduleDownload(settings);
            } else {
                cancelScheduledDownload();
            }

            Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Log.e(TAG, "Error saving settings: " + e.getMessage());
            Toast.makeText(this, "Ошибка сохранения настроек", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keys here must match those read in loadSettingsFromSharedPreferences. apply() updates the
     * in-memory values at once and writes to disk asynchronously.
     */
    private void saveSettingsToSharedPreferences(DownloadSettings settings) {
        SharedPreferences prefs = getSharedPreferences("DownloadSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("schedule", settings.getSchedule());
        editor.putString("day", settings.getDay());
        editor.putString("weekDay", settings.getWeekDay());
        editor.putString("hour", settings.getHour());
        editor.putString("minute", settings.getMinute());
        editor.putString("url", settings.getUrl());

        editor.apply();
    }

    /**
     * The defaults apply when a key is missing, as on first launch: schedule NO, day 1, MONDAY,
     * 00:00 and an empty URL.
     */
    private DownloadSettings loadSettingsFromSharedPreferences() {
        SharedPreferences prefs = getSharedPreferences("DownloadSettings", Context.MODE_PRIVATE);

        return new DownloadSettings(
                prefs.getString("schedule", "NO"),
                prefs.getString("day", "1"),
                prefs.getString("weekDay", "MONDAY"),
                prefs.getString("hour", "00"),
                prefs.getString("minute", "00"),
                prefs.getString("url", "")
        );
    }

    /**
     * The PendingIntent is identified by request code 0, the receiver class and the action; extras
     * are not part of that identity. So this method and cancelScheduledDownload address the same
     * alarm, and FLAG_UPDATE_CURRENT replaces the stored URL extra. FLAG_IMMUTABLE satisfies the
     * explicit mutability flag required on newer Android versions.
     */
    private void scheduleDownload(DownloadSettings settings) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Создаем Intent для BroadcastReceiver
        Intent intent = new Intent(this, DownloadSchedulerReceiver.class);
        intent.setAction("ru.galtatra.connector.DOWNLOAD_ACTION");
        intent.putExtra("download_url", settings.getUrl());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Отменяем предыдущее задание если есть
        alarmManager.cancel(pendingIntent);

        // Only schedules that isScheduled accepts get a new alarm; otherwise the earlier cancel
        // leaves no alarm at all.
        if (settings.isScheduled()) {
            // Вычисляем время следующего запуска
            Calendar triggerTime = calculateNextTriggerTime(settings);

            // One exact wall-clock alarm that wakes the device and may fire in idle mode; this
            // call does not set a repeat interval.
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime.getTimeInMillis(),
                    pendingIntent
            );

            Log.d(TAG, "Запланирована загрузка на: " + triggerTime.getTime());
        }
    }

    /**
     * Starts from the current moment, sets the stored hour and minute and zeroes seconds and
     * milliseconds, then hands off to the monthly or weekly adjuster. Other schedule values return
     * today at the chosen time without moving it forward. Non-numeric hour or minute strings throw
     * NumberFormatException to the caller.
     */
    private Calendar calculateNextTriggerTime(DownloadSettings settings) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Устанавливаем время в соответствии с настройками
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(settings.getHour()));
        calendar.set(Calendar.MINUTE, Integer.parseInt(settings.getMinute()));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        String schedule = settings.getSchedule();

        if (schedule.equals("MONTHLY")) {
            return calculateMonthlySchedule(calendar, settings);
        } else if (schedule.equals("WEEKLY")) {
            return calculateWeeklySchedule(calendar, settings);
        }

        // Для остальных значений возвращаем сегодняшнюю дату с заданным временем
        return calendar;
    }

    /**
     * Three cases. First, the target day is beyond this month's length: move to the next month and
     * use the target day, capped at that month's length, so a target of 31 on Feb 10 in a 28-day
     * February gives Mar 31. Second, the target day has passed, or is today with the time already
     * gone: move one month and cap, so Jan 31 with target 31 becomes Feb 28 or 29, because
     * Calendar.add clamps the day. Third: use the target day this month.
     */
    private Calendar calculateMonthlySchedule(Calendar calendar, DownloadSettings settings) {
        int targetDay = Integer.parseInt(settings.getDay());
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Если указанного дня нет в текущем месяце
        if (targetDay > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            // Устанавливаем на первый день следующего месяца
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Затем на указанный день
            int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (targetDay > maxDays) {
                calendar.set(Calendar.DAY_OF_MONTH, maxDays);
            } else {
                calendar.set(Calendar.DAY_OF_MONTH, targetDay);
            }
        } else if (currentDay > targetDay ||
                (currentDay == targetDay && calendar.getTimeInMillis() <= System.currentTimeMillis())) {
            // Переходим на следующий месяц
            calendar.add(Calendar.MONTH, 1);
            int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (targetDay > maxDays) {
                calendar.set(Calendar.DAY_OF_MONTH, maxDays);
            } else {
                calendar.set(Calendar.DAY_OF_MONTH, targetDay);
            }
        } else {
            // Устанавливаем указанный день в текущем месяце
            calendar.set(Calendar.DAY_OF_MONTH, targetDay);
        }

        return calendar;
    }

    /**
     * Calendar numbers days from SUNDAY=1 to SATURDAY=7. Today, with the time still ahead, is kept
     * as is. Otherwise the gap is wrapped into 1–7. Friday (6) to Monday (2) gives -4+7=3 days
     * ahead. The same day with the time gone gives 0+7, so one week later. Adding to DAY_OF_YEAR
     * rolls across month and year ends.
     */
    private Calendar calculateWeeklySchedule(Calendar calendar, DownloadSettings settings) {
        int targetDay = convertWeekDayToCalendar(settings.getWeekDay());
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

        // Если сегодня целевой день и время еще не наступило
        if (currentDay == targetDay && calendar.getTimeInMillis() > System.currentTimeMillis()) {
            // Уже установлено на целевой день с правильным временем
            return calendar;
        }

        // Вычисляем разницу дней
        int daysDiff = targetDay - currentDay;
        if (daysDiff <= 0) {
            daysDiff += 7;
        }

        calendar.add(Calendar.DAY_OF_YEAR, daysDiff);
        return calendar;
    }

    /**
     * Maps stored weekday names to Calendar constants; any unknown string falls back to Monday,
     * the same as the preferences default.
     */
    private int convertWeekDayToCalendar(String weekDay) {
        switch (weekDay) {
            case "SUNDAY": return Calendar.SUNDAY;
            case "MONDAY": return Calendar.MONDAY;
            case "TUESDAY": return Calendar.TUESDAY;
            case "WEDNESDAY": return Calendar.WEDNESDAY;
            case "THURSDAY": return Calendar.THURSDAY;
            case "FRIDAY": return Calendar.FRIDAY;
            case "SATURDAY": return Calendar.SATURDAY;
            default: return Calendar.MONDAY;
        }
    }

    /**
     * Rebuilds the same request code, receiver and action as scheduleDownload, so the match holds
     * without the URL extra; cancelling when no alarm is set changes nothing.
     */
    private void cancelScheduledDownload() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, DownloadSchedulerReceiver.class);
        intent.setAction("ru.galtatra.connector.DOWNLOAD_ACTION");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        alarmManager.cancel(pendingIntent);
        Log.d(TAG, "Запланированная загрузка отменена");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mControlChangeBroadcastReceiver);
    }

    /**
     * Final file name; saveXmlFile writes only when asked for this exact name.
     */
    private final String vidPidFileName = "vidpid.xml";
    /**
     * Network I/O runs on a new thread because Android forbids it on the main thread, and each
     * toast is posted back through runOnUiThread. The thread is not tied to the activity
     * lifecycle.
     */
    private void downloadXmlFile(String url) {
        logger.i("DownloadVidPidActivity start saveXmlFile");
        logger.d("DownloadVidPidActivity start saveXmlFile");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL urlObj = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                    connection.setRequestMethod("GET");

                    // Для HTTPS соединений настраиваем SSL
                    if (connection instanceof HttpsURLConnection) {
                        setupSSL((HttpsURLConnection) connection);
                    }

                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // Only status 200 counts as success; every other code ends with a toast
                    // showing that code.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        // The reader uses the platform default charset. Lines are re-joined with
                        // '\n', so CRLF endings become LF and the text always ends with a newline.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder builder = new StringBuilder();
                        String line;

                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append('\n');
                        }

                        inputStream.close();
                        connection.disconnect();

                        // Сохраняем в папку downloads приложения
                        String xmlContent = builder.toString();
                        // Signature check, device import and rename all happen inside saveXmlFile
                        // on this worker thread; only the boolean result is used on the UI thread.
                        boolean saved = saveXmlFile(xmlContent, vidPidFileName);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (saved) {
                                    Toast.makeText(DownloadVidPidActivity.this,
                                            "Файл успешно скачан",
                                            Toast.LENGTH_SHORT).show();
                                    Log.d(TAG, "XML content: " + xmlContent);
                                    logger.i("DownloadVidPidActivity Файл успешно скачан");
                                } else {
                                    Toast.makeText(DownloadVidPidActivity.this,
                                            "Ошибка сохранения файла",
                                            Toast.LENGTH_SHORT).show();
                                    logger.i("DownloadVidPidActivity Ошибка сохранения файла");
                                }
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DownloadVidPidActivity.this,
                                        "Ошибка HTTP: " + responseCode,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.e(TAG, " Ошибка скачивания: " + e.getMessage());
                    logger.e("DownloadVidPidActivity Ошибка скачивания" +e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DownloadVidPidActivity.this,
                                    "Ошибка скачивания: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Works in a "downloads" folder under the app-specific external files directory. The content
     * goes as UTF-8 to vidpidcheck.xml and is verified there. Only a valid file reaches
     * processDownloadedFile and then replaces vidpid.xml, so vidpid.xml changes only after a
     * passed check. Devices are stored before the rename, so a failed rename returns false after
     * storage has already been updated.
     */
    private boolean saveXmlFile(String xmlContent, String fileName) {
        try {
            // Создаем папку downloads
            File downloadsFolder = new File(getExternalFilesDir(null), "downloads");
            if (!downloadsFolder.exists()) {
                downloadsFolder.mkdirs();
            }

            // Any other file name writes nothing and falls through to return false.
            if (fileName.equals(vidPidFileName)) {
                // Сохраняем во временный файл
                File tempFile = new File(downloadsFolder, "vidpidcheck.xml");
                FileOutputStream tempOutputStream = new FileOutputStream(tempFile);
                tempOutputStream.write(xmlContent.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                tempOutputStream.close();

                // Проверяем подпись XML
                XmlSignatureVerifier verifier = new XmlSignatureVerifier();
                boolean isSignatureValid = verifier.verifyXmlSignature(tempFile);

                // Если подпись валидна - сохраняем устройства и переименовываем файл
                if (isSignatureValid) {
                    processDownloadedFile(tempFile);
                    File finalFile = new File(downloadsFolder, fileName);
                    // Если файл уже существует, удаляем его
                    if (finalFile.exists()) {
                        // The old file is deleted first because File.renameTo may fail when the
                        // target already exists.
                        finalFile.delete();
                    }

                    if (tempFile.renameTo(finalFile)) {
                        Log.d(TAG, "Файл проверен и сохранен: " + finalFile.getAbsolutePath());
                        return true;
                    } else {
                        Log.e(TAG, "Ошибка переименования файла");
                        tempFile.delete(); // Удаляем временный файл
                        return false;
                    }
                } else {
                    Log.e(TAG, "Невалидная подпись XML");
                    tempFile.delete(); // Удаляем временный файл
                    return false;
                }

            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, " saveXmlFile ошибка сохранения : " + e.getMessage());
            logger.e("DownloadVidPidActivity Ошибка сохранения" +e.getMessage());
            return false;
        }
    }

    /**
     * Parses the verified file into device records, maps them to the model used by
     * MainActivity.DEVICE_STORAGE, and saves them all. Errors are logged and swallowed, so
     * saveXmlFile still renames the file even if parsing or saving fails.
     */
    private void processDownloadedFile(File xmlFile) {
        try {
            // Парсинг XML
            DeviceDomParser parser = new DeviceDomParser();
            List parsedDevices = parser.parseDevicesFromFile(xmlFile);

            // Преобразование в Device модели
            List deviceInfoList = DeviceMapper.mapToDeviceInfo(parsedDevices);

            // Сохранение
            MainActivity.DEVICE_STORAGE.saveAll(deviceInfoList);
            logger.d("DownloadVidPidActivity saveAll"+deviceInfoList);
        } catch (Exception e) {
            logger.e("DownloadVidPidActivity Ошибка парсинга XML:");
            Log.e(TAG, "Ошибка парсинга XML: " + e.getMessage());
        }
    }

    /**
     * Passing null key and trust managers makes SSLContext use the platform's installed defaults.
     * If setup throws, the connection keeps its existing socket factory and the request continues.
     */
    private void setupSSL(HttpsURLConnection connection) {
        try {
            // Стандартная проверка сертификатов и имени хоста платформы
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            connection.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            logger.e("DownloadVidPidActivity setupSSL Ошибка настройки SSL: " +e);
            Log.e(TAG, "Ошибка настройки SSL: ", e);
        }
    }

    // ===========================================================
    // BroadcastReceivers
    // ===========================================================
    static class ControlChangeIntentReceiver extends BroadcastReceiver {
        /**
         * Receives the local broadcasts registered in onCreate and only logs the received action.
         */
        private final String LOG_TAG = ControlChangeIntentReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "ControlChangeIntentReceiver received Intent with action: " + intent.getAction());
        }
    }
}
