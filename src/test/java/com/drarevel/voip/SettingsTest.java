/*
 * Drives the settings, voice codec and SIP option screens for user 1001 and checks what lands in
 * the user1001 preferences, the engine log and the server's forwarding record. Every preference
 * change goes through change, which calls the preference's own change listener the way its widget
 * would; tests that need a checkbox's new state call setChecked after it. Forwarding changes reach
 * the server in the background, so their toasts and fields are polled.
 */
package com.drarevel.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.drarevel.voip.activity.SettingActivity;
import com.drarevel.voip.activity.SipSettingActivity;
import com.drarevel.voip.activity.VoiceDecodeSettingActivity;
import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.vos.domain.PhoneDo;
import com.drarevel.vos.service.impl.PhoneServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Settings, voice codecs and SIP options, kept per user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The user1001 preferences the screens write to.
	 */
	private SharedPreferences user;

	/**
	 * Resets and logs in as 1001; the assert stops the test at once if the login fails.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		assertTrue(TestSupport.login("1001", "1234"));
		user = RuntimeEnvironment.getApplication().getSharedPreferences("user1001", 0);
	}

	/** Changes a preference as its widget does, through its change listener. */
	private static boolean change(Preference preference, Object value) {
		// Returns the listener's verdict, where true means the value is accepted; a preference
		// with no listener throws a NullPointerException here.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void forwardingIsReadWhenTheScreenOpensAndSentWhenChanged() {
		PhoneDo phone = new PhoneDo();
		phone.setE164("1001");
		phone.setEnableCfu(1);
		phone.setCallForwardingUnConditional("123456");
		// The server's forwarding record is set before the screen opens, and the screen reads it
		// in the background.
		assertTrue(PhoneServiceImpl.getInstance().updateForwardNumber(phone).isSuccess());
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBoxPreference enable = (CheckBoxPreference) settings.findPreference("enable_cfu");
		EditTextPreference number = (EditTextPreference) settings.findPreference("cfunumber");
		TestSupport.waitUntil(() -> enable.isChecked() && "123456".equals(number.getText()));

		// Turning forwarding off is stored as the string 0.
		assertTrue(change(enable, false));
		enable.setChecked(false);
		TestSupport.waitForToast(R.string.settingsuccess);
		assertEquals("0", user.getString("enable_cfu", null));
		// The new number is sent; read back, the server has forwarding off and 0:5: in front of
		// the number.
		assertTrue(change(number, "654321"));
		TestSupport.waitForToast(R.string.settingsuccess);
		PhoneDo read = (PhoneDo) PhoneServiceImpl.getInstance().queryPhone("1001").getModule();
		assertEquals(Integer.valueOf(0), read.getEnableCfu());
		assertEquals("0:5:654321", read.getCallForwardingUnConditional());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void withTheServerDownTheScreenOpensAndAFailedChangeRevertsTheCheckbox() {
		TestSupport.serverDown();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBoxPreference enable = (CheckBoxPreference) settings.findPreference("enable_cfu");
		// Runs pending main looper work before the stored value is taken.
		ShadowLooper.idleMainLooper();
		Object stored = user.getAll().get("enable_cfu");
		// The change is accepted at first, then the failed request reverts the checkbox and leaves
		// the stored value as it was.
		assertTrue(change(enable, true));
		enable.setChecked(true);
		TestSupport.waitForToast(R.string.settingerror);
		assertFalse(enable.isChecked());
		assertEquals(stored, user.getAll().get("enable_cfu"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void switching3gAndWifiReappliesTheCodecOnlyWhenTheTwoDiffer() {
		// Different codecs for mobile and wifi.
		user.edit().putString("audio_decode", "G711A").putString("wifi_audio_decode", "G729").commit();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBoxPreference use3g = (CheckBoxPreference) settings.findPreference("use_3g");
		assertTrue(use3g.isChecked());
		change(use3g, false);
		assertFalse(user.getBoolean("use_3g", true));
		// Turning 3G back on logs two codec lines.
		change(use3g, true);
		assertTrue(TestSupport.engineLog().endsWith("codec 18 0\ncodec 8 0\n"));
		// With both codecs G711A the log must still end in codec 8 0, which is already its last
		// line, so this toggle adds no other codec line.
		user.edit().putString("wifi_audio_decode", "G711A").commit();
		change(use3g, false);
		assertTrue(TestSupport.engineLog().endsWith("codec 8 0\n"));

		// The updateDid value is stored and also shown as the summary.
		EditTextPreference did = (EditTextPreference) settings.findPreference("updateDid");
		change(did, "0299990000");
		assertEquals("0299990000", user.getString("updateDid", null));
		assertEquals("0299990000", did.getSummary());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void changingTheLiveCodecWhileRegisteredSetsIt() {
		VoiceDecodeSettingActivity codecs = Robolectric.buildActivity(VoiceDecodeSettingActivity.class).setup().get();
		ListPreference mobile = (ListPreference) codecs.findPreference("audio_decode");
		ListPreference wifi = (ListPreference) codecs.findPreference("wifi_audio_decode");
		// The mobile codec defaults to G729.
		assertEquals("G729", mobile.getValue());
		// Changing the wifi codec stores it without writing to the engine log.
		change(wifi, "G711A");
		assertEquals("G711A", user.getString("wifi_audio_decode", null));
		assertFalse(TestSupport.engineLog().contains("codec"));
		// Setting G711A twice leaves the log ending in one init line followed by one codec line.
		change(mobile, "G711A");
		change(mobile, "G711A");
		assertTrue(TestSupport.engineLog().endsWith("init 18 0\ncodec 8 0\n"));
		assertEquals("G711A", user.getString("audio_decode", null));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void sipOptionsOpenFromSettingsAndAreKeptPerUser() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The sip preference carries the intent that opens SipSettingActivity.
		Intent open = settings.findPreference("sip").getIntent();
		assertEquals(SipSettingActivity.class.getName(), open.getComponent().getClassName());
		SipSettingActivity sip = Robolectric.buildActivity(SipSettingActivity.class, open).setup().get();
		// enable_rport goes to user1001's preferences and shows checked when the screen is opened
		// again, while enable_prack stays off.
		change(((CheckBoxPreference) sip.findPreference("enable_rport")), true);
		assertTrue(user.getBoolean("enable_rport", false));
		sip = Robolectric.buildActivity(SipSettingActivity.class, open).setup().get();
		assertTrue(((CheckBoxPreference) sip.findPreference("enable_rport")).isChecked());
		assertFalse(((CheckBoxPreference) sip.findPreference("enable_prack")).isChecked());
		// With ConstantUtil.currentUser set to user1002, a new screen reads that user's
		// preferences, where enable_rport is off.
		ConstantUtil.currentUser = "user1002";
		sip = Robolectric.buildActivity(SipSettingActivity.class, open).setup().get();
		assertFalse(((CheckBoxPreference) sip.findPreference("enable_rport")).isChecked());
	}
}
