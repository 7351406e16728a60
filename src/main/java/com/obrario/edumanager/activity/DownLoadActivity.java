/*
 * Shows offline downloads in two tabs bound to a TabPageIndicator. Both pages are the same
 * NoDownLoad fragment type, told apart only by the boolean "done" argument set in the adapter. The
 * back button is the only view given the click listener, so onClick simply finishes.
 */
package com.obrario.edumanager.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.fragment.NoDownLoad;
import com.obrario.edumanager.widget.viewpager.TabPageIndicator;

/**
 * 离线缓存: the unfinished downloads and, on 已下载, the finished ones (NoDownLoad with "done").
 */
public class DownLoadActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Index 0 is the unfinished list and index 1 the downloaded list. getItem relies on this order
	 * when it sets "done".
	 */
	private static final String[] TITLE = new String[]{"未完成", "已下载"};
	private TextView titleTextView;
	private LinearLayout finishBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity_layout);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.title_download);
		finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(this);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TabPageIndicatorAdapter(getSupportFragmentManager()));
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
	}

	@Override
	public void onClick(View v) {
		// Only finishBtn is wired to this listener, so no id check is needed.
		finish();
	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {
		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A fresh fragment per call works because FragmentPagerAdapter asks only once per
			// position while that fragment stays in the FragmentManager.
			Fragment page = new NoDownLoad();
			Bundle args = new Bundle();
			// Position 0 gets false (unfinished) and position 1 gets true (downloaded).
			args.putBoolean("done", position == 1);
			page.setArguments(args);
			return page;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLE[position];
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}
	}
}
