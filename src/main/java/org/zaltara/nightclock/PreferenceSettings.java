package org.zaltara.nightclock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings hub: its entries lead to the alarm list and to the alarm preferences.
 */
@SuppressWarnings("deprecation")
public class PreferenceSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_settings);
    }
}
