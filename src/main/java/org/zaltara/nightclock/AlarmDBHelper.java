package org.zaltara.nightclock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 * This class sets up the database that stores the alarms setup by the user.  All calls to create,
 * update, or delete alarms go through this class.
 */
public class AlarmDBHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this runs onUpgrade, which deletes every saved alarm.
	 */
	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME = "alarmclock.db";

	private static AlarmDBHelper sInstance;

	private AlarmDBHelper(final Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Get the database instance in a thread-safe manner.  There can be only one instance in the
	 * application.  It may not be clear at any given point in the code, which code will be the
	 * first to acquire the instance, thus a lock is basic protection in case the first caller is
	 * not running in the main thread.
	 */
	public static synchronized AlarmDBHelper getInstance(final Context context)
	{
		if (sInstance == null)
		{
			// The application context is kept so the singleton does not hold on to a shorter-lived
			// context such as an activity.
			sInstance = new AlarmDBHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * All SQL queries for table creation
	 */
	private static final String SQL_CREATE_ALARM = "CREATE TABLE alarm ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "name TEXT," + "hour INTEGER,"
			+ "minute INTEGER," + "days"
			+ " TEXT," + "weekly BOOLEAN,"
			+ "tone TEXT," + "enabled"
			+ " BOOLEAN," + "alarmDate DATE,"
			+ "vibrate BOOLEAN )";

	private static final String SQL_DELETE_ALARM = "DROP TABLE IF EXISTS alarm";

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		db.execSQL(SQL_CREATE_ALARM);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// Every version change drops the table, so all stored alarms are lost on upgrade.
		db.execSQL(SQL_DELETE_ALARM);
		onCreate(db);
	}

	/**
	 * Fill an AlarmModel object from a row read from the database
	 *
	 * @param cursor
	 *            The database cursor holding a row of data
	 *
	 * @return The model with data populated
	 */
	private AlarmModel populateModel(final Cursor cursor)
	{
		final AlarmModel model = new AlarmModel();

		model.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		model.setName(cursor.getString(cursor.getColumnIndex("name")));
		model.setTimeHour(cursor.getInt(cursor.getColumnIndex("hour")));
		model.setTimeMinute(cursor.getInt(cursor.getColumnIndex("minute")));
		// Booleans are stored as integers, so any non-zero value counts as true.
		model.setRepeatWeekly(0 != cursor.getInt(cursor
				.getColumnIndex("weekly")));
		// An empty string stands for "no tone" and is read back as a null Uri, mirroring
		// populateContent.
		model.setAlarmTone(cursor.getString(cursor.getColumnIndex("tone"))
				.equals("") ? null : Uri.parse(cursor.getString(cursor
				.getColumnIndex("tone"))));
		model.setEnabled(0 != cursor.getInt(cursor.getColumnIndex("enabled")));

		final String dateString = cursor.getString(cursor
				.getColumnIndex("alarmDate"));
		// Must use the same pattern as populateContent, or stored dates will not parse back.
		final DateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm", Locale.getDefault());
		Date date = null;
		try
		{
			// An empty or unparseable date string leaves the alarm date null instead of failing
			// the whole read.
			if (dateString != null && !dateString.equals(""))
			{
				date = formatter.parse(dateString);
			}
		}
		catch (final ParseException e)
		{
			date = null;
		}
		model.setAlarmDate(date);
		model.setVibrate(0 != cursor.getInt(cursor.getColumnIndex("vibrate")));

		// split drops the trailing empty field, so "true,false,false,false,false,false,true,"
		// gives exactly seven entries. Any entry other than "false" marks that day as repeating.
		final String[] days = cursor.getString(
				cursor.getColumnIndex("days")).split(",");
		for (int i = 0; i < days.length; i++)
		{
			model.setRepeatingDay(i, !days[i].equals("false"));
		}

		return model;
	}

	/**
	 * Fill the ContentValues object from the AlarmModel object
	 *
	 * @param model
	 *            The filled model
	 *
	 * @return The ContentValues for doing database inserts and updates
	 */
	private ContentValues populateContent(final AlarmModel model)
	{
		final ContentValues content = new ContentValues();

		content.put("name", model.getName());
		content.put("hour", model.getTimeHour());
		content.put("minute", model.getTimeMinute());
		content.put("weekly", model.isRepeatWeekly());
		// A null tone is stored as "" rather than SQL NULL; populateModel turns "" back into null.
		content.put("tone",
				model.getAlarmTone() != null ? model.getAlarmTone().toString() : "");
		content.put("enabled", model.isEnabled());

		if (null != model.getAlarmDate())
		{
			final DateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm", Locale.getDefault());
			content.put("alarmDate", formatter.format(model.getAlarmDate()));
		}
		else
		{
			// "" marks "no date"; populateModel reads it back as a null date.
			content.put("alarmDate", "");
		}

		content.put("vibrate", model.isVibrate());

		String days = "";
		// Writes one value per day, each followed by a comma, e.g.
		// "true,false,false,false,false,false,true,". populateModel relies on this exact layout.
		for (int i = 0; i < 7; i++)
		{
			days += model.getRepeatingDay(i);
			days += ",";
		}
		content.put("days", days);

		return content;
	}

	// ////////////////////////////////////////////////////
	// Public methods
	// ////////////////////////////////////////////////////

	/**
	 * Insert a new record with all data in model
	 *
	 * @param newAlarm
	 *            AlarmModel with all properties to insert
	 *
	 * @return row ID of the inserted alarm, or -1 on error
	 */
	public long createAlarm(final AlarmModel newAlarm)
	{
		// The id is not put in the content, so the row id comes from AUTOINCREMENT.
		final ContentValues content = populateContent(newAlarm);

		return getWritableDatabase().insert("alarm", null, content);
	}

	/**
	 * Update an existing alarm identified by the ID in model
	 *
	 * @param alarm
	 *            AlarmModel containing all properties to update
	 *
	 * @return number of rows updated
	 */
	public long updateAlarm(final AlarmModel alarm)
	{
		final ContentValues content = populateContent(alarm);

		// Returns 0 when no row has the model's id; no new row is inserted.
		return getWritableDatabase().update("alarm", content,
				"_id = ?", new String[] { String.valueOf(alarm.getId()) });
	}

	/**
	 * Retrieve the alarm with the given id from the database
	 *
	 * @param id
	 *            unique id of the alarm
	 *
	 * @return AlarmModel containing all data, or null if not found
	 */
	public AlarmModel getAlarm(final long id)
	{
		AlarmModel model = null;
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.rawQuery("SELECT * FROM alarm WHERE "
				+ "_id = " + id, null);

		if (cursor.moveToNext())
		{
			model = populateModel(cursor);
		}
		cursor.close();
		db.close();

		return model;
	}

	/**
	 * Get all alarms from the database
	 *
	 * @return List of AlarmModel containing all data for all alarms
	 */
	public List<AlarmModel> getAlarms()
	{
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.rawQuery("SELECT * FROM alarm"
				+ " ORDER BY name", null);
		final List<AlarmModel> alarms = new ArrayList<AlarmModel>();

		while (cursor.moveToNext())
		{
			final AlarmModel model = populateModel(cursor);
			alarms.add(model);
		}
		cursor.close();
		db.close();
		// Callers always get a list, never null, even when the table is empty.
		if (!alarms.isEmpty())
		{
			return alarms;
		}
		else
		{
			return new ArrayList<AlarmModel>();
		}
	}

	/**
	 * Deletes the alarm from the database
	 *
	 * @param id
	 *            unique ID of the alarm to delete
	 *
	 * @return number of rows deleted
	 */
	public int deleteAlarm(final long id)
	{
		// Returns 0 when the id does not exist.
		return getWritableDatabase().delete("alarm", "_id = ?",
				new String[] { String.valueOf(id) });
	}
}
