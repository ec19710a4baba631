/*
 * Logs a user in through UserServiceImpl and starts the native SIP layer with a codec value chosen
 * from that user's saved settings. It then stores the login, balance and forwarding data in a
 * per-account preferences file and records the account in the default preferences. The static flag
 * ConstantUtil.isRegister carries the outcome and is what the method returns.
 */
package com.drarevel.voip.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drarevel.vos.constrains.ResultBaseDO;
import com.drarevel.vos.domain.PhoneDo;
import com.drarevel.vos.domain.UserDo;
import com.drarevel.vos.service.impl.PhoneServiceImpl;
import com.drarevel.vos.service.impl.UserServiceImpl;
import com.fentara.sip.android.SipJni;

public class RegisterUtil {

	/**
	 * Returns true only when login, SipJni.init and queryPhone all succeed; any failure leaves
	 * isRegister false.
	 */
	public static boolean register(Context context, String account,
			String password) {
		// Cleared first, so an attempt that fails reports false even after an earlier success.
		ConstantUtil.isRegister = false;
		UserServiceImpl userService = UserServiceImpl.getInstance();
		ResultBaseDO<UserDo> result = userService.login(account, password);
		if (result.isSuccess()) {
			UserDo user = result.getModule();
			SharedPreferences userSharedPref = context.getSharedPreferences(
					"user" + account, Context.MODE_PRIVATE);

			boolean use_3g = userSharedPref.getBoolean("use_3g", true);
			// The default 18 becomes 8 only if the codec setting for the current network reads
			// G711A; use_3g picks which key is read, so use_3g false with wifi_audio_decode G711A
			// gives 8.
			int codes = 18;
			if (use_3g) {// 3g
				String audio_decode = userSharedPref.getString("audio_decode",
						"G729");
				if (audio_decode != null && audio_decode.equals("G711A")) {
					codes = 8;
				}
			} else {// wifi
				String wifi_audio_decode = userSharedPref.getString(
						"wifi_audio_decode", "G729");
				if (wifi_audio_decode != null
						&& wifi_audio_decode.equals("G711A")) {
					codes = 8;
				}

			}

			int initresult = SipJni.init(codes);// initresult 0 success other
												// failed
			if (initresult == 0 && result != null) {
				SharedPreferences.Editor editor = userSharedPref.edit();
				editor.putString("account", account);
				editor.putString("pass", password);
				editor.putInt("group_id", user.getFeeRateGroup_id());
				editor.putFloat("money", user.getMoney().floatValue());
				PhoneServiceImpl phoneService = PhoneServiceImpl.getInstance();
				ResultBaseDO<Object> resultBaseDO = phoneService.queryPhone(account);
				// Returning here skips editor.commit, so none of the values put above are written.
				if(!resultBaseDO.isSuccess()) {
					return false;
				}
				ConstantUtil.isRegister = true;
				PhoneDo phone = (PhoneDo) resultBaseDO.getModule();
				editor.putInt("enable_cfu", phone.getEnableCfu());
				editor.putString("cfunumber", phone.getCallForwardingUnConditional());
				editor.commit();

				ConstantUtil.currentUser = "user" + account;

				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(context);
				String accounts = sharedPref.getString("accounts", null);
				if (accounts == null) {
					accounts = "";
				}

				boolean isExist = false;
				// The list is stored comma-terminated, so a,b, splits to a and b because split
				// drops trailing empty strings; a new account is appended with its own comma.
				String accountArray[] = accounts.split(",");
				for (int i = 0; i < accountArray.length; i++) {
					if (account.equals(accountArray[i])) {
						isExist = true;
						break;
					}
				}
				editor = sharedPref.edit();
				if (!isExist) {
					accounts += account + ",";
					editor.putString("accounts", accounts).commit();
				}

				// Account and password go into the default preferences on every success, whether
				// or not the account was already listed.
				editor.putString("account", account).commit();
				editor.putString("pass", password).commit();
			}
		}

		return ConstantUtil.isRegister;
	}
}
