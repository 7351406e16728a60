/*
 * Shows the signed-in user's class entries whose usertype is "1" in a list, with one row per entry
 * labelled by its username. The list is filtered once from the UserInfo held by
 * EducationApplication during onCreate. Nothing here rebuilds it when the user comes back from
 * AddChildActivity, so the rows stay as they were when the screen was created.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConcernedChild extends Activity implements View.OnClickListener{

	private EducationApplication application;
	private TextView titleText;
	private LinearLayout finishBtn;
	private ListView listView;
	private ChildAdapter adapter;
	private TextView addChildBtn;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.concernd_child_layout);
		init();
	}

	private void init(){
		application = (EducationApplication) getApplication();
		titleText = (TextView) findViewById(R.id.titleTextView);
		titleText.setText("关联孩子");
		finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
		listView = (ListView) findViewById(R.id.listView);
		UserInfo userInfo = application.getUserInfo();
		// getClasses supplies maps keyed by strings such as "usertype" and "username"; each value
		// is cast to String where it is read.
		List<Map> list = userInfo.getClasses();
		List<Map> childList = new ArrayList<Map>();
		for (Map map : list) {
			String type = (String) map.get("usertype");
			// An entry without usertype is skipped.
			if(type == null){
				continue;
			}
			// The match is a String comparison, so only the exact text "1" selects an entry; "01"
			// or " 1" would be skipped.
			if(type.equals("1")){
				childList.add(map);
			}
		}
		adapter = new ChildAdapter(childList, this, R.layout.child_list_item);
		listView.setAdapter(adapter);
		// The view with id change_role is used here as the add-child button, and its click is
		// routed to AddChildActivity in onClick.
		addChildBtn = (TextView) findViewById(R.id.change_role);
		addChildBtn.setOnClickListener(this);
		finishBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.finishBtn:
			finish();
			break;
		case R.id.change_role:
			Intent intent = new Intent(this, AddChildActivity.class);
			startActivity(intent);
			break;
		}
	}

	
	/**
	 * Binds only the username of each kept entry into the child_name view of a child_list_item
	 * row.
	 */
	class ChildAdapter extends CommonAdapter<Map>{

		public ChildAdapter(List<Map> list, Context context, int LayoutId) {
			super(list, context, LayoutId);
		}
		@Override
		public void convert(Wrapper<Map> wrapper, Map item, int position,
				int selectPosition) {
			wrapper.setText(R.id.child_name, (String)item.get("username"));
			
		}
		
	}
}
