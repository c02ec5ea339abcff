/*
 * Schedules, cancels and locates alarms stored in AlarmDBHelper, and starts or stops AlarmService
 * to match. Alarm times come from getAlarmDate, which turns an alarm's hour, minute and either a
 * fixed date or its repeating weekdays into a concrete Calendar. setAlarms, the
 * nearest/next/ringing lookups and doNotifications all read the full alarm list and work from that
 * method. Scheduling registers PendingIntents that start AlarmService. Snooze state lives in
 * NightClock's static snoozeAlarmDates, snoozeHandlers and alarmIsActive fields, which are read
 * here but not written.
 */
package org.zaltara.nightclock;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receives any broadcast sent to it, whatever its action, and reschedules every alarm and
 * refreshes the service from the database.
 */
public class AlarmManagerHelper extends BroadcastReceiver {

    private final static String LOGTAG = AlarmManagerHelper.class.getPackage().getName();
    
    /**
     * Keys for the extras put on the AlarmService intents built by createPendingIntent and
     * createPendingSnoozeIntent.
     */
    public static final String ID = "id";
    public static final String SNOOZING = "snoozing";
    public static final String NOTIFICATION = "notification";
    public static final String SNOOZE_ALARM = "snooze_alarm";
    public static final String CANCEL_SNOOZING = "cancel_snoozing";
    public static final String DISMISS_ALARM = "dismiss_alarm";
    
