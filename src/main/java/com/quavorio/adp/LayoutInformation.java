package com.quavorio.adp;

import android.view.View;

/**
 * Where MyLayoutAdapter places one view: width and height as fractions of the screen (negative
 * values are LayoutParams constants such as -2.0, wrap content), the left and top offsets in
 * percent of the screen, and the kind of parent (R, a RelativeLayout).
 */
public class LayoutInformation {
	public static final int R = 1;

	View view;
	double width;
	double height;
	int x;
	int y;
	int parentType;

	public LayoutInformation(View view, double width, double height, int x, int y, int parentType) {
		this.view = view;
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		this.parentType = parentType;
	}
}
