/*
 * Shows a notice that cannot be cancelled by an outside touch. It holds a message and an animated
 * image and is sized from the screen width. showDialog inflates notic_dialog and sets it as
 * content. initView then finds the text and image views, sets the message and starts the loading
 * animation. Only the String constructor stores the context and content that showDialog relies on.
 */
package com.quavorio.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavorio.jblsmartbase.R;
import com.quavorio.utils.Configure;

/**
 *声明通用一般弹出框
 */
public class NoticDialog extends Dialog {

	private int type=0;
	private TextView tv_title;
	private LinearLayout mylayout;
	private ImageView imageView;
	public NoticDialog(Context context) {
		super(context);
	}

	public NoticDialog(Context context,String toast) {
		super(context,R.style.MyDialog);
		
		this.context=context;
		this.content=toast;
	}
	
	private Context context;
	//需要显示的内容
	private String content;
	public void showDialog(int id,int typeY)
	{
		
		// The stored context is cast to Activity, so it must be one.
		Configure.init((Activity) context);
		View view =View.inflate(context, R.layout.notic_dialog, null);
		int width=Configure.screenWidth;
		this.typeY=typeY;
		// With width 720, id 1 gives 612 wide and 204 tall, and id 0 gives 612 by 229. Other ids
		// keep 720 wide and 480 tall.
		int height=width*2/3;
		if (id==0) {
			//宽 缩小 15%
			width=85*width/100;
			height= width*3/8;
		}else if (id==1) {
			width=width*85/100;
			height= width/3;
		}
		setContentView(view, new ViewGroup.LayoutParams(width, height));
		type=id;
		initView();
		windowDeploy(0, 0);
		// Unlike ExitDialog, the outside-touch setting is fixed at false here.
		setCanceledOnTouchOutside(false); // Sets whether this dialog is canceled when touched outside the window
		show(); 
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
		
		mylayout = (LinearLayout) findViewById(R.id.mylayout);
		imageView=(ImageView)findViewById(R.id.img);
		//控件
		tv_title=(TextView) findViewById(R.id.tipTextView);
		tv_title.setText(String.valueOf(content));
		// The animation is loaded again on each initView call and starts on the image at once.
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);      

		imageView.startAnimation(loadingAnimation);
	}
	
	private int typeY;
	/**
	 * This constructor and the AttributeSet one leave context and content unset.
	 */
	protected NoticDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public NoticDialog(Context context, AttributeSet attrs) {
		super(context);
	}
	
}
