/*
 * Shows a settings screen titled 设置 whose only wired action is the back button, which finishes the
 * activity. The activity registers itself with ActivityCollector when it is created, before init
 * wires the views.
 */
package com.obrario.edumanager.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.ActivityCollector;

public class ConversationSettingActivity extends FragmentActivity implements View.OnClickListener{

	private TextView titleTextView;
	private LinearLayout finishBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_setting);
		ActivityCollector.addActivity(this);
		init();
	}
	
	private void init() {
		finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText("设置");
		finishBtn.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finishBtn:
			finish();
			break;

		default:
			break;
		}
		
	}

}
