/*
 * Registers itself with ActivityCollector, then builds two tabs whose fragments live in
 * mTabContents and whose labels come from TITLE. A FragmentPagerAdapter serves the stored
 * fragments to the ViewPager, and a TabPageIndicator is bound to that pager. Only finishBtn gets
 * the click listener, and it closes the screen.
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

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.fragment.HistoryNoticeList;
import com.obrario.edumanager.fragment.HistoryTaskList;
import com.obrario.edumanager.widget.viewpager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Two tabs with what the teacher has published: homework and notices.
 */
public class HistoryPublished extends FragmentActivity implements View.OnClickListener {

    private LinearLayout finishBtn;
    /**
     * The order must match mTabContents.
     */
    private static final String[] TITLE = new String[]{"作业", "通知"};
    /**
     * Filled once by init, with the homework list at index 0 and the notice list at index 1.
     */
    private List<Fragment> mTabContents = new ArrayList<Fragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_published_layout);
        ActivityCollector.addActivity(this);
        init();
    }

    private void init() {
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);

        mTabContents.add(new HistoryTaskList());
        mTabContents.add(new HistoryNoticeList());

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
            // Returns the same stored instances each time. FragmentPagerAdapter asks again only
            // when no fragment for that position is attached.
            return mTabContents.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside TITLE. With two titles, position 3 would give 1,
            // though getCount already limits positions to 0 and 1.
            return TITLE[position % TITLE.length];
        }

        @Override
        public int getCount() {
            // The count follows TITLE, so TITLE and mTabContents must keep the same length.
            return TITLE.length;
        }
    }
}
