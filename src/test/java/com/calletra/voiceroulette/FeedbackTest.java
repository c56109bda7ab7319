/*
 * Drives FeedbackActivity against the local server. Text sent from the screen that the menu opens
 * must land in server.feedback, and closing the thank-you dialog finishes the screen. An
 * unreachable server brings the error dialog, and the screen stays open.
 */
package com.calletra.voiceroulette;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FeedbackTest extends AppTestBase {

	private FeedbackActivity sendFeedback(Intent intent, String text) {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		((EditText) feedback.findViewById(R.id.feedbackText)).setText(text);
		feedback.findViewById(R.id.feedbackSend).performClick();
		return feedback;
	}

	@Test
	public void menuOpensFeedbackThatReachesServer() throws Exception {
		MainActivity activity = startLoggedIn().get();
		shadowOf(activity).clickMenuItem(R.id.action_feedback);
		// Building the activity from the intent that the menu item started follows the real route
		// into the screen; the other test passes null because that route is not under test there.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());

		FeedbackActivity feedback = sendFeedback(intent, "Nice app");
		click(awaitDialog(R.string.feedback_sent_dialog_title), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("Nice app"), server.feedback);
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void failedFeedbackShowsErrorAndStays() throws Exception {
		// The address is switched before the activity is built, so its task's call fails.
		serverDown();
		FeedbackActivity feedback = sendFeedback(null, "Hello?");

		click(awaitDialog(R.string.feedback_error_dialog_title), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(feedback.isFinishing());
	}
}
