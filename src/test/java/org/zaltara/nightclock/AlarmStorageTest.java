/*
 * Robolectric tests for the alarm store and for the Utils helpers that clear snoozes, resolve tone
 * files and copy files. One alarm is taken through create, read, list, update and delete. Two
 * alarms are snoozed through the AlarmScreen broadcast, and NightClock's shared maps and the
 * posted notifications are checked after each clear. The file tests write small files under the
 * app's own folders.
 */
package org.zaltara.nightclock;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Storing alarms, and the snooze and tone-file rules of Utils. */
@RunWith(RobolectricTestRunner.class)
public class AlarmStorageTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void alarmIsCreatedReadListedUpdatedAndDeleted() {
        AlarmDBHelper db = TestSupport.db();
        AlarmModel alarm = new AlarmModel();
        alarm.setName("Gym");
        alarm.setTimeHour(6);
        alarm.setTimeMinute(15);
        alarm.setRepeatWeekly(true);
        alarm.setRepeatingDay(1, true);
        alarm.setRepeatingDay(6, true);
        alarm.setAlarmTone(Uri.parse("/sdcard/nightclock/ringtones/bell.ogg"));
        alarm.setEnabled(true);
        alarm.setVibrate(true);
        // createAlarm returns the new row id, which must be positive.
        long id = db.createAlarm(alarm);
        assertTrue(id > 0);

        AlarmModel stored = db.getAlarm(id);
        assertEquals("Gym", stored.getName());
        assertEquals(Integer.valueOf(6), stored.getTimeHour());
        assertEquals(Integer.valueOf(15), stored.getTimeMinute());
        assertTrue(stored.isRepeatWeekly() && stored.isEnabled() && stored.isVibrate());
        assertEquals(alarm.getAlarmTone(), stored.getAlarmTone());
        assertNull(stored.getAlarmDate());
        // Only the two chosen days, 1 and 6, come back set; the other five stay false.
        for (int day = 0; day < 7; day++) {
            assertEquals(day == 1 || day == 6, stored.getRepeatingDay(day));
        }

        stored.setRepeatingDay(1, false);
        // A fixed instant checks that the date survives storage to the millisecond, and the null
        // tone checks that a cleared tone is stored as cleared.
        stored.setAlarmDate(new Date(1893456000000L));
        stored.setAlarmTone(null);
        db.updateAlarm(stored);
        List<AlarmModel> alarms = db.getAlarms();
        assertEquals(1, alarms.size());
        assertFalse(alarms.get(0).getRepeatingDay(1));
        assertEquals(new Date(1893456000000L), alarms.get(0).getAlarmDate());
        assertNull(alarms.get(0).getAlarmTone());

        // deleteAlarm returns the number of rows it removed, here the single row.
        assertEquals(1, db.deleteAlarm(id));
        assertNull(db.getAlarm(id));
    }

    private static void snooze(AlarmModel alarm) {
        Context app = TestSupport.app();
        // The AlarmScreen receiver snoozes the alarm named by the id extra when snooze_alarm is
        // true; idling lets its posted work run.
        app.sendBroadcast(new Intent(app, AlarmScreen.class).putExtra("snooze_alarm", true).putExtra("id", alarm.getId()));
        TestSupport.idle();
    }

    @Test
    public void clearingOneSnoozeLeavesTheOtherAndClearingAllLeavesNone() {
        AlarmModel first = TestSupport.saveAlarm("First", 10);
        AlarmModel second = TestSupport.saveAlarm("Second", 20);
        snooze(first);
        snooze(second);
        NotificationManager notifications =
                (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each snoozed alarm posts one notification under its own id.
        assertEquals(2, shadowOf(notifications).size());

        Utils.clearSnoozeAlarm(TestSupport.app(), first);
        assertFalse(NightClock.snoozeAlarmDates.containsKey(first.getId()));
        assertTrue(NightClock.snoozeHandlers.containsKey(second.getId()));
        // The notification id is the alarm id cast to int, the same id clearSnooze cancels.
        assertNull(shadowOf(notifications).getNotification((int) first.getId()));
        assertEquals(1, shadowOf(notifications).size());

        // Clearing all walks a copy of the map's keys, so removing entries inside the loop is
        // allowed.
        Utils.clearAllSnoozeAlarms(TestSupport.app());
        assertTrue(NightClock.snoozeHandlers.isEmpty() && NightClock.snoozeAlarmDates.isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void tonePathResolvesOnlyWhileItsFileExists() throws Exception {
        File tone = new File(TestSupport.app().getFilesDir(), "bell.ogg");
        Files.write(tone.toPath(), new byte[] { 1, 2, 3 });

        // A plain path Uri has no content scheme, so its path is used as it is; a file Uri yields
        // the same path.
        assertEquals(tone.getPath(), Utils.getRingtonePathFromContentUri(TestSupport.app(), Uri.parse(tone.getPath())));
        assertEquals(tone.getPath(), Utils.getFilePath(TestSupport.app(), Uri.fromFile(tone)));

        assertTrue(tone.delete());
        // Once the file is gone, the existence check gives null even though the path still parses.
        assertNull(Utils.getRingtonePathFromContentUri(TestSupport.app(), Uri.parse(tone.getPath())));
    }

    @Test
    public void copyMakesMissingFoldersAndFailsWithoutASource() throws Exception {
        File source = new File(TestSupport.app().getFilesDir(), "chime.wav");
        Files.write(source.toPath(), new byte[] { 4, 5, 6 });
        File target = new File(TestSupport.app().getCacheDir(), "nightclock/ringtones/chime.wav");

        // The cache folder has no nightclock/ringtones yet, so copyFile must create both levels.
        assertTrue(Utils.copyFile(source, target));
        assertArrayEquals(new byte[] { 4, 5, 6 }, Files.readAllBytes(target.toPath()));
        // Opening a missing source throws FileNotFoundException, an IOException, which copyFile
        // turns into false.
        assertFalse(Utils.copyFile(new File(source.getParent(), "missing.wav"), target));
    }
}
