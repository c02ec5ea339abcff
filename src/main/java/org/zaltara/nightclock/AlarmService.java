/*
 * Receives alarm start intents and turns each one into a broadcast to AlarmScreen and a fresh
 * NightClock task. It also keeps an ongoing notification that summarises the next enabled alarm.
 * onCreate starts a background HandlerThread and creates a low-importance channel. On Android O
 * and later it enters the foreground with the notification built by getNotification from
 * AlarmDBHelper's alarms; on earlier releases it only posts that notification. onStartCommand
 * reads the "id", "snoozing" and "notification" extras, logs them, and either fires at once or
 * retries after 30 seconds when AlarmScreen.alarmScreenActive is set. Firing sets the static
 * NightClock.alarmIsActive and activeAlarmId fields.
 */
package org.zaltara.nightclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmService extends Service
{
	public final static String ACTION_PREFIX = "ALARM_";
	public final static String ACTION_SNOOZE = "SNOOZE";
	/**
	 * On releases before O, this is also the ID of the notification posted in onCreate, since
	 * there the service does not enter the foreground.
	 */
	public final static int SNOOZE_ID = 0;
	
	private final static String PACKAGE_NAME = "com.zaltara.nightclock";

	private static final String TAG = "AlarmService";
	private NotificationManager mNotificationManager;
	private Handler mServiceHandler;
	/**
	 * The same LocalBinder is returned to every client that binds.
	 */
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * The ID of the foreground notification
	 */
	private static final int NOTIFICATION_ID = 124689;
	/**
	 * The channel is created in onCreate on O and later, before startForeground uses a
	 * notification built on it.
	 */
	private static final String CHANNEL_ID = "channel_01";
	
	@Override
	public void onCreate()
	{
		// Background looper for mServiceHandler; onDestroy clears its pending callbacks and quits it.
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		
		mServiceHandler = new Handler(thread.getLooper());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// getSystemService(Class) needs API 23; both branches return the same
			// NotificationManager.
			mNotificationManager = getSystemService(NotificationManager.class);
		}
		else
		{
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		}

        CharSequence name;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            name = getString(R.string.nightClock);
            // Low importance shows the notification without making a sound.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
			mNotificationManager.createNotificationChannel(mChannel);
        }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// On O and later, startForeground promotes the service. The channel must already
			// exist, which is why it is created first.
			startForeground(NOTIFICATION_ID, getNotification());
		}
		else
		{
			mNotificationManager.notify(SNOOZE_ID, getNotification());
		}

		// Write a log entry
		Utils.writeLogEntry(getApplicationContext(), "AlarmService created!");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // A null intent arrives when the system restarts this sticky service with no pending
        // start. That case is only logged.
        if (intent != null)
        {
			// A missing "id" extra gives -10, which fails the check below, so only START_STICKY is
			// returned. The value is boxed into a Long here.
			Long id = intent.getLongExtra("id", -10);
			boolean repeatAlarm = intent.getBooleanExtra("snoozing", false);
			boolean fromNotification = intent.getBooleanExtra("notification", false);
			
			// Accepts every non-negative id, zero included.
			if (id > 0 || id == 0)
			{
				String log = "AlarmService intent: Action = ";
			    log += intent.getAction();
			    log += ", ID = ";
			    log += id;
			    log += ", Snoozing = ";
			    log += repeatAlarm;
				log += ", Notification = ";
			    log += fromNotification;
			    
			    // Write a log entry
				Utils.writeLogEntry(getApplicationContext(), log);
				
		    	final Intent alarmIntent = new Intent(getBaseContext(), AlarmScreen.class);
		    	
				// The explicit intent to AlarmScreen carries every incoming extra and is delivered
				// with sendBroadcast.
				alarmIntent.putExtras(intent);
				
				if (AlarmScreen.alarmScreenActive == false)
				{
					// The static flags are set before the broadcast and the activity launch.
					// NEW_TASK is needed to start an activity from a service, and CLEAR_TASK
					// replaces any existing NightClock task.
					NightClock.alarmIsActive = true;
			    	NightClock.activeAlarmId = id;
					getApplicationContext().sendBroadcast(alarmIntent);
					
					Intent i = new Intent();
		             i.setClass(this, NightClock.class);
		             i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                 startActivity(i);
				}
				else
				{
					// The alarm screen is already showing; retry the alarm later
					Runnable r = new Runnable()
					{
					  @Override
					  public void run()
					  {
						  NightClock.alarmIsActive = true;
						  NightClock.activeAlarmId = id;
						  getApplicationContext().sendBroadcast(alarmIntent);
					  }
					};
					// new Handler() binds to the main looper that runs onStartCommand, not to
					// mServiceHandler, so onDestroy's removeCallbacksAndMessages does not cancel
					// it. After 30000 ms (30 s) it resends the broadcast without checking
					// alarmScreenActive again and without launching NightClock.
					Handler h = new Handler();
					h.postDelayed(r, 30000);
					
					Utils.writeLogEntry(getApplicationContext(), "AlarmService delayed alarm start - id = " + id);
				}
			}
        }
        else
        {
			// Write a log entry
			Utils.writeLogEntry(getApplicationContext(), "AlarmService intent = null");
        }
        
        // Keep the service running until it is explicitly stopped
		return START_STICKY;
	}
	
	@Override
	public void onLowMemory()
	{
		Utils.writeLogEntry(getApplicationContext(), "AlarmService received LowMemory event");
		
		super.onLowMemory();
	}
	
	/** Called when a client is binding to the service with bindService()*/
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/** Called when a client binds again after all clients had unbound */
	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
	}

	/** Called when all clients have unbound from the service */
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.i(TAG, "Last client unbound from service");

		// Returning true makes the system call onRebind when a client binds after all clients have
		// unbound.
		return true;
	}

	/** Called when The service is no longer used and is being destroyed */
	@Override
	public void onDestroy()
	{
		Utils.writeLogEntry(getApplicationContext(), "AlarmService destroyed!");
		
		// Drops pending work on the background handler. quitSafely still handles messages already
		// due before the thread's looper stops.
		mServiceHandler.removeCallbacksAndMessages(null);
		mServiceHandler.getLooper().quitSafely();
		// Removes the notifications this app has posted, including the one posted with SNOOZE_ID
		// on releases before O.
		mNotificationManager.cancelAll();
	}

	/** Class used for the client Binder.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder
	{
		AlarmService getService()
		{
			// Lets a client in the same process get the service object directly after binding.
			return AlarmService.this;
		}
	}

	/** Returns the Notification to display on the device. */
	private Notification getNotification()
	{      
		Notification notification = null;
		
        // Counts the enabled alarms and keeps the earliest date from
        // AlarmManagerHelper.getAlarmDate. For example, enabled alarms falling on Tuesday 07:00
        // and Monday 06:30 leave Monday 06:30.
        AlarmDBHelper dbHelper = AlarmDBHelper.getInstance(this);
        List<AlarmModel> list = dbHelper.getAlarms();
        Calendar currentMinDate = null;
        int numberEnabledAlarms = 0;
        
        if (list != null)
        {
            for (AlarmModel listEntry : list)
            {
                if (listEntry.isEnabled() == true)
                {
                    ++numberEnabledAlarms;

                	Calendar alarmDate = AlarmManagerHelper.getAlarmDate(listEntry);
                    
                	if (currentMinDate == null)
                    {
                        // If the first enabled alarm's date is null it is stored as is, so the
                        // next enabled alarm replaces it through this same null branch. Later null
                        // dates never replace a stored date.
                        currentMinDate = alarmDate;
                    }
                    else if (alarmDate != null && alarmDate.before(currentMinDate))
                    {
                        currentMinDate = alarmDate;
                    }
                }
            }
              
        }
        
        // Enabled alarms with no usable date fall through to the "no alarms" text below.
        if (numberEnabledAlarms > 0 && currentMinDate != null)
        {
        	String message;
        	String title = getString(R.string.alarm_notification_title1);
        	
        	if (numberEnabledAlarms > 1)
        	{
        		// With more than one enabled alarm, the count is passed as a string format
        		// argument. For example, 3 enabled alarms give "3".
        		title = getString(R.string.alarm_notification_title2, String.valueOf(numberEnabledAlarms));
        	}

            // Formats the time as weekday abbreviation, month/day, and 12-hour time with an AM/PM
            // marker, in the configuration locale.
            SimpleDateFormat format = new SimpleDateFormat("EEE, MM/dd hh:mm a", getResources().getConfiguration().locale);
            
            Date minDate = currentMinDate.getTime();
            String dateString = format.format(minDate);
            
            message = getString(R.string.alarm_notification_text, dateString);
        	
        	Intent alarmIntent = new Intent(this, NightClock.class);
        	alarmIntent.putExtra("notification", true);
        	
		    // Both branches use request code 0 and the same target, so FLAG_UPDATE_CURRENT keeps a
		    // single PendingIntent and updates its extras.
		    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    
		    Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			    builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
			    builder = new Notification.Builder(this);
            }

		    builder.setContentTitle(title);
		    builder.setContentText(message);
		    builder.setSmallIcon(R.drawable.ic_access_alarm_white_24dp);
		    // Ongoing, so the user cannot swipe it away while the service runs.
		    builder.setOngoing(true);
		    builder.setContentIntent(pendingIntent);
		    
		    notification = builder.build();
        }
        else
        {
        	Intent alarmIntent = new Intent(this, NightClock.class);
        	alarmIntent.putExtra("notification", true);    	
        	
		    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    
		    Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
				builder = new Notification.Builder(this, CHANNEL_ID);
	        }
            else
			{
	        	builder = new Notification.Builder(this);
	        }
            
            String title = getString(R.string.nightClockAlarm);
            String message = getString(R.string.noAlarms);
		    
		    builder.setContentTitle(title);
		    builder.setContentText(message);
		    builder.setSmallIcon(R.drawable.ic_access_alarm_white_24dp);
		    builder.setOngoing(true);
		    builder.setContentIntent(pendingIntent);
		    
		    notification = builder.build();
        }
        
        return notification;
	}
}
