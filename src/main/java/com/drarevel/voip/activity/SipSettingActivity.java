/*
 * Screen with two SIP option checkboxes whose states are loaded from the current user's
 * preferences file, defaulting to off. Each change is written back to that file under the
 * preference's key.
 */
package com.drarevel.voip.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.drarevel.voip.R;
import com.drarevel.voip.util.ConstantUtil;

public class SipSettingActivity extends PreferenceActivity implements android.preference.Preference.OnPreferenceChangeListener{
	CheckBoxPreference enableRportPreference;
	CheckBoxPreference enablePrackPreference;
	private PreferenceManager pm;
	private SharedPreferences userSharedPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_sip);
		getListView().setCacheColorHint(0);
		getWindow().getDecorView().setBackgroundResource(R.drawable.background);
		
		pm = getPreferenceManager();
		userSharedPref = getSharedPreferences(ConstantUtil.currentUser, Context.MODE_PRIVATE);
		
		enableRportPreference = (CheckBoxPreference) pm.findPreference("enable_rport");
		enablePrackPreference = (CheckBoxPreference) pm.findPreference("enable_prack");
		enableRportPreference.setOnPreferenceChangeListener(this);
		enablePrackPreference.setOnPreferenceChangeListener(this);
		
		enableRportPreference.setChecked(userSharedPref.getBoolean("enable_rport", false));
		enablePrackPreference.setChecked(userSharedPref.getBoolean("enable_prack", false));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		// The cast to Boolean holds only because both registered preferences are checkboxes;
		// registering a non-checkbox preference here would throw ClassCastException.
		userSharedPref.edit().putBoolean(key, (Boolean) newValue).commit();
		return true;
	}
	
}
