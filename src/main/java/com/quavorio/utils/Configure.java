package com.quavorio.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/** Screen size in pixels, read from the activity's display. */
public class Configure {
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static void init(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}
}
