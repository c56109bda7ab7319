/*
 * Checks the two confirmed actions that end a chat. A report is counted by the server against the
 * partner before this user searches again. A logout leaves the chat and closes the screen. A
 * report that cannot reach the server shows its error dialog.
 */
package com.calletra.voiceroulette;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.junit.Test;

public class ReportLogoutTest extends AppTestBase {

	@Test
	public void confirmedReportReportsPartnerAndSearchesAgain() throws Exception {
		MainActivity activity = startLoggedIn().get();
		String partner = pairWithPartner(activity);

		activity.findViewById(R.id.buttonReport).performClick();
		click(awaitDialog(R.string.report_dialog_title), DialogInterface.BUTTON_POSITIVE);
		awaitDialog(R.string.report_completed_dialog_title);

		assertEquals(context.getString(R.string.status_line_not_looking_for_chat_partner), activity.getTitle());
		assertEquals(1, server.users.get(partner).reports);
		assertEquals("REPORTED", server.users.get(partner).queue.getLast().type);
		// No other user is searching, so the server's search leaves the reporter searching; one
		// report is also below the ban threshold of 3.
		assertTrue(me().searching);
	}

	@Test
	public void failedReportShowsErrorDialog() throws Exception {
		MainActivity activity = startLoggedIn().get();
		String partner = pairWithPartner(activity);
		serverDown();

		activity.findViewById(R.id.buttonReport).performClick();
		click(awaitDialog(R.string.report_dialog_title), DialogInterface.BUTTON_POSITIVE);
		awaitDialog(R.string.report_completed_dialog_error_title);
		assertEquals(0, server.users.get(partner).reports);
	}

	@Test
	public void confirmedLogoutLogsOutAndClosesTheScreen() throws Exception {
		MainActivity activity = startLoggedIn().get();
		String partner = pairWithPartner(activity);

		shadowOf(activity).clickMenuItem(R.id.action_logout);
		click(awaitDialog(R.string.logout_option_dialog_title), DialogInterface.BUTTON_POSITIVE);

		await(activity::isFinishing);
		assertFalse(me().loggedIn);
		assertNull(me().partner);
		// Logout ends the chat, so the partner is sent DISCONNECTED.
		assertEquals("DISCONNECTED", server.users.get(partner).queue.getLast().type);
	}
}
