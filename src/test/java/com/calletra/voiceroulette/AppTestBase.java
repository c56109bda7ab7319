package com.calletra.voiceroulette;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the stand-in server on a loopback port, points the app at it, and waits for the app's
 * tasks, which run on real background threads and answer on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	StubServer server;
	final Context context = RuntimeEnvironment.getApplication();
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

	@Before
	public void startServer() throws Exception {
		server = new StubServer(0);
		serverUp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Waits until the app's background tasks started so far have run, then runs their results. */
	static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The showing alert dialog with this title, or null. */
	static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	AlertDialog dialog(int titleId) {
		return dialog(context.getString(titleId));
	}

	static AlertDialog awaitDialog(String title) throws InterruptedException {
		await(() -> dialog(title) != null);
		return dialog(title);
	}

	AlertDialog awaitDialog(int titleId) throws InterruptedException {
		return awaitDialog(context.getString(titleId));
	}

	/** Points the app at a loopback port where no server answers any more. */
	void serverDown() throws Exception {
		StubServer gone = new StubServer(0);
		gone.stop();
		System.setProperty("voiceroulette.server", gone.address());
	}

	void serverUp() {
		System.setProperty("voiceroulette.server", server.address());
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A call of another device's user, straight to the server. */
	JSONObject call(String method, String user) throws Exception {
		return server.call(method, new JSONObject().put("user_name", user));
	}

	/** The partner's sendMessage, as the partner's device sends it. */
	void send(String partner, String audio) throws Exception {
		server.call("sendMessage", new JSONObject().put("user_name", partner)
				.put("audio_data", Base64.encodeToString(audio.getBytes(), Base64.DEFAULT)));
	}

	String registeredUser() throws Exception {
		String name = server.call("register", new JSONObject()).getJSONObject("attribute").getString("user_name");
		call("login", name);
		return name;
	}

	StubServer.User me() {
		return server.users.get(settings.getString(Constants.UsernameSetting, ""));
	}

	/** MainActivity started with a stored user name, once it has logged in. */
	ActivityController<MainActivity> startLoggedIn() throws Exception {
		String name = server.call("register", new JSONObject()).getJSONObject("attribute").getString("user_name");
		settings.edit().putString(Constants.UsernameSetting, name)
				.putBoolean(Constants.FirstRunShowPostLoginMessage, false)
				.putBoolean(Constants.FirstRunShowPostNextMessage, false)
				.putBoolean(Constants.FirstRunShowPostIncomingMessage, false).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> me().loggedIn);
		return controller;
	}

	/** Next pressed on this device and by a partner, who is returned; the push shows the pairing. */
	String pairWithPartner(MainActivity activity) throws Exception {
		activity.findViewById(R.id.buttonNext).performClick();
		await(() -> me().searching);
		String partner = registeredUser();
		call("nextChat", partner);
		push();
		click(awaitDialog(R.string.dialog_connected_to_partner_titled), DialogInterface.BUTTON_NEGATIVE);
		return partner;
	}

	/** What a push from the server does: the app's listener polls the queued messages. */
	void push() {
		Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("server", new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
	}

	File[] partnerRecordings() {
		return new File(context.getFilesDir(), "partnerrec").listFiles();
	}
}
