/*
 * Checks the Next button. From idle it starts a search, which a second user's nextChat pairs at
 * once. While searching, or with no server, it shows the matching dialog. While connected it asks
 * before leaving the partner. A banned user's dialog closes the screen.
 */
package com.calletra.voiceroulette;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends AppTestBase {

	@Test
	public void nextSearchesAndIsPairedWithPartner() throws Exception {
		MainActivity activity = startLoggedIn().get();
		// Turns back on the first-run hint that startLoggedIn switched off.
		settings.edit().putBoolean(Constants.FirstRunShowPostNextMessage, true).commit();

		activity.findViewById(R.id.buttonNext).performClick();
		assertEquals(context.getString(R.string.status_line_not_looking_for_chat_partner), activity.getTitle());
		click(awaitDialog(R.string.welcome_message_searching_partner_title), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(me().searching);

		String partner = registeredUser();
		// This user is the only one searching, so the server pairs the partner's nextChat with
		// this user at once.
		call("nextChat", partner);
		assertEquals(partner, me().partner.name);
	}

	@Test
	public void nextWhileSearchingOrOfflineShowsItsDialog() throws Exception {
		MainActivity activity = startLoggedIn().get();
		activity.findViewById(R.id.buttonNext).performClick();
		await(() -> me().searching);

		// The server answers a second nextChat made while searching with
		// ERROR_ALREADY_LOOKING_FOR_PARTNER.
		activity.findViewById(R.id.buttonNext).performClick();
		click(awaitDialog(R.string.already_looking_for_chat_partner_dialog_title), DialogInterface.BUTTON_NEGATIVE);

		serverDown();
		activity.findViewById(R.id.buttonNext).performClick();
		awaitDialog(R.string.looking_for_chat_partner_failed_dialog_title);
	}

	@Test
	public void nextWhileConnectedAsksFirstAndLeavesPartner() throws Exception {
		MainActivity activity = startLoggedIn().get();
		String partner = pairWithPartner(activity);

		activity.findViewById(R.id.buttonNext).performClick();
		// The negative answer keeps the chat; the positive one leaves it, queuing DISCONNECTED for
		// the partner, and searches again.
		click(awaitDialog("Are you sure?"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(partner, me().partner.name);

		activity.findViewById(R.id.buttonNext).performClick();
		click(awaitDialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
		await(() -> me().searching);
		assertEquals("DISCONNECTED", server.users.get(partner).queue.getLast().type);
	}

	@Test
	public void bannedUsersDialogClosesTheScreen() throws Exception {
		MainActivity activity = startLoggedIn().get();
		// Set directly on the server, the ban makes both nextChat and a later login answer
		// ERROR_BANNED.
		me().banned = true;

		activity.findViewById(R.id.buttonNext).performClick();
		click(awaitDialog(R.string.banned_dialog_title), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(awaitDialog(R.string.banned_dialog_title), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(again.isFinishing());
	}
}
