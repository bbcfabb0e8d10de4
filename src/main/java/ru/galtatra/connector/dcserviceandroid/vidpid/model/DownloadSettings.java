/*
 * Immutable download schedule settings that keep schedule, day, week day, hour, minute and URL as
 * strings, with a scheduled check and a fallback URL.
 */
package ru.galtatra.connector.dcserviceandroid.vidpid.model;

public class DownloadSettings {
    private final String schedule;
    private final String day;
    private final String weekDay;
    private final String hour;
    private final String minute;
    private final String url;

    public DownloadSettings(String schedule, String day, String weekDay, String hour, String minute, String url) {
        this.schedule = schedule;
        this.day = day;
        this.weekDay = weekDay;
        this.hour = hour;
        this.minute = minute;
        this.url = url;
    }

    public boolean isScheduled(){
        // Any value other than the exact text NO counts as scheduled, so "no" or an empty string
        // is scheduled; a null schedule throws NullPointerException.
        return !schedule.equals("NO");
    }

    public String getUrl() {
       // An empty URL is replaced by a fixed default share address, and a null URL throws
       // NullPointerException.
       if (url.isEmpty()){
           return "https://cloud.vendor.example/index.php/s/SHARE_TOKEN";
       }
        return url;
    }

    public String getDay() {
        return day;
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    public String getSchedule() {
        return schedule;
    }

    public String getWeekDay() {
        return weekDay;
    }
}
