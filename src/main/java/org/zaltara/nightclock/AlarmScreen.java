/*
 * Rings an alarm when its broadcast arrives and handles the follow-up requests in the same
 * receiver. A ring looks up the alarm and disables it if it is one-time. After short delays it
 * starts the tone with a rising volume and vibration, shows an overlay with Dismiss and Snooze
 * buttons, and restarts the NightClock activity. The player's completion listener replays the tone
 * until a 45-second end time passes, then schedules a five-minute snooze re-fire, or ends the
 * alarm once the snooze counter runs out. Dismiss, snooze and cancel-snoozing requests stop the
 * shared static player and vibrator and reset the counter and end time.
 */
package org.zaltara.nightclock;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Receives the alarm broadcast, its own snooze re-fires, and the cancel/dismiss/snooze actions,
 * which are told apart by boolean extras. The player, vibrator, snooze counter and end time are
 * static so they outlive this receiver object; a new ring starts without a vibrator. Instance
 * fields such as isSnoozing start fresh on each new instance.
 */
public class AlarmScreen extends BroadcastReceiver {

    public final String TAG = getClass().getSimpleName();

    private NotificationManager notificationManager;

    public static boolean alarmScreenActive;

    private AlarmModel alarmModel;

    /**
     * Overlay added to the window manager; static so a later receiver instance, or a listener
     * holding another instance, can remove the overlay an earlier one added.
     */
    public static View dismissView;
    public static boolean dismissViewAdded;
    /**
     * The overlay is posted 2000 ms after the ring begins, which is 1500 ms after the tone is
     * posted to start.
     */
    private static final int DELAYED_DISMISS_VIEW = 2000;    // msec

    /**
     * Snooze length, 5 × 60 × 1000 = 300000 ms; SnoozeButtonListener reads it too.
     */
    public static int SNOOZE_TIME = 5 * 60 * 1000;
    /**
     * Minimum end of the current ring; null means no ring is in progress, and the completion
     * listener and every queued replay check it before playing again.
     */
    static Date alarmEndTime;
    static MediaPlayer mPlayer;
    /**
     * Music stream volume saved while no player exists, so it is the user's own level; it is
     * written back after each play so the ramp's level does not persist.
     */
    static Integer mInitialVolume;
    /**
     * Rings left before the alarm ends; null means unset and is replaced by MAX_SNOOZE_CYCLES
     * wherever it is read.
     */
    static Integer mSnoozeCounter;
    /**
     * Wall-clock start of the current play, used by the completion listener to spot tones shorter
     * than minPlayerTime.
     */
    private long timePlayerStarted;
    /**
     * The tone is posted to start 500 ms after onReceive; the value is also the base of the ramp
     * step interval.
     */
    private static final int DELAYED_PLAYER_START = 500;    // msec
    private static final int DELAYED_SNOOZE_VIEW = 4000;    // msec
    private final long minPlayerTime = 2000;    // msec
    AudioManager mAudioManager;
    private Uri mToneUri;
    private static Handler volumeRampHandler;
    /**
     * Current ramp target on the music stream's scale; null makes the next first play or ramp step
     * begin at one increment.
     */
    private static Float mPlayerVolume;
    /**
     * With 2, an alarm rings at most three times without user action: the first ring and two
     * automatic snooze re-fires.
     */
    int MAX_SNOOZE_CYCLES = 2;
    /**
     * Each ring replays its tone until at least this many seconds have passed since playAlarm.
     */
    private int MIN_ALARM_SECONDS = 45;
    /**
     * The ramp climbs to the user volume in this many equal steps.
     */
    private int VOLUME_RAMP_INCREMENTS = 10;
    /**
     * Read from the "snoozing" extra; true marks a snooze re-fire, which keeps the current snooze
     * counter instead of resetting it.
     */
    public boolean isSnoozing = false;
    public boolean isFromNotification = false;
    public boolean wasAlarmEnabled = false;
    /**
     * Null at the start of each ring; the completion listener uses null to tell that vibration has
     * not begun yet.
     */
    static Vibrator mVibrator;
    AlarmDBHelper dbHelper;
    TextView tvTime;
    TextView tvTitle;
    TextView tvUntil;
    Context myContext;


