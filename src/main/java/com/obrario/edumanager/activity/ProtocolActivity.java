/*
 * Shows the static protocol layout, and closes the screen when its back button is tapped.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obrario.edumanager.R;

public class ProtocolActivity extends Activity implements View.OnClickListener {

    private LinearLayout finishBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protocol_layout);
        init();
    }

    private void init() {
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
                finish();
                break;
        }
    }
}
