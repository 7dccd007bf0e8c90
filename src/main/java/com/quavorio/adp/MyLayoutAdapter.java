/*
 * Sizes and places views in RelativeLayouts as fractions of the screen size given to the
 * constructor. Entries with any other parent type are skipped.
 */
package com.quavorio.adp;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/** Lays views out in proportion to the screen, from their LayoutInformation. */
public class MyLayoutAdapter {
	private final int screenWidth;
	private final int screenHeight;

	public MyLayoutAdapter(Context context, int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	public void setViewLayout(ArrayList<LayoutInformation> list) {
		for (LayoutInformation info : list) {
			if (info.parentType != LayoutInformation.R)
				continue;
			// A negative value is a LayoutParams constant passed through unchanged. A width of 0.5
			// on a 1080 px screen gives 540.
			int w = info.width < 0 ? (int) info.width : (int) (info.width * screenWidth);
			int h = info.height < 0 ? (int) info.height : (int) (info.height * screenHeight);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			// x and y are percents, multiplied before dividing: x = 10 on 1080 gives a left margin
			// of 108.
			params.setMargins(screenWidth * info.x / 100, screenHeight * info.y / 100, 0, 0);
			info.view.setLayoutParams(params);
		}
	}
}