    @Override
    public void onReceive(Context context, Intent intent) {

        // The application context is kept because the posted runnables, the player listeners and
        // the overlay buttons all use it after onReceive has returned.
        myContext = context.getApplicationContext();
        dbHelper = AlarmDBHelper.getInstance(myContext);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // -2 marks a missing id; the snooze branch and the by-id lookup below act only on ids
        // above zero.
        long id = -2;
        if (intent == null) {
            Utils.writeLogEntry(context, "AlarmScreen onReceive: intent = null");
        } else {
            id = intent.getLongExtra("id", -2);
            Utils.writeLogEntry(context, "AlarmScreen onReceive: id = " + id);
        }

        // Cancel snoozing: stop sound and vibration, forget the counter, snooze flag and end time,
        // drop every snooze alarm and re-register the regular alarms.
        if (intent.getBooleanExtra("cancel_snoozing", false)) {
            NightClock.alarmIsActive = false;
            Utils.writeLogEntry(context.getApplicationContext(), "AlarmScreen: Cancel snoozing button clicked.");
            Utils.stopPlayingAlarmSound(context.getApplicationContext(), mAudioManager, mPlayer, mInitialVolume, mVibrator);
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = null;
            if (mVibrator != null) {
                mVibrator.cancel();
                mVibrator = null;
            }
            mSnoozeCounter = null;
            isSnoozing = false;
            alarmEndTime = null;
            Utils.clearAllSnoozeAlarms(context);
            AlarmManagerHelper.setAlarms(context);
            updateClockText(context);
            return;
        }

        // Dismiss: stops sound and vibration, clears the counter, the end time and every snooze
        // alarm, and marks no alarm as active.
        if (intent.getBooleanExtra("dismiss_alarm", false)) {
            NightClock.alarmIsActive = false;
            Utils.writeLogEntry(context.getApplicationContext(), "AlarmScreen: Dismiss button clicked.");
            Utils.stopPlayingAlarmSound(context.getApplicationContext(), mAudioManager, mPlayer, mInitialVolume, mVibrator);
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = null;
            if(mVibrator != null) {
                mVibrator.cancel();
                mVibrator = null;
            }
            mSnoozeCounter = null;
            alarmEndTime = null;
            AlarmManagerHelper.setAlarms(context.getApplicationContext());
            updateClockText(context.getApplicationContext());

            // DELETE ALL SNOOZE ALARMS
            Utils.clearAllSnoozeAlarms(context.getApplicationContext());
            AlarmManagerHelper.setAlarms(context.getApplicationContext());
            // UPDATE CLOCK TEXT FROM NEW ALARM LIST
            updateClockText(context.getApplicationContext());
            return;
        }

        // Snooze: the alarm stays active, the counter restarts at MAX_SNOOZE_CYCLES and a re-fire
        // is scheduled SNOOZE_TIME from now; clearing alarmEndTime stops any queued replay.
        if (intent.getBooleanExtra("snooze_alarm", false) && id > 0) {
            NightClock.alarmIsActive = true;
            Utils.writeLogEntry(context.getApplicationContext(), "AlarmScreen: Snooze button clicked.");
            Utils.stopPlayingAlarmSound(context.getApplicationContext(), mAudioManager, mPlayer, mInitialVolume, mVibrator);
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = null;
            if (mVibrator != null) {
                mVibrator.cancel();
                mVibrator = null;
            }
            AlarmModel alarm = dbHelper.getAlarm(id);

            mSnoozeCounter = MAX_SNOOZE_CYCLES;
            alarmEndTime = null;
            Date date = new Date();
            date.setTime(date.getTime() + SNOOZE_TIME);
            scheduleSnoozeAlarm(context, date, alarm);
            updateClockText(myContext);
            return;
        }

        // ENSURE CLASS VARIABLES INITIALIZED
        if (mPlayer == null) {
            // No player alive means the music volume has not been raised by a ramp, so it is saved
            // here as the level to restore.
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mInitialVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        if (mSnoozeCounter == null ) {
            mSnoozeCounter = MAX_SNOOZE_CYCLES;
        }

        isSnoozing = intent.getBooleanExtra("snoozing", false);
        isFromNotification = intent.getBooleanExtra("notification", false);

        wasAlarmEnabled = false;

        // GET THE ALARM MODEL FROM THE DB
        alarmModel = AlarmManagerHelper.getRingingAlarm(dbHelper);   // normal alarm
        // Snooze re-fires and notification taps name their alarm by id, which overrides the alarm
        // found due at this moment.
        if ((isSnoozing || isFromNotification) && id > 0) {
            alarmModel = dbHelper.getAlarm(id);           // snooze/notification - always from id
        }

        // HANDLE NULL ALARM MODEL FROM DB
        if (alarmModel == null) {
            // Nothing to ring; alarms are re-registered before returning.
            Utils.writeLogEntry(myContext, "AlarmScreen alarm not sounded, db returned null for id " + id + " or no alarms due at this time");
            AlarmManagerHelper.setAlarms(myContext);
            return;
        }

        // Captured before the one-time disable below, so a one-time alarm still rings even though
        // it is disabled in the same pass.
        wasAlarmEnabled = alarmModel.isEnabled();

        Utils.writeLogEntry(myContext, "AlarmScreen alarm = " + alarmModel.toString());
        Utils.writeLogEntry(myContext, "AlarmScreen isSnoozing = " + isSnoozing +
                ", wasEnabled = " + wasAlarmEnabled);

        // OTHER THAN SNOOZE, RESET THE SNOOZE CYCLES AND DISABLE IF NO REPEATING DAYS OR IT HAS AN ALARM DATE
        if (!isSnoozing && !isFromNotification) {        // if it's not snoozing, reset snooze counter (for vibrate & tone)
            mSnoozeCounter = MAX_SNOOZE_CYCLES;
            boolean disable = true;   // default to always disable, the one-time alarm
            if (alarmModel.getAlarmDate() == null) {    // dated alarms are always disabled
                // Days are checked by index 0 to 6, and any set day keeps the alarm enabled; for
                // example, no alarm date and only index 2 set leaves disable false.
                for (int i = 1; i <= 7; i++) {
                    if (alarmModel.getRepeatingDay(i - 1)) {
                        disable = false;                // if it "repeats" on any day of the week, don't disable
                        break;                          // break out of for loop
                    }
                }
            }

            // The disabled alarm is saved, its pending system alarm cancelled and the
            // notifications rebuilt from the database.
            if (disable) {             // disable it, update db
                alarmModel.setEnabled(false);
                dbHelper.updateAlarm(alarmModel);
                AlarmManagerHelper.cancelAlarm(myContext, alarmModel);        // cancel the pending alarm
                AlarmManagerHelper.doNotifications(myContext, notificationManager, dbHelper);   // reset notifications
            }
        }

        // IF THE ALARM WAS ENABLED OR IS SNOOZING
        if (!isFromNotification && (isSnoozing || wasAlarmEnabled)) {
            mVibrator = null;       // a new ring starts without a vibrator

            Runnable ringRunnable = new Runnable() {
                public void run() {

                    // PLAY THE TONE
                    Uri sounduri = (alarmModel.getAlarmTone() == null || alarmModel.getAlarmTone().getScheme() != null) ? alarmModel.getAlarmTone() : Uri.fromFile(new File(alarmModel.getAlarmTone().toString()));
                    if (sounduri != null) {
                        // When every data source fails, a short warning vibration and a toast
                        // replace the tone.
                        if (!playAlarm(sounduri)) {
                            doWarningVibrations();
                            Toast.makeText(myContext, R.string.badAlarmRingtone, Toast.LENGTH_LONG).show();
                        }
                    }

                    // VIBRATE
                    if (alarmModel.isVibrate()) {
                        doAlarmVibrations();
                        clearScreenOnFlags();

                        // IF NO TONE TO PLAY, MANAGE THE SNOOZE COUNTER HERE SINCE THE ONCOMPLETION HANDLER WILL NOT RUN
                        if ((sounduri == null) || (sounduri.equals(Uri.EMPTY))) {
                            if (mSnoozeCounter == null){
                                mSnoozeCounter = MAX_SNOOZE_CYCLES;
                            }
                            // Same 2, 1, 0 countdown as in the completion listener's end-time
                            // branch.
                            Integer cycles = mSnoozeCounter;
                            mSnoozeCounter--;
                            if (cycles > 0) {
                                Date date = new Date();     // reschedule snooze
                                date.setTime(date.getTime() + SNOOZE_TIME);
                                scheduleSnoozeAlarm(myContext, date, alarmModel);
                                setSnoozeTextView(date, true);
                            } else {                        // dismiss alarm
                                mSnoozeCounter = null;
                                isSnoozing = false;
                                alarmEndTime = null;
                                Utils.clearAllSnoozeAlarms(myContext);
                                AlarmManagerHelper.setAlarms(myContext);
                                updateClockText(myContext);
                            }
                        }
                    }
                }
            };

            // The ring is posted 500 ms ahead and the overlay 2000 ms ahead; each new Handler()
            // binds to the looper of the thread running onReceive.
            NightClock.alarmIsActive = true;
            new Handler().postDelayed(ringRunnable, DELAYED_PLAYER_START);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showDismissButtons();
                }
            }, DELAYED_DISMISS_VIEW);

