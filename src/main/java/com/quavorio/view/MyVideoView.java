package com.quavorio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/** The intro's video view, used by class name in the welcome layout. */
public class MyVideoView extends VideoView {
	public MyVideoView(Context context) {
		super(context);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
