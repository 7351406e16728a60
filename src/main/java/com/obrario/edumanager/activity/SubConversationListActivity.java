/*
 * Activity that only sets the sub-conversation list layout as its content view.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.os.Bundle;

import com.obrario.edumanager.R;

public class SubConversationListActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subconvesation_list_layout);
	}
}
