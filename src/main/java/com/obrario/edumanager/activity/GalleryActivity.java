/*
 * Full-screen image viewer. The "images" URL list from the intent feeds a PagerAdapter that
 * creates one ImageView per page and asks ImageUtils to load that page's URL at screen size. The
 * activity itself is the load callback, so each finished bitmap, or the placeholder on failure, is
 * set on the ImageView that requested it. The pager opens at the "ID" index.
 */
package com.obrario.edumanager.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.utils.ImageUtils;

import java.util.ArrayList;

/**
 * 图片浏览：ViewPager 显示 "images"，从 "ID" 开始
 */
public class GalleryActivity extends FragmentActivity implements View.OnClickListener,
        ImageUtils.ImageLoadHandler<ImageView> {

    private LinearLayout finishBtn;
    /**
     * Never null after init. A missing extra becomes an empty list, so getCount returns 0 and the
     * pager shows no pages.
     */
    private ArrayList<String> images;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_layout);
        init();
    }

    private void init() {
        images = getIntent().getStringArrayListExtra("images");
        if (images == null) {
            images = new ArrayList<String>();
        }
        // Starting page, which defaults to 0 when the extra is absent. ViewPager clamps it to the
        // pages that exist.
        int index = getIntent().getIntExtra("ID", 0);
        TextView titleText = (TextView) findViewById(R.id.titleTextView);
        titleText.setText(R.string.title_gallery);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter is set before setCurrentItem, so the index is applied against the loaded
        // list.
        pager.setAdapter(new GalleryAdapter());
        pager.setCurrentItem(index);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    public void imageLoaded(ImageView target, Bitmap bitmap) {
        target.setImageBitmap(bitmap);
    }

    @Override
    public void imageLoadError(ImageView target) {
        target.setImageResource(R.drawable.icon_img_loading_small);
    }

    class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by the ImageView itself, because instantiateItem returns the same
            // view it adds to the container.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(GalleryActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The placeholder stays visible while loading. It also stays for an empty URL, which
            // is never requested.
            imageView.setImageResource(R.drawable.icon_img_loading_small);
            String url = images.get(position);
            if (!TextUtils.isEmpty(url)) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Requested at the display's pixel size, for example 1080 by 1920. The result
                // comes back through imageLoaded or imageLoadError above.
                ImageUtils.getInstance(GalleryActivity.this).loadImg(imageView, GalleryActivity.this,
                        url, dm.widthPixels, dm.heightPixels);
            }
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view when the pager drops it, matching the addView in
            // instantiateItem.
            container.removeView((View) object);
        }
    }
}
