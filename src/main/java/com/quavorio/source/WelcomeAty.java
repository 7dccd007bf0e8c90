/*
 * Plays a bundled intro video full screen as soon as it is prepared, then opens either the guide
 * pages or the home screen and closes itself. The choice uses the RUN preference, which defaults
 * to true and is written false when the guide is destroyed. As a result the guide follows the
 * video only until the guide has been closed once.
 */
package com.quavorio.source;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;

import com.quavorio.jblsmartbase.R;
import com.quavorio.view.MyVideoView;

public class WelcomeAty extends BaseActivity {
	private MyVideoView videoView;
	private String TAG = "WelcomeAty";
	private boolean isRun;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.welcome);

		videoView = (MyVideoView) findViewById(R.id.video);

		// A media controller is attached but made invisible, so no playback controls appear over
		// the video.
		MediaController mc = new MediaController(this);
		mc.setVisibility(View.INVISIBLE);
		videoView.setMediaController(mc);

		// intro video bundled as a raw resource
		String url = "android.resource://" + getPackageName() + "/" + R.raw.welcome;

		videoView.setVideoPath(url);

		// The flag is read once here, and the completion callback uses this copy rather than
		// reading the preferences again.
		SharedPreferences p = getSharedPreferences("HARMAN", MODE_PRIVATE);
		isRun = p.getBoolean("RUN", true);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				videoView.start();
			}
		});

		videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						Intent intent = new Intent();
						if (isRun)
							intent.setClass(WelcomeAty.this, GuidePageAty.class);
						else
							intent.setClass(WelcomeAty.this,
									HomeMainActivity.class);
						startActivity(intent);
						finish();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back suspends playback, drops the view reference and closes the screen before the video
		// ends. A repeated press, the view already dropped, does nothing more.
		if (keyCode == KeyEvent.KEYCODE_BACK && videoView != null) {

			videoView.suspend();
			videoView = null;
			finish();
		}

		// Every key, Back included, returns false without calling the superclass handler.
		return false;
	}
}
