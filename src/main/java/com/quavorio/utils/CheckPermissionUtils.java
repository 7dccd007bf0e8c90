/*
 * Gives a lazily created shared instance that reports whether audio recording is granted.
 */
package com.quavorio.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/** Runtime permission checks. */
public class CheckPermissionUtils {
	private static CheckPermissionUtils instance;

	public static synchronized CheckPermissionUtils getinstance() {
		if (instance == null)
			instance = new CheckPermissionUtils();
		return instance;
	}

	public boolean isHasAudioRecordingPermission(Context context) {
		// checkCallingOrSelfPermission also counts a grant held by the calling process.
		return context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
	}
}
