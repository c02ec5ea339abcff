/*
 * Handles the overlay's Dismiss button: it removes the overlay, stops and releases the shared
 * player and vibrator, clears the snooze counter, the end time and this alarm's snooze,
 * re-registers alarms and refreshes the clock.
 */
package org.zaltara.nightclock;

import android.view.View;
import android.widget.Toast;

class DismissButtonListener implements View.OnClickListener {
    /**
     * The receiver instance that built the overlay; its context, database helper and audio manager
     * are reused.
     */
    final AlarmScreen alarmScreen;

    DismissButtonListener(AlarmScreen alarmScreen) {
        this.alarmScreen = alarmScreen;

    }

    @Override
    public void onClick(View v) {

        alarmScreen.removeDismissButtons();
        NightClock.alarmIsActive = false;

        // The tag holds the alarm id set in showDismissButtons.
        Long id = (Long) v.getTag();
        Utils.writeLogEntry(alarmScreen.myContext, "AlarmScreen Dismiss button clicked - id = " + id);

        // STOP PLAYING AND RELEASE THE PLAYER AND VIBRATOR
        Utils.stopPlayingAlarmSound(alarmScreen.myContext, alarmScreen.mAudioManager, AlarmScreen.mPlayer, AlarmScreen.mInitialVolume, AlarmScreen.mVibrator);
        if (AlarmScreen.mPlayer != null) {
            AlarmScreen.mPlayer.release();
        }
        AlarmScreen.mPlayer = null;
        if (AlarmScreen.mVibrator != null) {
            AlarmScreen.mVibrator.cancel();
            AlarmScreen.mVibrator = null;
        }
        AlarmScreen.mSnoozeCounter = null;
        // A null end time also stops any replay queued by the completion listener.
        AlarmScreen.alarmEndTime = null;

        AlarmModel alarm = alarmScreen.dbHelper.getAlarm(id);
        // DELETE THE SNOOZE ALARM
        Utils.clearSnoozeAlarm(alarmScreen.myContext, alarm);
        AlarmManagerHelper.setAlarms(alarmScreen.myContext);
        // UPDATE CLOCK TEXT FROM NEW ALARM LIST
        alarmScreen.updateClockText(alarmScreen.myContext);

        Toast.makeText(alarmScreen.myContext, R.string.alarmDismissed, Toast.LENGTH_SHORT).show();

    }


}
