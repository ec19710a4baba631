package com.drarevel.voip;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;

import com.drarevel.vos.constrains.Constrains;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import contacts.ContactsStandIn;

/**
 * The start: the host's part, under Robolectric. It points the app's server addresses at
 * -Dvoip.server (the server stand-in, e.g. http://127.0.0.1:8090), registers the contacts
 * stand-in, resolves the launcher activity from the manifest, starts it and saves a screenshot of
 * its window to target/start.png. Run: mvn -B test -Dtest=AppStart -Dvoip.server=URL
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		String server = System.getProperty("voip.server");
		if (server != null) {
			Constrains.SERVER_IP = server;
			Constrains.NEW_SERVER_IP = server + "/vos_server/";
		}
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: " + launcher.getName() + " is shown; screenshot " + png.getAbsolutePath());
		assertTrue(png.length() > 0);
	}
}
