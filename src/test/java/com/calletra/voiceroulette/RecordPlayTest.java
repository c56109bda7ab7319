/*
 * Tests recording and playback in MainActivity once paired. Robolectric's recorder writes nothing,
 * so record() presses Record and writes the audio itself into the recorder's output path. The next
 * press stops and uploads it with sendMessage, which is checked through the partner's queue on the
 * server. Other tests make the upload, the recorder or the file fail, or hit the duration cap.
 * Others play received recordings and check their count, their deletion and the playDebug calls.
 */
package com.calletra.voiceroulette;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

public class RecordPlayTest extends AppTestBase {

	/** A recorder whose prepare fails, as it does on a device whose microphone cannot be had. */
	@Implements(MediaRecorder.class)
	public static class RecorderWithoutMicrophone extends ShadowMediaRecorder {
		@Implementation(methodName = "prepare")
		protected void failToPrepare() throws IOException {
			throw new IOException("no microphone");
		}
	}

	/** Presses Record and, as the microphone would, writes the audio where the recorder points. */
	MediaRecorder record(MainActivity activity, String audio) throws Exception {
		activity.findViewById(R.id.buttonRecord).performClick();
		assertEquals(context.getString(R.string.status_line_recording), activity.getTitle());
		// The activity's private field is read by name, so renaming mediaRecorder in MainActivity
		// breaks these tests.
		MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
		Files.write(Paths.get(shadowOf(recorder).getOutputPath()), audio.getBytes());
		return recorder;
	}

	/** The audio of the last message queued for the partner. */
	String sentAudio(String partner) throws Exception {
		// Waiting for AUDIO matters because the pairing leaves CONNECTED as the partner's last
		// message until the upload arrives.
		await(() -> server.users.get(partner).queue.getLast().type.equals("AUDIO"));
		return new String(Base64.decode(server.users.get(partner).queue.getLast().data, Base64.DEFAULT));
	}

	@Test
	public void secondRecordPressSendsRecordingToPartner() throws Exception {
		MainActivity activity = startLoggedIn().get();
		String partner = pairWithPartner(activity);
		View recordButton = activity.findViewById(R.id.buttonRecord);

		record(activity, "my voice");
		recordButton.performClick();
		assertEquals("my voice", sentAudio(partner));
		await(recordButton::isEnabled);
		assertNull(dialog(R.string.recording_completed_dialog_title));
		// A sent recording is deleted from ownrec, while one whose upload fails stays there, as
		// the next test checks.
		assertEquals(0, new File(context.getFilesDir(), "ownrec").list().length);
	}

	@Test
	public void recordingThatFailsToUploadIsKept() throws Exception {
		MainActivity activity = startLoggedIn().get();
		pairWithPartner(activity);

		record(activity, "lost line");
		// The server goes away after recording has started, so only the upload fails.
		serverDown();
		activity.findViewById(R.id.buttonRecord).performClick();
		awaitDialog(R.string.recording_completed_dialog_title);
		assertEquals(1, new File(context.getFilesDir(), "ownrec").list().length);
	}

	@Test
	@Config(shadows = RecorderWithoutMicrophone.class)
	public void recorderThatFailsToStartLeavesRecordReady() throws Exception {
		MainActivity activity = startLoggedIn().get();
		pairWithPartner(activity);
		View recordButton = activity.findViewById(R.id.buttonRecord);

		recordButton.performClick();
		recordButton.performClick();
		// Record has been pressed twice with prepare throwing; finishTasks lets any tasks those
		// presses started end before the title and the button are checked.
		finishTasks();
		assertEquals(context.getString(R.string.status_line_connected_to_partner), activity.getTitle());
		assertTrue(recordButton.isEnabled());
	}

	@Test
	public void recordingCapAsksAndSendSends() throws Exception {
		MainActivity activity = startLoggedIn().get();
		String partner = pairWithPartner(activity);

		MediaRecorder recorder = record(activity, "a long talk");
		// Calls the info listener that the app set on the recorder, as the recorder does when its
		// maximum duration is reached.
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		AlertDialog timeout = awaitDialog(R.string.timeout_dialog_title);
		assertTrue(shadowOf(timeout).getMessage().toString().contains("60 seconds"));

		// The positive button sends what was recorded up to the cap.
		click(timeout, DialogInterface.BUTTON_POSITIVE);
		assertEquals("a long talk", sentAudio(partner));
	}

	@Test
	public void recordingToLeftPartnerShowsErrorDialog() throws Exception {
		MainActivity activity = startLoggedIn().get();
		String partner = pairWithPartner(activity);
		// The partner leaves before recording, so the server's sendMessage finds no partner and
		// answers NOT_IN_CHAT; the upload then ends in the completion dialog, as a failed upload
		// does.
		call("nextChat", partner);

		record(activity, "too late");
		activity.findViewById(R.id.buttonRecord).performClick();
		awaitDialog(R.string.recording_completed_dialog_title);
	}

	@Test
	public void playPlaysFirstRecordingAndDeletesIt() throws Exception {
		// Every source reports a duration of 1000 ms, so idling the looper for 2 seconds lets the
		// first playback complete.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MainActivity activity = startLoggedIn().get();
		String partner = pairWithPartner(activity);
		send(partner, "one");
		send(partner, "two");
		push();
		Button play = (Button) activity.findViewById(R.id.buttonPlay);
		// Play's text carries the number of waiting recordings in brackets.
		assertEquals(" (2)", play.getText().toString());
		File[] recordings = partnerRecordings();
		Arrays.sort(recordings);

		play.performClick();
		assertEquals(context.getString(R.string.status_line_playing), activity.getTitle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(recordings[0].exists());
		assertTrue(recordings[1].exists());
		assertEquals(" (1)", play.getText().toString());

		// After the last recording, Play shows no count and is disabled, and the server gets two
		// playDebug calls for the three presses.
		play.performClick();
		play.performClick();
		assertEquals("", play.getText().toString());
		assertFalse(play.isEnabled());
		await(() -> server.plays.size() == 2);
	}

	@Test
	public void playOfRecordingThatCannotBeOpenedEndsPlaying() throws Exception {
		MainActivity activity = startLoggedIn().get();
		String partner = pairWithPartner(activity);
		send(partner, "gone");
		push();
		// The received file is removed so the player cannot open it.
		partnerRecordings()[0].delete();

		activity.findViewById(R.id.buttonPlay).performClick();
		assertEquals(context.getString(R.string.status_line_connected_to_partner), activity.getTitle());
		assertFalse(activity.findViewById(R.id.buttonPlay).isEnabled());
	}
}
