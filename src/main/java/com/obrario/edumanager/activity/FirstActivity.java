/*
 * Splash screen that waits three seconds and then opens the next screen. It opens SecondActivity
 * with a school banner when a cached banner image exists locally, otherwise MainActivity, and
 * LocationActivity instead of either when no area has been saved. Meanwhile, if a saved user is
 * found, it loads the school image of that user's first class. Once that image loads, its URL is
 * recorded in the "schoolImage" preference for the next launch. The Handler carries the delayed
 * choice, and onDestroy drops it so nothing starts after the screen is gone.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.Area;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.utils.BSUtils;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.PreferencesUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FirstActivity extends Activity implements ImageUtils.ImageLoadHandler<FirstActivity.ImageTarget>  {

	/**
	 * Message codes for the delayed Handler. The choice between them is made once, in onCreate.
	 */
	private static final int START_MAIN_ACTIVITY = 1000;
	private static final int START_SECOND_ACTIVITY = 1100;
	private ImageView image;
	private String schoolImage;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_MAIN_ACTIVITY:
				startMainActivity();
				break;
			case START_SECOND_ACTIVITY:
				startSecondActivity();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 获取上次定位的地区
	 * @return
	 */
	public boolean checkLastArea() {
		// Side effect: a found area is stored in the static EducationApplication.area before the
		// next screen is started.
		Area area = BSUtils.getCurArea(this);
		if (area == null) {
			return false;
		} else {
			EducationApplication.area=area;
			return true;
		}
	}
	/**
	 * 打开首页
	 */
	public void startMainActivity(){
		if(checkLastArea()){
			Intent intent = new Intent(FirstActivity.this,
					MainActivity.class);
			startActivity(intent);
			FirstActivity.this.finish();
		}else{
			Intent intent=new Intent(FirstActivity.this,LocationActivity.class);
			startActivity(intent);
			FirstActivity.this.finish();
		}
	}
	/**
	 * 打开带顶部图片的首页
	 */
	public void startSecondActivity(){
		if(checkLastArea()){
			Intent intent = new Intent(FirstActivity.this,
					SecondActivity.class);
			// The banner URL passed on is the same preference value that onCreate checked with
			// existImage.
			intent.putExtra("schoolimg", PreferencesUtils.getString(FirstActivity.this, "schoolImage"));
			startActivity(intent);
			FirstActivity.this.finish();
		}else{
			Intent intent=new Intent(FirstActivity.this,LocationActivity.class);
			startActivity(intent);
			FirstActivity.this.finish();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_layout);
		image=(ImageView) this.findViewById(R.id.first_image);
		String school_image=PreferencesUtils.getString(FirstActivity.this, "schoolImage");
		// Example: a preference holding a URL whose image is cached leads to
		// START_SECOND_ACTIVITY, while a value with no cached image leads to START_MAIN_ACTIVITY.
		if(ImageUtils.getInstance(this).existImage(school_image)){
			ImageTarget imageTarget=new ImageTarget();
			imageTarget.imageView=image;
			imageTarget.target=2000;
			ImageUtils.getInstance(this).loadImg(imageTarget, this, school_image);
			handler.sendEmptyMessageDelayed(START_SECOND_ACTIVITY, 3000);
		}else{
			handler.sendEmptyMessageDelayed(START_MAIN_ACTIVITY, 3000);			
		}
		
		String userJson=	PreferencesUtils.getString(FirstActivity.this, "userInfo");
		UserInfo userInfo=JsonUtils.jsonToObject(userJson, UserInfo.class);
		if(userInfo!=null){//自动登录时，获取用户学校的顶部图片，并加载到本地缓存
			List classes=userInfo.getClasses();
			// Only the first class's schoolimg is used, and a blank value skips the download.
			if(classes!=null&&classes.size()!=0){
				Map classInfo=(Map) classes.get(0);
				schoolImage=(String) classInfo.get("schoolimg");
				if(StringUtils.isNotBlank(schoolImage)){
					ImageTarget imageTarget=new ImageTarget();
					imageTarget.imageView=image;
					imageTarget.target=1000;
					ImageUtils.getInstance(this).loadImg(imageTarget, this, schoolImage);
				}
			}
		}else{		
			// This runs after the route has already been scheduled above, so it only affects the
			// next launch.
			PreferencesUtils.setString(FirstActivity.this, "schoolImage", "");
		}
	}

	@Override
	protected void onDestroy() {
		// Passing null removes every pending message, so backing out during the three-second wait
		// does not start another screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void imageLoaded(ImageTarget target, Bitmap bitmap) {
		// Both cases store the schoolImage field, not the URL the load was started with. That
		// field is set only in the saved-user branch of onCreate.
		switch (target.target) {
		case 1000:
			PreferencesUtils.setString(FirstActivity.this, "schoolImage", schoolImage);
			break;
		case 2000:
			PreferencesUtils.setString(FirstActivity.this, "schoolImage", schoolImage);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void imageLoadError(ImageTarget target) {
		// A failed load falls back to the bundled default picture in the view that was targeted.
		target.imageView.setImageResource(R.drawable.first_ad);
	}
	

	/**
	 * Pairs the view to fill with a code, 1000 for the user's school image and 2000 for the cached
	 * banner, so the callbacks can tell the two loads apart.
	 */
	class ImageTarget{
		ImageView imageView;
		int target;
	}
}
