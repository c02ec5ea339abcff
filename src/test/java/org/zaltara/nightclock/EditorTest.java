/*
 * Robolectric tests that drive the alarm editor and the alarm preferences through their views,
 * dialogs and popups. Editors are opened from the alarm list, times and dates are set through the
 * picker dialogs, and saves, backs and discards are checked against the database. A tone pick is
 * simulated by answering the picker intent with a content Uri, which the fake MediaProvider maps
 * to a small file. The tests check that each screen copies that file under nightclock/ringtones in
 * external storage and stores the path of the copy.
 */
package org.zaltara.nightclock;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm editor and the alarm preferences, driven as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /** Answers the ringtone picker's content Uri with the file behind it (and its name), as the media store does. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by toneFile before any query and shared by every instance of the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the ones the caller asked for, so a query with a
            // null projection would throw here.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // The DATA column gets the file path that Utils reads to find the tone; every
                // other requested column gets just the file's name.
                row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? path : new File(path).getName();
            }
            // Exactly one row, so moveToFirst succeeds on every query.
            cursor.addRow(row);
            return cursor;
        }

        /**
         * This method and the three after it answer with nothing; only query carries data.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Sits under the media authority that toneFile registers MediaProvider for, so queries on it
     * reach the fake provider.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/audio/media/7");

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Opens the editor from the alarm list: the add menu item, or a tap on the first row. */
    private static AlarmDetailsActivity openEditor(boolean newAlarm) {
        AlarmListActivity list = AlarmListTest.openList();
        if (newAlarm) {
            shadowOf(list).clickMenuItem(R.id.action_add_new_alarm);
        } else {
            // Builds a fresh row from the adapter; its click opens the editor for that alarm's id.
            list.getListView().getAdapter().getView(0, null, list.getListView()).performClick();
        }
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The intent the list started carries the id extra, -1 for a new alarm.
        AlarmDetailsActivity editor = Robolectric.buildActivity(AlarmDetailsActivity.class, intent).setup().get();
        TestSupport.idle();
        return editor;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickTime(AlarmDetailsActivity editor, int hour, int minute) {
        editor.findViewById(R.id.alarm_time_picker_container).performClick();
        TestSupport.idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the dialog's picker, and the positive button then hands that time to the
        // editor.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static File toneFile(String name) throws Exception {
        File tone = new File(TestSupport.app().getCacheDir(), name);
        // Three bytes are enough, since only the file's existence, name and copy are checked.
        Files.write(tone.toPath(), new byte[] { 7, 7, 7 });
        MediaProvider.path = tone.getPath();
        // Registers the provider under the media authority, so PICKED resolves through it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Lets the shadow MediaPlayer prepare PICKED: 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.app(), PICKED), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return tone;
    }

    private static Intent picked(Uri uri) {
        // The ringtone picker returns its choice in this same extra.
        return new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
    }

    @Test
    public void newAlarmWithAPickedTimeAndRepeatDaysIsSavedAndListed() {
        AlarmDetailsActivity editor = openEditor(true);
        // A new alarm starts with Reveille as its tone.
        assertEquals("Reveille", text(editor, R.id.alarm_label_tone_selection));

        pickTime(editor, 6, 45);
        // The time label is zero-padded, so 6 and 45 show as 06:45.
        assertEquals("06:45", text(editor, R.id.time_hours_minutes));

        editor.findViewById(R.id.alarm_type_repeat_days).performClick();
        PopupWindow popup = shadowOf(TestSupport.app()).getLatestPopupWindow();
        ((CheckBox) popup.getContentView().findViewById(R.id.alarm_day_monday)).setChecked(true);
        ((CheckBox) popup.getContentView().findViewById(R.id.alarm_day_wednesday)).setChecked(true);
        // Monday and Wednesday were ticked above. Done must close the popup and show the
        // repeat-days row.
        popup.getContentView().findViewById(R.id.repeatDaysDoneButton).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.alarm_repeating_days_container).getVisibility());
        assertFalse(popup.isShowing());

        ((EditText) editor.findViewById(R.id.alarm_details_name)).setText("Work");
        // Saving must finish the editor with RESULT_OK.
        shadowOf(editor).clickMenuItem(R.id.action_save_alarm_details);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        AlarmModel saved = TestSupport.db().getAlarms().get(0);
        assertEquals("Work", saved.getName());
        assertEquals(Integer.valueOf(6), saved.getTimeHour());
        assertEquals(Integer.valueOf(45), saved.getTimeMinute());
        assertTrue(saved.isRepeatWeekly() && saved.isEnabled());
        // Monday and Wednesday map to indexes 1 and 3, leaving Sunday at 0 clear.
        assertTrue(saved.getRepeatingDay(1) && saved.getRepeatingDay(3) && !saved.getRepeatingDay(0));

        // Reopening the list reads the new alarm back from the database.
        AlarmListActivity list = AlarmListTest.openList();
        assertEquals(1, list.getListView().getAdapter().getCount());
    }

    @Test
    public void existingAlarmIsEditedToADate() {
        AlarmModel alarm = TestSupport.saveAlarm("Trip", 30);
        // The alarm is given a tone, so saving does not stop to ask about a missing one, as it
        // does in the next test.
        alarm.setAlarmTone(Uri.parse("android.resource://org.zaltara.nightclock/" + R.raw.reveille));
        TestSupport.db().updateAlarm(alarm);
        AlarmDetailsActivity editor = openEditor(false);
        assertEquals("Trip", ((EditText) editor.findViewById(R.id.alarm_details_name)).getText().toString());

        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, 3);
        editor.findViewById(R.id.alarm_type_date).performClick();
        TestSupport.idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is zero-based in both Calendar and updateDate, so it passes through unchanged.
        dialog.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.alarm_type_date_text).getVisibility());

        shadowOf(editor).clickMenuItem(R.id.action_save_alarm_details);
        Calendar saved = Calendar.getInstance();
        saved.setTime(TestSupport.db().getAlarm(alarm.getId()).getAlarmDate());
        // Only the day of the year is compared; the stored date must land three days ahead.
        assertEquals(next.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        assertTrue(TestSupport.db().getAlarm(alarm.getId()).isEnabled());
    }

    @Test
    public void savingWithNoToneAsksFirst() {
        AlarmModel alarm = TestSupport.saveAlarm("Silent", 30);
        AlarmDetailsActivity editor = openEditor(false);
        assertEquals("none", text(editor, R.id.alarm_label_tone_selection));
        ((EditText) editor.findViewById(R.id.alarm_details_name)).setText("Quiet");
        // Adding 2 modulo 24 always changes the hour, so 23 wraps to 1.
        pickTime(editor, (alarm.getTimeHour() + 2) % 24, 5);

        shadowOf(editor).clickMenuItem(R.id.action_save_alarm_details);
        // With no tone, the save stops at a question; the editor stays open and the stored name is
        // unchanged.
        assertFalse(editor.isFinishing());
        assertEquals("Silent", TestSupport.db().getAlarm(alarm.getId()).getName());
        // Answering no dismisses the question without saving.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Back with unsaved changes does not leave the editor either.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());

        shadowOf(editor).clickMenuItem(R.id.action_save_alarm_details);
        // Answering yes saves without a tone and finishes the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(editor.isFinishing());
        assertEquals("Quiet", TestSupport.db().getAlarm(alarm.getId()).getName());
    }

    @Test
    public void backAfterAChangeAndDiscardLeaveTheDatabaseAsItWasAndUpLeaves() {
        AlarmModel alarm = TestSupport.saveAlarm("Keep", 30);
        alarm.setRepeatWeekly(true);
        alarm.setRepeatingDay(2, true);
        TestSupport.db().updateAlarm(alarm);
        AlarmDetailsActivity editor = openEditor(false);
        pickTime(editor, (alarm.getTimeHour() + 2) % 24, 5);

        // Back after changing the time asks first instead of finishing.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        // The negative answer discards the changes: the editor finishes and the stored hour stays
        // as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(editor.isFinishing());
        assertEquals(alarm.getTimeHour(), TestSupport.db().getAlarm(alarm.getId()).getTimeHour());

        AlarmDetailsActivity again = openEditor(false);
        // Switching to one-shot also counts as a change, so back asks again.
        again.findViewById(R.id.alarm_type_one_shot).performClick();
        again.onBackPressed();
        assertFalse(again.isFinishing());
        // The Up button finishes the editor without asking.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
    }

    @Test
    public void pickedToneIsCopiedAndSavedInTheEditor() throws Exception {
        AlarmModel alarm = TestSupport.saveAlarm("Tone", 30);
        toneFile("chime.wav");
        AlarmDetailsActivity editor = openEditor(false);
        pickTime(editor, (alarm.getTimeHour() + 2) % 24, 5);

        editor.findViewById(R.id.alarm_ringtone_container).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Delivers the picker's result as if the user had chosen PICKED.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, picked(PICKED));

        File copy = new File(Environment.getExternalStorageDirectory(), "nightclock/ringtones/chime.wav");
        assertTrue(copy.exists());
        // The copy's path is in the database right after the pick, before any save from the
        // editor.
        assertEquals(Uri.parse(copy.getAbsolutePath()), TestSupport.db().getAlarm(alarm.getId()).getAlarmTone());
        assertEquals("chime.wav", text(editor, R.id.alarm_label_tone_selection));

        editor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Discarding afterwards still leaves the old hour, so the pick stored only the tone.
        assertEquals(alarm.getTimeHour(), TestSupport.db().getAlarm(alarm.getId()).getTimeHour());
    }

    @Test
    public void preferencesStoreAPickedToneAndTheVolume() throws Exception {
        // Without this grant the tone row shows a toast instead of opening the picker, as the last
        // test shows.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        toneFile("bell.wav");
        AlarmPreferences preferences = Robolectric.buildActivity(AlarmPreferences.class, AlarmListTest.openFromHub(1)).setup().get();

        preferences.findViewById(R.id.alarm_ringtone_container).performClick();
        Intent picker = shadowOf(preferences).getNextStartedActivity();
        shadowOf(preferences).receiveResult(picker, Activity.RESULT_OK, picked(PICKED));
        File copy = new File(Environment.getExternalStorageDirectory(), "nightclock/ringtones/bell.wav");
        // The screen keeps its values in the preferences file: the tone path under ringtone and
        // the volume under volume.
        SharedPreferences stored = preferences.getSharedPreferences("preferences", 0);
        assertTrue(copy.exists());
        assertEquals(copy.getAbsolutePath(), stored.getString("ringtone", ""));
        assertEquals("bell.wav", text(preferences, R.id.alarm_label_tone_selection));

        Uri storedTone = Uri.parse(copy.getAbsolutePath());
        // Registers the copy, so the preview player can prepare it from its stored path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preferences, storedTone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] preview = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> preview[0] = player);

        preferences.findViewById(R.id.alarm_volume_container).performClick();
        PopupWindow popup = shadowOf(TestSupport.app()).getLatestPopupWindow();
        ((SeekBar) popup.getContentView().findViewById(R.id.seek)).setProgress(40);
        // The seek bar's progress is stored at once, before Done is pressed.
        assertEquals(40, stored.getInt("volume", 100));
        TestSupport.idle();
        // After idling, a preview player is playing the stored tone.
        assertEquals(storedTone, shadowOf(preview[0]).getSourceUri());
        assertTrue(preview[0].isPlaying());
        popup.getContentView().findViewById(R.id.doneButton).performClick();
        assertFalse(popup.isShowing());

        // OK must finish the screen with RESULT_OK.
        preferences.findViewById(R.id.okButton).performClick();
        assertTrue(preferences.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preferences).getResultCode());
    }

    @Test
    public void toneRowWithoutWritePermissionShowsAToast() {
        AlarmPreferences preferences = Robolectric.buildActivity(AlarmPreferences.class, AlarmListTest.openFromHub(1)).setup().get();
        // Without the storage permission, the screen asks for it on start. Reading that intent
        // here also empties the queue of started activities.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(preferences).getNextStartedActivity().getAction());
        preferences.findViewById(R.id.alarm_ringtone_container).performClick();
        assertEquals("Write access to storage is needed to pick a tone", ShadowToast.getTextOfLatestToast());
        // No picker is started, so the queue stays empty.
        assertNull(shadowOf(preferences).getNextStartedActivity());
    }
}
