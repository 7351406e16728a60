/*
 * Shows one notice. The title, time and sender from the passed map appear at once. onCreate then
 * sends one NOTICE_DETAIL request with the notice id and the logged-in user, and httpClientSuccess
 * overwrites those fields with server data and fills an image grid. Tapping a thumbnail opens
 * GalleryActivity on the full list at that index. The favourite toggle reads and writes DataDao
 * with type "4" and the notice id. The activity is both the HTTP callback and the image-load
 * callback for its thumbnails.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.HttpTargets;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.NoScrollGridView;

import java.util.ArrayList;
import java.util.Map;

/**
 * One notice: the row passed in "map" (a JSON string) is shown at once, the detail request fills
 * in the text and images. The notice can be kept as a favourite (collection type "4").
 */
public class NoticeDetailActivity extends Activity implements EncryptHttpUtils.EncryptHttpHandler, ImageUtils.ImageLoadHandler<ImageView>, View.OnClickListener {

    /**
     * Kept so that the same Intent is handed back as the result on finish.
     */
    private Intent intent;
    private Map map;
    private String noticeId;
    private UserInfo userInfo;
    private DataDao dataDao;
    private LinearLayout finishBtn;
    private LinearLayout collectBtn;
    private ImageView collectImage;
    private ProgressBar loadPb;
    private TextView titleText, contentText, timeText, senderText;
    private NoScrollGridView imageGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail_layout);
        intent = getIntent();
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText("activity".equals(intent.getStringExtra("type")) ? "活动详情" : "通知详情");
        // A push row carries the id as "dataid", a stored favourite as "noticeid". The favourite
        // payload is this map, so "noticeid" is put into it.
        map = To.parseJSON2Map(intent.getStringExtra("map"));
        noticeId = map.get("noticeid") != null ? (String) map.get("noticeid") : (String) map.get("dataid");
        // If both keys are missing, noticeId is null and the map gets a null "noticeid".
        map.put("noticeid", noticeId);
        // The logged-in user from the application, sent along with the detail request.
        userInfo = ((EducationApplication) getApplication()).getUserInfo();
        dataDao = DataDao.getInstance();

        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        collectBtn = (LinearLayout) findViewById(R.id.collect_layout);
        collectImage = (ImageView) findViewById(R.id.collect_image);
        loadPb = (ProgressBar) findViewById(R.id.loadPb);
        titleText = (TextView) findViewById(R.id.notice_title);
        contentText = (TextView) findViewById(R.id.notice_content);
        timeText = (TextView) findViewById(R.id.notice_time);
        senderText = (TextView) findViewById(R.id.notice_sender);
        imageGrid = (NoScrollGridView) findViewById(R.id.image_grid);
        finishBtn.setOnClickListener(this);
        collectBtn.setOnClickListener(this);

        titleText.setText(Utils.getString(map.get("title")));
        timeText.setText("发布于：" + Utils.getString(map.get("time")));
        senderText.setText("发布人：" + Utils.getString(map.get("username")));

        // 根据是否已收藏显示收藏图标
        if (dataDao.ExistNewsOrActivity(this, "4", "" + noticeId)) {
            collectImage.setImageResource(R.drawable.xml_navbar_fav_red);
        } else {
            collectImage.setImageResource(R.drawable.xml_navbar_fav);
        }

        // The only request this screen makes. Its answer arrives in httpClientSuccess or
        // httpClientError, with NOTICE_DETAIL as the target.
        HttpService.noticeDetail(HttpTargets.NOTICE_DETAIL, this, noticeId, userInfo);
        loadPb.setVisibility(View.VISIBLE);
    }

    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {

    }

    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        // Hidden before any parsing, so the bar goes away even when the body cannot be parsed.
        loadPb.setVisibility(View.GONE);
        JsonResult json = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
        // With an unparseable body, nothing changes and the fields keep the values from the map.
        if (json == null) {
            return;
        }
        if (!json.isSuccess()) {
            // A server-side failure is shown as a toast with the server's message.
            To.showShort(this, json.getMessage());
            return;
        }
        // The target is the Integer passed to noticeDetail. Only NOTICE_DETAIL is handled.
        switch ((Integer) target) {
            case HttpTargets.NOTICE_DETAIL:
                Map data = (Map) json.getData();
                if (data == null) {
                    return;
                }
                titleText.setText(Utils.getString(data.get("noticetitle")));
                contentText.setText(Utils.getString(data.get("noticecontent")));
                timeText.setText("发布于：" + Utils.getString(data.get("noticetime")));
                senderText.setText("发布人：" + Utils.getString(data.get("username")));
                // Null when the response has no "noticeimage" field. The click handler below
                // checks for that.
                final ArrayList<String> images = (ArrayList<String>) data.get("noticeimage");
                // Each cell loads its URL at 80 by 80 through ImageUtils, which calls back
                // imageLoaded or imageLoadError on this activity.
                imageGrid.setAdapter(new CommonAdapter<String>(images, this, R.layout.grid_image_item, true) {
                    @Override
                    public void convert(Wrapper<String> wrapper, String item, int position, int selectPosition) {
                        ImageView icon = (ImageView) wrapper.getView(R.id.id_item_image);
                        ImageUtils.getInstance(NoticeDetailActivity.this).loadImg(icon, NoticeDetailActivity.this, item, 80, 80);
                    }
                });
                imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (images == null || images.size() == 0) {
                            return;
                        }
                        Intent gallery = new Intent(NoticeDetailActivity.this, GalleryActivity.class);
                        gallery.putStringArrayListExtra("images", images);
                        // The tapped cell's position becomes the gallery's starting page. For
                        // example, the third thumbnail opens at index 2.
                        gallery.putExtra("ID", position);
                        startActivity(gallery);
                    }
                });
                break;
        }
    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
        loadPb.setVisibility(View.GONE);
        // Any transport error gives a generic network-error toast. The fields keep the values from
        // the map.
        To.showShort(this, "网络异常");
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {

    }

    @Override
    public void imageLoaded(ImageView target, Bitmap bitmap) {
        target.setImageBitmap(bitmap);
    }

    @Override
    public void imageLoadError(ImageView target) {
        target.setImageResource(R.drawable.icon_img_loading_small);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
                // Returns the original intent with RESULT_OK.
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.collect_layout:
                // The stored state is read on each click, so the toggle follows DataDao rather
                // than the icon.
                if (dataDao.ExistNewsOrActivity(this, "4", "" + noticeId)) {
                    dataDao.deleteCollections(this, "4", "0", "" + noticeId);
                    To.showShort(this, "取消收藏成功");
                    collectImage.setImageResource(R.drawable.xml_navbar_fav);
                } else {
                    // The stored map already contains "noticeid" from onCreate, so a favourite
                    // opened here again finds its id under that key.
                    dataDao.insertColletions(this, "4", "0", "" + noticeId, JsonUtils.toJson(map));
                    To.showShort(this, "添加收藏成功");
                    collectImage.setImageResource(R.drawable.xml_navbar_fav_red);
                }
                break;
        }
    }
}
