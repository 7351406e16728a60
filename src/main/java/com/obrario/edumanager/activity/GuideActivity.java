/*
 * First-run guide. If the "guide" preference is already set, it forwards straight to
 * FirstActivity. Otherwise it shows four swipeable pages with a dot indicator, and the button on
 * the last page sets the preference and moves on, so later launches skip the guide.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obrario.edumanager.R;
import com.obrario.edumanager.utils.PreferencesUtils;
import com.obrario.edumanager.widget.viewpager.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 用户手册页面
 * 
 */
public class GuideActivity extends Activity implements View.OnClickListener{
	private ViewPager viewPager;
	private List<View> list = new ArrayList<View>();
	private MyPagerAdapter adapter;
	private CirclePageIndicator indicator;
	private Button guideBtn;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity_layout);
		init();
	}

	private void init() {
		String guide=PreferencesUtils.getString(this, "guide");
		// In this branch none of the pager views are built, so onClick can only fire from the
		// guide branch below.
		if(StringUtils.isNotBlank(guide)){
			Intent intent=new Intent(GuideActivity.this,FirstActivity.class);
			startActivity(intent);
			GuideActivity.this.finish();
		}else{
			viewPager = (ViewPager) this.findViewById(R.id.gallery);

			View view1 = LayoutInflater.from(this).inflate(
					R.layout.guide_layout1, null);
			View view2 = LayoutInflater.from(this).inflate(
					R.layout.guide_layout2, null);
			View view3 = LayoutInflater.from(this).inflate(
					R.layout.guide_layout3, null);
			View view4 = LayoutInflater.from(this).inflate(
					R.layout.guide_layout4, null);
			// Only the fourth page has the button that ends the guide.
			guideBtn=(Button)view4.findViewById(R.id.guide_btn);
			list.add(view1);
			list.add(view2);
			list.add(view3);
			list.add(view4);
			guideBtn.setOnClickListener(this);
			adapter = new MyPagerAdapter();
			viewPager.setAdapter(adapter);
			indicator=(CirclePageIndicator)this.findViewById(R.id.indicator);
			indicator.setViewPager(viewPager);
			indicator.setCurrentItem(0);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_btn:
			Intent intent=new Intent(GuideActivity.this,FirstActivity.class);
			// The preference is set before leaving, so the next launch takes the skip branch in
			// init.
			PreferencesUtils.setString(this, "guide", "true");
			startActivity(intent);
			GuideActivity.this.finish();
			break;

		default:
			break;
		}
	}



	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view itself is returned as the key, and isViewFromObject matches that key
			// by identity.
			container.addView(list.get(position));
			return list.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// Removes the same prebuilt view that instantiateItem added. The views stay in list
			// and are added again when their page comes back.
			container.removeView(list.get(position));
		}

	}
}
