/*
 * Lets the user create or edit one alarm and save it to the database. onCreate either loads the
 * alarm named by the "id" extra or builds a new one from the current time and a preferred tone,
 * fills the views and attaches listeners. Edits from the time and date pickers, the type radio
 * buttons, the repeat-days popup and the vibrate box go into the in-memory model, and
 * setAlarmTypeText redraws the type-specific text after each change. Saving from the menu or from
 * the back dialog runs updateModelFromLayout, creates or updates the row, then schedules the alarm
 * and refreshes notifications. The changesWereMade flag decides whether Back asks before leaving.
 */
package org.zaltara.nightclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Screen for creating or editing one alarm. Edits stay in alarmDetails until saved, except tone
 * changes, which are written at once to the stored alarm alone.
 */
@SuppressWarnings("deprecation")
public class AlarmDetailsActivity extends Activity implements
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * 24-hour pattern for the time label redrawn after a pick, unlike the 12-hour text
	 * getTimeString gives at creation.
	 */
	private static final String TIME_PATTERN = "HH:mm";

	private TextView timeHoursMinutes;
	/**
	 * Shared with both pickers: it seeds their initial values and keeps the last picked date and
	 * time between dialogs.
	 */
	private Calendar calendar;
	private DateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private EditText edtName;
	private TextView txtToneSelection;
	/**
	 * When true, Back opens the save-or-discard dialog instead of closing at once.
	 */
	private boolean changesWereMade = false;

	public AlarmDBHelper dbHelper;
	/**
	 * Working copy that all edits go into; it reaches the database only on save, except for the
	 * tone paths that write immediately.
	 */
	private AlarmModel alarmDetails;
	public Context mContext;
	public NotificationManager notificationManager;
	public Activity mActivity;
	/**
	 * Points at the bundled raw resource, so a tone equal to it can be labelled by name rather
	 * than resolved as a file path.
	 */
	public Uri defaultRingtoneUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mActivity = this;
		changesWereMade = false;

		dbHelper = AlarmDBHelper.getInstance(this);
		
		defaultRingtoneUri = Uri.parse("android.resource://org.zaltara.nightclock/"+R.raw.reveille);

		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		setContentView(R.layout.activity_details);

		calendar = Calendar.getInstance();
        dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault());
        timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());

        // An "id" of -1, or no id at all, marks a new alarm and sets the title to match.
        getActionBar().setTitle(getIntent().getLongExtra("id", -1) == -1 ? "Create New Alarm" : "Edit Alarm");
        getActionBar().setDisplayHomeAsUpEnabled(true);

		timeHoursMinutes = findViewById(R.id.time_hours_minutes);
		edtName = findViewById(R.id.alarm_details_name);
		txtToneSelection = findViewById(R.id.alarm_label_tone_selection);

		Bundle bundle = this.getIntent().getExtras();
		long id = bundle.getLong("id");

		// -1 means a new alarm; any other id is loaded from the database.
		if (id == -1)
		{
			alarmDetails = new AlarmModel();
			Calendar cal = Calendar.getInstance(mContext
					.getResources().getConfiguration().locale);
			// A new alarm starts at the current hour and minute, taken from a calendar in the
			// configured locale.
			alarmDetails.setTimeMinute(cal.get(Calendar.MINUTE));
			alarmDetails.setTimeHour(cal.get(Calendar.HOUR_OF_DAY));
			
			SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
			// An empty saved preference falls back to the bundled reveille resource, so a new
			// alarm always starts with a tone.
			String defaultRingtone = preferences.getString("ringtone", "");
			if (defaultRingtone != null && !defaultRingtone.equals(""))
			{
				alarmDetails.setAlarmTone(Uri.parse(defaultRingtone));
			}
			else
			{
				alarmDetails.setAlarmTone(Uri.parse("android.resource://org.zaltara.nightclock/"+R.raw.reveille));
			}
		}
		else
		{
			alarmDetails = dbHelper.getAlarm(id);
			edtName.setText(alarmDetails.getName());
		}
		timeHoursMinutes.setText(getTimeString(alarmDetails));

		LinearLayout timePickerContainer = findViewById(R.id.alarm_time_picker_container);
		timePickerContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTimePickerPopup(v, alarmDetails);
			}
		});

		// The type is chosen in the same order setAlarmTypeText uses: a set date wins, then weekly
		// repeat, and only otherwise one-shot.
		if (alarmDetails.getAlarmDate() != null)
		{
			((RadioButton) findViewById(R.id.alarm_type_date)).setChecked(true);
		}
		else if (alarmDetails.isRepeatWeekly())
		{
			((RadioButton) findViewById(R.id.alarm_type_repeat_days)).setChecked(true);
		}
		else
		{
			((RadioButton) findViewById(R.id.alarm_type_one_shot)).setChecked(true);
		}
		
		if (alarmDetails.getAlarmTone() != null && !alarmDetails.getAlarmTone().toString().equals(""))
		{
			if (alarmDetails.getAlarmTone().equals(defaultRingtoneUri))
			{
				txtToneSelection.setText(getString(R.string.reveille));
			}
			else 
			{
				// Only the text after the last "/" is shown, so
				// "/storage/emulated/0/Music/bell.mp3" appears as "bell.mp3"; with no slash,
				// lastIndexOf gives -1 and the whole string is kept.
				String name = Utils.getRingtonePathFromContentUri(this,alarmDetails.getAlarmTone());
				if (name != null)
				{
					txtToneSelection.setText(
							name.substring(name.lastIndexOf("/")+1,name.length()));
				}
				else
				{
					txtToneSelection.setText(
							this.getString(R.string.none));
				}
				// A tone whose path cannot be resolved is cleared and the loaded alarm is written
				// back, so the label and the stored row agree.
				if (name == null)
				{
					alarmDetails.setAlarmTone(null);
					dbHelper.updateAlarm(alarmDetails);
				}
			}
		}
		else
		{
			txtToneSelection.setText(getString(R.string.none));
		}
		
		LinearLayout ringtoneContainer = findViewById(R.id.alarm_ringtone_container);
		ringtoneContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changesWereMade = false;
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// Passing the current tone lets the picker preselect it; request code 1 is the one
				// onActivityResult checks for.
				if (alarmDetails.getAlarmTone() != null && !alarmDetails.getAlarmTone().toString().equals(""))
				{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmDetails.getAlarmTone());
				}
				startActivityForResult(intent, 1);
			}

		});

		CheckBox vibrate = findViewById(R.id.vibrateCheckbox);
		vibrate.setChecked(alarmDetails.isVibrate());
		vibrate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Vibrate goes straight into the model and does not set changesWereMade, so
				// toggling it alone brings no prompt on Back.
				alarmDetails.setVibrate(isChecked);
			}
		});
		
		this.setAlarmTypeText();
	}
	
	/**
	 * Shows exactly one of three views for the current type and fills it from the model; call it
	 * after any change to the type, date, time or days.
	 */
	public void setAlarmTypeText()
	{
		TextView oneShot = mActivity.findViewById(R.id.alarm_type_one_shot_text);
		LinearLayout repeatDays = mActivity.findViewById(R.id.alarm_repeating_days_container);
		TextView datePicker = mActivity.findViewById(R.id.alarm_type_date_text);
		
		
		if (alarmDetails.getAlarmDate()!=null)
		{
			oneShot.setVisibility(View.GONE);
			repeatDays.setVisibility(View.GONE);
			datePicker.setVisibility(View.VISIBLE);
			
			// The model's hour and minute are applied on top of the date, because the stored date
			// can carry some other time of day.
			Calendar dateCal = AlarmManagerHelper.getAlarmDate(alarmDetails);
			if (dateCal != null)
			{
				dateCal.set(Calendar.HOUR_OF_DAY, alarmDetails.getTimeHour());
				dateCal.set(Calendar.MINUTE, alarmDetails.getTimeMinute());
				datePicker.setText(new SimpleDateFormat("EEE, MMM d, yyyy hh:mm a", getResources().getConfiguration().locale).format(dateCal.getTime()));
				// A date-and-time already in the past is drawn in red, matching
				// updateModelFromLayout, which saves such an alarm disabled.
				if (dateCal.getTime().before(new Date()))
				{
					datePicker.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					datePicker.setTextColor(getResources().getColor(R.color.black));
				}
			}
			else
			{
				datePicker.setText("(" + mContext.getString(R.string.none) + ")");
			}
		}
		else if (alarmDetails.isRepeatWeekly())
		{
			oneShot.setVisibility(View.GONE);
			repeatDays.setVisibility(View.VISIBLE);
			datePicker.setVisibility(View.GONE);
			// Day labels map to indices 0 for Sunday through 6 for Saturday, the same order the
			// repeat-days popup uses.
			TextView tv = mActivity.findViewById(R.id.alarm_rd_sunday);
			Utils.updateTextColor(tv,alarmDetails.getRepeatingDay(0));
			tv = mActivity.findViewById(R.id.alarm_rd_monday);
			Utils.updateTextColor(tv,alarmDetails.getRepeatingDay(1));
			tv = mActivity.findViewById(R.id.alarm_rd_tuesday);
			Utils.updateTextColor(tv,alarmDetails.getRepeatingDay(2));
			tv = mActivity.findViewById(R.id.alarm_rd_wednesday);
			Utils.updateTextColor(tv,alarmDetails.getRepeatingDay(3));
			tv = mActivity.findViewById(R.id.alarm_rd_thursday);
			Utils.updateTextColor(tv,alarmDetails.getRepeatingDay(4));
			tv = mActivity.findViewById(R.id.alarm_rd_friday);
			Utils.updateTextColor(tv,alarmDetails.getRepeatingDay(5));
			tv = mActivity.findViewById(R.id.alarm_rd_saturday);
			Utils.updateTextColor(tv,alarmDetails.getRepeatingDay(6));
		}
		else
		{
			oneShot.setVisibility(View.VISIBLE);
			repeatDays.setVisibility(View.GONE);
			datePicker.setVisibility(View.GONE);
			// One-shot shows the date from AlarmManagerHelper.getAlarmDate with the model's time,
			// and no year, unlike the date branch.
			Calendar dateCal = AlarmManagerHelper.getAlarmDate(alarmDetails);
			dateCal.set(Calendar.HOUR_OF_DAY, alarmDetails.getTimeHour());
			dateCal.set(Calendar.MINUTE, alarmDetails.getTimeMinute());
			oneShot.setText(new SimpleDateFormat("EEE, MMM d hh:mm a", getResources().getConfiguration().locale).format(dateCal.getTime()));
		}
	}
	
    /**
     * The switch works on the clicked view's id and marks changes whatever the id is.
     */
    public void onRadioButtonClicked(View view) {
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.alarm_type_one_shot:
            		this.alarmDetails.setRepeatWeekly(false);
            		// One-shot drops both the date and any chosen days, so setAlarmTypeText falls
            		// through to its one-shot branch.
            		this.alarmDetails.setAlarmDate(null);
            		clearRepeatDays();
            		this.setAlarmTypeText();
                break;
            case R.id.alarm_type_date:
            		this.alarmDetails.setRepeatWeekly(false);
            		// Today is stored first so the date branch has a value to show while the
            		// picker is open; onDateSet replaces it.
            		this.alarmDetails.setAlarmDate(new Date());
            		clearRepeatDays();
            		this.setAlarmTypeText();
            		showDatePickerPopup(view);
                break;
            case R.id.alarm_type_repeat_days:
            		// Days already chosen are kept, and the text is redrawn only when the popup's
            		// Done button is pressed.
            		this.alarmDetails.setRepeatWeekly(true);
            		this.alarmDetails.setAlarmDate(null);
            		// The popup is anchored under the time row rather than under the radio button.
            		showRepeatDaysPopup(
            				findViewById(R.id.alarm_time_picker_container)
            				);
                break;
        }
        changesWereMade = true;
    }
    
    private void clearRepeatDays() {
		// Runs i from 1 to 7, so indices 0 to 6 are cleared, one per weekday.
		for (int i = 1; i <= 7; i++) {
			alarmDetails.setRepeatingDay(i - 1, false);
		}
	}
    
	
	/**
	 * Builds 24-hour text first as a fallback, then reparses it to give 12-hour text with an AM/PM
	 * marker.
	 */
	public String getTimeString(AlarmModel alarm) {
		String normalTime = String
				.format(mContext.getResources().getConfiguration().locale,
						"%02d : %02d", alarm.getTimeHour(),
						alarm.getTimeMinute());
		String militaryTime = String.format(mContext.getResources()
				.getConfiguration().locale, "%02d:%02d:00",
				alarm.getTimeHour(), alarm.getTimeMinute());
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", mContext
				.getResources().getConfiguration().locale);
		try {
			// For hour 19 and minute 5 the input is "19:05:00", and the pattern below gives "07 :
			// 05  PM" in an English locale.
			Date dt = sdf.parse(militaryTime);
			SimpleDateFormat s = new SimpleDateFormat("hh : mm  a",
					mContext.getResources().getConfiguration().locale);
			normalTime = s.format(dt);
		} catch (ParseException e) {
			// fall back to the 24-hour text
		}
		return normalTime;
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Set for every returned result, including a cancelled picker.
		changesWereMade = true;
		if (resCode == RESULT_OK && reqCode == 1) {
			// A null pick, such as choosing silence in the picker, goes to the branch below that
			// clears the tone.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null)
			{
				String path = Utils.getFilePath(this.getApplicationContext(), uri);
				
				if (path != null)
				{					
					File f = new File(path);
					// The chosen file is copied into a nightclock/ringtones folder on external
					// storage under its own name, so "/storage/emulated/0/Music/bell.mp3" becomes
					// ".../nightclock/ringtones/bell.mp3".
					String newFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "nightclock" + File.separator + "ringtones" +File.separator+ f.getName();
					File newF = new File(newFilePath);
					
					if (Utils.copyFile(f, newF))
					{
						// The copy's plain path, with no scheme, becomes the tone URI.
						Uri u = Uri.parse(newFilePath);
						alarmDetails.setAlarmTone(u);
						updateStoredTone();
						
						if (path != null && !path.equals(""))
						{
							txtToneSelection.setText(
									path.substring(path.lastIndexOf("/")+1,path.length()));
						}
						else
						{
							txtToneSelection.setText(
									this.getString(R.string.none));
							if (alarmDetails.getAlarmTone() != null)
							{
								alarmDetails.setAlarmTone(null);
								updateStoredTone();
							}
						}
					}
					else
					{
						// A failed copy clears the tone both in the model and in the stored row,
						// so the alarm is never left pointing at a missing copy.
						txtToneSelection.setText(
								this.getString(R.string.none));
						if (alarmDetails.getAlarmTone() != null)
						{
							alarmDetails.setAlarmTone(null);
							updateStoredTone();
						}
						Toast.makeText(
								this.getApplicationContext(), 
								R.string.saveRingtoneFailed, 
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// An unresolved path leaves the current tone unchanged and only shows the
					// failure message.
					Toast.makeText(
							this.getApplicationContext(), 
							R.string.saveRingtoneFailed, 
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				alarmDetails.setAlarmTone(null);
				updateStoredTone();
				txtToneSelection.setText(
						this.getString(R.string.none));
			}
		}
	}

	/**
	 * Writes only the tone to the stored alarm, so the other unsaved edits stay unsaved. A new
	 * alarm has no stored row yet.
	 */
	private void updateStoredTone()
	{
		AlarmModel stored = dbHelper.getAlarm(alarmDetails.getId());
		if (stored != null)
		{
			// Only the tone is copied onto the freshly loaded row, so other unsaved edits in
			// alarmDetails stay out of the database.
			stored.setAlarmTone(alarmDetails.getAlarmTone());
			dbHelper.updateAlarm(stored);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.alarm_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes without asking, even when changes were made; only Back shows the save
			// prompt.
			this.finish();
			break;
		case R.id.action_save_alarm_details:
			updateModelFromLayout();
			// Any pending snooze for this alarm is cleared before the alarm is saved and scheduled
			// again.
			Utils.clearSnoozeAlarm(mContext, alarmDetails);
			// With no tone, saving needs a confirmation; choosing no closes the dialog and leaves
			// the screen open for editing.
			if (alarmDetails.getAlarmTone() == null)
			{
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_Alarm_noSound))
			    .setMessage(getString(R.string.title_Alarm_noSound_confirmation))
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	// A negative id means the alarm has no row yet, so it is created;
			        	// otherwise the row is updated.
			        	if (alarmDetails.getId() < 0)
						{
							dbHelper.createAlarm(alarmDetails);
						}
						else
						{
							dbHelper.updateAlarm(alarmDetails);
						}
						AlarmManagerHelper.setAlarm(mContext, alarmDetails);
						// Notifications are refreshed after scheduling so they reflect the alarm
						// just written.
						AlarmManagerHelper.doNotifications(mContext, notificationManager, dbHelper);
						setResult(RESULT_OK);
						finish();
			        }
			     })
			    .setNegativeButton(android.R.string.no, null)
			    .show();
			}
			else
			{
				if (alarmDetails.getId() < 0)
				{
					dbHelper.createAlarm(alarmDetails);
				}
				else
				{
					dbHelper.updateAlarm(alarmDetails);
				}
				AlarmManagerHelper.setAlarm(mContext, alarmDetails);
				AlarmManagerHelper.doNotifications(mContext, notificationManager, dbHelper);
				setResult(RESULT_OK);
				finish();
			}			
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Copies the name field into the model and sets the enabled flag from whether the alarm's next
	 * moment is still in the future.
	 */
	private void updateModelFromLayout()
	{
		alarmDetails.setName(edtName.getText().toString());
		if (alarmDetails.getAlarmDate() != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(alarmDetails.getAlarmDate());
			// The date from onDateSet keeps whatever time of day the shared calendar had, so it is
			// replaced by the alarm's hour and minute with seconds zeroed. For example, a date
			// picked at 14:37:22 with time 06:15 becomes that day at 06:15:00 and is disabled if
			// that moment has passed.
			cal.set(Calendar.HOUR_OF_DAY, alarmDetails.getTimeHour());
			cal.set(Calendar.MINUTE, alarmDetails.getTimeMinute());
			cal.set(Calendar.SECOND, 0);
			alarmDetails.setAlarmDate(cal.getTime());
			if (alarmDetails.getAlarmDate().after(new Date()))
			{
				alarmDetails.setEnabled(true);
			}
			else
			{
				alarmDetails.setEnabled(false);
			}
		}
		else 
		{
			Calendar cal = AlarmManagerHelper.getAlarmDate(alarmDetails);
			// For non-date alarms the moment comes from AlarmManagerHelper.getAlarmDate; a null
			// result also saves the alarm disabled.
			if (cal != null && cal.getTime().after(new Date()))
			{
				alarmDetails.setEnabled(true);
			}
			else
			{
				alarmDetails.setEnabled(false);
			}
		}
	}
	
	public void showTimePickerPopup(View view, AlarmModel alarm) {
		
		// The starting time comes from the shared calendar, which starts at the moment the screen
		// opened and keeps the last pick, not the alarm's stored time; the last argument turns on
		// 24-hour mode.
		final TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, 
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
		
		timePickerDialog.show(this.getFragmentManager(), "timePicker");
	}

	
	public void showDatePickerPopup(View view) {
				
		// Calendar.MONTH is zero-based, the form the date picker takes and returns.
		final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, 
			        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		
		datePickerDialog.show(this.getFragmentManager(), "datePicker");
	}
	
	public void showRepeatDaysPopup(View view) {
	    // Inflate the repeat days layout
		final View popupView = getLayoutInflater().inflate(R.layout.repeat_days_control, (ViewGroup) view.getParent(), false);

	    // Creating the PopupWindow
	    final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    final CheckBox alarm_day_sunday = popupView.findViewById(R.id.alarm_day_sunday);
	    final CheckBox alarm_day_monday = popupView.findViewById(R.id.alarm_day_monday);
	    final CheckBox alarm_day_tuesday = popupView.findViewById(R.id.alarm_day_tuesday);
	    final CheckBox alarm_day_wednesday = popupView.findViewById(R.id.alarm_day_wednesday);
	    final CheckBox alarm_day_thursday = popupView.findViewById(R.id.alarm_day_thursday);
	    final CheckBox alarm_day_friday = popupView.findViewById(R.id.alarm_day_friday);
	    final CheckBox alarm_day_saturday = popupView.findViewById(R.id.alarm_day_saturday);

	    // Each check box starts from the model's day flag, index 0 for Sunday through 6 for
	    // Saturday.
	    alarm_day_sunday.setChecked(alarmDetails.getRepeatingDay(0));
		alarm_day_monday.setChecked(alarmDetails.getRepeatingDay(1));
		alarm_day_tuesday.setChecked(alarmDetails.getRepeatingDay(2));
		alarm_day_wednesday.setChecked(alarmDetails.getRepeatingDay(3));
		alarm_day_thursday.setChecked(alarmDetails.getRepeatingDay(4));
		alarm_day_friday.setChecked(alarmDetails.getRepeatingDay(5));
		alarm_day_saturday.setChecked(alarmDetails.getRepeatingDay(6));
		
		Button repeatDaysDone = popupView.findViewById(R.id.repeatDaysDoneButton);
		repeatDaysDone.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            		CheckBox alarm_day_sunday = popupView.findViewById(R.id.alarm_day_sunday);
        		    CheckBox alarm_day_monday = popupView.findViewById(R.id.alarm_day_monday);
        		    CheckBox alarm_day_tuesday = popupView.findViewById(R.id.alarm_day_tuesday);
        		    CheckBox alarm_day_wednesday = popupView.findViewById(R.id.alarm_day_wednesday);
        		    CheckBox alarm_day_thursday = popupView.findViewById(R.id.alarm_day_thursday);
        		    CheckBox alarm_day_friday = popupView.findViewById(R.id.alarm_day_friday);
        		    CheckBox alarm_day_saturday = popupView.findViewById(R.id.alarm_day_saturday);

        		    // Done writes all seven boxes back, so unticking a day clears it, and weekly
        		    // repeat is set even when no day is ticked.
        		    alarmDetails.setRepeatingDay(0, alarm_day_sunday.isChecked());
        		    alarmDetails.setRepeatingDay(1, alarm_day_monday.isChecked());
        		    alarmDetails.setRepeatingDay(2, alarm_day_tuesday.isChecked());
        		    alarmDetails.setRepeatingDay(3, alarm_day_wednesday.isChecked());
        		    alarmDetails.setRepeatingDay(4, alarm_day_thursday.isChecked());
        		    alarmDetails.setRepeatingDay(5, alarm_day_friday.isChecked());
        		    alarmDetails.setRepeatingDay(6, alarm_day_saturday.isChecked());
        		    alarmDetails.setRepeatWeekly(true);
        		    setAlarmTypeText();
        		    changesWereMade = true;
     	    		popupWindow.dismiss();
            }
        });
	    
	    // Focusable lets the popup take input focus, so its check boxes and button receive touches
	    // and keys.
	    popupWindow.setFocusable(true);
	  	    
	    int OFFSET_X = 0;
	    int OFFSET_Y = 0;
	    
	    int[] location = new int[2];
	    
	    // Get the anchor view's location on screen
	    view.getLocationOnScreen(location);
	    
	    // Using location, the PopupWindow will be displayed right under anchorView
	    popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 
	                               location[0] + OFFSET_X, location[1] + view.getHeight() + OFFSET_Y);
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		
		// Only year, month and day change; the calendar keeps its time of day, which
		// updateModelFromLayout later replaces.
		calendar.set(year, monthOfYear, dayOfMonth);
        alarmDetails.setAlarmDate(calendar.getTime());
        this.setAlarmTypeText();
        changesWereMade = true;
        
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // The shared calendar is updated too, so the next time or date picker opens at this
        // choice.
        timeHoursMinutes.setText(timeFormat.format(calendar.getTime()));
        alarmDetails.setTimeMinute(minute);
        alarmDetails.setTimeHour(hourOfDay);
        // Redrawn because the date and one-shot texts both include the alarm's time.
        this.setAlarmTypeText();
        changesWereMade = true;
	}
	
	@Override
    public void onBackPressed() {

       // Saving from here skips the snooze clearing and the no-tone confirmation that the menu
       // save performs.
       if (changesWereMade)
       {
    	   new AlertDialog.Builder(this)
    	    .setIcon(android.R.drawable.ic_dialog_alert)
    	    .setTitle(mContext.getString(R.string.changesMade))
    	    .setMessage(mContext.getString(R.string.leaveWithoutSaving))
    	    .setPositiveButton(mContext.getString(R.string.saveChanges), new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) { 
    	        	updateModelFromLayout();
    	        	if (alarmDetails.getId() < 0)
		    		 {
    	        		dbHelper.createAlarm(alarmDetails);
		    		 }
		    		 else
		    		 {
		    			 dbHelper.updateAlarm(alarmDetails);
		    		 }
		    		 AlarmManagerHelper.setAlarm(mContext, alarmDetails);
		    		 AlarmManagerHelper.doNotifications(mContext, notificationManager, dbHelper);
		    		 setResult(RESULT_OK);
		    		 finish();
    	        }
    	     })
    	    .setNegativeButton(mContext.getString(R.string.discardChanges), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			           // Discarding closes the screen with no result set, though tone changes
			           // already written to the stored row stay.
			           finish();
			        }
	        	})
    	    .show();
       }
       else
       {
    	   finish();
       }
    }

}
