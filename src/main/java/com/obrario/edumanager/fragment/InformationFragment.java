/*
 * Hosts a three-page pager of notice, task and contact pages under a fixed title bar. A right-hand
 * button opens either sign-in or the personal screen, depending on whether the application holds
 * user info. The view and its pages are built once, on the first inflate, and later onCreateView
 * calls only detach and return the same view. The page fragments live in the child fragment
 * manager, and results delivered to this fragment are passed on to every page it holds.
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
import com.obrario.edumanager.activity.SearchPage;
import com.obrario.edumanager.widget.viewpager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class InformationFragment extends Fragment implements View.OnClickListener{
    private View view;
    /**
     * TITLE's length sets the page count, and getItem indexes mTabContents by the same position,
     * so both must hold the same number of entries in the same order.
     */
    private static final String[] TITLE = new String[] {"通知", "作业", "通讯录"};
    /**
     * Filled only in init, which runs once per instance because view stays non-null afterwards, so
     * later onCreateView calls do not add duplicate pages.
     */
    private List<Fragment> mTabContents = new ArrayList<Fragment>();
    private MainActivity activity;
    private FragmentManager fragmentManager;
    private LinearLayout toRightBtn;
    private LinearLayout searchBtn;
    private EducationApplication application;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuse the already inflated view, detaching it from its previous parent
        if (this.view != null) {
            ViewGroup parent = (ViewGroup) this.view.getParent();

            if (parent != null) {
                parent.removeView(this.view);
            }
        } else {
            this.view = inflater.inflate(R.layout.information_fragment, null);
            init();
        }

        return view;
    }

    private void init() {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        activity = (MainActivity) this.getActivity();
        application = (EducationApplication) activity.getApplication();

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        titleTextView.setText("小纸条");

        toRightBtn = (LinearLayout) view.findViewById(R.id.right_btn);
        searchBtn = (LinearLayout) view.findViewById(R.id.search_btn);
        // The search button is hidden, but it still gets the click listener below, which only
        // matters if it is shown again.
        searchBtn.setVisibility(View.GONE);
        mTabContents.add(new NoticeFragment());
        mTabContents.add(new TaskFragment());
        mTabContents.add(new ContactsFragment());

        toRightBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);

        // Pages are nested in this fragment, so its child manager keeps them.
        fragmentManager = getChildFragmentManager();
        FragmentPagerAdapter pagerAdapter = new TabPageIndicatorAdapter(fragmentManager);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        // The indicator builds its tabs from the adapter's getPageTitle.
        indicator.setViewPager(viewPager);
        // Every callback is empty, so page changes trigger no work here.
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
            // The modulo keeps the index inside TITLE; with getCount at 3, positions 0 to 2 map to
            // themselves, for example 2 % 3 = 2.
            return TITLE[position % TITLE.length];
        }

        @Override
        public int getCount() {
            return TITLE.length;
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.right_btn :
                // A null user info means nobody is signed in.
                if(application.getUserInfo() == null) {
                    intent = new Intent(activity,LoginActivity.class);
                    // Started through the activity, so the result for request 1000 arrives at
                    // MainActivity rather than at this fragment.
                    activity.startActivityForResult(intent,1000);
                } else {
                    intent = new Intent(activity,PersonActivity.class);
                    // No result is expected back from the personal screen.
                    startActivity(intent);
                }
                break;

            case R.id.search_btn :
                intent = new Intent(activity, SearchPage.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pages sit in the child manager, so MainActivity's sign-in and sign-out call is
        // handed on to them. A tab restored while another was up has no pages yet; they bind
        // themselves when it is shown.
        if (fragmentManager == null) return;
        for (Fragment fragment : fragmentManager.getFragments()) {
            // Every page receives the same request code, result and data, so each page has to
            // check the request code itself.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the superclass.
        super.onResume();
    }
}
