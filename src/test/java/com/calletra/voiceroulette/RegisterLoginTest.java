/*
 * Checks how MainActivity starts up. With no stored name it registers, logs in and welcomes the
 * user. A stored name logs in with the Instance ID token and is welcomed once. A name the server
 * does not know leads to a new registration. A failed call is written to the exceptions file and
 * sent once with the next login.
 */
package com.calletra.voiceroulette;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegisterLoginTest extends AppTestBase {

	@Test
	public void firstStartShowsScreenRegistersAndLogsIn() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(context.getString(R.string.status_line_not_connected_to_partner), activity.getTitle());
		assertTrue(activity.findViewById(R.id.buttonRecord) instanceof ImageButton);
		assertTrue(activity.findViewById(R.id.buttonPlay) instanceof Button);
		assertTrue(activity.findViewById(R.id.buttonReport) instanceof Button);
		assertTrue(activity.findViewById(R.id.buttonNext) instanceof ImageButton);

		// me() is null until the app has stored the name the server gave it.
		await(() -> me() != null && me().loggedIn);
		assertTrue(activity.findViewById(R.id.buttonNext).isEnabled());
		assertEquals(36, settings.getString(Constants.DeviceID, null).length());
		assertNotNull(awaitDialog(R.string.welcome_dialog_title));
	}

	@Test
	public void failedRegisterShowsErrorDialog() throws Exception {
		serverDown();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		awaitDialog(R.string.register_error_dialog_title);
		assertFalse(settings.contains(Constants.UsernameSetting));
		assertFalse(activity.findViewById(R.id.buttonNext).isEnabled());
	}

	@Test
	public void storedNameLogsInWithTokenAndWelcomesOnce() throws Exception {
		// registeredUser has already logged this name in, so the server answers the app's login
		// with Constants.ERROR_ALREADY_LOGGED_IN, and the welcome dialog still follows.
		settings.edit().putString(Constants.UsernameSetting, registeredUser()).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

		click(awaitDialog(R.string.welcome_dialog_title), DialogInterface.BUTTON_NEGATIVE);
		String token = InstanceID.getInstance(context).getToken(Constants.GCM_ProjectId, Constants.GCM_Scope, null);
		assertEquals(token, me().regid);

		controller.stop().restart();
		// finishTasks lets the restart's tasks run, so a missing dialog means none was shown,
		// rather than none shown yet.
		finishTasks();
		assertNull(dialog(R.string.welcome_dialog_title));
		assertNull(dialog(R.string.login_error_dialog_title));
	}

	@Test
	public void unknownNameRegistersAgain() throws Exception {
		// With an empty users map, the server answers login with ERROR_USER_NOT_FOUND; the app
		// then registers and stores the name it gets, user1.
		settings.edit().putString(Constants.UsernameSetting, "forgotten").commit();
		Robolectric.buildActivity(MainActivity.class).setup();

		await(() -> me() != null && me().loggedIn);
		assertNotEquals("forgotten", me().name);
	}

	@Test
	public void failedCallIsLoggedAndSentOnceWithNextLogin() throws Exception {
		settings.edit().putString(Constants.UsernameSetting, registeredUser()).commit();
		serverDown();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

		click(awaitDialog(R.string.login_error_dialog_title), DialogInterface.BUTTON_NEGATIVE);
		File exceptions = new File(context.getFilesDir(), Constants.ExceptionsFile);
		String logged = new String(Files.readAllBytes(exceptions.toPath()));
		assertTrue(logged, logged.contains("Function name: login"));

		serverUp();
		controller.stop().restart();
		finishTasks();
		// A second round runs any tasks started by the results of the first.
		finishTasks();
		assertEquals(1, server.exceptions.size());
		// The file's text is sent unchanged as debug_exceptions, and the file is then removed.
		assertEquals(logged, server.exceptions.get(0));
		assertFalse(exceptions.exists());
	}
}
