package com.quavorio.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavorio.jblsmartbase.R;
import com.quavorio.utils.Configure;

/**
 * The upload progress dialog, sized and placed like NoticDialog, with its own layout and no
 * spinner; setTextPro shows the percentage sent.
 */
public class upLoadProDialog extends NoticDialog {

	private Context context;
	private String content;
	private TextView tv_pro;

	public upLoadProDialog(Context context, String toast) {
		super(context, toast);
		this.context = context;
		this.content = toast;
	}

	/** Same sizes as NoticDialog: for a width of 1080, id 1 gives 918 x 306. */
	@Override
	public void showDialog(int id, int typeY) {
		Configure.init((Activity) context);
		View view = View.inflate(context, R.layout.up_load_progress, null);
		int width = Configure.screenWidth;
		int height = width * 2 / 3;
		if (id == 0) {
			width = 85 * width / 100;
			height = width * 3 / 8;
		} else if (id == 1) {
			width = width * 85 / 100;
			height = width / 3;
		}
		setContentView(view, new ViewGroup.LayoutParams(width, height));
		tv_pro = (TextView) findViewById(R.id.tipTextView2);
		tv_pro.setText(content);
		windowDeploy(0, 0);
		setCanceledOnTouchOutside(false);
		show();
	}

	/** Shows text such as "64%"; kept for showDialog when the dialog is not built yet. */
	public void setTextPro(String text) {
		content = text;
		if (tv_pro != null)
			tv_pro.setText(text);
	}
}
