/*
 * Polls the SIP library every three seconds, if registration is flagged when the service starts,
 * for an incoming call on channel 0. When one is seen, it opens DialActivity with the caller's
 * number and a contact name matched on the number's last seven digits. The timer thread only
 * captures the number and posts a message. The Handler, created on the main thread, then runs the
 * contact query and starts the activity. isRinging is set after the first detection, so later
 * ticks skip while it stays true.
 */
package com.drarevel.voip.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;

import com.drarevel.voip.activity.DialActivity;
import com.drarevel.voip.util.ConstantUtil;
import com.fentara.sip.android.SipJni;

import java.util.Timer;
import java.util.TimerTask;

public class PickUpService extends Service {

	Timer timer = new Timer();
	private String number;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If not registered at start, nothing is scheduled. Each start while registered adds
		// another polling task to the same timer.
		if(ConstantUtil.isRegister){
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if(SipJni.getchstate(0)==ConstantUtil.UUPHONE_PICKUP && !ConstantUtil.isRinging){
						Message msg = mHandler.obtainMessage();
						// number is written on the timer thread and read in handleMessage; sending
						// the message right after makes the handler see this value.
						number = SipJni.GetCallerNumber(0);
						msg.sendToTarget();
						ConstantUtil.isRinging =true;
					}
				}
			}, 0, 3000);
		}
		return Service.START_STICKY;
	}
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(PickUpService.this,DialActivity.class);
			intent.putExtra("pickup", true);
			intent.putExtra("callNumber", number);
			int length = number.length();
			String display_number= null;
			// Only numbers longer than seven characters are matched. For 13800001234 the pattern
			// is %0001234, so any stored number ending that way matches. Shorter numbers get an
			// empty name.
			if(length>7){
				display_number = number.substring(length-7, length);
			}
			String callName = "";
			if(display_number!=null){
				Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER+" like ?", new String[]{"%"+display_number}, null);
				if(cursor!=null && cursor.moveToNext()){
					callName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				}
				if(cursor!=null){
					cursor.close();
				}
			}
			intent.putExtra("callName", callName);
			// Needed to start an activity from a Service context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
	};
	
	@Override
	public void onDestroy() {
		// Cancels every scheduled poll, and the Timer cannot be reused afterwards.
		timer.cancel();
		super.onDestroy();
	}

}
