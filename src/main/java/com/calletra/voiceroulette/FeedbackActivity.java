/*
 * Collects free-text feedback and reports whether it was delivered. The Send button reads the
 * field's text at the moment of the click and passes it to a new CallFeedbackTask, which gets this
 * activity as its listener. The task later calls onFeedbackCompleted with a result code. That one
 * code picks both the dialog's wording and whether closing the dialog ends the activity.
 */
package com.calletra.voiceroulette;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

/**
 * Sends the text typed by the user with CallFeedbackTask. On success a thank-you dialog closes the
 * screen; otherwise an error dialog leaves the text for another try.
 */
public class FeedbackActivity extends ActionBarActivity implements OnFeedbackTaskCompleted {

	private EditText feedbackText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		feedbackText = (EditText)findViewById(R.id.feedbackText);
		findViewById(R.id.feedbackSend).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A fresh task is built on every press because an AsyncTask instance can be
				// executed only once.
				new CallFeedbackTask(FeedbackActivity.this, getApplicationContext())
						.execute(feedbackText.getText().toString());
			}
		});
	}

	@Override
	public void onFeedbackCompleted(String result) {
		// Only a code equal to Constants.RESULT_CODE_OK counts as sent; every other code gets the
		// error wording.
		final boolean sent = result.equals(Constants.RESULT_CODE_OK);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(sent ? R.string.feedback_sent_dialog_title : R.string.feedback_error_dialog_title))
				.setMessage(getString(sent ? R.string.feedback_sent_dialog_text : R.string.feedback_error_dialog_text))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.dialog_close_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (sent) {
							finish();
						}
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
