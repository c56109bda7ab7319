/*
 * Follows server pushes into MainActivity. Each push() runs the listener service, which polls and
 * acknowledges the user's queued messages. The tests then check what a visible screen shows, and
 * what a paused screen gets: one notification, then the dialog after resuming. They also check the
 * dialogs for a partner who leaves or reports, and that a refreshed token reaches the server.
 */
package com.calletra.voiceroulette;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.widget.Button;

import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTestBase {

	@Test
	public void pushPollsMessagesThatVisibleScreenShows() throws Exception {
		MainActivity activity = startLoggedIn().get();
		activity.findViewById(R.id.buttonNext).performClick();
		await(() -> me().searching);
		String partner = registeredUser();
		call("nextChat", partner);
		send(partner, "hello");

		push();
		// The empty queue shows that one push drained both the CONNECTED message from the pairing
		// and the partner's AUDIO message.
		assertTrue(me().queue.isEmpty());
		File[] recordings = partnerRecordings();
		assertEquals(1, recordings.length);
		assertTrue(recordings[0].getName().endsWith(".amr"));
		// The file holds the decoded Base64 audio_data, byte for byte.
		assertEquals("hello", new String(Files.readAllBytes(recordings[0].toPath())));
		awaitDialog(R.string.dialog_connected_to_partner_titled);
		assertEquals(context.getString(R.string.status_line_connected_to_partner), activity.getTitle());
		assertEquals(" (1)", ((Button) activity.findViewById(R.id.buttonPlay)).getText().toString());
	}

	@Test
	public void hiddenScreenIsNotifiedOnce() throws Exception {
		ActivityController<MainActivity> controller = startLoggedIn();
		controller.get().findViewById(R.id.buttonNext).performClick();
		await(() -> me().searching);
		// Pausing before the pairing makes the screen hidden when the push arrives.
		controller.pause();
		String partner = registeredUser();
		call("nextChat", partner);
		send(partner, "hello");

		push();
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		// There is one notification although two messages were polled.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertTrue(settings.getBoolean(Constants.IsConnectedSetting, false));

		controller.resume();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		awaitDialog(R.string.dialog_connected_to_partner_titled);
	}

	@Test
	public void partnerLeavingOrReportingShowsItsDialog() throws Exception {
		MainActivity activity = startLoggedIn().get();
		String partner = pairWithPartner(activity);

		// The partner's nextChat queues DISCONNECTED for this user and leaves the partner
		// searching, so after the positive button this user's new search is paired with the same
		// partner at once.
		call("nextChat", partner);
		push();
		click(awaitDialog(R.string.disconnected_dialog_title), DialogInterface.BUTTON_POSITIVE);
		await(() -> me().partner != null);

		// This user's report count becomes 1, below StubServer.REPORTS_TO_BAN of 3, and REPORTED
		// is queued for this user.
		call("reportChat", partner);
		push();
		awaitDialog(R.string.reported_dialog_title);
		// With a default of true, only a stored false passes.
		assertFalse(settings.getBoolean(Constants.IsConnectedSetting, true));
		assertEquals(context.getString(R.string.status_line_not_connected_to_partner), activity.getTitle());
	}

	@Test
	public void refreshedTokenReachesServer() throws Exception {
		settings.edit().putString(Constants.UsernameSetting, registeredUser()).commit();

		Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
		String token = InstanceID.getInstance(context).getToken(Constants.GCM_ProjectId, Constants.GCM_Scope, null);
		assertEquals(token, me().regid);
	}
}
