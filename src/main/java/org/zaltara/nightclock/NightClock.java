/*
 * Runs a full-screen bedside clock that shows the time, date, the next alarm or snooze with a
 * countdown, and the alarm's volume mode, and sets screen brightness from the ambient light
 * sensor. onCreate builds the views and sizes the clock text once. onResume registers a
 * minute-tick receiver, a local "UpdateClock" receiver and the light sensor listener, and onPause
 * removes them again. Every text refresh goes through setClockText, which also picks between the
 * cancel-snooze and dismiss buttons using the static snoozeHandlers and alarmIsActive state.
 * Sensor-driven brightness changes pass through setDisplayBrightness, which re-posts itself
 * through brightnessRunnable while Brightness reports a remaining hold time.
 */
package org.zaltara.nightclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class NightClock extends Activity {
	/**
	 * When true, onCreate enables StrictMode checks on leaked SQLite and closable objects and
	 * installs the custom stack-trace handler.
	 */
	private static boolean devMode = true;
	private TextView myTextClock1;
	private TextView myTextClock2;
	private TextView myTextClock3;
	private TextView myTextClock4;
	private TextView nextAlarmTextView;
	private TextView alarmVolumeView;
    private Context myContext;
    private Button cancelSnoozeBtn;
    private Button dismissAlarmBtn;
    private Button snoozeAlarmBtn;
    private RelativeLayout cancelSnoozeBtnView;
    private RelativeLayout dismissAlarmBtnView;
    private static int mInitialSystemUiVisibility = 0;
    private AlarmDBHelper dbHelper;

    public static final String PREFS_NOTIFICATIONS = "notifications";
    public static final String PREFS_RINGTONE = "ringtone";
    public static final String PREFS_VOLUME = "volume";
    public static final String PREFS = "preferences";

    public static final int REQUEST_CODE = -1010101;
    public static final int NOTIFICATION_ALARM = 0;
    public static final int NOTIFICATION_SNOOZE = 1;
    /**
     * Shared static alarm state: alarmIsActive decides whether the dismiss area shows, and the
     * dismiss and snooze buttons send activeAlarmId as their id extra.
     */
    public static Boolean alarmIsActive = false;
    public static Long activeAlarmId = -1L;

    private SensorManager mySensorManager;
    private Handler brightnessHandler;
    private BroadcastReceiver tickReceiver;
    private SensorEventListener lightSensorEventListener;
    /**
     * Time in ms of the last sensor reading that was applied at once; readings arriving within
     * myLightSensorDelay of it are deferred instead.
     */
    private long lastTimeLightSensorChanged = 0L;
    /**
     * True while brightnessRunnable is posted, so the sensor listener queues no second deferred
     * update while one is pending.
     */
    private boolean delayedBrightnessTimerHasBeenSet = false;
    /**
     * Deferred brightness re-evaluation, posted both by the sensor throttle and by
     * setDisplayBrightness while a brightness hold is still running.
     */
    private final Runnable brightnessRunnable = new Runnable() {
        public void run() {
            // Clearing the flag before running lets the sensor listener schedule the next deferred
            // update, while a re-post from setDisplayBrightness sets it again.
            delayedBrightnessTimerHasBeenSet = false;
            setDisplayBrightness();
        }
    };

    /**
     * Latest light reading in lux; the initial -1 falls into the dimmest band of
     * setDisplayBrightness until a first reading arrives.
     */
    private float myLightSensorCurrentValue = -1.0f;
    private float myLightSensorMaximumValue = -1.0f;
    private Brightness brightness;
	
	/**
	 * Brightness levels passed to Brightness.setBrightness; BRIGHT_TIME_TO_STAY_ON is the 5000 ms
	 * hold after a tap or when the system bars reappear, and it is also the delay before the tap
	 * handler dims the screen again.
	 */
	public static final Float BRIGHT_FULL = 1.0f;
	public static final Float BRIGHT_HIGH = 0.6f;
	public static final Float BRIGHT_MED = 0.2f;
    public static final Float BRIGHT_DIM = 0.125f;
	public static final Long BRIGHT_TIME_TO_STAY_ON = 5000L;
	
	//How often light sensor is checked
	private final int myLightSensorDelay = 1000;
    public static Map<Long, Date> snoozeAlarmDates;
    /**
     * A non-empty snoozeHandlers map is read here as a pending snooze and switches the UI to the
     * cancel-snooze button.
     */
    public static Map<Long, Handler> snoozeHandlers;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        myContext = this;
		dbHelper = AlarmDBHelper.getInstance(myContext);

		//Detect leaked database and closable objects in dev mode
	    if(devMode){
	    	// penaltyLog writes each detected leak to the log and penaltyDeath then ends the
	    	// process, so any leak stops the app at once during development.
	    	StrictMode.setVmPolicy(
				new StrictMode.VmPolicy.Builder()
		            .detectLeakedSqlLiteObjects()
		            .detectLeakedClosableObjects()
		            .penaltyLog()
		            .penaltyDeath()
				.build());    	
	    }
		super.onCreate(savedInstanceState);

        // Convert a volume preference stored as a Long into an Int.
        SharedPreferences preferences = getSharedPreferences(PREFS, 0);
        // Older data may hold the volume as a long. getLong fails with a ClassCastException once
        // the stored value is an int, so after the first conversion the catch leaves the int in
        // place. With no stored value, the default 100 is written as int 100.
        try {
            int volume = Integer.valueOf(Long.valueOf(preferences.getLong(NightClock.PREFS_VOLUME, 100L)).toString());
            preferences.edit().putInt(NightClock.PREFS_VOLUME, volume).commit();
        } catch (Exception e) { e.getLocalizedMessage(); }

		
	    //Use custom exception handler
	    if(devMode){
	    	Utils.setUpStackTracing(this, getString(R.string.app_name));
	    }
	    
        // The window flags are set before the content view is inflated.
        goToFullscreenMode();
	    // requestFeature must come before setContentView; the framework throws if it is called
	    // after the content is set.
	    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.night_clock);
	    
	    View screen = getWindow().findViewById(android.R.id.content);

        // Keeps the display awake while this view is shown, so the clock does not time out.
        screen.setKeepScreenOn(true);
	    mInitialSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();

	    alarmVolumeView = findViewById(R.id.alarmVolume);
		myTextClock1 = findViewById(R.id.digitalClock1);
		myTextClock2 = findViewById(R.id.digitalClock2);
		myTextClock3 = findViewById(R.id.digitalClock3);
		myTextClock4 = findViewById(R.id.digitalClock4);
		nextAlarmTextView = findViewById(R.id.nextAlarm);

        cancelSnoozeBtnView = findViewById(R.id.cancelSnoozeBtnArea);
        // Both button areas start hidden; setClockText below shows the right one for the current
        // snooze and alarm state.
        cancelSnoozeBtnView.setVisibility(View.GONE);
		cancelSnoozeBtn = findViewById(R.id.cancelSnoozeBtn);
        cancelSnoozeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                cancelSnoozeBtnView.setVisibility(View.GONE);
                // Explicit broadcast to the AlarmScreen component, where the boolean extra selects
                // the action; the area is hidden here at once rather than waiting for the next
                // refresh.
                Intent receiver = new Intent(NightClock.this.getBaseContext(), AlarmScreen.class);
                receiver.putExtra("cancel_snoozing", true);
                getApplicationContext().sendBroadcast(receiver);
			}
		});

        dismissAlarmBtnView = findViewById(R.id.dismissAlarmBtnArea);
        dismissAlarmBtnView.setVisibility(View.GONE);

		dismissAlarmBtn = findViewById(R.id.dismissAlarmBtn);
        dismissAlarmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlarmBtnView.setVisibility(View.GONE);
                Intent receiver = new Intent(NightClock.this.getBaseContext(), AlarmScreen.class);
                receiver.putExtra("dismiss_alarm", true);
                receiver.putExtra("id", activeAlarmId);
                getApplicationContext().sendBroadcast(receiver);
            }
        });

        snoozeAlarmBtn = findViewById(R.id.snoozeAlarmBtn);
        snoozeAlarmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlarmBtnView.setVisibility(View.GONE);
                // Snoozing swaps the dismiss area for the cancel-snooze area at once, and
                // activeAlarmId tells the receiver which alarm to snooze.
                cancelSnoozeBtnView.setVisibility(View.VISIBLE);
                Intent receiver = new Intent(NightClock.this.getBaseContext(), AlarmScreen.class);
                receiver.putExtra("snooze_alarm", true);
                receiver.putExtra("id", activeAlarmId);
                getApplicationContext().sendBroadcast(receiver);
            }
        });

        setClockText();

		//Calculate proper size for the clock and then display it
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    int height = size.y;
	    
	    // The clock text may use at most 90% of the screen width and 70% of its height; on a
	    // 1080x1920 display that is 972 by 1344 pixels.
	    int maxClockWidth = (int)((width)*.9);
	    int maxClockHeight = (int) ((height)*.7);  

		final float MAX_TEXT_SIZE = 200f;
	    float textSize = 20f;
	    myTextClock1.setTextSize(textSize);

        // Grows the text one unit at a time from 20, re-measuring after each step. It stops at the
        // first size whose measured width or height reaches its bound, or at 200.
        while (textSize < MAX_TEXT_SIZE) {
        	myTextClock1.measure(width, height);
        	int clockWidth = myTextClock1.getMeasuredWidth();
        	int clockHeight = myTextClock1.getMeasuredHeight();

        	if (clockWidth < maxClockWidth && clockHeight < maxClockHeight)
        		myTextClock1.setTextSize(++textSize);
        	else
        		break;
        }
        myTextClock1.setTextSize(textSize);
	    myTextClock1.setVisibility(View.VISIBLE);
		
		LinearLayout mainLayout = findViewById(R.id.clockLayoutArea);
		// Tapping the clock shows the system buttons and lifts brightness to BRIGHT_HIGH with a 5
		// s hold. After the same 5 s it dims the buttons and hands brightness back to the
		// light-sensor logic.
		mainLayout.setOnClickListener(new  OnClickListener() {
			public void onClick(View view) {
				dimSoftButtons(false);
				brightness.setBrightness(BRIGHT_HIGH, BRIGHT_TIME_TO_STAY_ON);
				Runnable myRunnable = new Runnable() { 
					@Override
					public void run() {
						dimSoftButtons(true);
						setDisplayBrightness();
					}
				}; 
				
				new Handler().postDelayed(myRunnable, BRIGHT_TIME_TO_STAY_ON);				
			}
		});
		
		TextView settingsButton = findViewById(R.id.settingsButton);
		settingsButton.bringToFront();
		settingsButton.setOnClickListener(new  OnClickListener() {
			public void onClick(View view) {
				// open the settings activity
	        	Intent i = new Intent(NightClock.this.getBaseContext(), PreferenceSettings.class);
	            i.setAction(Intent.ACTION_INSERT);
	            startActivity(i);
			}
		});
		
		TextView exitButton = findViewById(R.id.exitButton);
		exitButton.bringToFront();
		exitButton.setOnClickListener(new  OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

        // Asks for the draw-over-other-apps permission on each creation while it is not yet
        // granted.
        checkDrawOverlayPermission();
	}

    /**
     * Refreshes the four clock views, the next-alarm lines and the alarm button areas; it is
     * called on each minute tick, on resume and on the local UpdateClock broadcast.
     */
    public void setClockText() {
        final Calendar c = Calendar.getInstance();

        Locale locale = myContext.getResources().getConfiguration().locale;
        SimpleDateFormat formatter1;
        SimpleDateFormat formatter2;
        SimpleDateFormat formatter3;
        SimpleDateFormat formatter4;

        boolean is24HourFormat = DateFormat.is24HourFormat(myContext);

        // In 24-hour mode the hour uses HH and the third view's pattern has no fields. In 12-hour
        // mode the third view shows the am/pm marker, so 21:05 is shown as 09:05 with PM.
        if (is24HourFormat) {
            formatter1 = new SimpleDateFormat("HH:mm", locale);
            formatter2 = new SimpleDateFormat("MMM dd", locale);
            formatter3 = new SimpleDateFormat("", locale);
            formatter4 = new SimpleDateFormat("zzz", locale);
        } else {
            formatter1 = new SimpleDateFormat("hh:mm", locale);
            formatter2 = new SimpleDateFormat("MMM dd", locale);
            formatter3 = new SimpleDateFormat("aa", locale);
            formatter4 = new SimpleDateFormat("zzz", locale);
        }

        // A null check on myTextClock1 stands for all four views, since onCreate looks them up
        // together.
        if (myTextClock1 != null) {
            myTextClock1.setText(formatter1.format(c.getTime()));
            myTextClock2.setText(formatter2.format(c.getTime()));
            myTextClock3.setText(formatter3.format(c.getTime()));
            myTextClock4.setText(formatter4.format(c.getTime()));
        }

        setNextAlarmText();

        // A pending snooze takes precedence, so cancel-snooze shows and dismiss hides. Otherwise
        // dismiss shows only while alarmIsActive is set.
        if (NightClock.snoozeHandlers != null && !NightClock.snoozeHandlers.isEmpty()) {
            cancelSnoozeBtnView.setVisibility(View.VISIBLE);
            dismissAlarmBtnView.setVisibility(View.GONE);
        }
        else {
            cancelSnoozeBtnView.setVisibility(View.GONE);
            if (NightClock.alarmIsActive) {
                dismissAlarmBtnView.setVisibility(View.VISIBLE);
            }
            else {
                dismissAlarmBtnView.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Shows whichever of the nearest snooze or nearest alarm comes first, then updates the
	 * countdown and the volume line.
	 */
	public void setNextAlarmText() {
        nextAlarmTextView = findViewById(R.id.nextAlarm);

		Calendar nextAlarm = AlarmManagerHelper.getNearestAlarmDate(dbHelper);
        Calendar nextSnooze = AlarmManagerHelper.getNearestSnoozeDate(dbHelper);
        String newText = "";

        Locale locale = myContext.getResources().getConfiguration().locale;
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MM/dd hh:mm a", locale);

        // A snooze wins when there is no alarm or when it is strictly earlier; on an exact tie the
        // alarm text is used. Example: a snooze at 06:10 and an alarm at 06:30 show the snooze
        // text.
        if (nextSnooze != null && (nextAlarm == null || nextSnooze.before(nextAlarm))) {
            Date date = nextSnooze.getTime();
            newText = myContext.getString(R.string.snooze_notification_text, dateFormat.format(date));
        }
        else if (nextAlarm != null ) {
			Date date = nextAlarm.getTime();
            newText = myContext.getString(R.string.alarm_notification_text, dateFormat.format(date));
	    }

        nextAlarmTextView.setText(newText);
        setAlarmCountdownText();

        // The volume line is cleared first and only filled in when a next alarm or snooze was
        // found.
        alarmVolumeView.setText("");
        if (!newText.equals("")) {
            SharedPreferences pref = getSharedPreferences(PREFS, 0);
            int curVolume = pref.getInt(PREFS_VOLUME, 100);
            String volumeText = myContext.getString(R.string.volumeText, String.valueOf(curVolume));
            // Describes the alarm from getNextAlarm: a non-blank tone shows the stored volume
            // value, no tone with vibrate shows the vibrate text, and no tone without vibrate
            // shows the none text.
            AlarmModel nextAM = AlarmManagerHelper.getNextAlarm(dbHelper);
            if (nextAM != null) {
                Uri tone = nextAM.getAlarmTone();
                if (tone != null && !tone.toString().equals("")) {
                    alarmVolumeView.setText(volumeText);
                } else if ((tone == null || tone.toString().equals("")) && nextAM.isVibrate()) {
                    alarmVolumeView.setText(myContext.getString(R.string.volumeTextVibrate));
                } else if ((tone == null || tone.toString().equals("")) && !nextAM.isVibrate()) {
                    alarmVolumeView.setText(myContext.getString(R.string.volumeTextNone));
                }
            }

        }
	}

    /**
     * Writes the time left until the nearest snooze or alarm as days, hours and minutes, or clears
     * the view when neither lies in the future.
     */
    private void setAlarmCountdownText () {
        TextView alarmCountdownTextView = findViewById(R.id.alarmCountdown);
        Calendar nextAlarm = AlarmManagerHelper.getNearestAlarmDate(dbHelper);
        Calendar nextSnooze = AlarmManagerHelper.getNearestSnoozeDate(dbHelper);
        String newText = "";

        Date dateNow = new Date();
        // Starting from now makes the after check below fail when no alarm or snooze exists, which
        // leaves the text empty.
        Date dateCountdownTo = dateNow;

        if (nextSnooze != null && (nextAlarm == null || nextSnooze.before(nextAlarm))) {
            dateCountdownTo = nextSnooze.getTime();
        }
        else if (nextAlarm != null ) {
            dateCountdownTo = nextAlarm.getTime();
        }

        if (dateCountdownTo.after(dateNow)) {
            // Truncate both times to whole minutes to make the display more consistent
            long countdownToMillis = (dateCountdownTo.getTime()/60000) * 60000;
            long nowMillis = (dateNow.getTime()/60000) * 60000;
            // Example: an alarm at 07:30:00 with now at 22:14:50 the evening before truncates to
            // 07:30 and 22:14, a difference of 9 h 16 min.
            long diff = countdownToMillis - nowMillis;
            long days = 0;
            long hours = 0;
            long min = 0;
            // Each unit is taken off in turn so the remainder stays below it; 26 h 5 min becomes 1
            // day, 2 hours and 5 minutes.
            if ( diff >= AlarmManager.INTERVAL_DAY ) {
                days = diff / AlarmManager.INTERVAL_DAY;
                diff -= days * AlarmManager.INTERVAL_DAY;
            }
            if ( diff >= AlarmManager.INTERVAL_HOUR ) {
                hours = diff / AlarmManager.INTERVAL_HOUR;
                diff -= hours * AlarmManager.INTERVAL_HOUR;
            }
            if ( diff >= 60000 ) {
                min = diff / 60000;
            }

            // Days are left out when zero, but hours and minutes are always printed, so a target
            // later in the current minute reads as 0 hours, 0 mins.
            if (days > 0) {
                newText += String.valueOf(days) + " ";
                if (days == 1)
                    newText += myContext.getString(R.string.alarm_countdown_day);
                else
                    newText += myContext.getString(R.string.alarm_countdown_days);

                newText += ", ";
            }

            newText += String.valueOf(hours) + " ";
            if (hours == 1)
                newText += myContext.getString(R.string.alarm_countdown_hour);
            else
                newText += myContext.getString(R.string.alarm_countdown_hours);

            newText += ", ";

            newText += String.valueOf(min) + " ";
            if (min == 1)
                newText += myContext.getString(R.string.alarm_countdown_min);
            else
                newText += myContext.getString(R.string.alarm_countdown_mins);
        }

        if (newText.equals(""))
            alarmCountdownTextView.setText("");
        else {
            // The assembled phrase is inserted into the alarm_notification_text_in format string.
            newText = myContext.getString(R.string.alarm_notification_text_in, newText);
            alarmCountdownTextView.setText(newText);
        }
    }

	/**
	 * Re-applies fullscreen, reschedules alarms, refreshes the display, and registers the
	 * receivers and light sensor listener that onPause removes.
	 */
	protected void onResume() {
		super.onResume();
        goToFullscreenMode();
        AlarmManagerHelper.setAlarms(myContext);

        setClockText();

        // ACTION_TIME_TICK is sent once per minute and only reaches receivers registered in code,
        // so it is registered here rather than in the manifest.
        tickReceiver = new BroadcastReceiver () {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    //on time change update time
                    setClockText();
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(tickReceiver, intentFilter);
        // Lets other components in the same process force a refresh by sending a local UpdateClock
        // broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateClockReceiver,
            new IntentFilter("UpdateClock"));
                
        // A new handler is created on each resume because onPause drops the previous one.
        brightnessHandler  = new Handler();
        mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // A device without a light sensor gets no listener, so myLightSensorCurrentValue stays at
        // -1 and brightness stays in the dim band.
        Sensor mySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        
        //define the event listener
        lightSensorEventListener = new SensorEventListener(){
  
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
     
            @Override
            public void onSensorChanged(SensorEvent event) {
               if(event.sensor.getType() == Sensor.TYPE_LIGHT) {
                   myLightSensorCurrentValue = event.values[0];
                   long curMSec = System.currentTimeMillis();
                   // Applies at most one reading per myLightSensorDelay ms right away. Any pending
                   // deferred update is cancelled first so it does not run again straight
                   // afterwards.
                   if ( curMSec >= lastTimeLightSensorChanged + myLightSensorDelay ) {
                       lastTimeLightSensorChanged = curMSec;
                       if (delayedBrightnessTimerHasBeenSet && brightnessHandler != null) {
                           brightnessHandler.removeCallbacks(brightnessRunnable);
                           delayedBrightnessTimerHasBeenSet = false;
                       }
                       setDisplayBrightness();
                   }
                   else {
                       // If the time is less than light sensor delay, then run the brightness after the delay time has passed.
                       long diff = lastTimeLightSensorChanged + myLightSensorDelay - curMSec;
                       // Example: a reading applied at t=10000 and a new one at t=10400 post one
                       // run 600 ms later, at t=11000. Readings before then only update the stored
                       // value, which that run uses.
                       if (!delayedBrightnessTimerHasBeenSet) {
                           if (brightnessHandler == null)
                               brightnessHandler = new Handler();

                           brightnessHandler.postDelayed(brightnessRunnable, diff);
                           delayedBrightnessTimerHasBeenSet = true;
                       }
                   }
               }
            }
        };
        
        // Register lightSensorEventListener
        if (mySensor != null)
            mySensorManager.registerListener(lightSensorEventListener, mySensor, myLightSensorDelay);

		// Each resume starts from the dim level, and sensor readings then raise it as they arrive.
		brightness = new Brightness(this);
        brightness.setBrightness(BRIGHT_DIM);

        if (NightClock.snoozeHandlers != null && !NightClock.snoozeHandlers.isEmpty()) {
            cancelSnoozeBtnView.setVisibility(View.VISIBLE);
            dismissAlarmBtnView.setVisibility(View.GONE);
        }
        else {
            cancelSnoozeBtnView.setVisibility(View.GONE);
            if (NightClock.alarmIsActive) {
                dismissAlarmBtnView.setVisibility(View.VISIBLE);
            }
            else {
                dismissAlarmBtnView.setVisibility(View.GONE);
            }
        }
	}
	
	@SuppressLint("NewApi")
	private void dimSoftButtons(boolean status) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
      	  int currentVis = getWindow().getDecorView().getSystemUiVisibility();
      	  if (status)
      		  getWindow().getDecorView().setSystemUiVisibility(currentVis|View.SYSTEM_UI_FLAG_LOW_PROFILE);
      	  else
      		  getWindow().getDecorView().setSystemUiVisibility(currentVis & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
      	  
      	  final View decorView = getWindow().getDecorView();
      	  decorView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
      	        @Override
      	        public void onSystemUiVisibilityChange(int visibility) {
      	        	// When the user brings the bars back, they are hidden again and brightness is
      	        	// held at BRIGHT_HIGH for 5 s. When the bars are already hidden, brightness is
      	        	// re-evaluated normally.
      	        	if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
      	        		decorView.setSystemUiVisibility(visibility & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
      	        		decorView.setSystemUiVisibility(
      	        			 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN		// Lay out the content under the system bars
      	        		     | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      						 | View.SYSTEM_UI_FLAG_FULLSCREEN      // hide status bar
      						 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION	// hide nav bar
      				);
      	        		
      	        		brightness.setBrightness(BRIGHT_HIGH, BRIGHT_TIME_TO_STAY_ON);
      	        	}
					else {
						setDisplayBrightness();
					}
      	        }
      	    });
      	// Hides the status and navigation bars while laying content out beneath them, so the
      	// layout does not jump when they reappear.
      	decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			    | View.SYSTEM_UI_FLAG_FULLSCREEN
			    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}  
	}
	
	/**
	 * Picks a brightness band from the last light reading. If a hold from Brightness is still
	 * running, it re-runs itself once the hold ends.
	 */
	private void setDisplayBrightness() {
		long brightnessDelay = brightness.getRemainingDelay();
		if (brightnessDelay > 0L) {
            if (brightnessHandler == null)
                brightnessHandler = new Handler();

			brightnessHandler.postDelayed(brightnessRunnable, brightnessDelay);
            delayedBrightnessTimerHasBeenSet = true;

        } else {
            boolean brightnessIsChanged = false;
            ImageView transparentImage = findViewById(R.id.transparentImage);
            LinearLayout mainLayout = findViewById(R.id.clockLayoutArea);
            // The overlay is reset to fully transparent on each pass, so only the dimmest band
            // darkens the screen beyond the window brightness.
            transparentImage.setAlpha(0.0F); // Set to 0 so the view will be drawn, but transparent.
            transparentImage.bringToFront(); // Make sure its on top of the layout;

            Float curBrightness = brightness.getBrightness();

            if (curBrightness != null) {
            	// Bands in lux: 1000 and above is full, 30 up to 1000 is high, 6 up to 30 is
            	// medium, and below 6 is dim. Example: a reading of 12 selects BRIGHT_MED.
            	// setBrightness is only called when the level differs from the current one.
            	if ( myLightSensorCurrentValue >= 1000.0f ) {
            		if (!curBrightness.equals(BRIGHT_FULL)) {
                        brightnessIsChanged = brightness.setBrightness(BRIGHT_FULL);
            		    Log.d("Brightness","FULL " + String.valueOf(myLightSensorCurrentValue));
                    }
            	}
            	else if ( myLightSensorCurrentValue >= 30.0f ) {
            		if (!curBrightness.equals(BRIGHT_HIGH)) {
                        brightnessIsChanged = brightness.setBrightness(BRIGHT_HIGH);
            		    Log.d("Brightness","HIGH " + String.valueOf(myLightSensorCurrentValue));
                    }
            	}
            	else if ( myLightSensorCurrentValue >= 6.0f ) {
            		if (!curBrightness.equals(BRIGHT_MED)) {
                        brightnessIsChanged = brightness.setBrightness(BRIGHT_MED);
            		    Log.d("Brightness","MED " + String.valueOf(myLightSensorCurrentValue));
                    }
            	}
            	else { //less than 6
            		if (!curBrightness.equals(BRIGHT_DIM)) {
                        brightnessIsChanged = brightness.setBrightness(BRIGHT_DIM);
            		    Log.d("Brightness","DIM " + String.valueOf(myLightSensorCurrentValue));
                    }
                    transparentImage.setAlpha(.3f); // lower screen brightness further
            	}

                // If the brightness was changed, then ensure that we dim the virtual buttons.
                if (brightnessIsChanged) {
                    dimSoftButtons(true);
                }

                // Force a redraw of the clock area.
                transparentImage.invalidate();
                transparentImage.getParent().requestLayout();
            }
            else if (mySensorManager != null && lightSensorEventListener != null) {
                // When Brightness reports no current level, the sensor is unregistered and the
                // manager dropped, so no readings arrive until the next resume.
                mySensorManager.unregisterListener(lightSensorEventListener);
                mySensorManager = null;
            }
		}
	}
	
	/**
	 * Undoes what onResume registered. The deferred brightness run is removed before its handler
	 * is dropped so it cannot fire while paused, and the pending flag is reset so the next resume
	 * can schedule again.
	 */
	protected void onPause() {
	    super.onPause();

        if (tickReceiver != null) {
            unregisterReceiver(tickReceiver);
            tickReceiver = null;
        }
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(updateClockReceiver);

		if (brightnessHandler != null) {
            brightnessHandler.removeCallbacks(brightnessRunnable);
            brightnessHandler = null;
        }
        delayedBrightnessTimerHasBeenSet = false;

	    if (mySensorManager != null && lightSensorEventListener != null) {
            mySensorManager.unregisterListener(lightSensorEventListener);
            mySensorManager = null;
        }

	    clearFullscreenMode();
	}

	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

    private void goToFullscreenMode() {
        // setFlags uses its second argument as a mask: the four flags present in both are set,
        // while FLAG_FORCE_NOT_FULLSCREEN appears only in the mask and is cleared. The keyguard
        // and screen-on flags let the clock show over the lock screen and turn the display on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_FULLSCREEN
                |WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

	private void clearFullscreenMode() {
        // Only the fullscreen flag is removed; the lock-screen and screen-on flags stay on the
        // window.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

	/**
	 * Created with the activity, so the same instance is registered in onResume and unregistered
	 * in onPause.
	 */
	private BroadcastReceiver updateClockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setClockText();
		}
	};
	
	// Requesting permissions at run time for Android 6.0
    @SuppressLint("NewApi")
	public void checkDrawOverlayPermission() {
        // Overlay permission is granted at run time only from API 23, so earlier versions skip the
        // check. The settings screen opens on this app's entry, and its result comes back to
        // onActivityResult under REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(myContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(this);
            }
        }
    }
}
