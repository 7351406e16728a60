/*
 * Shows in a WebView the URL passed as the "fileshow" extra, with JavaScript on and the WebView
 * cache cleared before loading. A progress bar follows the page load and hides at 100 percent, and
 * followed links open inside the same WebView.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;

import org.apache.commons.lang.StringUtils;

public class PreviewActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    private String previewUrl;
    private TextView titleText;
    private LinearLayout finishBtn;
    private ProgressBar loadPb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_layout);
        init();

    }

    private void init() {
        webView = (WebView) findViewById(R.id.webView);
        titleText = (TextView) findViewById(R.id.titleTextView);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);
        titleText.setText(R.string.title_file_show);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        loadPb = (ProgressBar)findViewById(R.id.progressbar);
        webView.clearCache(true);
        previewUrl = getIntent().getStringExtra("fileshow");
        // With a blank or missing extra, nothing is loaded and the view stays empty.
        if (StringUtils.isNotBlank(previewUrl)){
            webView.loadUrl(previewUrl);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                loadPb.setProgress(newProgress);
                // The bar is hidden only at exactly 100; it stays visible for any partial load.
                if (newProgress == 100) {
                    loadPb.setVisibility(View.INVISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps navigation inside this WebView
                // rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // finishBtn is the only view given this listener, so any click closes the screen.
        finish();
    }
}
