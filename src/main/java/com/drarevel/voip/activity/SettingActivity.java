/*
 * Preference screen whose values are loaded from and written to the current user's own
 * SharedPreferences file. onCreate sets each widget's state from that file, and onPreferenceChange
 * writes each change back to it. Call forwarding lives on the server: InitForwardTask reads it
 * when the screen opens, and ForwardSetTask sends changes while registered, storing them locally
 * on success and resetting the checkbox on failure. Switching the 3G option can reapply the SIP
 * voice codec through SipJni.
 */
package com.drarevel.voip.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.widget.Toast;

import com.drarevel.voip.R;
import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.vos.constrains.ResultBaseDO;
import com.drarevel.vos.domain.PhoneDo;
import com.drarevel.vos.json.StringUtils;
import com.drarevel.vos.service.impl.PhoneServiceImpl;
import com.fentara.sip.android.SipJni;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	Context mContext;
	private CheckBoxPreference mkeepconnectingPreference;
	private EditTextPreference mUpdateDidPreference;
	private EditTextPreference mUpdateForwardNumber;
	private CheckBoxPreference mUse3gPreference;
	private CheckBoxPreference mEnableCfuPreference;
	private RingtonePreference mRingtonePreference;
	private ListPreference mDtmftypePreference;
	private PreferenceManager pm;
	private PhoneServiceImpl phoneService = PhoneServiceImpl.getInstance();
	private SharedPreferences userSharedPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getListView().setCacheColorHint(0); //滑动listview时防止黑色背景
		getListView().setBackgroundDrawable(null);
		getWindow().getDecorView().setBackgroundResource(R.drawable.background);
		mContext = this;
		
		pm = getPreferenceManager();
		userSharedPref = getSharedPreferences(ConstantUtil.currentUser, Context.MODE_PRIVATE);
		mRingtonePreference = (RingtonePreference) pm.findPreference("callringtone");
		mUse3gPreference = (CheckBoxPreference) pm.findPreference("use_3g");
		mkeepconnectingPreference = (CheckBoxPreference) pm.findPreference("keepconnecting");
		mUpdateDidPreference = (EditTextPreference) pm.findPreference("updateDid");
		mDtmftypePreference = (ListPreference) pm.findPreference("dtmf_type");
		
		//呼叫转移
		mEnableCfuPreference = (CheckBoxPreference) pm.findPreference("enable_cfu");
		mUpdateForwardNumber = (EditTextPreference) pm.findPreference("cfunumber");
		mEnableCfuPreference.setOnPreferenceChangeListener(this);
		mUpdateForwardNumber.setOnPreferenceChangeListener(this);
		
		mRingtonePreference.setOnPreferenceChangeListener(this);
		mUse3gPreference.setOnPreferenceChangeListener(this);
		mkeepconnectingPreference.setOnPreferenceChangeListener(this);
		mUpdateDidPreference.setOnPreferenceChangeListener(this);
		mDtmftypePreference.setOnPreferenceChangeListener(this);
		
		// The Integer argument is never read; doInBackground only uses the stored account.
		new InitForwardTask().execute(new Integer[]{null});
		
		// Defaults when the user file has no value: 3G on, keep-connecting off.
		mUse3gPreference.setChecked(userSharedPref.getBoolean("use_3g", true));
		mkeepconnectingPreference.setChecked(userSharedPref.getBoolean("keepconnecting", false));
		
		String defaultValue = userSharedPref.getString("callringtone", null);
		// With no saved ringtone, the summary and default come from the system default ringtone,
		// and the summary stays unset if there is none.
		if (defaultValue == null) { //第一次登录
			String defaultRingtone = null;
			if (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) != null) {
				defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString(); 
				mRingtonePreference.setSummary(getRingtoneName(defaultRingtone));
			}
			mRingtonePreference.setDefaultValue(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		} else {
			mRingtonePreference.setSummary(getRingtoneName(defaultValue));
			mRingtonePreference.setDefaultValue(defaultValue);
		}
		
		String defaultDid = getResources().getString(R.string.defaultdid);
		String default400 = getResources().getString(R.string.default400);
		mUpdateDidPreference.setText(userSharedPref.getString("updateDid", defaultDid)); //EditTextPeference必须设置
		// The summary shows the same stored number as the edit text.
		mUpdateDidPreference.setSummary(userSharedPref.getString("updateDid", defaultDid));
		
		// A null value is used when no DTMF type has been chosen yet.
		mDtmftypePreference.setValue(userSharedPref.getString("dtmf_type", null));
		
		Preference preference = pm.findPreference("voice_decode");
		preference.setIntent(new Intent(this,VoiceDecodeSettingActivity.class));
	}
	
	/**
	 * Resolves a ringtone URI to its display title, or "" when no ringtone matches the URI.
	 */
	private String getRingtoneName(String ringtoneUri) {
		Uri uri = Uri.parse(ringtoneUri);
		String ringtoneValue = "";
		if (RingtoneManager.getRingtone(this, uri) != null) {
			ringtoneValue = RingtoneManager.getRingtone(this, uri).getTitle(this);
		} 
		return ringtoneValue;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals("keepconnecting")) {
			userSharedPref.edit().putBoolean(key, (Boolean) newValue).commit();
		} else if (key.equals("callringtone")) {
			userSharedPref.edit().putString(key, newValue.toString()).commit();
			preference.setSummary(getRingtoneName(newValue.toString()));
		} else if (key.equals("updateDid")
				   || key.equals("update400")
				   || key.equals("dtmf_type")) {
			pm.findPreference(key).setSummary(newValue.toString());
			userSharedPref.edit().putString(key, newValue.toString()).commit();
		} else if (key.equals("use_3g")) {
			userSharedPref.edit().putBoolean(key, (Boolean) newValue).commit();
			// The codec is reapplied only while registered and only when the 3G and Wi-Fi codec
			// settings differ, since otherwise the line switch would not change it.
			if (ConstantUtil.isRegister) { //如果未登录或者wifi， 编码切换只能在重新进入后设置有效
				String audio_decode = userSharedPref.getString("audio_decode", "G729");
				String wifi_audio_decode = userSharedPref.getString("wifi_audio_decode", 
						"G729");
				if (!audio_decode.equals(wifi_audio_decode)) { //不同线路下的编码设置不同
					//重新设置语音编码器
					rePhoneInit(newValue);
				}
			}
		} else if (key.equals("enable_cfu")) {
			// The checkbox state is sent as "1" or "0".
			String value = "0";
			if ((Boolean) newValue) { //选中状态
				value = "1";
			} 
			if (ConstantUtil.isRegister) { //修改之后要判断当前是否是注册状态
				new ForwardSetTask(key).execute(value);
			}
		} else if (key.equals("cfunumber")) {
			if (ConstantUtil.isRegister) {
				new ForwardSetTask(key).execute((String) newValue);
			}
		}
		return true;
	}
	
	/**
	 * 如果更改了wifi/3g网络， 就必须设置语音编码器，第一次设置无效
	 * @param newValue 是否使用3G线路
	 */
	private void rePhoneInit(Object newValue) {
		// Picks 18 unless the codec saved for the chosen line is "G711A", which gives 8; for
		// example, 3G on with audio_decode "G711A" sets 8.
		int codes = 18; //默认设置为G.729
		if ((Boolean) newValue) { //处于3g模式
			String audio_decode = userSharedPref.getString("audio_decode", "G729");
			if (audio_decode!=null && audio_decode.equals("G711A")) { //G.711A
				codes = 8;
			}
		} else { //处于WIFI
			String wifi_audio_decode = userSharedPref.getString("wifi_audio_decode", "G729");
			if (wifi_audio_decode!=null && wifi_audio_decode.equals("G711A")) { //G.711A
				codes = 8;
			}
		}
		//必须在注册之后设置语音编码器才有效
		if (ConstantUtil.isRegister) {
			SipJni.CodecSet(codes);
		}
	}
	
	/**
	 * Sends one forwarding setting to the server for the user's account; key selects whether the
	 * on/off flag or the forwarding number is updated.
	 */
	public class ForwardSetTask extends AsyncTask<String, Boolean, ResultBaseDO<Object>> {
		private String key;
		private String value;
		private PhoneServiceImpl phoneService = PhoneServiceImpl.getInstance();
		
		public ForwardSetTask (String key) {
			this.key = key;
		}
		
		@Override
		protected ResultBaseDO<Object> doInBackground(String... params) {
			// Kept in a field so onPostExecute can revert or store the same value.
			value = params[0];
			String account = userSharedPref.getString("account", null);
			PhoneDo phone = new PhoneDo();
			phone.setE164(account);
			if (key.equals("enable_cfu")) {
				// Integer.valueOf parses the "0" or "1" built in onPreferenceChange.
				phone.setEnableCfu(Integer.valueOf(value));
			} else if (key.equals("cfunumber")) {
				phone.setCallForwardingUnConditional(value);
			}
			return phoneService.updateForwardNumber(phone);
		}
		
		@Override
		protected void onPostExecute(ResultBaseDO<Object> result) {
			if (result == null || !result.isSuccess()) { //设置失败
				Toast.makeText(mContext, R.string.settingerror, Toast.LENGTH_SHORT).show();
				// The widget already shows the attempted state, so it is set to the opposite of
				// the value that was sent.
				if (key.equals("enable_cfu")) { //必须还原开关设置
					if (value.equals("1")) {
						CheckBoxPreference prePreference = (CheckBoxPreference) pm.findPreference(key);
						prePreference.setChecked(false);
					} else {
						CheckBoxPreference prePreference = (CheckBoxPreference)pm.findPreference(key);
						prePreference.setChecked(true);
					}
				}
			} else { //设置成功
				// Both keys are stored as strings, including the "0"/"1" flag.
				userSharedPref.edit().putString(key, value).commit();
				Toast.makeText(mContext, R.string.settingsuccess, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Loads the account's forwarding state from the server when the screen opens and shows it in
	 * the two forwarding widgets.
	 */
	public class InitForwardTask extends AsyncTask<Integer, Boolean, ResultBaseDO<Object>> {
		@Override
		protected ResultBaseDO<Object> doInBackground(Integer... params) {
			String account = userSharedPref.getString("account", null);
			return phoneService.queryPhone(account);
		}
		
		@Override
		protected void onPostExecute(ResultBaseDO<Object> result) {
			// queryPhone reports a server fault as an error with no module, so only a success
			// carries a PhoneDo.
			if (result != null && result.isSuccess()) {
				PhoneDo phoneDo = (PhoneDo) result.getModule();
				// Only an exact 1 checks the box; any other value unchecks it.
				if (phoneDo.getEnableCfu() == 1) {
					mEnableCfuPreference.setChecked(true);
				} else {
					mEnableCfuPreference.setChecked(false);
				}
				String num = phoneDo.getCallForwardingUnConditional();
				// The number is shown without its first four characters, and only when it is
				// longer than four, so "99330012345" shows as "0012345".
				if (!StringUtils.isEmpty(num) && num.length() > 4) {
					mUpdateForwardNumber.setText(num.substring(4));
				}
			} 
		}
	}
}