    /**
     * Minutes of slack: getAlarmDate with useGraceTime moves "now" back by this much, and
     * getRingingAlarm accepts alarms up to this many minutes ahead.
     */
    public static final int NOW_GRACE_PERIOD = 2;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    		if (intent == null) {
    			Utils.writeLogEntry(context, "AlarmManagerHelper onReceive: intent = null");
    		} else {
    			Utils.writeLogEntry(context, "AlarmManagerHelper onReceive: intent = " + intent.toString());
    		}
    		// setAlarms also calls doNotifications, so the service state is computed twice per
    		// broadcast.
    		setAlarms(context);
        AlarmDBHelper dbHelper = AlarmDBHelper.getInstance(context);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);                
        doNotifications(context, notificationManager, dbHelper);        
    }

    /**
     * Registers each enabled alarm whose next date is still in the future; past or undated alarms
     * are skipped here, not cancelled.
     */
    public static void setAlarms(Context context) {       
    		
        AlarmDBHelper dbHelper = AlarmDBHelper.getInstance(context);
        List<AlarmModel> alarms = dbHelper.getAlarms();
        Calendar nowCal = Calendar.getInstance();
        
    		for (AlarmModel alarm : alarms) {
    			if (alarm.isEnabled()) {
    				Calendar cal = getAlarmDate(alarm);  						
    				if (cal != null) {
    					if (cal.after(nowCal)) {
    						setAlarm(context, alarm);
    					}
    				}
    			}
    		}        	    		
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);        
        doNotifications(context, notificationManager, dbHelper);        
    }
    
    public static Calendar getAlarmDate(AlarmModel alarm) {
    		return getAlarmDate(alarm, false);
    }
    
    // Returns the next time the alarm fires, or null if it never does; with useGraceTime,
    // times up to NOW_GRACE_PERIOD minutes in the past still count as upcoming.
    public static Calendar getAlarmDate(AlarmModel alarm, boolean useGraceTime) {
    		// A missing hour or minute means no time can be built, so the alarm counts as never
    		// firing.
    		if (alarm == null || alarm.getTimeHour() == null || alarm.getTimeMinute() == null) {
    			return null;
    		}
    		Calendar cal = Calendar.getInstance();
    		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		boolean isValidAlarm = false;
		
		// A fixed date wins over repeating days and is returned even when it lies in the past;
		// callers compare it with now themselves.
		if (alarm.getAlarmDate() != null) {
	        	cal.setTime(alarm.getAlarmDate());
	        	cal.set(Calendar.HOUR_OF_DAY, alarm.getTimeHour());
	        	cal.set(Calendar.MINUTE, alarm.getTimeMinute());
	        	cal.set(Calendar.SECOND, 0);
	        	cal.set(Calendar.MILLISECOND, 0);
	        	
	        	return cal;		
		}
        	// cal starts from the current date, so every weekday set below lands in this week at
        	// the alarm's time with seconds cleared.
        	cal.set(Calendar.HOUR_OF_DAY, alarm.getTimeHour());
        	cal.set(Calendar.MINUTE, alarm.getTimeMinute());
        	cal.set(Calendar.SECOND, 0);
        	cal.set(Calendar.MILLISECOND, 0);
        	
    		// Seconds are cleared on now as well so that an alarm in the current minute compares
    		// equal, not before.
    		Calendar nowCal = Calendar.getInstance();
    		nowCal.set(Calendar.SECOND, 0);
	    	nowCal.set(Calendar.MILLISECOND, 0);
	    	
	    	if (useGraceTime) {
	    		nowCal.add(Calendar.MINUTE, NOW_GRACE_PERIOD * -1);
	    	}

        	// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), and getRepeatingDay takes index i - 1,
        	// so index 0 is Sunday. Setting DAY_OF_WEEK moves cal within the current week only,
        	// which starts on Sunday whatever the locale.
        	// This pass takes the first repeating day later this week.
        	for (int i = 1; i <= 7; i++) {
        		cal.set(Calendar.DAY_OF_WEEK, i);
        		if (alarm.getRepeatingDay(i - 1)) {
            		if (cal.after(nowCal)) {            			
                		isValidAlarm = true;
                		break;
            		}
        		}
        	}
        	// No repeating day lies ahead this week, so take the first repeating day that has
        	// passed (or is now) and push it one week on. Example: Wednesday 08:00, alarm 07:00 on
        	// Monday only gives next Monday 07:00; with Monday and Friday the first pass already
        	// returns this Friday.
        	if (!isValidAlarm) {
            	for (int i = 1; i <= 7; i++) {
            		cal.set(Calendar.DAY_OF_WEEK, i);
            		if (alarm.getRepeatingDay(i - 1)) {
                		if (cal.before(nowCal) || cal.equals(nowCal)) {
                			cal.set(Calendar.DAY_OF_WEEK, i);
                			cal.add(Calendar.WEEK_OF_YEAR, 1);
                			isValidAlarm = true;
                			break;
                		}
            		}
            	}        		
        	}
        	
        	// Three separate getInstance calls; each reads the clock again.
        	int todayDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        	int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        	int nowMinute = Calendar.getInstance().get(Calendar.MINUTE);

        	// Both passes found nothing, which only happens when no weekday is flagged; such a
        	// one-shot alarm fires today if its time is still ahead, otherwise tomorrow.
        	if (!isValidAlarm) {
        		isValidAlarm = true;
        		for (int i = 1; i <= 7; i++) {
            		if (alarm.getRepeatingDay(i - 1)) {
            			isValidAlarm = false;
            			break;
            		}
            	}
        		if (isValidAlarm) {
        			if (useGraceTime) {
	            		// With grace, a time up to one minute past still counts as today: at
	            		// 07:05, alarm 07:04 gives 4 > 3 so today, while 07:03 gives 3 > 3 false
	            		// so tomorrow.
	            		if (alarm.getTimeHour() > nowHour || (alarm.getTimeHour() == nowHour && alarm.getTimeMinute() > nowMinute - NOW_GRACE_PERIOD)) {
	            			cal.set(Calendar.DAY_OF_WEEK, todayDay);
	            			isValidAlarm = true;
	            		} else {
	                		// Saturday (7) wraps to Sunday (1), and because weeks start on Sunday
	                		// the week must be advanced too.
	                		int newDay = todayDay + 1;                		
	            			if (newDay > 7) {
	            				newDay = 1;
	            				cal.add(Calendar.WEEK_OF_YEAR, 1);
	            			}
	                		cal.set(Calendar.DAY_OF_WEEK, newDay);
	            			isValidAlarm = true;
	            		}
        			} else {
	            		if (alarm.getTimeHour() > nowHour || (alarm.getTimeHour() == nowHour && alarm.getTimeMinute() > nowMinute)) {
	            			cal.set(Calendar.DAY_OF_WEEK, todayDay);
	            			isValidAlarm = true;
	            		} else {
	                		int newDay = todayDay + 1;                		
	            			if (newDay > 7) {
	            				newDay = 1;
	            				cal.add(Calendar.WEEK_OF_YEAR, 1);
	            			}
	                		cal.set(Calendar.DAY_OF_WEEK, newDay);
	            			isValidAlarm = true;
	            		}
        			}
        		}        		
        	}

        	if (isValidAlarm) {
            	return cal;
        	} else {
        		return null;
        	}
    }
    
    /**
     * Returns the enabled alarm with the earliest future date, or null when none has one.
     */
    public static AlarmModel getNextAlarm(AlarmDBHelper dbHelper) {
        List<AlarmModel> alarms = dbHelper.getAlarms();
        Calendar nearestCal = null;
        Calendar nowCal = Calendar.getInstance();
        AlarmModel nearestAlarm = null;
    		if (alarms != null) {
    			for (AlarmModel alarm : alarms) {
    				if (alarm.isEnabled()) {
    					Calendar cal = getAlarmDate(alarm);
    					// Once a candidate exists, a null date cannot replace it; only a strictly
    					// earlier future date can.
    					if (nearestCal == null || (cal != null && cal.before(nearestCal))) {
    						if (cal != null) {
    							if (cal.after(nowCal)) {
    								nearestCal = cal;
    	    						nearestAlarm = alarm;
    							}
    						}
    					}
    				}
    			}        	
    		}
    		return nearestAlarm;
    }
    
    /**
     * Finds the alarm due to ring now: its grace-adjusted date must fall in [current minute,
     * current minute + NOW_GRACE_PERIOD). Example: at 07:01:30 the window is 07:01:00 up to but
     * excluding 07:03:00, so alarms at 07:01 and 07:02 qualify and 07:03 does not.
     */
    public static AlarmModel getRingingAlarm(AlarmDBHelper dbHelper) {
        List<AlarmModel> alarms = dbHelper.getAlarms();
        Calendar nearestCal = null;
        Calendar nowCal = Calendar.getInstance();
        AlarmModel nearestAlarm = null;
        nowCal.set(Calendar.SECOND, 0);
        nowCal.set(Calendar.MILLISECOND, 0);
        Calendar nowCalLate = Calendar.getInstance();
        nowCalLate.set(Calendar.SECOND, 0);
        nowCalLate.set(Calendar.MILLISECOND, 0);
        nowCalLate.add(Calendar.MINUTE, NOW_GRACE_PERIOD);
        if (alarms != null) {
        		for (AlarmModel alarm : alarms) {
        			if (alarm.isEnabled()) {
        				Calendar cal = getAlarmDate(alarm, true);
        				if (nearestCal == null || (cal != null && cal.before(nearestCal))) {
        					if (cal != null) {
        						if (cal.equals(nowCal) || (cal.after(nowCal) && cal.before(nowCalLate))) {
        							nearestCal = cal;
        							nearestAlarm = alarm;
        						}
        					}
        				}
        			}
        		}        	
        }
        return nearestAlarm;
    }

    /**
     * Same search as getNextAlarm, but returns the date instead of the alarm.
     */
    public static Calendar getNearestAlarmDate(AlarmDBHelper dbHelper) {
    		List<AlarmModel> alarms = dbHelper.getAlarms();
        Calendar nearestCal = null;
        Calendar nowCal = Calendar.getInstance();
        if (alarms != null) {
        		for (AlarmModel alarm : alarms) {
        			if (alarm.isEnabled()) {
        				Calendar cal = getAlarmDate(alarm);
        				if (nearestCal == null || (cal != null && cal.before(nearestCal))) {
        					if (cal != null) {
        						if (cal.after(nowCal)) {
        							nearestCal = cal;
        						}
        					}
        				}
        			}
        		}        	
        }
        return nearestCal;
	}
    
    /**
     * Scans NightClock.snoozeAlarmDates; the first entry is taken whatever its time, and later
     * entries replace it only when they are in the future and earlier.
     */
    public static Calendar getNearestSnoozeDate(AlarmDBHelper dbHelper) {
    		Calendar nowCal = Calendar.getInstance();
    		Calendar nearestSnoozeCal = null;
    		if (NightClock.snoozeAlarmDates != null) {
    			for (Map.Entry<Long, Date> alarmDateEntry : NightClock.snoozeAlarmDates.entrySet()) {        	
    				Calendar cal = Calendar.getInstance();
    				cal.setTime(alarmDateEntry.getValue());
    				if (nearestSnoozeCal == null || (cal.after(nowCal) && cal.before(nearestSnoozeCal))) {
    					nearestSnoozeCal = cal;
    				}
    			}        	    		    			
    		}
    		return nearestSnoozeCal;
	}

    /**
     * Keeps AlarmService running while there is anything to wait for: an enabled alarm with a
     * computable date, a pending snooze handler, or an alarm currently active; otherwise stops it.
     */
    @SuppressWarnings("deprecation")
	public static void doNotifications(Context context, NotificationManager notificationManager, AlarmDBHelper dbHelper) {

        List<AlarmModel> alarms = dbHelper.getAlarms();
        Calendar earliestAlarmCal = null;
        int numAlarms = 0;
        if (alarms != null) {
        		for (AlarmModel alarm : alarms) {
        			if (alarm.isEnabled()) {
        				++numAlarms;
        				Calendar cal = getAlarmDate(alarm);
        	        // Counts every enabled alarm, including past ones, so the service stays up as
        	        // long as any enabled alarm yields a date.
        	        if (earliestAlarmCal == null || (cal != null && cal.before(earliestAlarmCal))) {
        	        		earliestAlarmCal = cal;
        	        }
        			}
        		}        	
        }

        if ((numAlarms > 0 && earliestAlarmCal != null) || (NightClock.snoozeHandlers != null && !NightClock.snoozeHandlers.isEmpty()) || NightClock.alarmIsActive) {
            // From Android O a background start must go through startForegroundService, and the
            // service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            		context.startForegroundService(new Intent(context, AlarmService.class));
            } else {
            		context.startService(new Intent(context, AlarmService.class));
            }
        } else {
            context.stopService(new Intent(context, AlarmService.class));
        }
    }
    
    @SuppressLint("NewApi")
	public static void setAlarm(Context context, AlarmModel alarm) {
        if (alarm == null) {
        		Utils.writeLogEntry(context, "SetAlarm: Alarm not set due to null alarm model");
            return;
        }
        // The id becomes the PendingIntent request code and action suffix, so ids of zero or below
        // are rejected.
        if (alarm.getId() <= 0) {
        		Utils.writeLogEntry(context, "SetAlarm: Alarm not set due to invalid alarm id: " + alarm.getId());
            return;
        }
        // Built before any check so the same PendingIntent can serve both scheduling and
        // cancelling.
        PendingIntent pendingIntent = createPendingIntent(context, alarm);
        
    		Calendar calendar = getAlarmDate(alarm);
    		Calendar nowCal = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("EEE, MM/dd/yy hh:mm a", context.getResources().getConfiguration().locale);
    		
    		if (calendar != null && calendar.after(nowCal) && alarm.isEnabled()) {
            AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            		// setAlarmClock is used as an exact, user-visible alarm; the same
            		// PendingIntent serves as the show intent and as the operation.
            		alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
            } else {
            		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
            Utils.writeLogEntry(context, "Alarm id " + alarm.getId() + " set for: " + format.format(calendar.getTime()));            
    		} else {
    			// Only an exact match with now is logged; any other past, null or disabled case is
    			// cancelled silently.
    			if (calendar != null && calendar.equals(nowCal) && alarm.isEnabled()) {
            		Utils.writeLogEntry(context, "Set alarm failed for id " + alarm.getId() + " due to being past the time: " + format.format(calendar.getTime()));    				    				
    			}
    			cancelAlarm(context, alarm);
    		}
    }
    
    /**
     * Cancels the system alarm whose PendingIntent matches this alarm's, then reschedules all
     * remaining alarms and refreshes the service.
     */
    public static void cancelAlarm(Context context, AlarmModel alarm) {
    		Utils.writeLogEntry(context, "AlarmManagerHelper cancelAlarm: alarm id = " + alarm.getId());
        PendingIntent pendingIntent = createPendingIntent(context, alarm);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        setAlarms(context);
    }
    
    /**
     * Action "ALARM_<id>" plus the id as request code makes each alarm's PendingIntent distinct,
     * so cancelAlarm matches exactly the one setAlarm registered. FLAG_UPDATE_CURRENT refreshes
     * the extras of an existing match.
     */
    private static PendingIntent createPendingIntent(Context context, AlarmModel alarm) {
        Intent intent = new Intent(context.getApplicationContext(), AlarmService.class);
        intent.setAction("ALARM_" + String.valueOf(alarm.getId()));
        intent.putExtra(ID, alarm.getId());
        intent.putExtra(SNOOZING, Boolean.valueOf(false));
        intent.putExtra(NOTIFICATION, Boolean.valueOf(false));
       	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? PendingIntent.getForegroundService(context.getApplicationContext(), (int) alarm.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getService(context.getApplicationContext(), (int) alarm.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressLint("NewApi")
	public static void setSnoozeAlarm(Context context, AlarmModel alarm) {
        if (alarm == null) {
        		Utils.writeLogEntry(context, "SetAlarm: Alarm not set due to null alarm model");
            return;
        }
        if (alarm.getId() <= 0) {
        	Utils.writeLogEntry(context, "SetAlarm: Alarm not set due to invalid alarm id: " + alarm.getId());
            return;
        }
        PendingIntent pendingIntent = createPendingSnoozeIntent(context, alarm.getId());
        
        // The snooze time is measured from the moment of the call, with no rounding to the minute.
        Date newDate = new Date();
        newDate.setTime(System.currentTimeMillis() + AlarmScreen.SNOOZE_TIME);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(newDate);
		SimpleDateFormat format = new SimpleDateFormat("EEE, MM/dd/yy hh:mm a", context.getResources().getConfiguration().locale);

        AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        		alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent), pendingIntent);
        } else {
        		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        Utils.writeLogEntry(context, "Alarm id " + alarm.getId() + " set for: " +  format.format(calendar.getTime()));            
    }
    
    /**
     * The alarm id only fills the ID extra; the snooze PendingIntent is matched by action and
     * request code, so this cancels whichever snooze is pending.
     */
    public static void cancelSnoozeAlarm(Context context, long alarmId) {
    		Utils.writeLogEntry(context, "AlarmManagerHelper cancelAlarm: alarm id = 0");
        PendingIntent pendingIntent = createPendingSnoozeIntent(context, alarmId);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    
    /**
     * Every snooze intent shares action "SNOOZE" and request code 0, so scheduling a new snooze
     * replaces the previous one and FLAG_UPDATE_CURRENT overwrites its ID extra.
     */
    private static PendingIntent createPendingSnoozeIntent(Context context, long alarmId) {
        Intent intent = new Intent(context.getApplicationContext(), AlarmService.class);
        intent.setAction("SNOOZE");
        intent.putExtra(ID, alarmId);
        intent.putExtra(SNOOZING, Boolean.valueOf(true));
        intent.putExtra(NOTIFICATION, Boolean.valueOf(false));
       	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? PendingIntent.getForegroundService(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getService(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
}
