/*
 * Hosts a three-tab pager of institutions, experts and teaching aids, under a title bar with a
 * profile button and a search button. The root view is inflated once and kept in a field, so init
 * and the tab setup run once per fragment instance, and later onCreateView calls only reattach
 * that view. Tab order is fixed in three places that must stay aligned: TITLE, the mTabContents
 * list built in init, and the page-to-type mapping in onClick. Changing pages dismisses the
 * teaching-aid tab's popup if one exists.
 */
package com.obrario.edumanager.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.activity.LoginActivity;
import com.obrario.edumanager.activity.MainActivity;
import com.obrario.edumanager.activity.PersonActivity;
import com.obrario.edumanager.activity.StudySearchActivity;
import com.obrario.edumanager.utils.PreferencesUtils;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.widget.viewpager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class StudyFragment extends Fragment implements View.OnClickListener {
	
	private View view;
	private static final String[] TITLE={"教育机构","专家","教辅"};
    private MainActivity activity;
    private BookFragment2 bookFragment;
    private List<Fragment> mTabContents = new ArrayList<Fragment>();
    private LinearLayout toRightBtn;
    private LinearLayout searchBtn;
    private EducationApplication myApplication;
	ViewPager pager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so the cached view is detached from its previous
		// container before it is returned again; adding it while still attached would throw.
		if (view != null) {
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.study_fragment, null);
            init();
        }
		return view;
	}
	
	private void init(){
		activity = (MainActivity) getActivity();
		myApplication = (EducationApplication) activity.getApplication();
		TextView textView = (TextView) view.findViewById(R.id.titleTextView);
	    textView.setText("爱学习");
	    toRightBtn = (LinearLayout) view.findViewById(R.id.right_btn);
	    searchBtn = (LinearLayout) view.findViewById(R.id.search_btn);
	    // The third tab comes from Utils.pagerFragment with pager position 2, the same index it
	    // takes in mTabContents below.
	    bookFragment = Utils.pagerFragment(activity.getSupportFragmentManager(), R.id.pager, 2, new BookFragment2());
	    mTabContents.add(new SchoolFragment());
	    mTabContents.add(new ExpertFragment());
	    mTabContents.add(bookFragment);
	    toRightBtn.setOnClickListener(this);
	    searchBtn.setOnClickListener(this);
	     
		FragmentPagerAdapter adapter=new TabPageIndicatorAdapter(activity.getSupportFragmentManager());
		pager=(ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		
		TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// The popup may not exist yet, so it is null-checked; it is dismissed on every
				// page selection, including landing on the teaching-aid tab itself.
				if(bookFragment.getPopupWindow() != null){
					bookFragment.getPopupWindow().dismiss();
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	
	/**
	 * Serves the prebuilt fragments from mTabContents; the count is TITLE.length, three, so the
	 * list must hold at least three entries or getItem fails.
	 */
	class TabPageIndicatorAdapter extends FragmentPagerAdapter{

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			return mTabContents.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps any index in range, e.g. position 4 gives 4 % 3 = 1, the expert
			// title.
			return TITLE[position % TITLE.length];
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn:
			String userInfoJson = PreferencesUtils.getString(activity, "userInfo");
            Intent intent = null;
            // Login is required when the stored userInfo preference is blank or the application
            // holds no user; the login screen is started through the activity with request code
            // 1000, so its result reaches MainActivity rather than this fragment.
            if(StringUtils.isBlank(userInfoJson) || myApplication.getUserInfo() == null) {
                intent = new Intent(activity, LoginActivity.class);
                activity.startActivityForResult(intent, 1000);
            }else{
            	intent = new Intent(activity, PersonActivity.class);
                startActivity(intent);
            }
			
			break;
		case R.id.search_btn:
			// The search type follows the current tab: 0 is school, 1 is expert, anything else is
			// resource.
			int curPage = pager.getCurrentItem();
			Intent searchActivity = new Intent(activity, StudySearchActivity.class);
			if(curPage == 0){
				searchActivity.putExtra("type", "school");
			}else if(curPage == 1){
				searchActivity.putExtra("type", "expert");
			}else{
				searchActivity.putExtra("type", "resource");
			}
			startActivity(searchActivity);
			break;
		}
		
	}
	
}
