/*
 * Drives DialActivity, MainDialActivity, PickUpService and ReRegisterService under Robolectric
 * against SipJni. Each engine action is checked through TestSupport.engineLog(), and engine events
 * are provoked through TestSupport.engineControl(). Shared state is reset before each test, and
 * tearDown destroys any started service and hangs up channel 0 so no call carries into the next
 * test. Time moves only when a test idles the main looper, so each oneSecond() lets one
 * DialActivity poll run.
 */
package com.drarevel.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.drarevel.voip.activity.DialActivity;
import com.drarevel.voip.activity.MainDialActivity;
import com.drarevel.voip.service.PickUpService;
import com.drarevel.voip.service.PlayMusic;
import com.drarevel.voip.service.ReRegisterService;
import com.drarevel.voip.util.ConstantUtil;
import com.fentara.sip.android.SipJni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Calls through the SIP engine stand-in: outgoing, incoming, re-registration. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by tests that start a service, so that tearDown can destroy it.
	 */
	private ServiceController<?> service;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		SipJni.hangup(0);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void oneSecond() {
		// Advances the main looper's clock by one second and runs whatever falls due, such as the
		// next poll.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Dials 10 in dial mode 0 from the keypad, after a login when asked. */
	private MainDialActivity dialFromKeypad(boolean login) {
		if (login) {
			assertTrue(TestSupport.login("1001", "1234"));
		}
		MainDialActivity main = TestSupport.openMain();
		main.findViewById(R.id.one).performClick();
		main.findViewById(R.id.zero).performClick();
		main.findViewById(R.id.call_btn).performClick();
		return main;
	}

	private DialActivity callScreen() {
		// Built from the intent that the keypad dial started, so the call screen gets its
		// callNumber and callName extras.
		return Robolectric.buildActivity(DialActivity.class, TestSupport.nextStarted()).setup().get();
	}

	@Test
	public void outgoingSipCallFromTheKeypadToHangUp() {
		dialFromKeypad(true);
		// The callout line for the dialled 10 carries 8210 and ends in 0, while the refused call
		// below ends in -1.
		assertTrue(TestSupport.engineLog().contains("callout 0 8210 0"));
		DialActivity call = callScreen();
		assertEquals("8210", text(call, R.id.strCallNumber));
		// No poll has run yet, so the clock still shows the calling text.
		assertEquals(call.getString(R.string.calling), text(call, R.id.dialclock));
		oneSecond();
		// After one poll the chronometer is running and shows minutes and seconds.
		assertTrue(text(call, R.id.dialclock).matches("\\d\\d:\\d\\d"));
		call.findViewById(R.id.five).performClick();
		call.findViewById(R.id.pound).performClick();
		assertEquals("5#", text(call, R.id.dtmf_textview));
		// Each accepted digit is one dtmf line in the engine log, in key order.
		assertTrue(TestSupport.engineLog().contains("dtmf 0 5 0\ndtmf 0 # 0\n"));
		// performClick toggles each box, and onCheckedChanged passes the new state to
		// AudioManager.
		call.findViewById(R.id.isMute).performClick();
		call.findViewById(R.id.isSpeakerPhone).performClick();
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isMicrophoneMute());
		assertTrue(audio.isSpeakerphoneOn());
		call.findViewById(R.id.hangup).performClick();
		assertTrue(TestSupport.engineLog().contains("hangup 0 0"));
		// callend shows at once, but the screen only finishes after the next second.
		assertEquals(call.getString(R.string.callend), text(call, R.id.dialclock));
		oneSecond();
		assertTrue(call.isFinishing());
	}

	@Test
	public void farEndHangingUpEndsTheCallAndClosesTheScreen() throws Exception {
		dialFromKeypad(true);
		DialActivity call = callScreen();
		oneSecond();
		// The far end hangs up between polls, so the next poll sees a state that ends the call.
		TestSupport.engineControl("remote_hangup", "");
		oneSecond();
		assertEquals(call.getString(R.string.callend), text(call, R.id.dialclock));
		// Trace: the first second started the clock, the second ended the call, and the third runs
		// the delayed finish.
		assertFalse(call.isFinishing());
		oneSecond();
		assertTrue(call.isFinishing());
	}

	@Test
	public void sipCallNeedsRegistration() {
		MainDialActivity main = dialFromKeypad(false);
		// Without a login the dial is refused with a dialog: nothing starts and no callout reaches
		// the engine.
		assertEquals(main.getString(R.string.dial_fail_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(TestSupport.engineLog().contains("callout"));
	}

	@Test
	public void refusedCalloutShowsCallFailed() {
		assertTrue(TestSupport.login("1001", "1234"));
		MainDialActivity main = TestSupport.openMain();
		// the engine's channel unregistered, as MainDialActivity.onDestroy leaves it
		SipJni.SipChannelRegister(0, "mvoip.example", 0, "1001", "1234", "", 0);
		main.findViewById(R.id.one).performClick();
		main.findViewById(R.id.call_btn).performClick();
		// Dialling 1 sends 821; the engine's -1 shows as the dial_fail_message1 toast instead of a
		// call screen.
		assertEquals(main.getString(R.string.dial_fail_message1), ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.engineLog().contains("callout 0 821 -1"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void incomingCallRingsThroughPickUpServiceAndIsPickedUp() throws Exception {
		assertTrue(TestSupport.login("1001", "1234"));
		SipJni.SipChannelRegister(0, "mvoip.example", 0, "1001", "1234", "", 120);
		TestSupport.addContact("Carol Wu", "0212345678");
		// The caller's number matches the contact just added, so PickUpService puts that contact's
		// name in callName.
		TestSupport.engineControl("incoming", "0212345678");
		service = Robolectric.buildService(PickUpService.class).create().startCommand(0, 1);
		Intent ring = TestSupport.nextStarted();
		assertTrue(ring.getBooleanExtra("pickup", false));
		assertEquals("0212345678", ring.getStringExtra("callNumber"));
		assertEquals("Carol Wu", ring.getStringExtra("callName"));
		assertTrue(ConstantUtil.isRinging);

		DialActivity call = Robolectric.buildActivity(DialActivity.class, ring).setup().get();
		// With pickup=true, DialActivity starts PlayMusic to ring.
		assertEquals(PlayMusic.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(call.getString(R.string.incomingcall), text(call, R.id.dialclock));
		assertEquals(View.GONE, call.findViewById(R.id.hangup).getVisibility());
		call.findViewById(R.id.pickup).performClick();
		assertTrue(TestSupport.engineLog().contains("pickup 0 0"));
		// Picking up runs stopRinging, which clears isRinging and stops PlayMusic.
		assertFalse(ConstantUtil.isRinging);
		assertEquals(PlayMusic.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, call.findViewById(R.id.hangup).getVisibility());
		assertEquals(View.GONE, call.findViewById(R.id.pickup).getVisibility());
		oneSecond();
		assertTrue(text(call, R.id.dialclock).matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void reRegistersOnConnectivityChangeButNotWhileRinging() {
		assertTrue(TestSupport.login("1001", "1234"));
		service = Robolectric.buildService(ReRegisterService.class).create().startCommand(0, 1);
		String registered = "register 0 sip-server.example 1001 120 0";
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// The first connectivity broadcast only clears isFirstReceiver; nothing is registered.
		assertFalse(ConstantUtil.isFirstReceiver);
		assertFalse(TestSupport.engineLog().contains(registered));

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The second broadcast re-registers; the test waits for the register line and for the
		// notification with the gt icon rather than checking at once.
		TestSupport.waitUntil(() -> TestSupport.engineLog().contains(registered)
				&& shadowOf(nm).getNotification(-65535).icon == R.drawable.gt);
		assertEquals(app.getString(R.string.reregister_message), ShadowToast.getTextOfLatestToast());

		// While a call rings, a connectivity change must leave the engine alone, so the log length
		// is compared before and after.
		ConstantUtil.isRinging = true;
		int before = TestSupport.engineLog().length();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(before, TestSupport.engineLog().length());
	}
}
