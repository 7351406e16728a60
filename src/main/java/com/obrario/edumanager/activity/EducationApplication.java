/*
 * Sets up app-wide state at startup: it restores the signed-in user from preferences, loads the
 * current area, configures push registration, and prepares a location client and RongIM. The user
 * and the area live in static fields, so all callers of getUserInfo and setUserInfo share one
 * value. The location client is only configured here. requestLocation starts it, and
 * onReceiveLocation stops it after a non-null result and broadcasts that result within this
 * package.
 */
package com.obrario.edumanager.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obrario.edumanager.bean.Area;
import com.obrario.edumanager.bean.Location;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.utils.BSUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.PreferencesUtils;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import io.rong.imkit.RongIM;

public class EducationApplication extends Application implements BDLocationListener{

	public LocationClient mLocationClient = null;

	public UserInfo getUserInfo() {
		return userInfo;
	}



	/**
	 * Writes the static field, so the change is seen through every reference to this application.
	 */
	public void setUserInfo(UserInfo userInfo) {
		EducationApplication.userInfo = userInfo;
	}
	
	public static UserInfo userInfo;
	public static Area area;
	
	
	@Override
	public void onCreate() {		
		super.onCreate();
		// Restores the user saved as JSON under the 'userInfo' key; when this gives null, the push
		// setup below skips the account and the tags.
		String userJson = PreferencesUtils.getString(this, "userInfo");
		UserInfo user = JsonUtils.jsonToObject(userJson, UserInfo.class);
		setUserInfo(user);
		
		area = BSUtils.getCurArea(this);
		
		Context applicationContext = getApplicationContext();
        // 开启推送并设置注册的账号
        String pushStatus =  PreferencesUtils.getString(this, "pushStatus", "on");
	    // A missing pushStatus counts as 'on'; any other stored value unregisters push.
	    if ("on".equals(pushStatus)) {
	            XGPushManager.registerPush(applicationContext);
				if (user != null) {
					// The push account is the user id as a string, and each of the user's tags is
					// set one at a time.
					XGPushManager.registerPush(applicationContext, String.valueOf(user.getUserid()));
					String[] tags = user.getTag();
					if (tags != null && tags.length > 0) {
						for (int i = 0; i < tags.length; i++) {
							XGPushManager.setTag(applicationContext, tags[i]);
						}
					}
				}
				Intent service = new Intent(applicationContext, XGPushService.class);
	            applicationContext.startService(service);
	    } else {
	            XGPushManager.unregisterPush(applicationContext);
	    }
	    
        /***
         * 定位信息
         */
        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setProdName("edumanager");
        option.setOpenGps(true);
        mLocationClient.setLocOption(option);
        
        // The listener is registered here, but onCreate does not start the client; requestLocation
        // does.
        mLocationClient.registerLocationListener(this);
        
        //融云
        RongIM.init(this);
	}

	
	@Override
	public void onReceiveLocation(BDLocation result) {
		if (result != null) {
			// The client stops on a non-null result, so the next requestLocation finds it stopped
			// and starts it again.
			mLocationClient.stop();
			String cityName = result.getCity();
			String province = result.getProvince();
			String district = result.getDistrict();
			String address = result.getAddrStr();
			double lat = result.getLatitude();
			double lon = result.getLongitude();
			
			Location location = new Location();
			location.setCity(cityName);
			location.setProvince(province);
			location.setDistrict(district);
			location.setLat(lat);
			location.setLon(lon);
			location.setAddress(address);
			
	    	Intent broadcast = new Intent();
	    	broadcast.putExtra("location", location);
	    	broadcast.setAction("com.obrario.edumanager.locationBroadCast");
	    	// setPackage limits delivery of the location broadcast to receivers in this app.
	    	broadcast.setPackage(getPackageName());
	    	sendBroadcast(broadcast);
		}
	}
	
	
	public void requestLocation() {
		if (mLocationClient  != null) {
			if (!mLocationClient.isStarted()) {
				mLocationClient.start();
			}
	        // The returned status is only logged; nothing checks it.
	        int status = mLocationClient.requestLocation();//主动定位
	        Log.e("status:", status+"");
		}
	 }

}
