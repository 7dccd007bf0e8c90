/*
 * Settings screen with four buttons. Close finishes the screen and plays the backward slide. The
 * other three each open a screen and play the forward slide.
 */
package com.quavorio.source;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quavorio.jblsmartbase.R;

/** Settings, opened from the home screen's title: the EULA, the privacy policy and the guide. */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		findViewById(R.id.close_layout).setOnClickListener(this);
		findViewById(R.id.eula).setOnClickListener(this);
		findViewById(R.id.privacy).setOnClickListener(this);
		findViewById(R.id.tutorial).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Close returns early so that it skips CheckActivityIn. Unknown ids return with no
		// transition.
		switch (v.getId()) {
		case R.id.close_layout:
			finish();
			// The transition is set after finish so that it applies to this screen's closing.
			CheckActivityOut();
			return;
		case R.id.eula:
			startActivity(new Intent(this, EndUserActivity.class));
			break;
		case R.id.privacy:
			startActivity(new Intent(this, PrivacyActivity.class));
			break;
		case R.id.tutorial:
			startActivity(new Intent(this, GuidePageAty.class));
			break;
		default:
			return;
		}
		CheckActivityIn();
	}
}
