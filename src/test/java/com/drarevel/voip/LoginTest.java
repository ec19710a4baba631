/*
 * Tests LoginActivity under Robolectric against the VosServer HTTP server and the SipJni engine,
 * both reached through TestSupport. The cases cover when the login button is enabled, what a good
 * login saves and starts, a refused password, a server reporting another version, and the
 * saved-account picker. Each test begins from TestSupport.reset(), and fill() gives a fresh
 * LoginActivity with both fields typed in.
 */
package com.drarevel.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drarevel.voip.activity.LoginActivity;
import com.drarevel.voip.activity.MainDialActivity;
import com.drarevel.voip.util.ConstantUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import server.VosServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	private LoginActivity fill(String account, String pass) {
		// setup() runs the activity through its start-up, so its views and listeners exist before
		// the fields are typed.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userAccount)).setText(account);
		((EditText) login.findViewById(R.id.userPass)).setText(pass);
		return login;
	}

	@Test
	public void loginButtonNeedsAccountAndPassword() {
		// The button follows both fields as they are typed: it is enabled only while account and
		// password are both non-empty.
		LoginActivity login = fill("", "");
		View button = login.findViewById(R.id.register_btn);
		assertFalse(button.isEnabled());
		((EditText) login.findViewById(R.id.userAccount)).setText("1001");
		assertFalse(button.isEnabled());
		((EditText) login.findViewById(R.id.userPass)).setText("1234");
		assertTrue(button.isEnabled());
		((EditText) login.findViewById(R.id.userAccount)).setText("");
		assertFalse(button.isEnabled());
	}

	@Test
	public void goodLoginRegistersSavesTheAccountAndOpensTheMainScreen() {
		LoginActivity login = fill("1001", "1234");
		login.findViewById(R.id.register_btn).performClick();
		Intent next = TestSupport.nextStarted();
		assertEquals(MainDialActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertTrue(ConstantUtil.isRegister);
		// currentUser is user plus the account; the same name keys the per-user preferences read
		// below, and PlayMusic reads the ringtone from them.
		assertEquals("user1001", ConstantUtil.currentUser);
		assertTrue(TestSupport.engineLog().contains("init 18 0"));
		// Saved accounts are kept as one string, with each account followed by a comma.
		assertEquals("1001,", PreferenceManager.getDefaultSharedPreferences(login).getString("accounts", null));
		assertEquals("1234", login.getSharedPreferences("user1001", Context.MODE_PRIVATE).getString("pass", null));
		// The per-user preferences also get group_id, expected here as 2240.
		assertEquals(2240, login.getSharedPreferences("user1001", Context.MODE_PRIVATE).getInt("group_id", 0));
	}

	@Test
	public void failedLoginOpensTheMainScreenUnregistered() {
		// A good login runs first; the wrong password afterwards still opens the main screen but
		// leaves isRegister false.
		assertTrue(TestSupport.login("1001", "1234"));
		LoginActivity login = fill("1001", "wrong");
		login.findViewById(R.id.register_btn).performClick();
		assertEquals(MainDialActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		assertFalse(ConstantUtil.isRegister);
		// The failure is reported by MainDialActivity when it opens: a register_fail_message toast
		// and a notification with the error icon.
		MainDialActivity main = Robolectric.buildActivity(MainDialActivity.class).setup().get();
		assertEquals(main.getString(R.string.register_fail_message), ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(R.drawable.error, shadowOf(nm).getNotification(-65535).icon);
	}

	@Test
	public void anotherServerVersionIsRefused() throws Exception {
		// A copy of the server data with version|5 changed to version|4, served by a second
		// VosServer on a free port.
		Path data = Files.createTempFile("vos", ".txt");
		Files.write(data, new String(Files.readAllBytes(TestSupport.DATA), StandardCharsets.UTF_8)
				.replace("version|5", "version|4").getBytes(StandardCharsets.UTF_8));
		HttpServer old = VosServer.start(0, data);
		try {
			// pointAt directs the app's requests to the second server.
			TestSupport.pointAt("http://127.0.0.1:" + old.getAddress().getPort());
			LoginActivity login = fill("1001", "1234");
			login.findViewById(R.id.register_btn).performClick();
			// The version answer arrives later, so the test waits for any toast before comparing
			// it.
			TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(login.getString(R.string.verion_error), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(login).getNextStartedActivity());
			assertFalse(ConstantUtil.isRegister);
		} finally {
			// Stopped and deleted even if an assertion fails.
			old.stop(0);
			Files.delete(data);
		}
	}

	@Test
	public void pickerTogglesSavedAccountsAndFillsThePassword() {
		// Two saved accounts, so the picker list should hold two rows.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putString("accounts", "1001,1002,").commit();
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("user1002", Context.MODE_PRIVATE)
				.edit().putString("pass", "abcd").commit();
		LoginActivity login = fill("", "");
		ListView accounts = login.findViewById(R.id.accountList);
		View picker = login.findViewById(R.id.accountpicker);
		// Each picker click toggles the list: shown, hidden, then shown again.
		picker.performClick();
		assertEquals(View.VISIBLE, accounts.getVisibility());
		assertEquals(2, accounts.getAdapter().getCount());
		picker.performClick();
		assertEquals(View.GONE, accounts.getVisibility());
		picker.performClick();
		// Row 1 is 1002: picking it fills the account and its saved password from user1002, hides
		// the list and enables the button.
		shadowOf(accounts).performItemClick(1);
		assertEquals("1002", ((EditText) login.findViewById(R.id.userAccount)).getText().toString());
		assertEquals("abcd", ((EditText) login.findViewById(R.id.userPass)).getText().toString());
		assertEquals(View.GONE, accounts.getVisibility());
		assertTrue(login.findViewById(R.id.register_btn).isEnabled());
	}
}
