/*
 * Robolectric tests of the NightClock screen. They save alarms and preferences, launch the clock,
 * and read its text views. They feed it minute ticks and local UpdateClock broadcasts, and push
 * light-sensor readings while idling the main looper to check window brightness and overlay alpha.
 * They also click its buttons and check that a crash is handed on and that both the crash and
 * scheduling events reach the log file.
 */
package org.zaltara.nightclock;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The clock face, its brightness, its Exit and Settings buttons, and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static String text(NightClock clock, int id) {
        return ((TextView) clock.findViewById(id)).getText().toString();
    }

    @Test
    public void clockShowsTheNextAlarmItsCountdownAndTheVolumeLine() {
        // The 90 reappears below as a countdown of 1 hour, 30 minutes, so the alarm is set that
        // many minutes ahead.
        AlarmModel alarm = TestSupport.saveAlarm("Work", 90);
        alarm.setAlarmTone(Uri.parse("/sdcard/tone.mp3"));
        TestSupport.db().updateAlarm(alarm);
        // A stored volume of 70 is shown as a percentage; commit writes it synchronously before
        // the clock launches and reads it.
        TestSupport.app().getSharedPreferences(NightClock.PREFS, 0).edit().putInt(NightClock.PREFS_VOLUME, 70).commit();

        NightClock clock = TestSupport.launch();

        assertTrue(text(clock, R.id.nextAlarm).startsWith("Next alarm: "));
        assertEquals("in 1 hour, 30 minutes", text(clock, R.id.alarmCountdown));
        assertEquals("Alarm volume: 70%", text(clock, R.id.alarmVolume));

        alarm.setAlarmTone(null);
        alarm.setVibrate(true);
        TestSupport.db().updateAlarm(alarm);
        // setClockText is called directly, so the changed alarm shows without waiting for a tick.
        clock.setClockText();
        // With no tone and vibration on, the volume line reports vibrate only instead of a
        // percentage.
        assertEquals("Alarm: vibrate only", text(clock, R.id.alarmVolume));
    }

    @Test
    public void clockRefreshesOnTheMinuteTickAndOnUpdateClockAfterAResume() {
        ActivityController<NightClock> controller = Robolectric.buildActivity(NightClock.class).setup();
        NightClock clock = controller.get();
        // With no alarm saved, the next-alarm line is empty.
        assertEquals("", text(clock, R.id.nextAlarm));

        TestSupport.saveAlarm("Tick", 30);
        // The alarm saved after setup appears only once a time tick triggers a refresh.
        clock.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TestSupport.idle();
        assertTrue(text(clock, R.id.nextAlarm).startsWith("Next alarm: "));

        // The pause and resume cycle checks that the UpdateClock broadcast is still handled after
        // the activity has resumed again.
        controller.pause().resume();
        TestSupport.db().deleteAlarm(TestSupport.db().getAlarms().get(0).getId());
        LocalBroadcastManager.getInstance(clock).sendBroadcast(new Intent("UpdateClock"));
        TestSupport.idle();
        // After the only alarm is deleted, UpdateClock empties the line again.
        assertEquals("", text(clock, R.id.nextAlarm));
    }

    @Test
    public void lightSensorSetsTheBrightnessAndATapHoldsHigh() {
        SensorManager sensorManager = (SensorManager) TestSupport.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // Adding a light sensor before launch lets the clock find one and listen to it.
        shadowOf(sensorManager).addSensor(light);
        NightClock clock = TestSupport.launch();
        ImageView overlay = (ImageView) clock.findViewById(R.id.transparentImage);

        shadowOf(sensorManager).sendSensorEventToListeners(lux(light, 2000f));
        // At 2000 lux the window gets full brightness and the overlay is fully clear, both
        // compared with zero tolerance.
        assertEquals(NightClock.BRIGHT_FULL, clock.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0f, overlay.getAlpha(), 0f);

        // A reading inside the sensor delay is applied once the delay has passed.
        shadowOf(sensorManager).sendSensorEventToListeners(lux(light, 3f));
        // The 3 lux reading arrives within the sensor delay of the previous one, so it takes
        // effect only after the looper is idled past that delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(NightClock.BRIGHT_DIM, clock.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0.3f, overlay.getAlpha(), 0.001f);

        // A tap on the clock area holds the high level, so the 10 lux reading below does not dim
        // the screen.
        clock.findViewById(R.id.clockLayoutArea).performClick();
        shadowOf(sensorManager).sendSensorEventToListeners(lux(light, 10f));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(NightClock.BRIGHT_HIGH, clock.getWindow().getAttributes().screenBrightness, 0f);
    }

    private static SensorEvent lux(Sensor sensor, float value) {
        // A light sensor reports lux in values[0], so one value is enough.
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { value }).build();
    }

    @Test
    public void exitFinishesAndSettingsOpensTheSettingsHub() {
        NightClock clock = TestSupport.launch();
        clock.findViewById(R.id.settingsButton).performClick();
        Intent started = shadowOf(clock).getNextStartedActivity();
        assertEquals(PreferenceSettings.class.getName(), started.getComponent().getClassName());

        // Exit finishes the clock instead of starting another screen.
        clock.findViewById(R.id.exitButton).performClick();
        assertTrue(clock.isFinishing());
    }

    @Test
    public void uncaughtExceptionsAndEventsGoToTheLog() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = (thread, throwable) -> handedOn[0] = throwable;
        // A recording handler is installed as the one in place before launch, so the test can see
        // what the clock's crash handler hands on.
        Thread.setDefaultUncaughtExceptionHandler(before);
        try {
            AlarmModel alarm = TestSupport.saveAlarm("Logged", 10);
            TestSupport.launch();
            IllegalStateException crash = new IllegalStateException("boom");
            // Calls the handler the clock installed. It must log the trace, then pass the very
            // same exception on to the recording handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn[0]);
            String log = new String(Files.readAllBytes(
                    new File(TestSupport.app().getFilesDir(), Utils.LOG_FILE_NAME).toPath()));
            // The log line holds the app name followed by "crashed", and the trace includes the
            // exception's own toString.
            assertTrue(log.contains("NightClock crashed"));
            assertTrue(log.contains("java.lang.IllegalStateException: boom"));
            // Scheduling the saved alarm also writes an entry to the same log.
            assertTrue(log.contains("Alarm id " + alarm.getId() + " set for"));
        } finally {
            // Clearing the default handler keeps later tests from running through this test's
            // handlers.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