            // RESTART NIGHTCLOCKACTIVITY COMPLETELY
            Intent i = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context; CLEAR_TASK drops the existing task so NightClock starts fresh.
            i.setClass(myContext, NightClock.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            myContext.startActivity(i);

        }   // END IF ALARM ENABLED OR SNOOZE

    }   // END ONRECEIVE


    /**
     * Sends the in-process local broadcast "UpdateClock"; it has an effect only while a receiver
     * is registered for that action.
     */
    final void updateClockText(Context ctx) {
        Intent intent = new Intent("UpdateClock");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }


    // PLAY THE ALARM SOUND
    @SuppressWarnings("deprecation")
    private boolean playAlarm(Uri tone) {

        // minimum alarm time from now
        alarmEndTime = new Date();
        // End time is 45 × 1000 = 45000 ms from now; the completion listener replays the tone
        // until it passes.
        alarmEndTime.setTime(alarmEndTime.getTime() + (MIN_ALARM_SECONDS * 1000));
        // Null makes startPlayingAlarm begin the ramp at its first step.
        mPlayerVolume = null;

        // remember the tone for the replays
        mToneUri = tone;

        // PLAY CUSTOM TONE
        boolean success = true;
        // A null tone counts as success with nothing played.
        if (mToneUri != null) {
            success = startPlayingAlarm(mToneUri, true);
            if (!success) return false;
        }

        return true;
    }

    // PLAY THE TONE AND REPEAT UNTIL END TIME IS MET
    private boolean startPlayingAlarm(Uri tone, boolean ramp) {

        mToneUri = tone;
        timePlayerStarted = System.currentTimeMillis();

        // prepare a reference to the whole prefs that this activity works against
        SharedPreferences prefs = myContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // GET THE APP DEFAULT TONE
        String ringtone = prefs.getString("ringtone", "");
        // An empty saved ringtone gives a null fallback Uri, so that fallback throws and the
        // system default is tried.
        Uri uri = (ringtone == null || ringtone.equals("")) ? null : Uri.parse(ringtone);

        int volume = prefs.getInt("volume", 100);
        float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Worked example: a stream maximum of 15 and a volume pref of 100 give calcVolume 15 and
        // an increment of 1.5; a pref of 60 gives 9 and 0.9.
        float calcVolume = maxVolume * volume / 100f;

        // Replays pass ramp=false and start at the full user volume; a first play comes from
        // playAlarm with mPlayerVolume null, so it starts at one increment, 1.5 in the example.
        if (!ramp)
            mPlayerVolume = calcVolume;      // start the player at the volume user has set

        float increment = calcVolume / VOLUME_RAMP_INCREMENTS;

        if (mPlayerVolume == null)
            mPlayerVolume = increment;      // start the player at the first ramp step

        // Shows the current time in the overlay if it exists.
        setSnoozeTextView(new Date(), isSnoozing);

        // A new player is built for every play; an old one is stopped if playing, reset and
        // released first.
        if (mPlayer == null) {
            mAudioManager = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
            mInitialVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();

        // WHAT HAPPENS BETWEEN REPEAT ALARMS - DETERMINE IF RE-PLAYING OR TERMINATING
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // Runs after each play ends: releases the player, restores the volume, then replays,
            // snoozes or ends the alarm depending on how long it played and whether alarmEndTime
            // has passed.
            public void onCompletion(MediaPlayer player) {

                // A null end time means the alarm was dismissed or snoozed in the meantime, so
                // nothing follows.
                if (alarmEndTime == null) {
                    return;
                }

                // CALCULATE THE TOTAL TIME THAT HAS PASSED (SHORT CHIMES)
                long runtime = System.currentTimeMillis() - timePlayerStarted;
                Utils.writeLogEntry(myContext, "Player onCompletion event1. Played for " + String.valueOf(runtime) + " MSec.");

                // ASSURE VIBRATING HAS STARTED
                if (runtime < minPlayerTime && mVibrator == null) {
                    doAlarmVibrations();
                }

                // STOP AND RESET THE PLAYER
                if (player.isPlaying()) {
                    player.stop();
                }
                // The finished player is released and the shared reference cleared, so the next
                // play builds a new one.
                player.reset();
                player.release();
                mPlayer = null;         // RESET PLAYER REFERENCE
                mPlayerVolume = null;

                // Volume goes back to the saved level between plays; a replay then sets it again.
                if (mInitialVolume != null) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mInitialVolume, 0);
                }

                Date date = new Date();
                // Short tone with time left: replay at full volume after 2000 ms rather than at
                // once; for example, a 1 s chime replays about every 3 s until 45 s have passed.
                if (runtime < minPlayerTime && date.before(alarmEndTime)) {

                    // FORCE CHECK IF RUNS TOO QUICKLY
                    Runnable delayedReplay = new Runnable() {
                        @Override
                        public void run() {

                            if (alarmEndTime != null) {
                                startPlayingAlarm(mToneUri, false);

                            }
                        }
                    };
                    new Handler().postDelayed(delayedReplay, minPlayerTime);

                } else if (date.before(alarmEndTime)) {     // ELSE ENOUGH TIME HAS PASSED - PLAY AGAIN

                    // Longer tone with time left: replay 50 ms later at full volume; for example,
                    // a 30 s tone plays at 0 s and again at about 30 s, and that second play ends
                    // past the 45 s mark.
                    Runnable replay = new Runnable() {
                        public void run() {
                            if (alarmEndTime != null) {
                                startPlayingAlarm(mToneUri, false);
                            }
                        }
                    };
                    new Handler().postDelayed(replay, 50);

                    // SHOW THE SNOOZE TEXT
                    setSnoozeTextView(date, true);

                } else {
                    // RESET THE VOLUME STUFF
                    if (volumeRampHandler != null) {
                        // End time passed, so any ramp still posting steps is stopped.
                        volumeRampHandler.removeCallbacksAndMessages(null);
                        volumeRampHandler = null;
                    }

                    if (mSnoozeCounter == null) {
                        mSnoozeCounter = MAX_SNOOZE_CYCLES;
                    }
                    // cycles holds the value before the decrement: with MAX 2 the first ring sees
                    // 2 and snoozes, the first re-fire sees 1 and snoozes, and the second re-fire
                    // sees 0 and ends the alarm.
                    Integer cycles = mSnoozeCounter;
                    mSnoozeCounter--;
                    if (cycles > 0) {

                        // The next re-fire is SNOOZE_TIME after this ring ended, not after it
                        // began.
                        date.setTime(date.getTime() + SNOOZE_TIME);
                        scheduleSnoozeAlarm(myContext, date, alarmModel);
                        setSnoozeTextView(date, true);
                        isSnoozing = true;

                    } else {

                        setSnoozeTextView(date, false);

                        // DELETE THE SNOOZE ALARM
                        Utils.clearSnoozeAlarm(myContext, alarmModel);
                        // Counter exhausted: only this alarm's snooze is cleared and no alarm is
                        // marked active.
                        NightClock.alarmIsActive = false;
                        Utils.writeLogEntry(myContext.getApplicationContext(), "AlarmScreen: Max snooze cycles played, alarm dismissed.");
                        alarmEndTime = null;
                        isSnoozing = false;
                    }
                }

                // After every completion, replays included, the clock text is refreshed and the
                // overlay removed.
                clearScreenOnFlags();
                updateClockText(myContext);
                removeDismissButtons();

            }
        });

        // SET THE VOLUME TO THE STARTING LEVEL
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(mPlayerVolume), 0);

        // Data source order: the alarm's tone, then the app's saved default tone, then the system
        // default alarm; an exception from one falls through to the next.
        try {
            try {
                // Try the config'd alarm tone
                mPlayer.setDataSource(myContext, mToneUri);
            } catch (Exception cause) {
                try {
                    //Try the config'd app default tone (not device default or might not work)
                    mPlayer.setDataSource(myContext, uri);
                } catch (Exception cause2) {
                    // Try the device default alarm tone
                    mPlayer.setDataSource(myContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                }
            }
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setLooping(false);
            // prepare() is synchronous, so a failure here also lands in the outer catch.
            mPlayer.prepare();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mPlayer.start();
                }
            });
        } catch (Exception exs) {
            // RESET AND TRY ONCE MORE
            try {
                // One retry of the same source chain on the reset player; a second failure returns
                // false, which playAlarm passes back so the ring warns instead.
                mPlayer.reset();
                try {
                    // Try the config'd alarm tone
                    mPlayer.setDataSource(myContext, mToneUri);
                } catch (Exception cause4) {
                    try {
                        //Try the config'd app default tone (not device default or might not work)
                        mPlayer.setDataSource(myContext, uri);
                    } catch (Exception cause5) {
                        // Try the device default alarm tone
                        mPlayer.setDataSource(myContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    }
                }
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setLooping(false);
                mPlayer.prepare();
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mPlayer.start();
                    }
                });
            } catch (Exception exs2) {

                return false;
            }
        }

        // RESET THE VOLUME STUFF
        if (volumeRampHandler != null) {
            // Any older ramp chain is cancelled before a new one may start, so only one runs at a
            // time.
            volumeRampHandler.removeCallbacksAndMessages(null);
            volumeRampHandler = null;
        }

        // Only a first play ramps; replays stay at the full volume set above.
        if (ramp)
            rampTheVolume();


        return true;
    }

    /**
     * Posts one ramp step 500 ms ahead; each step raises mPlayerVolume by one increment, capped at
     * the user volume, sets the stream to it and posts the next step while a player exists and the
     * target differs from the stream's current level.
     */
    private void rampTheVolume() {


        Runnable rampStep = new Runnable() {
            public void run() {

                // GET CALCULATED VOLUME FROM PREFS
                int volume = myContext.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                        .getInt("volume", 100);
                float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float calcVolume = maxVolume * volume / 100f;
                float increm = calcVolume / VOLUME_RAMP_INCREMENTS;

                // FIRST TIME IF NEEDED
                if (mPlayerVolume == null)
                    mPlayerVolume = increm;

                // SET THE VOLUME UP
                mPlayerVolume += increm;
                // Example with increment 1.5 and cap 15: the steps give 3, 4.5 and on up to 15,
                // nine steps or about 4.5 s, each setting the stream to the rounded value.
                if (mPlayerVolume > calcVolume)
                    mPlayerVolume = calcVolume;

                try {
                    // IF STILL PLAYING, CONTINUE UNTIL MAX
                    if ((mPlayer != null) && (mPlayerVolume != mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC))) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(mPlayerVolume), 0);
                        rampTheVolume();
                    }
                } catch (Exception ser) {
                    ser.getMessage();
                }

            }
        };
        // 500 × 10 / 10 = 500 ms between steps.
        int milli = DELAYED_PLAYER_START * 10 / VOLUME_RAMP_INCREMENTS;
        // Kept static so startPlayingAlarm and the completion listener can cancel the chain.
        volumeRampHandler = new Handler();
        volumeRampHandler.postDelayed(rampStep, milli);


    }


    public void clearScreenOnFlags(){
    }


    /**
     * Vibrates once with the long alarm pattern, fetching the vibrator if this ring has none.
     */
    public void doAlarmVibrations() {

        if (mVibrator == null) {
            mVibrator = (Vibrator) myContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // The pattern alternates off and on times in ms after a 0 ms wait: five groups of three 1
        // s pulses with 500 ms gaps, separated by 6 s pauses, about 44 s in all; -1 plays it once
        // without repeating.
        long pattern[] = {0, 1000, 500, 1000, 500, 1000, 6000, 1000, 500, 1000, 500, 1000, 6000,
                1000, 500, 1000, 500, 1000, 6000, 1000, 500, 1000, 500, 1000, 6000, 1000, 500, 1000, 500, 1000};
        mVibrator.vibrate(pattern, -1);

    }

    public void doWarningVibrations() {

        if (mVibrator == null) {
            mVibrator = (Vibrator) myContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Three 700 ms pulses with 200 ms gaps, played once, marking a tone that could not be
        // played.
        long pattern[] = {0, 700, 200, 700, 200, 700};
        mVibrator.vibrate(pattern, -1);
    }


    // SHOW THE ALARM OR SNOOZE TIME IN THE TEXT VIEWS
    public void setSnoozeTextView(Date date, boolean showSnooze) {
        // 12-hour time in the device locale, such as 07:05 PM; the three views come from the
        // overlay, so nothing changes until showDismissButtons has run on this instance.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a",
                myContext.getResources().getConfiguration().locale);
        if (tvTime != null) {
            tvTime.setText(timeFormat.format(date));
            if (showSnooze) {
                tvTitle.setText(R.string.alarm_snoozing);
                tvUntil.setText(R.string.alarm_snoozing_until);
            } else {
                tvTitle.setText(R.string.alarm);
                tvUntil.setText(R.string.alarm_at);
            }
        }
    }

    /**
     * Replaces any pending snooze for this alarm: the new date is recorded in NightClock's maps,
     * the system snooze alarm is set and an ongoing notification shows the re-fire time.
     */
    @SuppressLint("UseSparseArrays")
    protected void scheduleSnoozeAlarm(Context context, Date date, AlarmModel model) {

        // IF CLASS VARIABLES NULL, INITIALIZE THEM
        if (NightClock.snoozeHandlers == null) {
            // Both maps keyed by alarm id are created on first use.
            NightClock.snoozeHandlers = new HashMap<>();
        }
        if (NightClock.snoozeAlarmDates == null) {
            NightClock.snoozeAlarmDates = new HashMap<>();
        }

        // CLEAR PREVIOUS SNOOZE TIMER FOR THE PASSED OBJECT IN CASE IT IS ACTIVE
        Utils.clearSnoozeAlarm(myContext, model);

        // The id's handler entry is reset to null and its date set to the new snooze time, both
        // before AlarmManagerHelper.setSnoozeAlarm is called.
        NightClock.snoozeHandlers.put(model.getId(), null);

        NightClock.snoozeAlarmDates.put(model.getId(), date);


        AlarmManagerHelper.setSnoozeAlarm(context, model);


        String alarmTitle = myContext.getString(R.string.snooze_notification_title);
        SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, hh:mm a",
                myContext.getResources().getConfiguration().locale);
        // The pattern adds the weekday, giving text such as Tue, 06:35 AM.
        String alarmText = myContext.getString(R.string.snooze_notification_text, timeFormat.format(date));

        // CREATE AN INTENT FOR THE SNOOZE NOTIFICATION
        Intent notificationReceiver = new Intent(myContext, NightClock.class);
        // Tapping the notification opens NightClock with the alarm id and the notification and
        // cancel_snoozing flags set.
        notificationReceiver.putExtra("id", model.getId());
        notificationReceiver.putExtra("notification", Boolean.TRUE);
        notificationReceiver.putExtra("cancel_snoozing", Boolean.TRUE);
        // The request code is the alarm id, so each alarm keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingNotification = PendingIntent.getActivity(
                myContext, (int) model.getId(), notificationReceiver, PendingIntent.FLAG_UPDATE_CURRENT);

        // TURN THE INTENT INTO A NOTIFICATION ITEM
        Notification notification = new Notification.Builder(myContext)
                .setContentTitle(alarmTitle)
                .setContentText(alarmText)
                .setSmallIcon(R.drawable.ic_access_alarm_white_24dp)
                .setOngoing(true)
                .setContentIntent(pendingNotification).build();

        // USE THE MODEL ID HERE SO THE NOTIFICATION CAN BE DELETED ON ITS OWN
        notificationManager.notify((int) model.getId(), notification);

    }


    /**
     * Removes the overlay if one is shown; since the view is static it works whichever instance
     * added it, and a second call does nothing.
     */
    final void removeDismissButtons() {

        if (dismissView != null) {
            WindowManager wm = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dismissView);

            dismissViewAdded = false;
            dismissView = null;
        }
    }

    /**
     * Shows the ringing alarm's time with Dismiss and Snooze buttons over other apps, when the
     * user allows drawing overlays. The buttons carry the alarm id as their tag.
     */
    private void showDismissButtons() {
        // Any earlier overlay is removed first, so this path never stacks two.
        removeDismissButtons();
        // Without the overlay permission no view is shown and the text views stay null.
        if (!Settings.canDrawOverlays(myContext)) {
            return;
        }
        dismissView = LayoutInflater.from(myContext).inflate(R.layout.alarm_overlay, null);
        tvTime = dismissView.findViewById(R.id.alarmTime);
        tvTitle = dismissView.findViewById(R.id.alarmTitle);
        tvUntil = dismissView.findViewById(R.id.alarmUntil);
        setSnoozeTextView(new Date(), isSnoozing);

        Button dismissButton = dismissView.findViewById(R.id.dismissButton);
        // The alarm id is stored as a boxed Long, which both listeners cast back from the tag.
        dismissButton.setTag(alarmModel.getId());
        dismissButton.setOnClickListener(new DismissButtonListener(this));
        Button snoozeButton = dismissView.findViewById(R.id.snoozeButton);
        snoozeButton.setTag(alarmModel.getId());
        snoozeButton.setOnClickListener(new SnoozeButtonListener(this));

        // TYPE_APPLICATION_OVERLAY is used from Android O on and TYPE_PHONE before it;
        // FLAG_NOT_FOCUSABLE leaves key input with the window below while the buttons still take
        // touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        WindowManager wm = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(dismissView, params);
        dismissViewAdded = true;
    }



}
