/*
 * Handles the overlay's Snooze button: it removes the overlay, stops the shared player and
 * vibrator, restarts the snooze counter, schedules this alarm to ring again SNOOZE_TIME from now
 * and shows that time.
 */
package org.zaltara.nightclock;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

class SnoozeButtonListener implements View.OnClickListener {
    final AlarmScreen alarmScreen;

    SnoozeButtonListener(AlarmScreen alarmScreen) {
        this.alarmScreen = alarmScreen;

    }

    @Override
    public void onClick(View v) {

        alarmScreen.removeDismissButtons();

        // STOP PLAYING, RESET, RELEASE THE PLAYER IF IT'S PLAYING
        Utils.stopPlayingAlarmSound(alarmScreen.myContext, alarmScreen.mAudioManager, AlarmScreen.mPlayer, AlarmScreen.mInitialVolume, AlarmScreen.mVibrator);
        if (AlarmScreen.mPlayer != null) {
            AlarmScreen.mPlayer.release();
        }
        AlarmScreen.mPlayer = null;
        if (AlarmScreen.mVibrator != null) {
            AlarmScreen.mVibrator.cancel();
            AlarmScreen.mVibrator = null;
        }

        // SNOOZE THE ALARM THAT WAS ACTIVE
        Long id = (Long) v.getTag();
        AlarmModel alarm = alarmScreen.dbHelper.getAlarm(id);

        // The counter goes back to MAX_SNOOZE_CYCLES, so a manual snooze grants the full two
        // automatic snoozes again.
        AlarmScreen.mSnoozeCounter = alarmScreen.MAX_SNOOZE_CYCLES;
        AlarmScreen.alarmEndTime = null;
        Date date = new Date();
        // The re-fire time is now plus 300000 ms.
        date.setTime(date.getTime() + AlarmScreen.SNOOZE_TIME);
        alarmScreen.scheduleSnoozeAlarm(alarmScreen.myContext, date, alarm);

        // SHOW THE SNOOZE TIME
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a",
                alarmScreen.myContext.getResources().getConfiguration().locale);
        // The text views are written directly; they are set because this button belongs to the
        // overlay that assigned them.
        alarmScreen.tvTime.setText(timeFormat.format(date));
        alarmScreen.tvTitle.setText(R.string.alarm_snoozing);
        alarmScreen.tvUntil.setText(R.string.alarm_snoozing_until);
        alarmScreen.updateClockText(alarmScreen.myContext);

    }


}
