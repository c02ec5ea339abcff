/*
 * Robolectric tests that take a saved alarm through scheduling, firing and ringing, then through
 * Snooze, Dismiss and Cancel snooze on the clock and on the overlay, plus the date, service and
 * boot rules behind them. A test saves an alarm with alarm(), registers its tone with playable(),
 * finds the pending intent with scheduled(), and runs it with fire(). It then moves the paused
 * main looper forward with wait() so delayed sound, vibration and replay work runs. Assertions
 * read static fields of NightClock and AlarmScreen directly, so each check depends on the calls
 * made before it in the same test.
 */
package org.zaltara.nightclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** From a saved alarm to its ring, and the clock's and the overlay's Snooze, Dismiss and Cancel snooze. */
@RunWith(RobolectricTestRunner.class)
public class FiringTest {

    private Context app;
    /**
     * Its shadow is searched by scheduled() and checked for the next alarm clock after snoozes and
     * boot.
     */
    private AlarmManager alarmManager;

    @Before
    public void setUp() throws Exception {
        // Runs before the overlay permission is set and the context is fetched, so those two steps
        // act on the state it leaves.
        TestSupport.reset();
        // Overlay permission is on by default so AlarmScreen can add its dismiss view; only the
        // last test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
        app = TestSupport.app();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** An enabled one-shot alarm a minute from now, with the given tone and vibrate setting. */
    private AlarmModel alarm(Uri tone, boolean vibrate) {
        // The second argument is how far ahead the alarm is due, in the same units as
        // NOW_GRACE_PERIOD, which ringingAlarmIsOneDueWithinTheGracePeriod adds to it.
        AlarmModel alarm = TestSupport.saveAlarm("Ring", 1);
        alarm.setAlarmTone(tone);
        alarm.setVibrate(vibrate);
        // saveAlarm has already stored the alarm, so the new tone and vibrate flag must be written
        // back or the stored copy keeps its old values.
        TestSupport.db().updateAlarm(alarm);
        return alarm;
    }

    /**
     * Robolectric's shadow player only takes data sources registered like this; durationMs is how
     * long one play lasts, and the 0 is the preparation delay. It returns the tone so a call can
     * wrap the URI inline.
     */
    private Uri playable(Uri tone, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return tone;
    }

    /** The intent that AlarmManager will fire for the alarm scheduled under this action. */
    private Intent scheduled(String action) {
        // Returns the saved intent of the first scheduled alarm whose action matches, so two
        // alarms under one action would yield the earlier one in the shadow's list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        // fail throws, so the return after it is never reached; it is only there to satisfy the
        // compiler.
        fail("nothing scheduled as " + action);
        return null;
    }

    /** Runs what AlarmManager starts when the alarm fires: AlarmService, which hands on to AlarmScreen. */
    private void fire(Intent intent) {
        // getNextStartedActivity removes the intent it returns, so this drains the queue and
        // broughtUpClock later sees only what this firing started.
        while (shadowOf(TestSupport.app()).getNextStartedActivity() != null) {
            // drop what earlier steps started
        }
        // Creates the service and delivers the intent as a start command with flags 0 and start id
        // 1, which is what a fired pending intent does.
        Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
        TestSupport.idle();
    }

    private void wait(int ms) {
        // Advances the paused main looper's clock by ms and runs every task due in that span, such
        // as volume ramp steps and tone replays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The clock that the ring brought up. */
    private NightClock broughtUpClock() {
        // Relies on fire() having drained earlier starts, so the next started activity is the
        // clock brought up by this ring.
        Intent started = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(NightClock.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before the buttons are looked up.
        NightClock clock = Robolectric.buildActivity(NightClock.class, started).setup().get();
        TestSupport.idle();
        return clock;
    }

    private AlarmModel ringFromLaunch(AlarmModel alarm) {
        // The clock is launched before the firing, so the ring meets a running clock, as it does
        // on a device.
        TestSupport.launch();
        fire(scheduled("ALARM_" + alarm.getId()));
        return alarm;
    }

    @Test
    public void savedAlarmRingsWithTheDefaultToneAndRampsTheVolume() {
        // Registered for 60000 ms so the tone is still playing when the volume is sampled 500 ms
        // and 5500 ms in.
        Uri reveille = playable(Uri.parse("android.resource://org.zaltara.nightclock/" + R.raw.reveille), 60000);
        AlarmModel alarm = ringFromLaunch(alarm(reveille, false));

        assertTrue(NightClock.alarmIsActive);
        assertEquals(Long.valueOf(alarm.getId()), NightClock.activeAlarmId);
        // A one-shot alarm is turned off in the database as soon as it rings.
        assertFalse(TestSupport.db().getAlarm(alarm.getId()).isEnabled());
        NightClock clock = broughtUpClock();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.dismissAlarmBtnArea).getVisibility());
        assertTrue(clock.findViewById(R.id.snoozeAlarmBtn).isShown());

        // Every test allows 500 ms of looper time after a ring or snooze before it checks the
        // player or vibrator.
        wait(500);
        assertEquals(reveille, shadowOf(AlarmScreen.mPlayer).getSourceUri());
        assertTrue(AlarmScreen.mPlayer.isPlaying());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int first = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        wait(5000);
        // The first sample must be under the maximum and the second equal to it, so the volume
        // rises during the ring rather than starting at full.
        assertTrue(first < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void toneReplaysUntilItsEndTimeThenSnoozesItself() {
        AlarmModel alarm = ringFromLaunch(alarm(playable(Uri.parse("android.resource://org.zaltara.nightclock/raw/doorbell"), 1000), false));
        // A 1000 ms tone after the 500 ms lead has ended by 1500 ms, and its player is released
        // (null); 2000 ms later a replay has created a new one.
        wait(500 + 1000);
        assertNull(AlarmScreen.mPlayer);
        wait(2000);
        assertNotNull(AlarmScreen.mPlayer);
        assertNull(NightClock.snoozeAlarmDates);

        // Setting the end time to the epoch puts it in the past, so the next check stops ringing
        // and snoozes; the counter then reads 1 for this first self-snooze.
        AlarmScreen.alarmEndTime = new Date(0);
        wait(1000);
        assertTrue(NightClock.snoozeAlarmDates.containsKey(alarm.getId()));
        assertEquals(Integer.valueOf(1), AlarmScreen.mSnoozeCounter);
    }

    @Test
    public void vibrateOnlyAlarmVibratesAndSnoozesItself() {
        // With no tone there is no player; the alarm vibrates and is already snoozed with a
        // notification under its id cast to int by 500 ms.
        AlarmModel alarm = ringFromLaunch(alarm(null, true));
        wait(500);

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertNull(AlarmScreen.mPlayer);
        assertTrue(NightClock.snoozeAlarmDates.containsKey(alarm.getId()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification((int) alarm.getId()));
    }

    private void assertSnoozedAboutFiveMinutes(AlarmModel alarm) {
        // due is the snooze time minus now; with this tolerance, due of SNOOZE_TIME minus 3000 ms
        // passes and SNOOZE_TIME minus 6000 ms fails.
        long due = NightClock.snoozeAlarmDates.get(alarm.getId()).getTime() - System.currentTimeMillis();
        assertTrue(Math.abs(due - AlarmScreen.SNOOZE_TIME) < 5000);
    }

    @Test
    public void clockSnoozeShowsTheSnoozeAndTheAlarmRingsAgainAsSnoozing() throws Exception {
        // The file's contents are never decoded, since the shadow player only needs the registered
        // media info; one byte is written so the file exists.
        File copied = new File(Environment.getExternalStorageDirectory(), "nightclock/ringtones/horn.wav");
        copied.getParentFile().mkdirs();
        Files.write(copied.toPath(), new byte[] { 1 });
        // The tone is saved as a bare path, yet the player is expected to get the file: URI, so
        // the media info is registered under that form.
        playable(Uri.fromFile(copied), 60000);
        AlarmModel alarm = ringFromLaunch(alarm(Uri.parse(copied.getPath()), false));
        NightClock clock = broughtUpClock();
        wait(500);
        assertEquals(Uri.fromFile(copied), shadowOf(AlarmScreen.mPlayer).getSourceUri());

        clock.findViewById(R.id.snoozeAlarmBtn).performClick();
        TestSupport.idle();

        assertNull(AlarmScreen.mPlayer);
        assertSnoozedAboutFiveMinutes(alarm);
        // A snooze must show up as the system's next alarm clock, not only as a plain scheduled
        // alarm.
        assertNotNull(alarmManager.getNextAlarmClock());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification snooze = shadowOf(notifications).getNotification((int) alarm.getId());
        assertEquals("Alarm snoozing", snooze.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(View.VISIBLE, clock.findViewById(R.id.cancelSnoozeBtnArea).getVisibility());
        assertEquals(View.GONE, clock.findViewById(R.id.dismissAlarmBtnArea).getVisibility());
        assertTrue(((TextView) clock.findViewById(R.id.nextAlarm)).getText().toString().startsWith("Snoozing until "));

        // The snooze is scheduled under the action SNOOZE; firing it rings again with the same
        // file tone.
        fire(scheduled("SNOOZE"));
        wait(500);
        assertEquals(Uri.fromFile(copied), shadowOf(AlarmScreen.mPlayer).getSourceUri());
    }

    @Test
    public void clockAndOverlaySnoozeBetweenThePlaysOfAShortToneStopItsReplay() {
        ringFromLaunch(alarm(playable(Uri.parse("android.resource://org.zaltara.nightclock/raw/doorbell"), 1000), false));
        NightClock clock = broughtUpClock();
        // At 1500 ms the 1000 ms tone is between plays, so Snooze lands while no player exists.
        wait(500 + 1000);
        assertNull(AlarmScreen.mPlayer);

        clock.findViewById(R.id.snoozeAlarmBtn).performClick();
        // 2500 ms is longer than the 2000 ms gap after which a replay player appeared in
        // toneReplaysUntilItsEndTimeThenSnoozesItself, so a null player shows the replay was
        // cancelled.
        wait(2500);
        assertNull(AlarmScreen.mPlayer);

        fire(scheduled("SNOOZE"));
        wait(2000);
        assertNull(AlarmScreen.mPlayer);
        // The same check for the overlay's Snooze, pressed in the gap of the snoozed ring.
        AlarmScreen.dismissView.findViewById(R.id.snoozeButton).performClick();
        wait(2000);
        assertNull(AlarmScreen.mPlayer);
    }

    @Test
    public void clockDismissStopsTheSoundAndTheVibrationAndHidesTheButtons() {
        // A long tone with vibrate on, so one Dismiss must stop both.
        ringFromLaunch(alarm(playable(Uri.parse("android.resource://org.zaltara.nightclock/raw/doorbell"), 60000), true));
        NightClock clock = broughtUpClock();
        wait(500);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        clock.findViewById(R.id.dismissAlarmBtn).performClick();
        TestSupport.idle();

        assertNull(AlarmScreen.mPlayer);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(NightClock.alarmIsActive);
        assertEquals(View.GONE, clock.findViewById(R.id.dismissAlarmBtnArea).getVisibility());
        assertEquals(View.GONE, clock.findViewById(R.id.cancelSnoozeBtnArea).getVisibility());
    }

    @Test
    public void clockDismissHandedToANewReceiverStopsTheVibration() {
        ringFromLaunch(alarm(null, true));
        NightClock clock = broughtUpClock();
        wait(500);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        clock.findViewById(R.id.dismissAlarmBtn).performClick();
        // The click's last broadcast is handed to a fresh AlarmScreen, so stopping the vibration
        // must not rely on state held by the instance that started it.
        List<Intent> sent = shadowOf(TestSupport.app()).getBroadcastIntents();
        new AlarmScreen().onReceive(app, sent.get(sent.size() - 1));

        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void shortToneVibratesAgainOnTheSnoozeAfterARingThatEndedOnItsOwn() {
        ringFromLaunch(alarm(playable(Uri.parse("android.resource://org.zaltara.nightclock/raw/doorbell"), 850), false));
        // An 850 ms tone has ended by 1350 ms, and vibration is running then; after another 45 s
        // it has stopped.
        wait(500 + 850);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        wait(45000);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Ending the ring by its end time makes it snooze itself; the SNOOZE intent is then
        // delivered straight to a new receiver instead of through the service.
        AlarmScreen.alarmEndTime = new Date(0);
        wait(3000);

        new AlarmScreen().onReceive(app, scheduled("SNOOZE"));
        wait(500 + 850);
        // After the snoozed ring's tone ends on its own, vibration starts again, as on the first
        // ring.
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void cancelSnoozeClearsEverySnoozeAndItsNotification() {
        AlarmModel first = TestSupport.saveAlarm("First", 30);
        AlarmModel second = TestSupport.saveAlarm("Second", 40);
        for (AlarmModel alarm : new AlarmModel[] { first, second }) {
            // Each broadcast carries snooze_alarm and the alarm id, so both alarms are snoozed
            // without ever ringing.
            app.sendBroadcast(new Intent(app, AlarmScreen.class).putExtra("snooze_alarm", true).putExtra("id", alarm.getId()));
            TestSupport.idle();
        }
        NightClock clock = TestSupport.launch();
        assertEquals(View.VISIBLE, clock.findViewById(R.id.cancelSnoozeBtnArea).getVisibility());

        clock.findViewById(R.id.cancelSnoozeBtn).performClick();
        TestSupport.idle();

        // Both static maps must end empty and both notifications gone, not only the most recent
        // snooze.
        assertTrue(NightClock.snoozeHandlers.isEmpty() && NightClock.snoozeAlarmDates.isEmpty());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification((int) first.getId()));
        assertNull(shadowOf(notifications).getNotification((int) second.getId()));
        assertEquals(View.GONE, clock.findViewById(R.id.cancelSnoozeBtnArea).getVisibility());
        assertTrue(((TextView) clock.findViewById(R.id.nextAlarm)).getText().toString().startsWith("Next alarm: "));
    }

    /**
     * An unsaved model with only its time set, for the date rules below.
     */
    private static AlarmModel at(int hour, int minute) {
        AlarmModel alarm = new AlarmModel();
        alarm.setTimeHour(hour);
        alarm.setTimeMinute(minute);
        return alarm;
    }

    /**
     * Days are added before the fields are set, so a move across a month or year end is handled by
     * Calendar; the result has zero seconds and milliseconds.
     */
    private static Calendar minute(int daysAhead, int hour, int minute) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, daysAhead);
        expected.set(Calendar.HOUR_OF_DAY, hour);
        expected.set(Calendar.MINUTE, minute);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        return expected;
    }

    @Test
    public void alarmDatesFollowOneShotWeeklyDatedAndGraceRules() {
        Calendar now = Calendar.getInstance();
        Calendar soon = (Calendar) now.clone();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        soon.set(Calendar.SECOND, 0);
        soon.set(Calendar.MILLISECOND, 0);
        // An alarm an hour ahead comes out at that minute with zero seconds and milliseconds.
        assertEquals(soon, AlarmManagerHelper.getAlarmDate(at(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE))));

        AlarmModel earlier = at(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // An alarm at the current minute has already started, so its next date is tomorrow; with
        // the second argument true it stays today.
        assertEquals(minute(1, earlier.getTimeHour(), earlier.getTimeMinute()), AlarmManagerHelper.getAlarmDate(earlier));
        assertEquals(minute(0, earlier.getTimeHour(), earlier.getTimeMinute()), AlarmManagerHelper.getAlarmDate(earlier, true));

        AlarmModel weekly = at(0, 0);
        // DAY_OF_WEEK runs 1 (Sunday) to 7, and repeat index 0 is Sunday, so DAY_OF_WEEK % 7 is
        // tomorrow's index: on Saturday 7 % 7 gives 0. A midnight alarm for tomorrow is one day
        // ahead.
        weekly.setRepeatingDay(now.get(Calendar.DAY_OF_WEEK) % 7, true);
        assertEquals(minute(1, 0, 0), AlarmManagerHelper.getAlarmDate(weekly));
        weekly.setRepeatingDay(now.get(Calendar.DAY_OF_WEEK) % 7, false);
        // DAY_OF_WEEK - 1 is today's index; today's midnight has passed, so the next one is seven
        // days ahead.
        weekly.setRepeatingDay(now.get(Calendar.DAY_OF_WEEK) - 1, true);
        assertEquals(minute(7, 0, 0), AlarmManagerHelper.getAlarmDate(weekly));

        AlarmModel dated = at(9, 30);
        dated.setAlarmDate(minute(-3, 17, 0).getTime());
        // A dated alarm keeps its date even when that date has passed, taking the hour and minute
        // from the model, not from the date.
        assertEquals(minute(-3, 9, 30), AlarmManagerHelper.getAlarmDate(dated));
        assertNull(AlarmManagerHelper.getAlarmDate(new AlarmModel()));

        Locale locale = Locale.getDefault();
        // A locale whose week starts on Monday checks that a Sunday repeat does not shift the
        // result; the finally block restores the default for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            AlarmModel sundayAndTomorrow = at(earlier.getTimeHour(), earlier.getTimeMinute());
            sundayAndTomorrow.setRepeatingDay(0, true);
            sundayAndTomorrow.setRepeatingDay(now.get(Calendar.DAY_OF_WEEK) % 7, true);
            Date tomorrow = minute(1, earlier.getTimeHour(), earlier.getTimeMinute()).getTime();
            // Compared as Dates because Calendar equality also covers locale-dependent week
            // settings that differ here.
            assertEquals(tomorrow, AlarmManagerHelper.getAlarmDate(sundayAndTomorrow).getTime());
            assertEquals(tomorrow, AlarmManagerHelper.getAlarmDate(earlier).getTime());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void ringingAlarmIsOneDueWithinTheGracePeriod() {
        AlarmModel due = TestSupport.saveAlarm("Due", 1);
        // An alarm one unit ahead counts as ringing; one a unit past NOW_GRACE_PERIOD does not.
        assertEquals(due.getId(), AlarmManagerHelper.getRingingAlarm(TestSupport.db()).getId());
        TestSupport.db().deleteAlarm(due.getId());
        TestSupport.saveAlarm("Later", AlarmManagerHelper.NOW_GRACE_PERIOD + 1);
        assertNull(AlarmManagerHelper.getRingingAlarm(TestSupport.db()));
    }

    private String serviceNotification() {
        // A fresh service is created and destroyed for each call, so each result reflects the
        // database at that moment.
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class).create();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        service.destroy();
        return notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void serviceRunsOnlyWhileNeededAndNamesTheNextAlarm() {
        assertEquals("NightClock alarm / No alarms set", serviceNotification());
        // With no alarms enabled, setAlarms stops the service.
        AlarmManagerHelper.setAlarms(app);
        assertEquals(AlarmService.class.getName(), shadowOf(TestSupport.app()).getNextStoppedService().getComponent().getClassName());

        AlarmModel first = TestSupport.saveAlarm("First", 30);
        // Two alarms list the earlier one as next, so the expected text is computed once from the
        // first alarm.
        String next = new SimpleDateFormat("EEE, MM/dd hh:mm a", Locale.getDefault()).format(AlarmManagerHelper.getAlarmDate(first).getTime());
        assertEquals("1 alarm on / Next alarm: " + next, serviceNotification());
        TestSupport.saveAlarm("Second", 90);
        assertEquals("2 alarms on / Next alarm: " + next, serviceNotification());

        // getNextStartedService removes what it returns, so draining first leaves only the start
        // made by the next setAlarms.
        while (shadowOf(TestSupport.app()).getNextStartedService() != null) {
            // drop earlier starts
        }
        AlarmManagerHelper.setAlarms(app);
        assertEquals(AlarmService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootCompletedSchedulesEveryEnabledAlarm() {
        AlarmModel alarm = TestSupport.saveAlarm("After boot", 45);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AlarmManagerHelper.class));
        TestSupport.idle();
        // Boot must schedule the alarm both as the system's next alarm clock and as a scheduled
        // alarm, each at getAlarmDate's time.
        assertEquals(AlarmManagerHelper.getAlarmDate(alarm).getTimeInMillis(), alarmManager.getNextAlarmClock().getTriggerTime());
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManagerHelper.getAlarmDate(alarm).getTimeInMillis(), scheduled.triggerAtTime);
    }

    @Test
    public void overlaySnoozeThenDismissOnTheNextRing() {
        AlarmModel alarm = ringFromLaunch(alarm(playable(Uri.parse("android.resource://org.zaltara.nightclock/raw/doorbell"), 60000), false));
        NightClock clock = broughtUpClock();
        wait(2000);
        assertTrue(AlarmScreen.dismissViewAdded);
        View overlay = AlarmScreen.dismissView;
        TextView time = (TextView) overlay.findViewById(R.id.alarmTime);
        // The overlay shows the current time, formatted the same way, two seconds into the ring.
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date()), time.getText().toString());

        overlay.findViewById(R.id.snoozeButton).performClick();
        // Snooze clears the static dismissView at once; the kept reference shows the labels it was
        // switched to.
        assertNull(AlarmScreen.dismissView);
        assertSnoozedAboutFiveMinutes(alarm);
        assertEquals("Snoozing", ((TextView) overlay.findViewById(R.id.alarmTitle)).getText().toString());
        assertEquals("until", ((TextView) overlay.findViewById(R.id.alarmUntil)).getText().toString());

        fire(scheduled("SNOOZE"));
        wait(2000);
        assertNotNull(AlarmScreen.mPlayer);
        AlarmScreen.dismissView.findViewById(R.id.dismissButton).performClick();

        assertNull(AlarmScreen.mPlayer);
        assertNull(AlarmScreen.dismissView);
        // Dismiss on the snoozed ring removes the alarm's snooze handler and shows a toast.
        assertFalse(NightClock.snoozeHandlers.containsKey(alarm.getId()));
        assertEquals("Alarm dismissed", ShadowToast.getTextOfLatestToast());
        // The clock hides its dismiss area only after the queued work runs.
        TestSupport.idle();
        assertEquals(View.GONE, clock.findViewById(R.id.dismissAlarmBtnArea).getVisibility());
    }

    @Test
    public void withoutOverlayPermissionTheClockAsksAndTheAlarmStillRings() {
        ShadowSettings.setCanDrawOverlays(false);
        AlarmModel alarm = alarm(playable(Uri.parse("android.resource://org.zaltara.nightclock/raw/doorbell"), 60000), false);
        NightClock clock = TestSupport.launch();
        // Without the permission, launching the clock opens the overlay permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(clock).getNextStartedActivity().getAction());

        fire(scheduled("ALARM_" + alarm.getId()));
        wait(2000);
        // No overlay is added, yet the tone still plays.
        assertFalse(AlarmScreen.dismissViewAdded);
        assertTrue(AlarmScreen.mPlayer.isPlaying());
    }
}
