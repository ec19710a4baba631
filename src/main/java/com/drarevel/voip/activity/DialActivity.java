/*
 * Shows and controls one SIP call on channel 0. onCreate fills the name and number from the
 * intent, wires the keypad, the mute and speaker boxes and the three buttons, and for an incoming
 * call swaps hangup for pickup and another_hangup and starts PlayMusic. A Runnable on the
 * main-thread Handler polls SipJni.getchstate(0) every second. endCall can be reached from that
 * poll or from either hangup button; it stops the poll and the ringing, shows callend and finishes
 * a second later. onDestroy drops every pending post, so neither the poll nor the delayed finish
 * runs after the activity is gone.
 */
package com.drarevel.voip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.drarevel.voip.R;
import com.drarevel.voip.service.PlayMusic;
import com.drarevel.voip.util.ConstantUtil;
import com.fentara.sip.android.SipJni;

/**
 * In-call screen for channel 0. KeyPadFragment opens it for a SIP call it has placed (extras
 * callNumber, callName); PickUpService opens it for a ringing incoming call (extra pickup=true as
 * well). The channel is polled every second: a call in progress shows its duration, and a call
 * ended by either side shows callend and closes the screen.
 */
public class DialActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * This array only decides which views get the click listener; onClick takes the DTMF digit
	 * from each button's label, not from this order.
	 */
	private static final int[] KEYS = { R.id.one, R.id.two, R.id.three, R.id.four,
			R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star,
			R.id.zero, R.id.pound };

	private Chronometer dialclock;
	private TextView dtmfView;
	private Button hangup;
	private Button pickup;
	private Button anotherHangup;
	private AudioManager audioManager;
	/**
	 * Set by the first poll that sees CALLOUT, so the chronometer's base is set and the clock
	 * started only once.
	 */
	private boolean inCall = false;
	private Handler handler = new Handler();

	private Runnable poll = new Runnable() {
		@Override
		public void run() {
			int state = SipJni.getchstate(0);
			// CALLOUT starts the clock once and keeps polling; PICKUP keeps polling with the
			// calling or incoming text still shown; any other state ends the call.
			if (state == ConstantUtil.UUPHONE_CALLOUT) {
				if (!inCall) {
					inCall = true;
					// The clock counts from the poll that first saw CALLOUT, so it can lag the
					// real state change by up to a second.
					dialclock.setBase(SystemClock.elapsedRealtime());
					dialclock.start();
				}
			} else if (state != ConstantUtil.UUPHONE_PICKUP) {
				endCall();
				// No repost, so the poll chain stops here.
				return;
			}
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial_layout);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.strCallName)).setText(intent.getStringExtra("callName"));
		((TextView) findViewById(R.id.strCallNumber)).setText(intent.getStringExtra("callNumber"));
		dialclock = (Chronometer) findViewById(R.id.dialclock);
		dtmfView = (TextView) findViewById(R.id.dtmf_textview);
		for (int key : KEYS) {
			findViewById(key).setOnClickListener(this);
		}
		((CheckBox) findViewById(R.id.isMute)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.isSpeakerPhone)).setOnCheckedChangeListener(this);
		hangup = (Button) findViewById(R.id.hangup);
		pickup = (Button) findViewById(R.id.pickup);
		anotherHangup = (Button) findViewById(R.id.another_hangup);
		hangup.setOnClickListener(this);
		pickup.setOnClickListener(this);
		anotherHangup.setOnClickListener(this);

		if (intent.getBooleanExtra("pickup", false)) {
			dialclock.setText(R.string.incomingcall);
			hangup.setVisibility(View.GONE);
			pickup.setVisibility(View.VISIBLE);
			anotherHangup.setVisibility(View.VISIBLE);
			startService(new Intent(this, PlayMusic.class));
		} else {
			dialclock.setText(R.string.calling);
		}
		// Until this first poll, a second after creation, the clock shows the calling or
		// incomingcall text.
		handler.postDelayed(poll, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pickup:
			// A nonzero result leaves the ringing and the buttons as they are; the poll keeps
			// running either way.
			if (SipJni.pickup(0) == 0) {
				stopRinging();
				pickup.setVisibility(View.GONE);
				anotherHangup.setVisibility(View.GONE);
				hangup.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.hangup:
		case R.id.another_hangup:
			SipJni.hangup(0);
			endCall();
			break;
		default:
			// A digit key: its label is the DTMF digit, sent only while the call is up.
			String digit = ((Button) v).getText().toString();
			// Only digits the engine accepts with result 0 are shown, so pressing 5 then # gives
			// 5#.
			if (SipJni.sendDtmf(0, digit.charAt(0)) == 0) {
				dtmfView.append(digit);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (button.getId() == R.id.isMute) {
			audioManager.setMicrophoneMute(isChecked);
		} else {
			audioManager.setSpeakerphoneOn(isChecked);
		}
	}

	/**
	 * Ends the ringing, if any; clearing isRinging lets PickUpService report the next call.
	 */
	private void stopRinging() {
		stopService(new Intent(this, PlayMusic.class));
		ConstantUtil.isRinging = false;
	}

	private void endCall() {
		// Removed first so that a poll still pending cannot run endCall again and queue a second
		// finish.
		handler.removeCallbacks(poll);
		stopRinging();
		dialclock.stop();
		dialclock.setText(R.string.callend);
		// The one-second delay keeps callend visible before the screen closes.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
