/*
 * Keeps the SIP account registered by retrying when connectivity returns and every two minutes. A
 * LooperThread sleeps two minutes and posts an empty message to a main-thread Handler, which
 * starts a RegisterTask unless a call is ringing. The connectivity receiver does the same on a
 * CONNECTED change, and first cancels a task still running. Each RegisterTask shows a toast and an
 * ongoing error-icon notification, registers channel 0 in the background, and on success replaces
 * that notification under the same id. The ConstantUtil flags isRinging and isFirstReceiver gate
 * both paths.
 */
package com.drarevel.voip.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.drarevel.voip.R;
import com.drarevel.voip.activity.MainDialActivity;
import com.drarevel.voip.util.ConstantUtil;
import com.fentara.sip.android.SipJni;

public class ReRegisterService extends Service {

	RegisterTask registerTask;
	private Context mContext;
	NotificationManager nm;
	/**
	 * One id for every notification here, so each notify replaces the previous status icon.
	 */
	private int notification_id = -65535;
	Resources res;
	ReRegisterReceiver receiver = new ReRegisterReceiver();
	LooperThread t;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		nm = (NotificationManager)mContext.getSystemService(NOTIFICATION_SERVICE);
		res = getResources();
		// handler is declared later, but field initializers run during construction, before
		// onCreate, so it is already set.
		t = new LooperThread(handler);
		if(t!=null && !t.isAlive()){
			t.start();
		}
		// Registered once for the service's life and unregistered in onDestroy.
		// CONNECTIVITY_ACTION is sticky, so the current state arrives right after registering;
		// isFirstReceiver makes that first delivery skip registration.
		mContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		// The interrupt ends the loop even if it lands outside sleep, because the flag stays set
		// and the next sleep throws at once.
		t.interrupt();
		t=null;
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public class ReRegisterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (networkInfo != null) {
					NetworkInfo.State state = networkInfo.getState();
					if (NetworkInfo.State.CONNECTED == state) {
						// Registration is skipped while a call is ringing.
						if(!ConstantUtil.isFirstReceiver && !ConstantUtil.isRinging){
							if (registerTask != null
									&& registerTask.getStatus() == RegisterTask.Status.RUNNING) {
								// A cancelled AsyncTask skips onPostExecute, so only the newest
								// task can post the success notification.
								registerTask.cancel(true);
							}
							registerTask = new RegisterTask();
							registerTask.execute("");
						}
					}
				}
			}
			ConstantUtil.isFirstReceiver = false;
		}

	}

	public class RegisterTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(mContext, R.string.reregister_message,
					Toast.LENGTH_SHORT).show();
			// The error icon is shown before registering and stays unless onPostExecute replaces
			// it on success.
			Notification notification = new Notification(R.drawable.error, res
					.getString(R.string.app_name), System.currentTimeMillis());
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			Intent newIntent = new Intent(Intent.ACTION_MAIN);
			newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			newIntent.setClass(mContext, MainDialActivity.class);
			newIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for both
			// notifications.
			PendingIntent notifyIntent = PendingIntent.getActivity(mContext, 0,
					newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(mContext,
					res.getString(R.string.notification_title),
					res.getString(R.string.notification_text), notifyIntent);
			nm.notify(notification_id, notification);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs on the AsyncTask worker thread. Only a return of 0 counts as success; any other
			// code leaves the error notification in place.
			int registerresult = SipJni.SipChannelRegister(0, "sip-server.example", 0, ConstantUtil.account, ConstantUtil.pass, "", 120);
			return registerresult == 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Notification notification = new Notification(R.drawable.gt, res
						.getString(R.string.notification_title), System
						.currentTimeMillis());
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				Intent newIntent = new Intent(Intent.ACTION_MAIN);
				newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				newIntent.setClass(mContext, MainDialActivity.class);
				newIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				PendingIntent notifyIntent = PendingIntent.getActivity(mContext,
						0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(mContext, res
						.getString(R.string.notification_title), res
						.getString(R.string.notification_text), notifyIntent);
				nm.notify(notification_id, notification);
			}
		}

	}
	
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!ConstantUtil.isRinging) {
				// Unlike the receiver, this starts a fresh task without cancelling one still
				// running, and does not store it in registerTask.
				new RegisterTask().execute("");
			}
		}

	};
	
	public class LooperThread extends Thread{
		Handler handler;
		public LooperThread(Handler handler){
			this.handler = handler;
		}
		
		@Override
		public void run() {
			while (true) {
				try {
					// 2 * 60 * 1000 = 120000 ms, so the first attempt comes two minutes after
					// onCreate.
					Thread.sleep(2 * 60 * 1000);
					Message msg = Message.obtain();
					// The message carries nothing; handleMessage only reacts to its arrival.
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// interrupted by onDestroy: stop the loop
					return;
				}
			}
		}
	}
	
}
