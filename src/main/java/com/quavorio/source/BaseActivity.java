package com.quavorio.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quavorio.jblsmartbase.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the app's screens: logging, the version name, the slide transitions and the removal of
 * a user's recorded takes.
 */
public class BaseActivity extends Activity {

	/**
	 * Answers of the confirm dialogs (ExitDialog): Post confirms, upLoad confirms with the
	 * dialog's intent, Canser cancels.
	 */
	public interface PostOrCanser {
		void Post();

		void upLoad(Intent intent);

		void Canser();
	}

	public static void Ilog(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void Elog(String tag, String msg) {
		Log.e(tag, msg);
	}

	/** The manifest's versionName, or "" when the package can't be read. */
	public String getVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Slide used after a screen opens: the new one comes in from the right. */
	public void CheckActivityIn() {
		overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
	}

	/** Slide used after a screen closes: the previous one comes back from the left. */
	public void CheckActivityOut() {
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}

	/** Deletes the takes of one user, the files udt<user>_*.wav, in dir. */
	public static void deleteDir(String dir, int user) {
		File[] files = new File(dir).listFiles();
		if (files == null)
			return;
		String prefix = "udt" + user + "_";
		for (File f : files) {
			if (f.getName().startsWith(prefix) && f.getName().endsWith(".wav"))
				f.delete();
		}
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** Readable local time of a millisecond timestamp, for the log. */
	public static String getTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
	}
}
