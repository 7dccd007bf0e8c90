/*
 * Opens the recording screen without pushing the expiry forward. It checks that the expiry notice
 * appears, that pressing record writes no take and leaves enrollIdx at 1, and that the notice's
 * button closes the screen.
 */
package com.belsatia.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.quavorio.jblsmartbase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** With no test call the SDK's expiry has passed: this class runs in its own JVM (surefire). */
@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {

	@Test
	public void anExpiredSdkShowsTheNoticeAndAcceptsNoTake() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Mic is installed, so a take would have real audio. A missing file then shows that the
		// expiry blocked it.
		Mic.install();
		ActivityController<AudioRecordAty> screen =
				Robolectric.buildActivity(AudioRecordAty.class, new Intent().putExtra("id", 1)).setup();
		AudioRecordAty aty = screen.get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Expiration Notice", shadowOf(notice).getTitle());
		assertTrue(((TextView) shadowOf(notice).getView()).getText().toString().contains("expired"));

		aty.findViewById(R.id.PassTextView1).performClick();
		// Pumps a fixed 3 s, 300 × 10 ms, because the test waits for a file to stay absent, which
		// cannot be polled for.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		String dir = Environment.getExternalStorageDirectory().getPath() + "/sensory/enrollment";
		assertFalse(new File(dir, "udt1_1.wav").exists());
		assertEquals(1, AudioRecordAty.enrollIdx);

		// The notice's positive button finishes the screen.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(aty.isFinishing());
		screen.pause().stop().destroy();
	}
}
