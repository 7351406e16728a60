/*
 * Hosts the conversation list screen and supplies user details to RongIM. init registers this
 * activity as both the user info provider and the location provider, so RongIM calls getUserInfo
 * with an id when it needs a name and avatar. getUserInfo looks the id up among the signed-in
 * user's stored contacts and falls back to the signed-in user's own profile. The back button
 * returns RESULT_OK, and the add button opens RongContactList.
 */
package com.obrario.edumanager.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.dao.DataDao;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.List;
import java.util.Map;

public class ConversationListActivity extends FragmentActivity implements View.OnClickListener,RongIM.UserInfoProvider,RongIM.LocationProvider{

	private DataDao dataDao;
	private TextView titleTextView;
	private LinearLayout finishBtn;
	private LinearLayout addPersonBtn;
	private EducationApplication application;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_list);
		init();
	}
	
	private void init() {
		dataDao = DataDao.getInstance();
		application =  (EducationApplication) getApplication();
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText("会话");
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        addPersonBtn = (LinearLayout) findViewById(R.id.add_chat);
		finishBtn.setOnClickListener(this);
		addPersonBtn.setOnClickListener(this);
        RongIM.setUserInfoProvider(this, false);
        RongIM.setLocationProvider(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finishBtn:
			// The incoming intent is handed back unchanged as the result data.
			ConversationListActivity.this.setResult(RESULT_OK, getIntent());
			finish();
			break;
		case R.id.add_chat:
			Intent intent = new Intent(this, RongContactList.class);
			startActivity(intent);
			break;
		default:
			break;
		}	
	}


	@Override
	public UserInfo getUserInfo(String userId) {
		// Reloaded from the local store on every lookup; each map needs rongUserId, username and
		// photo entries.
		List<Map> contactsList = dataDao.findUserInfoList(this,application.getUserInfo().getUserid());
		for (Map contactMap : contactsList) {
			// Contacts are matched on their Rong user id, not on their app userid.
			if (contactMap.get("rongUserId").equals(userId)) {
				return new UserInfo((String)contactMap.get("rongUserId"),(String) contactMap.get("username"),Uri.parse((String) contactMap.get("photo")));
			}
		}
		// An id not found among the contacts resolves only when it equals the signed-in user's own
		// userid; any other id returns null.
		if (!application.getUserInfo().getUserid().equals(userId)) {
			return null;
		}
		return new UserInfo(application.getUserInfo().getUserid(), application.getUserInfo().getUsername(), Uri.parse(application.getUserInfo().getUserimage()));
	}


	@Override
	public void onStartLocation(Context arg0, RongIM.LocationProvider.LocationCallback arg1) {

		
	}

}
