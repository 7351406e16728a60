/*
 * Shows one news item or one activity in a WebView and lets the user toggle it as a favourite. For
 * type "activity", init renders an HTML page built from the passed map. Otherwise it loads a URL
 * taken from the "url" extra or from the map's "url" field. collectType and collectId, set once in
 * init, drive every favourite check, insert and delete in onClick, and a blank id hides the
 * favourite button. The progress bar tracks page loading and hides at 100.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 资讯/活动详情：资讯按 url 打开网页，活动按自身字段显示；可收藏（资讯 "0"/newsid，活动 "1"/activeid）
 */
public class NewsDetailActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    private ProgressBar loadPb;
    private LinearLayout finishBtn;
    private LinearLayout collectBtn;
    private ImageView collectImage;
    private DataDao dataDao;
    /**
     * The row passed as the "map" extra, which may be null. When null, no id or page content is
     * taken from it. It is also the payload stored as JSON with a favourite.
     */
    private Map map;
    /**
     * "1" for activities and "0" for news. It is the first argument to every DataDao favourite
     * call here.
     */
    private String collectType;
    /**
     * Stays null when no map was passed, which hides collectBtn, so onClick is never reached for
     * the favourite button in that case.
     */
    private String collectId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail_layout);
        init();
    }

    private void init() {
        dataDao = DataDao.getInstance();
        map = (Map) getIntent().getSerializableExtra("map");
        String type = getIntent().getStringExtra("type");
        String url = getIntent().getStringExtra("url");

        TextView titleText = (TextView) findViewById(R.id.titleTextView);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        collectBtn = (LinearLayout) findViewById(R.id.collect_layout);
        collectImage = (ImageView) findViewById(R.id.collect_image);
        loadPb = (ProgressBar) findViewById(R.id.progressbar);
        webView = (WebView) findViewById(R.id.webView);
        finishBtn.setOnClickListener(this);
        collectBtn.setOnClickListener(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                loadPb.setProgress(newProgress);
                // The bar is hidden once progress reaches 100. Nothing here makes it visible again
                // for later navigations in the same view.
                if (newProgress == 100) {
                    loadPb.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView instead of leaving the app. Returning true tells
                // the WebView the navigation has been handled.
                view.loadUrl(url);
                return true;
            }
        });

        if ("activity".equals(type)) {
            titleText.setText(R.string.title_activity_detail);
            collectType = "1";
            if (map != null) {
                collectId = Utils.getString(map.get("activeid"));
                // The generated HTML is rendered directly. Only the image and anything referenced
                // by the intro are fetched.
                webView.loadDataWithBaseURL(null, activityHtml(), "text/html", "utf-8", null);
            }
        } else {
            titleText.setText(R.string.title_news_detail);
            collectType = "0";
            if (map != null) {
                collectId = Utils.getString(map.get("newsid"));
                // The "url" extra takes precedence. The map's own "url" is used only when the
                // extra is blank.
                if (StringUtils.isBlank(url)) {
                    url = Utils.getString(map.get("url"));
                }
            }
            // If neither source gives a non-blank URL, the WebView stays empty.
            if (StringUtils.isNotBlank(url)) {
                webView.loadUrl(url);
            }
        }

        // 只有 url 时没有可收藏的 id
        if (StringUtils.isBlank(collectId)) {
            collectBtn.setVisibility(View.GONE);
        } else if (dataDao.ExistNewsOrActivity(this, collectType, collectId)) {
            collectImage.setImageResource(R.drawable.xml_navbar_fav_red);
        } else {
            collectImage.setImageResource(R.drawable.xml_navbar_fav);
        }
    }

    /**
     * Builds a small page from the activity map: the name as a heading, the start time in grey, an
     * optional image scaled to full width, then the intro. The name, time and image URL pass
     * through htmlEncode, so characters such as < or & show as text.
     */
    private String activityHtml() {
        String name = TextUtils.htmlEncode(Utils.getString(map.get("activename")));
        String time = TextUtils.htmlEncode(Utils.getString(map.get("activestarttime")));
        String image = Utils.getString(map.get("activeimage"));
        String intro = Utils.getString(map.get("activeintrol"));
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />");
        sb.append("<style>body{margin:0;padding:10px;font-size:16px;word-wrap:break-word;}img{width:100%;}</style>");
        sb.append("</head><body>");
        sb.append("<h3>").append(name).append("</h3>");
        sb.append("<p style=\"color:#888888;\">").append(time).append("</p>");
        // The img tag is left out entirely when the image field is blank.
        if (StringUtils.isNotBlank(image)) {
            sb.append("<img src=\"").append(TextUtils.htmlEncode(image)).append("\" />");
        }
        sb.append("<div>").append(intro).append("</div>");
        sb.append("</body></html>");
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
                // The caller receives RESULT_OK when the back button is used.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.collect_layout:
                // The favourite state is read from DataDao on each click, not from the icon, so
                // the toggle always follows what is stored.
                if (dataDao.ExistNewsOrActivity(this, collectType, collectId)) {
                    dataDao.deleteCollections(this, collectType, "0", collectId);
                    To.showShort(this, "取消收藏成功");
                    collectImage.setImageResource(R.drawable.xml_navbar_fav);
                } else {
                    // The whole map is stored as JSON with the favourite, keyed by collectType and
                    // collectId.
                    dataDao.insertColletions(this, collectType, "0", collectId, JsonUtils.toJson(map));
                    To.showShort(this, "添加收藏成功");
                    collectImage.setImageResource(R.drawable.xml_navbar_fav_red);
                }
                break;
        }
    }
}
