/*
 * Robolectric tests for sending the recorded voice model to a connected speaker. setUp writes a
 * 300-byte model to external storage under sensory/enrollment/result.bin, marks the recording as
 * done, and gives the activity's static _bluetooth adapter an enabled state with a connected A2DP
 * device named JBL-0001. Pressing upload makes the activity open its socket off the main thread;
 * the test then attaches a Speaker thread to the socket's two ends to answer the header and chunk
 * frames. until() pumps the main looper meanwhile, so the app's handlers, dialog and toasts run,
 * and the private fields mmSocket and daThread are read by reflection.
 */
package com.quavorio.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.quavorio.Bluetooth.Speaker;
import com.quavorio.jblsmartbase.R;
import com.quavorio.utils.ByteUtil;
import com.quavorio.utils.CRCUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Sending the voice model to the speaker from the home screen's upload button. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<HomeMainActivity> controller;
	private HomeMainActivity home;
	private BluetoothAdapter adapter;
	private BluetoothDevice speakerDevice;
	private byte[] model;

	@Before
	public void setUp() throws Exception {
		// The model file must exist before the activity is built and upload is pressed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "sensory/enrollment");
		dir.mkdirs();
		model = new byte[300];
		// Each byte is i*37+11 cut to 8 bits, e.g. i=7 gives 270, stored as 14; the varied content
		// makes a misplaced or dropped chunk fail the byte comparison.
		for (int i = 0; i < model.length; i++)
			model[i] = (byte) (i * 37 + 11);
		Files.write(new File(dir, "result.bin").toPath(), model);
		app.getSharedPreferences("HARMAN", 0).edit().putBoolean("ISOK", true).commit();

		controller = Robolectric.buildActivity(HomeMainActivity.class).setup();
		home = controller.get();
		// The test configures the very adapter instance the activity keeps in its static field.
		adapter = ReflectionHelpers.getStaticField(HomeMainActivity.class, "_bluetooth");
		shadowOf(adapter).setEnabled(true);
		// The adapter reports A2DP as connected, and the proxy lists the speaker as a connected
		// A2DP device.
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
		speakerDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(speakerDevice).setName("JBL-0001");
		BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(speakerDevice, BluetoothProfile.STATE_CONNECTED);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
	}

	@After
	public void tearDown() {
		// Runs the rest of the lifecycle so the activity's teardown code runs after every test.
		controller.pause().stop().destroy();
	}

	/**
	 * Polls for up to 30 s of wall time; each turn drains the main looper, runs eachTurn, then
	 * sleeps 5 ms so the app's and the Speaker's threads can advance. On timeout the latest toast
	 * goes into the failure message to show where the upload stopped.
	 */
	private static void until(BooleanSupplier condition, Runnable eachTurn) {
		long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out " + ShadowToast.getTextOfLatestToast());
			shadowOf(Looper.getMainLooper()).idle();
			eachTurn.run();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private String toast() {
		// Only the latest toast is kept, so checks see the final message and not earlier ones.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses upload and waits for the app's socket to the speaker. */
	private BluetoothSocket pressUpload() {
		home.findViewById(R.id.tab2).performClick();
		// The socket is created off the main thread, so the test waits for mmSocket to become
		// non-null.
		until(() -> ReflectionHelpers.getField(home, "mmSocket") != null, () -> { });
		return ReflectionHelpers.getField(home, "mmSocket");
	}

	private Speaker speaker(BluetoothSocket socket, long room, long delay) {
		ShadowBluetoothSocket s = Shadow.extract(socket);
		// The Speaker reads what the app writes and writes what the app reads; room caps the
		// accepted file length, and the delay before every reply gives the main thread time to
		// show each progress step.
		Speaker speaker = new Speaker(s.getOutputStreamSink(), s.getInputStreamFeeder(), room, delay);
		speaker.start();
		return speaker;
	}

	@Test
	public void uploadSendsTheModelShowingProgressThenSuccess() throws IOException {
		// A room of 4096 exceeds the 300-byte model, so the header is accepted.
		Speaker speaker = speaker(pressUpload(), 4096, 60);
		List<String> shown = new ArrayList<>();
		String done = app.getString(R.string.jbl_upload_succ);
		until(() -> done.equals(toast()), () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView pro = d == null ? null : (TextView) d.findViewById(R.id.tipTextView2);
			String t = pro == null ? "" : pro.getText().toString();
			// A percentage is recorded only when it differs from the last one recorded, so
			// repeated samples of the same text collapse into one.
			if (t.endsWith("%") && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(t)))
				shown.add(t);
		});
		assertArrayEquals(model, speaker.received.toByteArray());
		// These fit progress shown before each of five 64-byte chunks: 0, 64, 128, 192 and 256 of
		// 300 bytes, rounded, e.g. 128/300 = 42.67 gives 43.
		assertEquals(Arrays.asList("0%", "21%", "43%", "64%", "85%"), shown);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The model file must be closed once it has been sent.
		assertEquals(0, openDescriptorsOf("result.bin"));
	}

	/** How many of this process's open files have that name (Linux's /proc). */
	private static long openDescriptorsOf(String name) throws IOException {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).endsWith(name);
				} catch (IOException e) {
					// A descriptor, such as the one used for the listing itself, can close between
					// listing and reading its link.
					return false; // closed meanwhile
				}
			}).count();
		}
	}

	@Test
	public void aSpeakerWithoutRoomRefusesAndTheConnectionIsCleared() {
		BluetoothSocket socket = pressUpload();
		// A room of 100 is less than 300, so the Speaker refuses the header; the app must show the
		// failure toast, clear daThread and close the socket, and no data is sent.
		Speaker speaker = speaker(socket, 100, 0);
		String failed = app.getString(R.string.jbl_upload_fail);
		until(() -> failed.equals(toast()), () -> { });
		assertEquals(0, speaker.received.size());
		assertNull(ReflectionHelpers.getField(home, "daThread"));
		assertFalse(socket.isConnected());
	}

	@Test
	public void uploadChecksBluetoothTheProfileAndTheRecordingFirst() {
		// Each step makes one more check fail, and each toast proves which check stopped the
		// upload: Bluetooth enabled comes first, then the A2DP connection, then the recording.
		// isOk is set directly on the static field, and no socket is opened at any step.
		HomeMainActivity.isOk = false;
		home.findViewById(R.id.tab2).performClick();
		assertEquals(app.getString(R.string.jbl_record_to_complete), toast());

		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
		home.findViewById(R.id.tab2).performClick();
		assertEquals(app.getString(R.string.jbl_connect_ble), toast());

		shadowOf(adapter).setEnabled(false);
		home.findViewById(R.id.tab2).performClick();
		assertEquals(app.getString(R.string.jbl_open_and_connect_ble), toast());
		assertNull(ReflectionHelpers.getField(home, "mmSocket"));
	}

	@Test
	public void aclDisconnectShowsTheNoticeAndClearsTheUpload() {
		BluetoothSocket socket = pressUpload();
		// Waits for the progress dialog, so the disconnect arrives while the upload is under way.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), () -> { });
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, speakerDevice));
		// Drains the main looper so the broadcast reaches the activity's receiver before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.jbl_ble_disconnect), toast());
		assertNull(ReflectionHelpers.getField(home, "daThread"));
		assertFalse(socket.isConnected());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void crcIsArcAndHexTextBecomesBytes() {
		// CRC-16/ARC, whose check value for "123456789" is 0xBB3D; the first input has the shape
		// of a header frame after its 0xAA: the command 0xCA and four length bytes.
		assertEquals(0x1b0e, CRCUtil.do_crc(new byte[] { (byte) 0xca, 0, 0, 0x37, 0x5a }));
		assertEquals(0xBB3D, CRCUtil.do_crc("123456789".getBytes()));
		// The length 300 as four big-endian bytes; an empty string gives null rather than an empty
		// array.
		assertArrayEquals(new byte[] { 0, 0, 1, 0x2c }, ByteUtil.hexStringToBytes("0000012c"));
		assertArrayEquals(new byte[] { (byte) 0xff, 0x05 }, ByteUtil.hexString2Bytes("ff05"));
		assertNull(ByteUtil.hexStringToBytes(""));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ByteUtil.byteMerger(new byte[] { 1 }, new byte[] { 2, 3 }));
	}
}
