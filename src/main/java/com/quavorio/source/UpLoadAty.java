/*
 * Settings screen that shows a fixed title and the text returned by getVersion. Tapping the header
 * closes the screen and then calls CheckActivityOut.
 */
package com.quavorio.source;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavorio.jblsmartbase.R;

public class UpLoadAty extends BaseActivity implements View.OnClickListener {
	private RelativeLayout uploadlLayout;
	private RelativeLayout head_layout;
	private TextView tv_titles;
	private TextView versionTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload); 
		uploadlLayout = (RelativeLayout) findViewById(R.id.upload_layout); 
		uploadlLayout.setOnClickListener(this);
		head_layout = (RelativeLayout) findViewById(R.id.head_layout); 
		head_layout.setOnClickListener(this);
		//设置title
		tv_titles = (TextView) findViewById(R.id.tv_titles);
		tv_titles.setText(getResources().getString(R.string.jbl_setting_btn));
		
		versionTextView = (TextView) findViewById(R.id.tv_version);
		versionTextView.setText(getVersion());
	}

	@Override
	public void onClick(View v) { 
		// The upload and header layouts both send clicks here, but only the header id has a case.
		// Any other id, the upload layout included, reaches default and changes nothing.
		switch (v.getId()) {
		case R.id.head_layout: 
			finish();
			CheckActivityOut();
			break;
		default:
			break;
		}
	}
}
