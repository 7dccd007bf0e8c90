/*
 * Runs a four-page swipeable introduction. Each page is inflated once in onCreate, given a
 * locale-dependent background and overlay margins scaled from the screen size, and stored in a
 * list that the inner adapter hands to the ViewPager. A row of dots and a skip control follow the
 * current page through onPageSelected. A RUN flag in the shared preferences is read at start and
 * written false in onDestroy, and it decides where the skip control shows. The start text and the
 * skip control both open the home screen.
 */
package com.quavorio.source;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavorio.adp.LayoutInformation;
import com.quavorio.adp.MyLayoutAdapter;
import com.quavorio.jblsmartbase.R;
import com.quavorio.utils.Configure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("RtlHardcoded")
public class GuidePageAty extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewPager viewPager;
	private VerticalFragementPagerAdapter mAdapter;
	private List<View> pagers = new ArrayList<View>();
	/**
	 * True when the device language ends with "zh", which picks the Chinese background on every
	 * page; otherwise each page gets the English one.
	 */
	private boolean isZH;
	/**
	 * Copy of the stored RUN flag. It defaults to true, so a first launch counts as a run, and it
	 * flips which pages show the skip control.
	 */
	private boolean isRun;
	private RelativeLayout del_relat,prent1_layout, prent2_layout, prent3_layout,prent4_layout;

	private TextView startTextView;

	private View view1, view2, view3, view4,view5;

	private int width;
	private int height;

	private int id1, id2, id3, id4, id5;

	private ArrayList<LayoutInformation> listInfo;
	private MyLayoutAdapter myLayout;

	private LinearLayout linearDot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.guide_page);
		// Configure.init is called before its screen fields are read, so width and height hold the
		// values it sets.
		Configure.init(this);
		this.width = Configure.screenWidth;
		this.height = Configure.screenHeight;
		Ilog("tester", "width => " + width + ";height: " + height);
		SharedPreferences p = getSharedPreferences("HARMAN", MODE_PRIVATE);
		this.isRun = p.getBoolean("RUN", true);

		viewPager = (ViewPager) findViewById(R.id.pager);
		linearDot = (LinearLayout) findViewById(R.id.dot);
		// The dots are built before any page is selected, so updateDot(0) below finds four
		// children to toggle.
		initDots();
		isZH = isZh();
		view1 = LayoutInflater.from(this).inflate(R.layout.layout_page1,
				null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		prent1_layout = (RelativeLayout) view1.findViewById(R.id.prent1_layout);
		
		if(isZH == true){
			prent1_layout.setBackgroundResource(R.drawable.one_page1);
		}
		else{
			prent1_layout.setBackgroundResource(R.drawable.page1_en);
		}
		
		// Margins are percentages of the screen, computed in integer arithmetic by multiplying
		// before dividing. On a 1080 x 1920 screen this gives left 486, top 652 and right 54
		// pixels.
		params.setMargins(width * 45 / 100, height * 34 / 100, width * 5 / 100, 0);
		RelativeLayout toast_layout = (RelativeLayout) view1.findViewById(R.id.toast_layout);
		toast_layout.setLayoutParams(params);
		
		RelativeLayout.LayoutParams params_b = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_b.setMargins(width * 37 / 100, height * 64 / 100, width * 5 / 100, 0);
		RelativeLayout toast_layout2 = (RelativeLayout) view1.findViewById(R.id.toast_layout2);
		toast_layout2.setLayoutParams(params_b);
		pagers.add(view1);
		view2 = LayoutInflater.from(this).inflate(R.layout.layout2,
				null);
		prent2_layout = (RelativeLayout) view2.findViewById(R.id.prent2_layout);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if(isZH == true){
			prent2_layout.setBackgroundResource(R.drawable.page2);			
		}
		else{
			prent2_layout.setBackgroundResource(R.drawable.page2_en);	
		}
		
		// With ALIGN_PARENT_BOTTOM set, the bottom margin places this block, 60 percent of the
		// height up from the page bottom, rather than a top margin.
		params2.setMargins(width * 45 / 100, 0, width * 5 / 100, height * 60 / 100);
		RelativeLayout layout2_top = (RelativeLayout) view2.findViewById(R.id.layout2_top);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout2_top.setLayoutParams(params2);
		pagers.add(view2);
		view3 = LayoutInflater.from(this).inflate(R.layout.layout3,
				null);
		prent3_layout = (RelativeLayout) view3.findViewById(R.id.prent3_layout);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams params3_b = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(isZH == true){
			prent3_layout.setBackgroundResource(R.drawable.page3);			
		}
		else{
			prent3_layout.setBackgroundResource(R.drawable.page3_en);	
		}
		
		params3.setMargins(width * 5 / 100, height * 58 / 100, width * 37 / 100, 0);
		RelativeLayout layout3_end = (RelativeLayout) view3.findViewById(R.id.layout3_end);
		RelativeLayout layout3_top = (RelativeLayout) view3.findViewById(R.id.layout3_top);
		layout3_end.setLayoutParams(params3);
		
		params3_b.setMargins(width * 45 / 100, 0, width * 5 / 100, height * 60 / 100);
		params3_b.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout3_top.setLayoutParams(params3_b);
		
		pagers.add(view3);
		
		// screens 480 pixels wide get their own last-page layout
		id4 = R.layout.layout4;
		if (width == 480) {
			id4 = R.layout.layout_page_480;
		}

		view4 = LayoutInflater.from(this).inflate(id4,
				null);
		prent4_layout  = (RelativeLayout) view4.findViewById(R.id.prent4_layout);
		if(isZH == true){
			prent4_layout.setBackgroundResource(R.drawable.page4);			
		}
		else{
			prent4_layout.setBackgroundResource(R.drawable.page4_en);	
		}
	    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // The right margin is 15 percent here instead of 5, which is 108 pixels on a 720-wide
	    // screen.
	    params4.setMargins(width * 45 / 100, 0, width * 15 / 100, height * 28 / 100);
	    params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    RelativeLayout end_layout = (RelativeLayout) view4.findViewById(R.id.layout4_end);
	    end_layout.setLayoutParams(params4);
		startTextView = (TextView) view4.findViewById(R.id.start);
		startTextView.setOnClickListener(this);
		pagers.add(view4);
		

		mAdapter = new VerticalFragementPagerAdapter();
		viewPager.setAdapter(mAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(0);
		updateDot(0);
		del_relat = (RelativeLayout) findViewById(R.id.del_relat);
		del_relat.setOnClickListener(this);
		// The initial skip visibility matches what onPageSelected sets for page 0: hidden on a
		// first run and visible otherwise.
		if(isRun){
			del_relat.setVisibility(View.INVISIBLE);
		}else{
			del_relat.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Position 3 is the last of the four pages. On a first run the skip control appears only
		// there; on later runs it appears on every page except that one.
		if (isRun) {
			if (position == 3)
				del_relat.setVisibility(View.VISIBLE);
			else
				del_relat.setVisibility(View.INVISIBLE);
		} else {
			if (position == 3)
				del_relat.setVisibility(View.INVISIBLE);
			else
				del_relat.setVisibility(View.VISIBLE);
		}

		updateDot(position);
	}

	/**
	 * Adds four 18 x 18 pixel dot views, each after the first spaced 20 pixels from its neighbour.
	 * The fixed count matches the four pages added in onCreate.
	 */
	private void initDots() {
		for (int i = 0; i < 4; i++) {
			View view = new View(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(18, 18);
			if (i != 0)
				params.leftMargin = 20;
			view.setLayoutParams(params);
			view.setBackgroundResource(R.drawable.selecter_dot);
			linearDot.addView(view);
		}
	}

	/**
	 * Enables only the child at position and disables the rest. A position beyond the child count
	 * leaves every dot disabled.
	 */
	private void updateDot(int position) {
		for (int i = 0; i < linearDot.getChildCount(); i++) {
			linearDot.getChildAt(i).setEnabled(i == position);
		}
	}

	@Override
	public void onClick(View v) {
		// Both the last page's start text and the skip control open the home activity and finish
		// this guide, and only then call CheckActivityIn.
		switch (v.getId()) {
		case R.id.start:
		case R.id.del_relat:
			Intent intent = new Intent();
			intent.setClass(GuidePageAty.this, HomeMainActivity.class);
			startActivity(intent);
			finish();
			CheckActivityIn();
			break;
		default:
			break;
		}
	}

	private void initWildcard(View view, int x, int y) {
		myLayout = new MyLayoutAdapter(this, width, height);
		listInfo = new ArrayList<LayoutInformation>();

		listInfo.add(new LayoutInformation(view, -2.0, -2.0, x, y, LayoutInformation.R));

		myLayout.setViewLayout(listInfo);
	}

	/**
	 * Reads the language of the current configuration locale. For a locale such as zh_CN the
	 * language is "zh", so the method returns true.
	 */
	private boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Whenever the guide is destroyed, RUN is stored as false, so both this guide and the
		// welcome screen treat later launches as repeat runs. commit writes synchronously.
		SharedPreferences.Editor e = getSharedPreferences("HARMAN", MODE_PRIVATE).edit();
		e.putBoolean("RUN", false);
		e.commit();
	}

	/**
	 * Pages are not created on demand. instantiateItem attaches the pre-inflated view from pagers
	 * and returns that same view as its key, so isViewFromObject compares by identity and
	 * destroyItem only detaches the view, which stays in the list for reuse.
	 */
	private class VerticalFragementPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pagers.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pagers.get(position));
			return pagers.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

}
