/*
 * Shows the user's favourites as four swipeable tabs. init builds one fragment per tab, a
 * FragmentPagerAdapter serves them to the ViewPager, and the TabPageIndicator is bound to that
 * pager so its titles follow the pages. TITLE and mTabContents are indexed in parallel, so the nth
 * title labels the nth fragment added in init.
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
import com.obrario.edumanager.fragment.ActivityCollection;
import com.obrario.edumanager.fragment.InformationCollection;
import com.obrario.edumanager.fragment.NewsCollection;
import com.obrario.edumanager.fragment.StudyCollection;
import com.obrario.edumanager.widget.viewpager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏：资讯、活动、资源、通知四个标签页
 */
public class CollectActivity extends FragmentActivity implements View.OnClickListener {

    private LinearLayout finishBtn;
    /**
     * Tab labels in page order. getCount uses this length, so it must have as many entries as
     * mTabContents.
     */
    private static final String[] TITLE = new String[]{"资讯", "活动", "资源", "通知"};
    /**
     * Filled once in init, in the same order as TITLE. The adapter hands these same instances to
     * the pager.
     */
    private List<Fragment> mTabContents = new ArrayList<Fragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collect_activity_layout);
        init();
    }

    private void init() {
        TextView titleText = (TextView) findViewById(R.id.titleTextView);
        titleText.setText(R.string.title_collect);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);

        // The order of these adds decides which fragment sits under which title. It must follow
        // TITLE.
        mTabContents.add(new NewsCollection());
        mTabContents.add(new ActivityCollection());
        mTabContents.add(new StudyCollection());
        mTabContents.add(new InformationCollection());

        FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
                finish();
                break;
        }
    }

    class TabPageIndicatorAdapter extends FragmentPagerAdapter {
        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance instead of creating a new one. FragmentPagerAdapter
            // calls getItem only when no fragment for that position is already attached in the
            // FragmentManager.
            return mTabContents.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside TITLE. For example, position 5 with four titles
            // gives index 1. In practice the pager only asks for positions 0 to 3, because
            // getCount is 4.
            return TITLE[position % TITLE.length];
        }

        @Override
        public int getCount() {
            // The page count comes from TITLE, not from mTabContents, so the two must stay the
            // same length for getItem to find a fragment at every position.
            return TITLE.length;
        }
    }
}
