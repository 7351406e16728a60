/*
 * Collects homework content across three pager tabs: text with images, video and audio. The
 * fragments are kept in fields so that the publish button can read all three at once. If at least
 * one form of content is present, it passes them to PublishTaskTwo; otherwise it shows a prompt
 * and stays put. The adapter serves the same three instances in the order of TITLE.
 */
package com.obrario.edumanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.TaskActivityCollector;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.fragment.TaskMoviesFragment;
import com.obrario.edumanager.fragment.TaskPhotoFragment;
import com.obrario.edumanager.fragment.TaskRadioFragment;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.widget.NoScrollViewPager;
import com.obrario.edumanager.widget.viewpager.TabPageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PublishTaskActivity extends FragmentActivity implements View.OnClickListener {

    private LinearLayout finishBtn;
    private TextView publishBtn;
    private TaskPhotoFragment taskPhotoFragment;
    private TaskMoviesFragment taskMoviesFragment;
    private TaskRadioFragment taskRadioFragment;
    private UserInfo userInfo;
    /**
     * Fixes the tab count at three. Its order must match the order in which mTabContents is filled
     * below.
     */
    private static final String[] TITLE = new String[]{"图文", "视频", "语音"};
    private EducationApplication application;
    private List<Fragment> mTabContents = new ArrayList<Fragment>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_task_layout);
        // Registered with TaskActivityCollector alongside the personal-centre screen.
        TaskActivityCollector.addActivity(this);
        init();
    }


    private void init() {
        application = (EducationApplication) getApplication();
        userInfo = application.getUserInfo();
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        publishBtn = (TextView) findViewById(R.id.publish_btn);
        finishBtn.setOnClickListener(this);
        publishBtn.setOnClickListener(this);

        // Instances are kept in fields so onClick can read their content. The adapter returns
        // these same objects, and a recreated screen's pager shows the pages it restored.
        FragmentManager fm = getSupportFragmentManager();
        taskPhotoFragment = Utils.pagerFragment(fm, R.id.pager, 0, new TaskPhotoFragment());
        taskMoviesFragment = Utils.pagerFragment(fm, R.id.pager, 1, new TaskMoviesFragment());
        taskRadioFragment = Utils.pagerFragment(fm, R.id.pager, 2, new TaskRadioFragment());
        mTabContents.add(taskPhotoFragment);
        mTabContents.add(taskMoviesFragment);
        mTabContents.add(taskRadioFragment);

        // Created only after mTabContents holds all three fragments, because getItem indexes that
        // list directly.
        FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(fm);
        NoScrollViewPager pager = (NoScrollViewPager) findViewById(R.id.pager);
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
            case R.id.publish_btn:
                // Gathers all three tabs whichever one is showing, so content entered on several
                // tabs is sent together.
                ArrayList<String> listStr = taskPhotoFragment.getPathList();
                File file = null;
                String path = taskRadioFragment.getRealPath();
                // An audio path counts only when not blank, and it is turned into a File just for
                // the emptiness test below.
                if (StringUtils.isNotBlank(path)) {
                    file = new File(path);
                }
                String moviePath = taskMoviesFragment.getMovieFilePath();
                Intent intent = new Intent(this, PublishTaskTwo.class);
                String content = taskPhotoFragment.getContent();
                // Publishing is blocked only when there is no text, no photo path, no audio file
                // and a null movie path. An empty movie path string counts as present.
                if (StringUtils.isBlank(content) && listStr.size() == 0
                        && file == null && moviePath == null) {
                    To.showShort(this, "请至少选择一种作业形式上传");
                } else {
                    // Text is added only when not blank. The photo list and the audio and movie
                    // paths are always put, even when empty or null, so PublishTaskTwo must accept
                    // absent values. With only an audio recording, the list is empty and moviePath
                    // is null.
                    if (StringUtils.isNotBlank(content)) {
                        intent.putExtra("content", content); //图文
                    }
                    intent.putStringArrayListExtra("list", listStr);
                    intent.putExtra("radioPath", path); //音频
                    intent.putExtra("moviePath", moviePath); //视频
                    startActivity(intent);
                }
                break;
        }
    }

    class TabPageIndicatorAdapter extends FragmentPagerAdapter {
        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance stored in init, never a new fragment. The position must stay
            // below the size of mTabContents, which getCount keeps at three.
            return mTabContents.get(position);

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position within TITLE; positions 0 to 2 map to themselves.
            return TITLE[position % TITLE.length];
        }

        @Override
        public int getCount() {
            return TITLE.length;
        }
    }
}
