/*
 * Shows one expert's profile. It reads the expert id from the launching intent, asks the server
 * for that expert's details under request code 2000, and shows a loading bar until a reply or an
 * error arrives. The reply fills an image carousel at the top and two tabbed pages, an
 * introduction and a list of related resources. These pages are held in mTabContents and served to
 * the pager by the inner adapter. The expert name from the reply is kept for the contact button,
 * which opens a private chat with the expert when a user is logged in.
 */
package com.obrario.edumanager.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.adapter.InfoPagerAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.fragment.CommonIntroFragment;
import com.obrario.edumanager.fragment.ConcernSourceFragment;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.widget.CarouselLayout;
import com.obrario.edumanager.widget.viewpager.TabPageIndicator;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 专家详细信息页面
 * 
 * 
 */
public class ExpertDetailActivity extends FragmentActivity implements
		View.OnClickListener,EncryptHttpUtils.EncryptHttpHandler ,CarouselLayout.Delegate {
	private LinearLayout finishBtn;
	private CarouselLayout focusLayout;
	private ProgressBar loadPb;
	private CommonIntroFragment introFragment;
	private String expertId;
	private ConcernSourceFragment concernSourceFragment;
	/**
	 * Image list taken from the reply's info map. It stays null until the 2000 reply is handled,
	 * and the carousel is only set up when it is non-null.
	 */
	private ArrayList imgarr;
	private LinearLayout shareLayout;
	private ImageView shareImage;
	private UserInfo userInfo;
	private EducationApplication application;
	/**
	 * Expert name from the reply. It is null until the 2000 reply is handled, so a chat started
	 * before then gets a null name.
	 */
	private String title;
	/**
	 * Tab labels. Index 0 pairs with introFragment and index 1 with concernSourceFragment, in the
	 * order they are added to mTabContents.
	 */
	private static final String[] TITLE = new String[] { "介绍", "相关资源"};

	/**
	 * Pages returned by TabPageIndicatorAdapter.getItem. It must hold at least TITLE.length
	 * entries, because getCount returns that length.
	 */
	private List<Fragment> mTabContents = new ArrayList<Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expert_detail_layout);
		init();

	}

	private void init() {
		expertId = getIntent().getStringExtra("expertId");
		application = (EducationApplication) getApplication();
		userInfo = application.getUserInfo();
		focusLayout = (CarouselLayout) this.findViewById(R.id.focusLayout);
		loadPb = (ProgressBar) this.findViewById(R.id.loadPb);
		shareLayout = (LinearLayout) this.findViewById(R.id.share_layout);
		shareImage = (ImageView) this.findViewById(R.id.share_img);
		shareLayout.setOnClickListener(this);
		TextView titleText = (TextView) this
				.findViewById(R.id.titleTextView);
		titleText.setText(R.string.title_expert_detail);
		loadPb.setVisibility(View.VISIBLE);
		// For code 2000, httpClientSuccess calls introFragment and concernSourceFragment, so those
		// fields must be assigned before that callback runs.
		HttpService.expertInfo(2000, this, String.valueOf(expertId), userInfo);
		// A recreated screen's pager shows the pages it restored; the reply fills those.
		introFragment = Utils.pagerFragment(getSupportFragmentManager(), R.id.pager, 0, new CommonIntroFragment());
		concernSourceFragment = Utils.pagerFragment(getSupportFragmentManager(), R.id.pager, 1, new ConcernSourceFragment());
		// The order of adding sets each page's tab position and must match the order of TITLE.
		mTabContents.add(introFragment);
		mTabContents.add(concernSourceFragment);
		finishBtn = (LinearLayout) this.findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(this);
		FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(
				getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mTabContents.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// For the two valid positions, 0 and 1, the modulo leaves the index unchanged. It only
			// matters for a position at or past TITLE.length.
			return TITLE[position % TITLE.length];
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}
	}

	@Override
	public <T> void httpClientEncryptError(T target) {
		
	}

	@Override
	public <T> void httpClientDecryptError(T target,
			HttpUtils.HttpClientResult httpClientResult) {
		
	}

	@Override
	public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult httpClientResult) {
		// The bar is hidden before any check, so it goes away on every reply, failed or not.
		loadPb.setVisibility(View.GONE);
		// Three checks run in turn, and each shows a toast and returns on failure: first the
		// transport result, then whether a JSON body was parsed, then the JSON success flag.
		if (!httpClientResult.isSuccess()) {
			To.showShort(this, httpClientResult.getMessage());
			return;
		}
		JsonResult result = httpClientResult.getJson();
		if (result == null) {
			To.showShort(this, R.string.serverError);
			return;
		} else {
			if (!result.isSuccess()) {
				To.showShort(this, result.getMsg());
				return;
			}
		}
		// The target is the request code passed to HttpService.expertInfo in init, boxed as an
		// Integer.
		switch ((Integer) target) {
		case 2000:
			// The expected data is an "info" map holding expertimage, expertname and expertintro,
			// plus a "ress" list for the resources tab.
			Map map = (Map<String, Object>)result.getData();
			Map expertinfo =(Map) map.get("info");
			imgarr = (ArrayList) expertinfo.get("expertimage");
			List ress=(List) map.get("ress");
			title= (String) expertinfo.get("expertname");
			introFragment.initData(title,(List) expertinfo.get("expertintro"));
			concernSourceFragment.loadData(ress);
			if (imgarr != null) {
			
				InfoPagerAdapter infoPagerAdapter = new InfoPagerAdapter(this,
						imgarr, "", true);
				focusLayout.setDelegate(this);
				focusLayout.setAdapter(infoPagerAdapter);
				
			}
			break;
		}
	}

	@Override
	public <T> void httpClientError(T target,
			HttpUtils.HttpClientResult httpClientResult) {
		loadPb.setVisibility(View.GONE);
		To.showShort(this, httpClientResult.getMessage());
	}

	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long curByte,
			long totalByte) {
	}

	@Override
	public void carouseLayoutOnItemClick(CarouselLayout.Adapter adapter, int position) {

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finishBtn:
			ExpertDetailActivity.this.finish();
			break;
		case R.id.share_layout:
			// The user is read again here rather than from the userInfo field, so a login made
			// after this screen opened is seen.
			if (application.getUserInfo() != null) {
				// The expert id is the chat target id, and the stored expert name is the chat's
				// display title.
				RongIM.getInstance().startPrivateChat(this, expertId, title);
			} else {
				To.showShort(this, "请先登录");
			}
		default:
			break;
		}
	}
	
}
