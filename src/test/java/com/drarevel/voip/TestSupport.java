package com.drarevel.voip;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.drarevel.voip.activity.MainDialActivity;
import com.drarevel.voip.util.ConstantUtil;
import com.drarevel.voip.util.RegisterUtil;
import com.drarevel.vos.constrains.Constrains;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import contacts.ContactsStandIn;
import server.VosServer;

/** Set-up shared by the Robolectric tests: the stand-ins, the app's static state, login, waiting. */
final class TestSupport {
	static final Path DATA = Paths.get("stubs/server/vos-data.txt");
	private static HttpServer server;

	/**
	 * Clears the app's static state, the locale and the SIP engine's log, starts the server
	 * stand-in once and points the app at it. AsyncTasks run in parallel, as MainDialActivity's balance task sleeps
	 * a minute and would hold up every later task on the serial executor.
	 */
	static void reset() throws IOException {
		ConstantUtil.isRegister = false;
		ConstantUtil.isRinging = false;
		ConstantUtil.isFirstReceiver = true;
		ConstantUtil.currentUser = "";
		ConstantUtil.account = null;
		ConstantUtil.pass = null;
		Locale.setDefault(Locale.US);
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		for (String name : new String[] { "uuphone.log", "incoming", "remote_hangup" }) {
			engineFile(name).delete();
		}
		engineFile("").mkdirs();
		if (server == null) {
			server = VosServer.start(0, DATA);
		}
		pointAt("http://127.0.0.1:" + server.getAddress().getPort());
	}

	static void pointAt(String base) {
		Constrains.SERVER_IP = base;
		Constrains.NEW_SERVER_IP = base + "/vos_server/";
	}

	/** Points the app at a loopback port where nothing listens. */
	static void serverDown() {
		pointAt("http://127.0.0.1:1");
	}

	/** Logs in as LoginActivity's task does once the version is checked. */
	static boolean login(String account, String pass) {
		ConstantUtil.account = account;
		ConstantUtil.pass = pass;
		return RegisterUtil.register(RuntimeEnvironment.getApplication(), account, pass);
	}

	static void addContact(String name, String number) {
		if (RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient(ContactsContract.AUTHORITY) == null) {
			Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		}
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("data1", number);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the latest toast shows message, then forgets the toasts shown. */
	static void waitForToast(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Waits for the next activity that the app starts, and returns its intent. */
	static Intent nextStarted() {
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the main screen and waits until its three tabs are built. */
	static MainDialActivity openMain() {
		MainDialActivity main = Robolectric.buildActivity(MainDialActivity.class).setup().get();
		waitUntil(() -> main.findViewById(R.id.records) != null);
		return main;
	}

	static File engineFile(String name) {
		return new File(System.getProperty("uuphone.dir"), name);
	}

	/** What the SIP engine stand-in logged since reset(). */
	static String engineLog() {
		try {
			File log = engineFile("uuphone.log");
			return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static void engineControl(String name, String content) throws IOException {
		Files.write(engineFile(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
