package com.quavorio.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavorio.jblsmartbase.R;
import com.quavorio.utils.Configure;

/**
 * The upload progress dialog, sized like NoticDialog; setTextPro shows the percentage sent.
 */
public class upLoadProDialog extends Dialog {

	private Context context;
	private String content;
	private LinearLayout load_layout;
	private TextView tv_pro;

	public upLoadProDialog(Context context, String toast) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.content = toast;
	}

	/** Same sizes as NoticDialog: for a width of 1080, id 1 gives 918 x 306. */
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
		load_layout = (LinearLayout) findViewById(R.id.load_layout);
		tv_pro = (TextView) findViewById(R.id.tipTextView2);
		tv_pro.setText(content);
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);
		window.setBackgroundDrawableResource(R.color.vifrification);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = 0;
		window.setAttributes(wl);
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
