/*
 * Shows a fixed remote page inside a WebView under a titled header, with a back control that
 * closes the screen. init runs after setContentView so that its view lookups find the inflated
 * layout, and onClick reacts only to the finish control.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;

public class AboutUsActivity extends Activity implements View.OnClickListener {
    private LinearLayout finishBtn;
    private TextView titleText;
    private WebView webView;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_layout);
        init();
    }

    private void init() {
        titleText = (TextView) findViewById(R.id.titleTextView);
        titleText.setText(R.string.title_about_us);
        webView = (WebView) findViewById(R.id.webView);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);
        // The page is requested again each time the screen is created, since the activity keeps no
        // copy of it.
        webView.loadUrl("http://www.company.example/HYMIS/ClientCompany/CompanyInfo");
    }

    @Override
    public void onClick(final View view) {
        // Only the finish control is registered, so any other id falls through with no effect.
        switch (view.getId()) {
            case R.id.finishBtn:
                finish();
                break;
        }
    }
}
