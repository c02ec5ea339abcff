/*
 * Robolectric tests that reach the alarm list as a user does: launch the clock, tap Settings,
 * build the settings hub from the intent it started, then tap a hub entry. They then work the
 * list's rows through its adapter. After each switch flip, long press or tap, they check the
 * database and the shadow AlarmManager, along with the intents the list starts.
 */
package org.zaltara.nightclock;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub and the alarm list, reached from the clock's Settings button. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Reports the overlay permission as granted for every test in the class.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Opens the settings hub from the clock and returns the intent of hub entry {@code entry}. */
    static Intent openFromHub(int entry) {
        NightClock clock = TestSupport.launch();
        clock.findViewById(R.id.settingsButton).performClick();
        Intent hubIntent = shadowOf(clock).getNextStartedActivity();
        // setup takes the hub through create, start and resume, so its preference list is filled
        // before an entry is clicked.
        PreferenceSettings hub = Robolectric.buildActivity(PreferenceSettings.class, hubIntent).setup().get();
        TestSupport.idle();
        ListView entries = hub.getListView();
        // The position doubles as the id. Entry 0 opens the alarm list and entry 1 the alarm
        // preferences, as the first test checks.
        entries.performItemClick(null, entry, entry);
        return shadowOf(hub).getNextStartedActivity();
    }

    static AlarmListActivity openList() {
        AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class, openFromHub(0)).setup().get();
        TestSupport.idle();
        return list;
    }

    private static View row(AlarmListActivity list, int position) {
        ListView listView = list.getListView();
        // A null convert view makes the adapter inflate a fresh row that is not attached to the
        // ListView; clicks on it still run the listeners the adapter set.
        return listView.getAdapter().getView(position, null, listView);
    }

    @Test
    public void hubLeadsToTheAlarmListAndTheAlarmPreferences() {
        assertEquals(AlarmListActivity.class.getName(), openFromHub(0).getComponent().getClassName());
        assertEquals(AlarmPreferences.class.getName(), openFromHub(1).getComponent().getClassName());
    }

    @Test
    public void listShowsSavedAlarmsAndItsSwitchEnablesAndDisables() {
        AlarmModel alarm = TestSupport.saveAlarm("Wake", 30);
        AlarmListActivity list = openList();
        assertEquals(1, list.getListView().getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("Wake", ((TextView) row.findViewById(R.id.alarm_item_name)).getText().toString());
        CompoundButton toggle = (CompoundButton) row.findViewById(R.id.alarm_item_toggle);
        // The saved alarm starts enabled, so its switch starts checked.
        assertTrue(toggle.isChecked());

        AlarmManager alarmManager = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
        // Turning the switch off must disable the alarm in the database and leave nothing
        // scheduled; turning it back on must reverse both.
        toggle.performClick();
        assertFalse(TestSupport.db().getAlarm(alarm.getId()).isEnabled());
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());

        toggle.performClick();
        assertTrue(TestSupport.db().getAlarm(alarm.getId()).isEnabled());
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    @Test
    public void enablingADatedAlarmWhoseDateIsPastIsRefused() {
        AlarmModel alarm = TestSupport.saveAlarm("Past", 0);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        alarm.setAlarmDate(yesterday.getTime());
        alarm.setEnabled(false);
        TestSupport.db().updateAlarm(alarm);

        // The switch starts unchecked because the alarm was stored disabled, so the click tries to
        // enable it.
        CompoundButton toggle = (CompoundButton) row(openList(), 0).findViewById(R.id.alarm_item_toggle);
        toggle.performClick();

        assertEquals("The alarm date is past", ShadowToast.getTextOfLatestToast());
        // The activity refuses the past date, so the adapter's listener turns the switch back off
        // and the stored alarm stays disabled.
        assertFalse(toggle.isChecked());
        assertFalse(TestSupport.db().getAlarm(alarm.getId()).isEnabled());
    }

    @Test
    public void longPressAndYesDeleteAndUnscheduleTheAlarm() {
        TestSupport.saveAlarm("Old", 30);
        AlarmListActivity list = openList();
        AlarmManager alarmManager = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
        // peek only looks at the schedule, confirming the saved alarm was scheduled before it is
        // deleted.
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        row(list, 0).performLongClick();
        // The long press only opens a confirmation dialog; the positive button performs the
        // delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertTrue(TestSupport.db().getAlarms().isEmpty());
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        // An adapter count of 0 shows the list was refreshed after the delete.
        assertEquals(0, list.getListView().getAdapter().getCount());
    }

    @Test
    public void menuAddsTapEditsAndTheReturnButtonBringsTheClockBack() {
        AlarmModel alarm = TestSupport.saveAlarm("Edit me", 30);
        AlarmListActivity list = openList();

        shadowOf(list).clickMenuItem(R.id.action_add_new_alarm);
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(AlarmDetailsActivity.class.getName(), add.getComponent().getClassName());
        // getLongExtra's default here is 0, so a result of -1 means the id of an unsaved alarm was
        // put in explicitly.
        assertEquals(-1L, add.getLongExtra("id", 0));

        row(list, 0).performClick();
        // A row tap passes the tapped alarm's own id.
        assertEquals(alarm.getId(), shadowOf(list).getNextStartedActivity().getLongExtra("id", 0));

        ((ViewGroup) list.getListView().getParent()).getChildAt(1).performClick();
        // The view clicked just above, the second child of the list's parent, must start the clock
        // and finish the list.
        assertEquals(NightClock.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void openingTheListPlaysTheTestSound() {
        Uri doorbell = Uri.parse("android.resource://org.zaltara.nightclock/raw/doorbell");
        // Without media info for the doorbell source, the shadow player cannot prepare it. The
        // 1000 is its duration in milliseconds and the 0 its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.app(), doorbell), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // Captures the player the list creates, since the test has no other handle on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        openList();

        assertEquals(doorbell, shadowOf(created[0]).getSourceUri());
        assertTrue(created[0].isPlaying());
    }
}
