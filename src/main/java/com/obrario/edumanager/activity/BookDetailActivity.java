/*
 * Shows a book resource's details in two tabs, an introduction and a catalog, with an image
 * carousel above them and a local favourite toggle. onCreate shows the progress bar, hides the
 * content and sends request 2500 for the resource named by the "materialId" extra. The reply fills
 * both fragments and the carousel, and both reply paths hide the bar again. Favourite state is
 * held in DataDao under type "3", keyed by the material id. The "map" extra is what gets stored as
 * the favourite's JSON. The fragments are created before the pager adapter so that getItem can
 * hand them out from mTabContents.
 */
package com.obrario.edumanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.adapter.InfoPagerAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.fragment.CatalogFragment;
import com.obrario.edumanager.fragment.CommonIntroFragment;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.widget.CarouselLayout;
import com.obrario.edumanager.widget.viewpager.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookDetailActivity extends FragmentActivity implements EncryptHttpUtils.EncryptHttpHandler, CarouselLayout.Delegate, View.OnClickListener {
    private CarouselLayout focusLayout;
    private ArrayList imgarr;
    private View realLayout;
    private FrameLayout focusView;
    private ProgressBar loadPb;
    private CommonIntroFragment bookIntroFragment;
    private CatalogFragment catalogFragment;
    private List<Fragment> mTabContents = new ArrayList<Fragment>();
    /**
     * Tab titles; their count also sets the number of pages the adapter reports.
     */
    private static final String[] TITLE = new String[]{"介绍", "目录" };
    private LinearLayout finishBtn;
    private EducationApplication application;
    private String materialId;
    private UserInfo userInfo;
    private LinearLayout shareLayout;
    /**
     * Kept so that the back control can hand it back as the activity result.
     */
    private Intent intent;
    private ImageView collectImage;
    private DataDao dataDao;
    private LinearLayout colletBtn;
    /**
     * Summary passed in by the caller, used only as the stored favourite's payload; it is separate
     * from the local map read from the 2500 reply.
     */
    private Map map;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        setContentView(R.layout.book_detail_layout);
        TextView titleText = (TextView) findViewById(R.id.titleTextView);
        titleText.setText(R.string.title_book_detail);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        shareLayout.setVisibility(View.GONE);
        collectImage = (ImageView) findViewById(R.id.collect_image);
        materialId = getIntent().getStringExtra("materialId");
        map = (Map) getIntent().getSerializableExtra("map");
        dataDao = DataDao.getInstance();
        application = (EducationApplication) getApplication();
        userInfo = application.getUserInfo();
        focusLayout = (CarouselLayout) findViewById(R.id.focusLayout);
        realLayout = findViewById(R.id.real_layout);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        colletBtn = (LinearLayout) findViewById(R.id.collect_layout);
        focusView = (FrameLayout) findViewById(R.id.focus_view);
        colletBtn.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        loadPb = (ProgressBar) findViewById(R.id.loadPb);
        // A recreated screen's pager shows the pages it restored; the reply fills those.
        bookIntroFragment = Utils.pagerFragment(getSupportFragmentManager(), R.id.pager, 0, new CommonIntroFragment());
        catalogFragment = Utils.pagerFragment(getSupportFragmentManager(), R.id.pager, 1, new CatalogFragment());
        // Order matters: index 0 is the introduction and index 1 the catalog, matching TITLE.
        mTabContents.add(bookIntroFragment);
        mTabContents.add(catalogFragment);
        loadPb.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the content's layout space while it waits for the reply.
        realLayout.setVisibility(View.INVISIBLE);
        HttpService.resourceDetail(2500, this, materialId, userInfo);
        // 根据是否已收藏显示收藏图标
        if (dataDao.ExistNewsOrActivity(this, "3", ""+materialId)) {
            collectImage.setImageResource(R.drawable.xml_navbar_fav_red);
        } else {
            collectImage.setImageResource(R.drawable.xml_navbar_fav);
        }
        FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // The screen opens on the second tab, the catalog.
        indicator.setCurrentItem(1);
        // 设置监听器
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
    // **************************************************************************网络处理*********************************************************************//

    @Override
    public <T> void httpClientEncryptError(final T index) {

    }

    @Override
    public <T> void httpClientDecryptError(final T index, final HttpUtils.HttpClientResult result) {

    }

    @Override
    public <T> void httpClientSuccess(final T index, final HttpUtils.HttpClientResult result) {
        // The bar is hidden and the content shown before any checks, so every outcome leaves the
        // screen usable.
        loadPb.setVisibility(View.GONE);
        realLayout.setVisibility(View.VISIBLE);
        // Three checks run in order: the transport result, the JSON parse, then the server's
        // success flag. Each failure shows a toast and stops.
        if (!result.isSuccess()) {
            To.showShort(this, result.getMessage());
            return;
        }
        JsonResult json = result.getJson();
        if (json == null) {
            To.showShort(this, R.string.serverError);
            return;
        }
        if (!json.isSuccess()) {
            To.showShort(this, json.getMsg());
            return;
        }
        switch ((Integer) index) {
            case 2500:
                Map map = (Map) json.getData();
                // An empty data map returns early, leaving both fragments unfilled and the
                // carousel as laid out.
                if (map == null || map.size() == 0) {
                    return;
                }
                // "info" holds the name, introduction and images, while "ress" holds the catalog
                // entries.
                Map info = (Map) map.get("info");
                List ress = (List) map.get("ress");
                imgarr = (ArrayList) info.get("resourceimg");
                String name = (String) info.get("resourcename");
                // Both fragments are filled before the image check, so their text still shows when
                // there are no images.
                bookIntroFragment.initData(name, (List) info.get("resourceintro"));
                catalogFragment.loadData(name,ress);
                // With no images the carousel is hidden and no adapter is set.
                if (imgarr == null || imgarr.size() == 0) {
                    focusLayout.setVisibility(View.GONE);
                    return;
                }
                // The title passed to the carousel comes from the top-level data map, not from
                // info.
                InfoPagerAdapter infoPagerAdapter = new InfoPagerAdapter(this, imgarr, (String) map.get("title"), true);
                focusLayout.setDelegate(this);
                focusLayout.setAdapter(infoPagerAdapter);
                break;
        }
    }

    @Override
    public <T> void httpClientError(final T index, final HttpUtils.HttpClientResult result) {
        loadPb.setVisibility(View.GONE);
        realLayout.setVisibility(View.VISIBLE);
        To.showShort(this, "网络不给力");
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(final T index, final long curByte, final long totalByte) {

    }
    /**
     * 图片点击
     *
     * @param adapter
     * @param position 图片索引
     */
    @Override
    public void carouseLayoutOnItemClick(final CarouselLayout.Adapter adapter, final int position) {

    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.finishBtn:
                // Hands the launching intent back as the result with RESULT_OK before closing.
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.collect_layout:
                // The stored state is checked on every tap rather than kept in a field, so the
                // icon follows the database. Example: the first tap with no record inserts it and
                // turns the icon red; a second tap deletes it and turns the icon plain.
                if (dataDao.ExistNewsOrActivity(this, "3",""+materialId)) {
                dataDao.deleteCollections(this, "3", "0", "" + materialId);
                To.showShort(this, "取消收藏成功");
                collectImage.setImageResource(R.drawable.xml_navbar_fav);
            } else {

                // The favourite's payload is the "map" extra turned into JSON, stored under type
                // "3" with the material id.
                dataDao.insertColletions(this, "3", "0", "" + materialId, JsonUtils.toJson(map));
                To.showShort(this, "添加收藏成功");
                collectImage.setImageResource(R.drawable.xml_navbar_fav_red);
            }
                break;
        }
    }

    /**
     * 标签页适配器
     */
    class TabPageIndicatorAdapter extends FragmentPagerAdapter {
        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // Hands back the instances added to mTabContents in onCreate, which are the ones the
            // 2500 reply fills.
            return mTabContents.get(pos);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside TITLE; since getCount equals TITLE.length,
            // positions are already in range.
            return TITLE[position % TITLE.length];
        }

        @Override
        public int getCount() {
            return TITLE.length;
        }
    }
}
