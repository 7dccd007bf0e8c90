/*
 * Drives AudioRecordAty under Robolectric, with Mic supplying synthetic audio. Takes are written
 * by background threads, so tests poll files, views and statics through until, which also runs
 * queued main-thread work. Static state shared across tests (LangPackMan.packages, Mic.take,
 * Mic.pitch, AudioRecordAty fields) is reset in setUp. tearDown destroys any screen that was
 * opened.
 */
package com.belsatia.enrollment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavorio.jblsmartbase.R;
import com.quavorio.source.HomeMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Recording the two commands, as the home screen opens the recording screen. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<AudioRecordAty> screen;
	private String dir;

	@Before
	public void setUp() {
		// Moves the expiry a year ahead, counted in seconds, so the screen accepts takes.
		// ExpiryTest skips this call.
		SdkExpiry.setExpiresIn(365L * 24 * 3600);
		// The takes directory lies on external storage, which must be mounted for it to be
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Clears the static pack list left over from an earlier test.
		LangPackMan.packages = null;
		// Earlier tests change the take kind and the pitch, so both are restored here.
		Mic.take = Mic.Take.GOOD;
		Mic.install();
		dir = Environment.getExternalStorageDirectory().getPath() + "/sensory/enrollment";
	}

	@After
	public void tearDown() {
		// Stays null in tests that never open the screen.
		if (screen != null)
			screen.pause().stop().destroy();
	}

	static void until(BooleanSupplier condition) {
		until(condition, true);
	}

	/** Without the screen, what the audio thread posts to it stays queued: runScreen false. */
	static void until(BooleanSupplier condition, boolean runScreen) {
		// Runs that pump the screen get 60 s, and bare audio-thread runs get 5 s.
		long end = System.currentTimeMillis() + (runScreen ? 60_000 : 5_000);
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Posted UI updates only happen when the main looper is idled. Without this, views
			// would never change.
			if (runScreen)
				shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private AudioRecordAty open(Intent intent) {
		// setup runs create, start and resume. The controller is kept so that tearDown can destroy
		// the screen.
		screen = Robolectric.buildActivity(AudioRecordAty.class, intent).setup();
		return screen.get();
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	private String str(int id) {
		return app.getString(id);
	}

	/**
	 * Same udt<user>_<n>.wav naming that BaseActivity.deleteDir removes.
	 */
	private File take(int user, int n) {
		return new File(dir, "udt" + user + "_" + n + ".wav");
	}

	/** Records the three takes of the current command and waits for their rating. */
	private void recordThreeTakes(int user) {
		for (int n = 1; n <= 3; n++) {
			// Copied because the lambda needs an effectively final value.
			final int k = n;
			until(() -> take(user, k).exists());
		}
		until(() -> AudioRecordAty.scoreLayout.getVisibility() == View.VISIBLE);
	}

	/**
	 * Checks the title of the latest dialog, then presses its confirm button.
	 */
	private static void confirm(String question) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(question, ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
		dialog.findViewById(R.id.btn_post).performClick();
	}

	@Test
	public void enrollmentRecordsBothCommandsAndSavesTheVoiceModel() throws Exception {
		ActivityController<HomeMainActivity> homeCtl = Robolectric.buildActivity(HomeMainActivity.class).setup();
		HomeMainActivity home = homeCtl.get();
		home.findViewById(R.id.layout1).performClick();
		// The same intent is reused at the end to deliver the result back to home.
		Intent toRecord = shadowOf(home).getNextStartedActivity();
		AudioRecordAty aty = open(toRecord);
		assertEquals(str(R.string.jbl_accept_btn), text(R.id.tv_titles));

		aty.findViewById(R.id.PassTextView1).performClick();
		recordThreeTakes(1);
		assertTrue(text(R.id.scoreTextView1).startsWith("Quality"));
		assertEquals(str(R.string.jbl_record_next), text(R.id.tv_cancle));

		// Set before starting the second command, so its takes are voiced at 220 Hz instead of
		// 140.
		Mic.pitch = 220;
		aty.findViewById(R.id.tv_cancle).performClick();
		assertEquals(str(R.string.jbl_reject_btn), text(R.id.tv_titles));
		recordThreeTakes(2);

		aty.findViewById(R.id.tv_record).performClick();
		until(aty::isFinishing);
		File result = new File(dir, "result.bin");
		byte[] gram = Files.readAllBytes(new File(dir, "gram.bin").toPath());
		byte[] net = Files.readAllBytes(new File(dir, "net.bin").toPath());
		byte[] all = Files.readAllBytes(result.toPath());
		// Layout is an 8-byte header, then gram, then net. Bytes 0–1 hold gram's length,
		// little-endian: 300 bytes gives 0x2C, 0x01. Only those 16 bits are checked.
		assertEquals(8 + gram.length + net.length, all.length);
		assertEquals(gram.length, all[0] & 0xff | (all[1] & 0xff) << 8);
		assertArrayEquals(gram, Arrays.copyOfRange(all, 8, 8 + gram.length));
		assertArrayEquals(net, Arrays.copyOfRange(all, 8 + gram.length, all.length));

		SharedPreferences prefs = app.getSharedPreferences("HARMAN", 0);
		assertTrue(prefs.getBoolean("ISOK", false));
		assertTrue(prefs.getInt("quality_one", 0) >= 40);
		assertTrue(prefs.getInt("quality_two", 0) >= 40);
		assertEquals(Activity.RESULT_OK, shadowOf(aty).getResultCode());
		// Robolectric does not route activity results by itself, so this one is handed to home
		// directly.
		shadowOf(home).receiveResult(toRecord, shadowOf(aty).getResultCode(), shadowOf(aty).getResultIntent());
		assertEquals(str(R.string.jbl_record_yes),
				((TextView) home.findViewById(R.id.tv_record)).getText().toString());
		homeCtl.pause().stop().destroy();
	}

	@Test
	public void badTakesShowTheirReasonAndAreTakenAgain() {
		AudioRecordAty aty = open(new Intent().putExtra("id", 1));
		// CLIPPED scales the burst to 40000, past the 16-bit range, so samples clamp. SILENT
		// leaves only noise of ±30.
		Mic.take = Mic.Take.CLIPPED;
		aty.findViewById(R.id.PassTextView1).performClick();
		until(() -> text(R.id.trainFeedback).equals(str(R.string.jbl_bad_record_reason2_desc)));
		Mic.take = Mic.Take.SILENT;
		until(() -> text(R.id.trainFeedback).equals(str(R.string.jbl_bad_record_reason1_desc)));
		// A rejected take leaves no file behind.
		assertFalse(take(1, 1).exists());
		Mic.take = Mic.Take.GOOD;
		until(() -> take(1, 1).exists());
		until(() -> AudioRecordAty.enrollIdx > 1);
		assertEquals("", text(R.id.trainFeedback));
	}

	@Test
	public void reviewShowsBothQualitiesPlaysATakeAndReRecordsAfterAsking() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("HARMAN", 0);
		// commit writes synchronously, so the screen reads these values when it opens.
		prefs.edit().putBoolean("ISOK", true).putInt("quality_one", 45).putInt("quality_two", 80).commit();
		new File(dir).mkdirs();
		for (int n = 1; n <= 3; n++)
			Files.write(take(1, n).toPath(), new byte[44]);
		AudioRecordAty aty = open(new Intent().putExtra("id", 1).putExtra("ENDRECORD", true));
		assertEquals(str(R.string.jbl_recording_quality2_desc), text(R.id.tv_title2));
		assertEquals(str(R.string.jbl_recording_quality4_desc), text(R.id.tv_title3));

		DataSource source = DataSource.toDataSource("file://" + take(1, 2).getPath());
		// Registers a 500 ms clip with no preparation delay, so the player can start on this path.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(500, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of each player created from here on.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		aty.findViewById(R.id.tab2).performClick();
		until(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(source, players.get(0).getDataSource());

		// In review, this button asks before re-recording.
		aty.findViewById(R.id.tv_cancle).performClick();
		confirm(str(R.string.jbl_sure_to_re_record));
		assertFalse(prefs.getBoolean("ISOK", true));
		assertFalse(take(1, 1).exists());
		assertEquals(str(R.string.jbl_accept_btn), text(R.id.tv_titles));
		assertEquals(str(R.string.jbl_cancle_btn), text(R.id.tv_cancle));
		assertEquals(View.GONE, aty.findViewById(R.id.paly_layout).getVisibility());
		assertEquals(1, AudioRecordAty.userID);
	}

	@Test
	public void cancelWhileRecordingAsksThenDeletesTheTakesAndGoesHome() {
		AudioRecordAty aty = open(new Intent().putExtra("id", 1));
		aty.findViewById(R.id.PassTextView1).performClick();
		until(() -> take(1, 1).exists());
		aty.findViewById(R.id.tv_cancle).performClick();
		confirm(str(R.string.jbl_sure_to_cancle));
		assertFalse(take(1, 1).exists());
		assertTrue(aty.isFinishing());
		assertFalse(shadowOf(aty).getResultIntent().getBooleanExtra("end", true));
	}

	@Test
	public void theRecordingScreenOpensWhenItsFolderCannotBeMade() throws Exception {
		open(new Intent().putExtra("id", 1));
		screen.pause().stop().destroy();
		// Deletes in reverse order, so children go before their folders.
		Files.walk(new File(dir).toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		// A one-byte file now sits where the folder should be, so the folder cannot be created.
		Files.write(new File(dir).toPath(), new byte[1]);
		open(new Intent().putExtra("id", 1));
		assertEquals(str(R.string.jbl_accept_btn), text(R.id.tv_titles));
	}

	@Test
	public void audioRecordsWhenAskedBeforeItsThreadWaitsAndStopsWhenTheMicFails() {
		// Audio reads this static, and no screen is open to set it.
		AudioRecordAty.recsrc = MediaRecorder.AudioSource.MIC; // as the screen's settings set it
		Audio audio = new Audio(app);
		audio.setRecording(true);
		Thread thread = new Thread(audio);
		thread.start();
		// No activity exists here, so the looper is not pumped.
		until(() -> audio.getSize() > 0, false);
		audio.setRecording(false);
		// Asserted right after setRecording(false), with no wait.
		assertTrue(audio.isStopped());

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
				// Every read now fails. The thread is expected to stop recording on its own.
				return AudioRecord.ERROR_DEAD_OBJECT; // the microphone was taken away
			}
		});
		// Empties what the first run buffered, so the zero size below shows that the failed reads
		// added nothing.
		audio.flushAudio();
		audio.setRecording(true);
		until(() -> !audio.isRecording() && audio.isStopped(), false);
		assertEquals(0, audio.getSize());
		// Ends the audio thread started above.
		audio.exitAudio();
	}

	@Test
	public void recognitionEndsWhenTheAudioIsGone() {
		AudioRecordAty.audioInstance = null;
		// Passes when run returns without throwing.
		new Recog().run();
	}
}
