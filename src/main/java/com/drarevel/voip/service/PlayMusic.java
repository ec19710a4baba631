package com.drarevel.voip.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import com.drarevel.voip.R;
import com.drarevel.voip.util.ConstantUtil;

/**
 * Rings for an incoming call: loops the user's ringtone ("callringtone" in the per-user
 * preferences), or the app's default tone, until the service is stopped.
 */
public class PlayMusic extends Service {
	private MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (player == null) {
			String ringtone = getSharedPreferences(ConstantUtil.currentUser,
					Context.MODE_PRIVATE).getString("callringtone", null);
			if (ringtone != null) {
				player = MediaPlayer.create(this, Uri.parse(ringtone));
			}
			if (player == null) {
				player = MediaPlayer.create(this, R.raw.default_ringtone);
			}
			if (player != null) {
				player.setLooping(true);
				player.start();
			}
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
