/*
 * Holds helpers shared by the app's Robolectric tests. reset puts the static fields of
 * AlarmDBHelper, Brightness, NightClock and AlarmScreen back to empty values, so each test starts
 * without leftovers from earlier tests. It should run before db, saveAlarm or launch. db gets the
 * database helper for the Robolectric application, and saveAlarm stores alarms through it. launch
 * starts the main activity from the manifest's launcher intent and drains the main looper.
 */
package org.zaltara.nightclock;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/** Resets the app's static state between tests and builds what several tests share. */
final class TestSupport {

    static void reset() throws Exception {
        // These two fields are set by reflection, while the ones below are assigned directly.
        setStatic(AlarmDBHelper.class, "sInstance", null);
        setStatic(Brightness.class, "noChangeBeforeThisTime", 0L);
        NightClock.snoozeHandlers = null;
        NightClock.snoozeAlarmDates = null;
        NightClock.alarmIsActive = false;
        NightClock.activeAlarmId = -1L;
        AlarmScreen.mPlayer = null;
        AlarmScreen.mSnoozeCounter = null;
        AlarmScreen.alarmEndTime = null;
        AlarmScreen.mInitialVolume = null;
        AlarmScreen.mVibrator = null;
        AlarmScreen.dismissView = null;
        AlarmScreen.dismissViewAdded = false;
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones.
     * setAccessible lifts the access check, and the null target works because the field is static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AlarmDBHelper db() {
        return AlarmDBHelper.getInstance(app());
    }

    /** Saves an enabled one-shot alarm minutesAhead from now and returns it with its id. */
    static AlarmModel saveAlarm(String name, int minutesAhead) {
        // Calendar.add carries into the hour and day: at 23:50 with minutesAhead 15, the result is
        // 00:05. Only the hour and minute are kept, so the next-day date is lost.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutesAhead);
        AlarmModel alarm = new AlarmModel();
        alarm.setName(name);
        alarm.setTimeHour(time.get(Calendar.HOUR_OF_DAY));
        alarm.setTimeMinute(time.get(Calendar.MINUTE));
        alarm.setEnabled(true);
        // The id returned by createAlarm is written back, so callers can look the alarm up or
        // change it later.
        alarm.setId(db().createAlarm(alarm));
        return alarm;
    }

    /** Starts the app as the launcher does: with the launch intent the manifest gives. */
    static NightClock launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup drives the activity through create, start, resume and becoming visible before get
        // returns it.
        NightClock clock = Robolectric.buildActivity(NightClock.class, launch).setup().get();
        // Runs the work that was posted during startup, so callers see the screen after that work
        // has finished.
        idle();
        return clock;
    }

    static void idle() {
        // Runs only tasks that are already due on the main looper. Delayed tasks wait until the
        // scheduler clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
