/*
 * Holds one alarm's fields for the database helper, the list and the editor. The time is kept as a
 * boxed hour and minute, each null until set. The weekly schedule is a fixed seven-slot array.
 * There is also an optional one-off date, which the list shows in place of the repeat days
 * whenever it is set.
 */
package org.zaltara.nightclock;

import android.net.Uri;

import java.util.Arrays;
import java.util.Date;

/**
 * One alarm as AlarmDBHelper stores it. A new alarm has id -1 until it is saved. Repeating day
 * index 0 is Sunday through 6 for Saturday.
 */
public class AlarmModel {

    private long id = -1;
    private String name;
    /**
     * Null until set; any caller that unboxes it throws on null.
     */
    private Integer timeHour;
    private Integer timeMinute;
    private boolean repeatWeekly;
    /**
     * Fixed at seven slots, so a day outside 0 to 6 throws ArrayIndexOutOfBoundsException in both
     * accessors.
     */
    private final boolean[] repeatingDays = new boolean[7];
    private Uri alarmTone;
    private boolean enabled;
    /**
     * Null for an alarm that has no one-off date.
     */
    private Date alarmDate;
    private boolean vibrate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getTimeHour() {
        return timeHour;
    }

    public void setTimeHour(Integer timeHour) {
        this.timeHour = timeHour;
    }

    public Integer getTimeMinute() {
        return timeMinute;
    }

    public void setTimeMinute(Integer timeMinute) {
        this.timeMinute = timeMinute;
    }

    public boolean isRepeatWeekly() {
        return repeatWeekly;
    }

    public void setRepeatWeekly(boolean repeatWeekly) {
        this.repeatWeekly = repeatWeekly;
    }

    public boolean getRepeatingDay(int day) {
        return repeatingDays[day];
    }

    public void setRepeatingDay(int day, boolean repeats) {
        repeatingDays[day] = repeats;
    }

    public Uri getAlarmTone() {
        return alarmTone;
    }

    public void setAlarmTone(Uri alarmTone) {
        this.alarmTone = alarmTone;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getAlarmDate() {
        return alarmDate;
    }

    public void setAlarmDate(Date alarmDate) {
        this.alarmDate = alarmDate;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    @Override
    public String toString() {
        // The days print as seven booleans, running from Sunday to Saturday.
        return "AlarmModel{id=" + id + ", name=" + name + ", time=" + timeHour + ":" + timeMinute
                + ", repeatWeekly=" + repeatWeekly + ", days=" + Arrays.toString(repeatingDays)
                + ", date=" + alarmDate + ", tone=" + alarmTone + ", enabled=" + enabled
                + ", vibrate=" + vibrate + "}";
    }
}
