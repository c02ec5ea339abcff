/*
 * Shows the stored alarms in a list and lets the user add, edit, enable or delete them, keeping
 * the database, the scheduled alarms, snoozes and notifications in step after each change. Alarms
 * are loaded from AlarmDBHelper into an AlarmListAdapter. The list is reloaded when
 * AlarmDetailsActivity returns RESULT_OK or after a delete. Each resume rebuilds the list, plays a
 * short test sound at low music volume and reschedules every alarm. mPlayer, mAudioManager and
 * mInitialVolume are shared by onResume, testPlayerSound, its completion listener and onPause,
 * which stops and releases the player.
 */
package org.zaltara.nightclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.Date;

public class AlarmListActivity extends ListActivity
{
	/**
	 * Replaced with a new adapter on every onResume; onActivityResult and the delete dialog
	 * refresh the current one in place.
	 */
	private AlarmListAdapter mAdapter;
    private Context mContext;
    private NotificationManager notificationManager;
    public AlarmDBHelper dbHelper;

	/**
	 * Null whenever no test sound is held; onPause and the completion listener reset it, and
	 * onResume uses null to decide whether to capture the starting volume.
	 */
	private MediaPlayer                 mPlayer = null;
	private Float                       mPlayerVolume = null;
	private AudioManager mAudioManager;
	/**
	 * Music stream volume captured in onResume before the test sound lowers it; the completion
	 * listener restores it and onPause hands it to stopPlayingAlarmSound.
	 */
	private Integer mInitialVolume = null;

