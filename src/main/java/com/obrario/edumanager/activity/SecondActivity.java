/*
 * Adds a school picture to MainActivity's screen. After the parent's onCreate has set up the
 * layout, a non-blank "schoolimg" extra makes school_img visible and loads that URL into it. This
 * class is the load callback, so the finished bitmap, or a placeholder on failure, lands on that
 * view.
 */
package com.obrario.edumanager.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.utils.ImageUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 带顶部学校图片的首页
 */
public class SecondActivity extends MainActivity implements ImageUtils.ImageLoadHandler<ImageView> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("schoolimg");
        if (StringUtils.isNotBlank(url)) {
            ImageView schoolImage = (ImageView) findViewById(R.id.school_img);
            schoolImage.setVisibility(View.VISIBLE);
            // Requested at 480 by 320. The result arrives through imageLoaded or imageLoadError
            // below.
            ImageUtils.getInstance(this).loadImg(schoolImage, this, url, 480, 320);
        }
    }

    @Override
    public void imageLoaded(ImageView target, Bitmap bitmap) {
        target.setImageBitmap(bitmap);
    }

    @Override
    public void imageLoadError(ImageView target) {
        target.setImageResource(R.drawable.icon_img_loading_small);
    }
}
