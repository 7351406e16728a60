/*
 * Loads one school's details from orgId and shows them as a carousel plus a two-tab pager, with an
 * introduction tab and a related-resources tab. init starts request 2900 and then builds the
 * pager, whose adapter serves fragments from mTabContents by position. When the reply arrives,
 * httpClientSuccess gives the name and intro to the first fragment and the resource list to the
 * second, and builds the carousel if images are present. TITLE's length sets the page count, so it
 * must match the number of fragments in mTabContents.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 学校详情
 */
public class SchoolDetailActivity extends FragmentActivity implements View.OnClickListener,
        EncryptHttpUtils.EncryptHttpHandler, CarouselLayout.Delegate {

    private LinearLayout finishBtn;
    private EducationApplication application;
    private UserInfo userInfo;
    /**
     * Taken from the "orgId" extra; it is the only school-specific value sent in the request.
     */
    private String orgId;
    private ProgressBar loadPb;
    private CarouselLayout focusLayout;
    private LinearLayout shareLayout;
    private CommonIntroFragment introFragment;
    private ConcernSourceFragment concernSourceFragment;
    /**
     * getCount returns this array's length, so the number of tabs follows it.
     */
    private static final String[] TITLE = new String[]{"介绍", "相关资源"};
    /**
     * A fragment's index here equals its page position; getItem reads it directly.
     */
    private List<Fragment> mTabContents = new ArrayList<Fragment>();
    /**
     * Holds the "eduorgimage" list from the reply; the carousel is built only when it is not null.
     */
    private ArrayList imgarr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_detail_layout);
        init();

    }

    /**
     * Hides the share and collect controls, shows the spinner and fires the request before setting
     * up the pager.
     */
    private void init() {
        orgId = getIntent().getStringExtra("orgId");
        application = (EducationApplication) getApplication();
        userInfo = application.getUserInfo();
        focusLayout = (CarouselLayout) findViewById(R.id.focusLayout);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        shareLayout.setVisibility(View.GONE);
        TextView headTextView = (TextView) findViewById(R.id.titleTextView);
        headTextView.setText(R.string.title_school_detail);
        View collectBtn = findViewById(R.id.collect_layout);
        collectBtn.setVisibility(View.GONE);
        loadPb = (ProgressBar) findViewById(R.id.loadPb);
        loadPb.setVisibility(View.VISIBLE);

        // 2900 returns as the target in httpClientSuccess, which selects the branch that fills the
        // pages.
        HttpService.schoolInfo(2900, this, orgId, userInfo);

        // A recreated screen's pager shows the pages it restored; the reply fills those.
        introFragment = Utils.pagerFragment(getSupportFragmentManager(), R.id.pager, 0, new CommonIntroFragment());
        // Indices 0 and 1 here must match the positions the adapter serves from mTabContents.
        concernSourceFragment = Utils.pagerFragment(getSupportFragmentManager(), R.id.pager, 1, new ConcernSourceFragment());
        mTabContents.add(introFragment);
        mTabContents.add(concernSourceFragment);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);
        // The adapter is created only after mTabContents holds both fragments, because getItem
        // reads from that list.
        FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        // The indicator is attached after the pager has its adapter, so it can read page titles
        // and the page count.
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Encryption and decryption failures both stop the spinner and show the generic server error.
     */
    @Override
    public <T> void httpClientEncryptError(T t) {
        loadPb.setVisibility(View.GONE);
        To.showShort(this, R.string.serverError);
    }

    @Override
    public <T> void httpClientDecryptError(T t, HttpUtils.HttpClientResult clientResult) {
        loadPb.setVisibility(View.GONE);
        To.showShort(this, R.string.serverError);
    }

    /**
     * Checks in three layers: transport success, then a parsed JSON body, then the body's own
     * success flag. A failure at any layer shows a message and stops there.
     */
    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult clientResult) {
        loadPb.setVisibility(View.GONE);
        if (!clientResult.isSuccess())
            To.showShort(this, clientResult.getMessage());
        else {
            JsonResult result = clientResult.getJson();
            if (result == null)
                To.showShort(this, R.string.serverError);
            else {
                if (!result.isSuccess())
                    To.showShort(this, result.getMessage());
                else {
                    switch ((Integer) target) {
                        case 2900:
                            // The data holds "info" and "ress". From info, eduorgname and
                            // eduorgintro go to the intro fragment, and ress goes to the resources
                            // fragment.
                            Map jsonMap = (Map) result.getData();
                            Map infoMap = (Map) jsonMap.get("info");
                            List ressList = (List) jsonMap.get("ress");
                            imgarr = (ArrayList) infoMap.get("eduorgimage");
                            String eduorgname = (String) infoMap.get("eduorgname");
                            introFragment.initData(eduorgname, (List) infoMap.get("eduorgintro"));
                            concernSourceFragment.loadData(ressList);
                            if (imgarr != null) {
                                // The empty string and true are passed to InfoPagerAdapter as they
                                // stand; the activity registers itself as the carousel's delegate.
                                InfoPagerAdapter adapter = new InfoPagerAdapter(this, imgarr, "", true);
                                focusLayout.setDelegate(this);
                                focusLayout.setAdapter(adapter);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows whatever message the transport result carries.
     */
    @Override
    public <T> void httpClientError(T t, HttpUtils.HttpClientResult clientResult) {
        loadPb.setVisibility(View.GONE);
        To.showShort(this, clientResult.getMessage());
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T t, long l, long l2) {

    }

    @Override
    public void carouseLayoutOnItemClick(CarouselLayout.Adapter adapter, int i) {

    }

    /**
     * Serves the prebuilt fragments by position instead of creating new ones.
     */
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
            // Taking the position modulo the length keeps the index inside TITLE; for example,
            // position 1 gives the second title.
            return TITLE[position % TITLE.length];
        }

        @Override
        public int getCount() {
            return TITLE.length;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finishBtn:
                finish();
                break;
        }
    }
}
