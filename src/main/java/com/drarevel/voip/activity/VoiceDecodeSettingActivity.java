/*
 * Shows two codec lists, one for the mobile network and one for Wi-Fi, and keeps each choice in a
 * SharedPreferences file named after the current user. onCreate fills both lists from that file,
 * with "G729" as the default. onPreferenceChange writes each new choice back to the file. While
 * registered, it also pushes the choice to the native SIP layer through rePhoneInit, but only when
 * the choice belongs to the network in use and differs from the last value seen. The old_ fields
 * carry that last value between calls.
 */
package com.drarevel.voip.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.drarevel.voip.R;
import com.drarevel.voip.util.ConstantUtil;
import com.fentara.sip.android.SipJni;

public class VoiceDecodeSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	
	private PreferenceManager pm;
	
	private SharedPreferences userSharedPref;
	
	ListPreference audioDecodePreference;
	ListPreference wifiAudiodecodePreference;
	
	Context mContext;
	
	private String old_audio_decode;
	private String old_wifi_audio_decode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_voice_decode);
		mContext = this;
		getListView().setCacheColorHint(0x00000000);
		getListView().setBackgroundDrawable(null);
		getWindow().getDecorView().setBackgroundResource(R.drawable.background); 
		pm = getPreferenceManager();
		userSharedPref = getSharedPreferences(ConstantUtil.currentUser, Context.MODE_PRIVATE);
		audioDecodePreference  = (ListPreference) pm.findPreference("audio_decode");
		wifiAudiodecodePreference  = (ListPreference) pm.findPreference("wifi_audio_decode");
		audioDecodePreference.setOnPreferenceChangeListener(this);
		wifiAudiodecodePreference.setOnPreferenceChangeListener(this);
		// The lists are set from the per-user file so that they show this user's codec.
		old_audio_decode=userSharedPref.getString("audio_decode", "G729");
		old_wifi_audio_decode=userSharedPref.getString("wifi_audio_decode", "G729");
		audioDecodePreference.setValue(old_audio_decode);
		wifiAudiodecodePreference.setValue(old_wifi_audio_decode);
		
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key=preference.getKey();
		// The value is saved first with commit, which writes synchronously, so the file holds the
		// new value even when no codec switch follows.
		userSharedPref.edit().putString(key, newValue.toString()).commit();
		if(ConstantUtil.isRegister){
			// use_3g picks the active list: missing or true means audio_decode applies, and false
			// means wifi_audio_decode; a change to the inactive list is only saved.
			if((key.equals("audio_decode"))&&(userSharedPref.getBoolean("use_3g", true))){
				if(!newValue.toString().equals(old_audio_decode)){
					rePhoneInit(newValue);	
				}
			}
			if((key.equals("wifi_audio_decode"))&&(!userSharedPref.getBoolean("use_3g", true))){
				if(!newValue.toString().equals(old_wifi_audio_decode)){
					rePhoneInit(newValue);
				}
			}
		}
		// The old_ fields are updated after the comparisons above, which need the previous value;
		// returning true lets the list accept and show the new choice.
		if(key.equals("audio_decode")){
			old_audio_decode=newValue.toString();
		}
		if(key.equals("wifi_audio_decode")){
			old_wifi_audio_decode=newValue.toString();
		}
		return true; 
	}

	private void rePhoneInit(Object newValue) {
		// G711A gives 8; any other name, G729 included, gives 18.
		int codes=18;
		if(newValue.toString().equals("G711A"))
			codes=8;
		if(ConstantUtil.isRegister)
			SipJni.CodecSet(codes);
	}

}