	/**
	 * Set at the top of testPlayerSound, before the player is built and prepared, so the measured
	 * play time includes setup.
	 */
	private long                        timePlayerStarted;
	private final long                  minPlayerTime = 700; //> If the player was going for less than this many milliseconds, the user probably has
	//> a bad player.
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		mContext = this;
		dbHelper = AlarmDBHelper.getInstance(this);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        setContentView(R.layout.activity_alarm_list);
        mAdapter = new AlarmListAdapter(this, dbHelper.getAlarms());
        setListAdapter(mAdapter);


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.alarm_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The menu passes -1 as the id extra; the item still falls through to the superclass.
		if(item.getItemId() == R.id.action_add_new_alarm)
			startAlarmDetailsActivity(-1);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code leaves the shown list untouched.
		if(resultCode == Activity.RESULT_OK){
			mAdapter.setAlarms(dbHelper.getAlarms());
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns false only when enabling an alarm whose computed date is already past, for example a
	 * dated alarm set for yesterday; that alarm is saved as disabled and a toast is shown. An
	 * unknown id stores nothing but still refreshes notifications and returns true.
	 */
	public boolean setAlarmEnabled(long alarmId, boolean isEnabled)
	{
        boolean alarmSet = true;
		AlarmModel alarm = dbHelper.getAlarm(alarmId);
		if(alarm != null){
            if(alarm.getAlarmDate() != null) {
                Date today = new Date();
                if (AlarmManagerHelper.getAlarmDate(alarm).getTime().before(today) && isEnabled) {
                    alarm.setEnabled(false);
                    Toast.makeText(mContext, R.string.date_Past, Toast.LENGTH_LONG).show();
                    alarmSet = false;
                }
                else
                    alarm.setEnabled(isEnabled);
            }
            else
                alarm.setEnabled(isEnabled);
			// Saving, rescheduling and clearing the snooze happen in every branch, including when
			// enabling was refused.
			dbHelper.updateAlarm(alarm);
			AlarmManagerHelper.setAlarm(mContext, alarm);
            Utils.clearSnoozeAlarm(mContext, alarm);
		}
		// Runs even when no alarm was found for the id.
		AlarmManagerHelper.doNotifications(mContext, notificationManager, dbHelper);
        return alarmSet;
	}

	public void startAlarmDetailsActivity(long alarmId)
	{
		Intent intent = new Intent(this, AlarmDetailsActivity.class);
		intent.putExtra("id", alarmId);
		// Request code 0 is not checked in onActivityResult; only the result code matters.
		startActivityForResult(intent, 0);
	}

	public void deleteAlarm(final long alarmId)
	{
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.title_Alarm_delete_confirmation))
				.setTitle(getString(R.string.title_Alarm_delete))
				.setCancelable(true)
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int btnId)
					{
                        // The alarm is loaded before its row is deleted, because the snooze and
                        // schedule cancellations need the model. The row goes first, so the
                        // rescheduling inside cancelAlarm no longer finds it.
                        AlarmModel alarm = dbHelper.getAlarm(alarmId);
                        Utils.clearSnoozeAlarm(mContext, alarm);
						dbHelper.deleteAlarm(alarmId);
						AlarmManagerHelper.cancelAlarm(mContext, alarm);
						mAdapter.setAlarms(dbHelper.getAlarms());
						mAdapter.notifyDataSetChanged();
						AlarmManagerHelper.doNotifications(mContext, notificationManager, dbHelper);
					}
				})
				.show();
	}

    public void returnToClock(View v) {
        Intent intent = new Intent(this, NightClock.class);
        // These flags clear the existing task so NightClock starts as its new root, and finish
        // ends this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
        finish();
    }

	@Override
	protected void onResume()
	{
        super.onResume();
        // Rebuilt so the list shows the database as it is on return, not only after edits made
        // from this screen.
        mAdapter = new AlarmListAdapter(this, dbHelper.getAlarms());
        setListAdapter(mAdapter);

        // onPause always nulls the player, so the starting volume is normally captured on each
        // resume, before testPlayerSound lowers it.
        if(mPlayer == null) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mInitialVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
		// The test sound runs first, then every alarm is rescheduled.
		testPlayerSound(this);
        AlarmManagerHelper.setAlarms(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AlarmManagerHelper.doNotifications(mContext, notificationManager, dbHelper);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is released and nulled here, so a later resume builds a fresh one.
        Utils.stopPlayingAlarmSound(this, mAudioManager, mPlayer, mInitialVolume, null);
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	private void testPlayerSound(final Context context)
	{
		timePlayerStarted = System.currentTimeMillis();

		getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// maxVolume is the music stream's maximum. With a maximum of 15, five percent is (15 * 5) /
		// 100 = 0.75, which the int cast truncates to 0.
		final int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Stops any player still held before it is replaced.
		Utils.stopPlayingAlarmSound(context, mAudioManager, mPlayer, mInitialVolume, null);

		if (mPlayer != null)
		{
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// For example, a completion 300 ms after timePlayerStarted is under the 700 ms
				// threshold and triggers the warning toast.
				long playerTime = System.currentTimeMillis() - timePlayerStarted;
				Utils.writeLogEntry(context, "Player onCompletion event1. Played for " + String.valueOf(playerTime) + " MSec.");

				if (playerTime < minPlayerTime)
				{
					Toast.makeText(context, R.string.badMediaPlayer, Toast.LENGTH_LONG).show();
				}

				// Resets the shared state so onPause finds no player and the volume lowered for
				// the test goes back to the captured level.
				mp.release();
				mPlayer = null;
				mPlayerVolume = null;
				if (mInitialVolume != null)
				{
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mInitialVolume, 0);
				}
			}
		});

		//> Set the music stream to 5 percent of its maximum volume while the test sound plays.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * 5f / 100), 0);

		//> Fall back to the default alarm sound if the bundled one can't be loaded
		Uri uri = Uri.parse("android.resource://org.zaltara.nightclock/raw/doorbell");
		// The fallback source is set on the same reset player after the bundled sound fails.
		try
		{
			mPlayer.reset();
			try
			{
				mPlayer.setDataSource(context, uri);
			}
			catch (Exception e)
			{
				// If the default alarm sound also fails, the outer catch reports the error.
				mPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			}

			// Uses the music stream, the same stream whose volume was lowered above.
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setLooping(false);
			mPlayer.prepare();
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					mPlayer.start();
				}
			});
		} catch (Exception ex)
		{
			// Any failure during setup or prepare lands here; the player stays non-null until
			// onPause releases it.
			Toast.makeText(context, context.getString(R.string.badMediaPlayer2, ex.getMessage()), Toast.LENGTH_LONG).show();
		}
	}

}
