package com.obrario.edumanager.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.fragment.NoDownLoad;

/**
 * 离线缓存: hosts the list of unfinished downloads.
 */
public class DownLoadActivity extends FragmentActivity implements View.OnClickListener {

	private TextView titleTextView;
	private LinearLayout finishBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity_layout);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.title_download);
		finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(this);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.download_content, new NoDownLoad()).commit();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
