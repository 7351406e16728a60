/*
 * Collects a notice draft before a class is chosen. The user types a title and text and adds
 * photos one at a time through the system picker. Each picked photo's path goes into pathList and
 * its thumbnail into imgList, which backs the grid adapter. Publish requires text or at least one
 * photo, then passes title, text and paths to SelectClassActivity.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.TaskActivityCollector;
import com.obrario.edumanager.fragment.TaskPhotoFragment;
import com.obrario.edumanager.utils.To;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * First step of publishing a notice: title, text and photos. The class is picked in
 * SelectClassActivity.
 */
public class PublishNoticeActivity extends Activity implements View.OnClickListener {

    /**
     * Request code for the photo picker, matched again in onActivityResult.
     */
    private static final int PICK_PHOTO = 1;

    private LinearLayout finishBtn;
    private TextView publishBtn;
    private EditText titleEdit;
    private EditText contentEdit;
    private Button addBtn;
    private GridView photoGrid;
    private TaskPhotoFragment.PhotoAdapter adapter;
    /**
     * Paths handed to the next screen. They share indices with the thumbnails in imgList.
     */
    private ArrayList<String> pathList = new ArrayList<String>();
    /**
     * Shared with the grid adapter, so adding a bitmap here and calling notifyDataSetChanged shows
     * the new thumbnail.
     */
    private List<Bitmap> imgList = new ArrayList<Bitmap>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_notice_layout);
        TaskActivityCollector.addActivity(this);
        init();
    }

    private void init() {
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        publishBtn = (TextView) findViewById(R.id.publish_btn);
        titleEdit = (EditText) findViewById(R.id.title_edit);
        contentEdit = (EditText) findViewById(R.id.content_edit);
        addBtn = (Button) findViewById(R.id.add_photo_btn);
        photoGrid = (GridView) findViewById(R.id.photo_grid);
        adapter = new TaskPhotoFragment.PhotoAdapter(this, imgList);
        photoGrid.setAdapter(adapter);
        finishBtn.setOnClickListener(this);
        publishBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
                finish();
                break;
            case R.id.add_photo_btn:
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_PHOTO);
                break;
            case R.id.publish_btn:
                String content = contentEdit.getText().toString();
                // A title alone is not enough. Blank text with no photos is rejected, while
                // whitespace-only text with one photo passes.
                if (StringUtils.isBlank(content) && pathList.size() == 0) {
                    To.showShort(this, "请输入通知内容或选择图片");
                    return;
                }
                Intent intent = new Intent(this, SelectClassActivity.class);
                // The title may be empty. Only the text or photos are checked above.
                intent.putExtra("title", titleEdit.getText().toString());
                intent.putExtra("des", content);
                intent.putStringArrayListExtra("list", pathList);
                // This screen does not finish here, so backing out of class selection returns to
                // the draft unchanged.
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_PHOTO:
                // A cancelled pick or an empty result leaves the lists untouched.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    String path = TaskPhotoFragment.getPath(this, data.getData());
                    // A URI that getPath cannot turn into a path is dropped without a message,
                    // which keeps pathList and imgList in step.
                    if (path != null) {
                        pathList.add(path);
                        imgList.add(TaskPhotoFragment.getThumbnail(path));
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }
}
