/*
 * Feeds the alarm list one row per AlarmModel, built from the alarm_list_item layout and filled
 * with the name, the formatted time, a schedule line and an enable switch. Every listener a row
 * sets calls back into the owning activity, so the context passed in must be an AlarmListActivity.
 * The adapter reads the list it is given by reference. Swapping the list through setAlarms sends
 * no change notice, so the caller must call notifyDataSetChanged before the ListView redraws.
 */
package org.zaltara.nightclock;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

/**
 * One row per alarm: name, time, schedule and an enable switch. The rows call back into the
 * AlarmListActivity that owns the list.
 */
public class AlarmListAdapter extends BaseAdapter {

    private final Context mContext;
    private List<AlarmModel> mAlarms;

    public AlarmListAdapter(Context context, List<AlarmModel> alarms) {
        mContext = context;
        mAlarms = alarms;
    }

    public void setAlarms(List<AlarmModel> alarms) {
        mAlarms = alarms;
    }

    @Override
    public int getCount() {
        return mAlarms.size();
    }

    @Override
    public AlarmModel getItem(int position) {
        return mAlarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the database ids, so the ListView's item ids match the alarm ids.
        return mAlarms.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // A recycled row still carries the listeners of the alarm it showed before, so each
            // one is set again below.
            view = LayoutInflater.from(mContext).inflate(R.layout.alarm_list_item, parent, false);
        }
        final AlarmModel alarm = getItem(position);
        // Any other host context makes this cast throw ClassCastException.
        final AlarmListActivity activity = (AlarmListActivity) mContext;

        ((TextView) view.findViewById(R.id.alarm_item_name)).setText(alarm.getName());

        // Only hour and minute matter here; the date part stays today and is used only for
        // formatting. Both getters return Integer, so a null hour or minute throws when it is
        // unboxed.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, alarm.getTimeHour());
        time.set(Calendar.MINUTE, alarm.getTimeMinute());
        ((TextView) view.findViewById(R.id.alarm_item_time)).setText(DateFormat.getTimeFormat(mContext).format(time.getTime()));

        String schedule = "";
        // A set date wins over the repeat days, so a dated alarm shows only its date.
        if (alarm.getAlarmDate() != null) {
            schedule = DateFormat.getMediumDateFormat(mContext).format(alarm.getAlarmDate());
        } else {
            String[] dayNames = new DateFormatSymbols().getShortWeekdays();
            for (int i = 0; i < 7; i++) {
                if (alarm.getRepeatingDay(i)) {
                    // getShortWeekdays is indexed by the Calendar day constants, in which SUNDAY
                    // is 1, so model day i (0 for Sunday) sits at i + 1. For example, days 1 and 3
                    // give "Mon Wed " before the trim.
                    schedule += dayNames[i + 1] + " ";
                }
            }
            if (schedule.isEmpty()) {
                schedule = mContext.getString(R.string.one_shot);
            }
        }
        ((TextView) view.findViewById(R.id.alarm_item_schedule)).setText(schedule.trim());

        CompoundButton toggle = view.findViewById(R.id.alarm_item_toggle);
        // Clearing the listener first keeps setChecked from reporting the bound state as a user
        // change. On a recycled row, that change would otherwise toggle the alarm the row showed
        // last.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(alarm.isEnabled());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean alarmSet = activity.setAlarmEnabled(alarm.getId(), isChecked);
                // The model counts as enabled only when the activity managed to set the alarm.
                // Unchecking from inside the listener fires it again with false, so the activity
                // is then also asked to disable the alarm.
                alarm.setEnabled(isChecked && alarmSet);
                if (!alarmSet) {
                    buttonView.setChecked(false);
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startAlarmDetailsActivity(alarm.getId());
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.deleteAlarm(alarm.getId());
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return view;
    }
}
