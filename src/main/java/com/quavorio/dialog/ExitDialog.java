/*
 * Shows a confirmation popup sized from the screen width, with either a confirm/cancel pair or a
 * single button. showDialog is the entry point: it records typeY, inflates the layout, sets it as
 * content, then calls initView, which binds listeners and picks the button row. Clicks go to the
 * PostOrCanser callback, or for the single button to the Handler, so the constructor used decides
 * which target is set.
 */
package com.quavorio.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavorio.jblsmartbase.R;
import com.quavorio.source.BaseActivity;
import com.quavorio.utils.Configure;

/**
 *声明通用一般弹出框
 */
public class ExitDialog extends Dialog implements android.view.View.OnClickListener{

	private int type=0;
	private Handler handler;
	private TextView tv_title,tv_content;
	private TextView sure;
	private TextView canser;
	private LinearLayout post_layout;
	private TextView end_post;
	private View view_line;
	private Intent intent;
	/**
	 * typeY drives both layout and confirm: 3 shows only end_post, 2 makes confirm call upLoad,
	 * other values call Post.
	 */
	private int typeY;
	/**
	 * Read only inside showDialog, so set it, or call setCancle, before that call.
	 */
	public boolean isCancle=true;
	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public ExitDialog(Context context,Handler hand, String toast) {
		super(context,R.style.MyDialog);
		this.context=context;
		this.handler=hand;
		this.content=toast;
	}
	public ExitDialog(Context context,BaseActivity.PostOrCanser pCanser, String toast) {
		super(context,R.style.MyDialog);
		this.context=context;
		this.postOrCanser=pCanser;
		this.content=toast;
	}
	
	//点击确认按钮的接口
	private BaseActivity.PostOrCanser postOrCanser;
	//上下文对象
	private Context context;
	//需要显示的内容
	private String content;
	public void showDialog(int id,int typeY)
	{
		// The stored context is cast to Activity here, so it must be one; screenWidth is read
		// right after.
		Configure.init((Activity) context);
		View view =View.inflate(context, R.layout.post_dialog, null);
		int width=Configure.screenWidth;
		this.typeY=typeY;
		// The default height is two thirds of the width. For example, width 1080 gives 720 for ids
		// other than 0, 1 and 3.
		int height=width*2/3;
		if (id==0) {
			//宽 缩小 15%
			width=85*width/100;
			// With id 0 and width 1080, width becomes 918 and height 918*3/8 = 344 by integer
			// division.
			height= width*3/8;
		}else if (id==1||id==3) {
			width=width*85/100;
			// With ids 1 and 3 and width 1080, the dialog becomes 918 wide and 306 tall.
			height= width/3;
		}
		// Content must be set before initView, whose findViewById lookups search it.
		setContentView(view, new ViewGroup.LayoutParams(width, height));
		type=id;
		initView();
		windowDeploy(0, 0);
		setCanceledOnTouchOutside(isCancle); // Sets whether this dialog is canceled when touched outside the window
		show(); 
	}
	public void setCancle(boolean isCancle) {
		this.isCancle = isCancle;
	}
	/** 
	 * 设置窗口显示
	 * @param x
	 * @param y
	 */
	public void windowDeploy(int x, int y) {
		
		Window window = getWindow(); // 得到对话框
		window.setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
		window.setBackgroundDrawableResource(R.color.vifrification); // 设置对话框背景为透明
		WindowManager.LayoutParams wl = window.getAttributes();
		// 设置窗口的绝对位置
		wl.x = x;
		wl.y = y;
		window.setAttributes(wl);
	}
	@SuppressLint("CutPasteId")
	public void initView(){
	    
		//父类
		post_layout = (LinearLayout) findViewById(R.id.post_layout);
		view_line=findViewById(R.id.view_line);	
		//控件
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_content=(TextView) findViewById(R.id.tv_content);
		//按钮
		sure=(TextView) findViewById(R.id.btn_post);
		canser=(TextView) findViewById(R.id.btn_cancle);
		
		//放置监听器
		sure.setOnClickListener(this);
		canser.setOnClickListener(this);

		// String.valueOf shows a null content as the text "null" instead of failing.
		tv_title.setText(String.valueOf(content));
		
		end_post=(TextView) findViewById(R.id.end_post);
		end_post.setOnClickListener(this);
		// typeY 3 hides the two-button row and shows end_post alone; any other value shows the
		// pair.
		if (typeY==3) {
			post_layout.setVisibility(View.GONE);
			end_post.setVisibility(View.VISIBLE);
		}else {
			post_layout.setVisibility(View.VISIBLE);
			end_post.setVisibility(View.GONE);
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_post:
			// typeY 2 hands the intent stored by setIntent to upLoad, so setIntent must run before
			// the click.
			if (typeY==2) {
				postOrCanser.upLoad(intent);
			}else {
				postOrCanser.Post();
			}
			// dismiss follows the callback, so the dialog closes only after it returns.
			dismiss();
			break;
		case R.id.btn_cancle:
			postOrCanser.Canser();
			dismiss();
			break;
		case R.id.end_post:
			// Only end_post uses the Handler, sending what 1000. The send is skipped when the
			// PostOrCanser constructor was used.
			if (handler != null) {
				handler.sendEmptyMessage(1000);
			}
			dismiss();
			break;
		default:
			break;
		}
	}
}
