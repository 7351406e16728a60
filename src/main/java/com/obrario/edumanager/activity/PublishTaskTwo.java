/*
 * Second step of publishing homework: the user picks one subject and one or more classes, then
 * uploads the image, audio and video paths passed in the starting Intent before the homework
 * request is sent. With nothing to upload, the request is sent straight away. Otherwise
 * MediaUpload reports each finished file to uploadItemComplete, which files the returned records
 * into three lists by description, and uploadComplete joins their file ids and sends the request.
 * The reply comes back to httpClientSuccess under request code 4200; on success it clears the
 * shared photo lists and closes every activity registered with TaskActivityCollector.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.adapter.ClassListAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.TaskActivityCollector;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.fragment.TaskPhotoFragment;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.MediaUpload;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.MyProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PublishTaskTwo extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,MediaUpload.Listener,EncryptHttpUtils.EncryptHttpHandler {
    private LinearLayout finishBtn;
    private TextView publishBtn;
    private GridView classGrid,subjectGrid;
    /**
     * Classes toggled on in classGrid, in tap order; their classid values are joined into the
     * comma list sent with the homework.
     */
    private List<Map> selectedClas  = new ArrayList<>();
    /**
     * Subject row chosen in subjectGrid, or null when none is selected; supplies subjectid and
     * subjectname at submit time.
     */
    private Map selectedSubjects;
    /**
     * File records returned by the upload, split by media description; cleared before each upload
     * and read in uploadComplete.
     */
    private List<Map> returnImgList = new ArrayList<>();
    private List<Map> returnRadioList = new ArrayList<>();
    private List<Map> returnMovieList = new ArrayList<>();
    private Intent intent;
    private UserInfo userInfo;
    /**
     * Paths and text come from the starting Intent; videoId and audioId stay null unless
     * uploadComplete found an uploaded audio or video record.
     */
    private String radioPath,moviePath,content,videoId,audioId,title;
    int audioDid,videDid;
    private List<String> imagePathList;
    private EducationApplication application;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_task_two);
        TaskActivityCollector.addActivity(this);
        init();
    }

    /**
     * Reads the attachments and text passed by the previous step, then fills both grids from the
     * logged-in user's info.
     */
    private void init(){
        intent = getIntent();
        application = (EducationApplication) getApplication();
        userInfo = application.getUserInfo();
        imagePathList = intent.getStringArrayListExtra("list");
        radioPath = intent.getStringExtra("radioPath");
        moviePath = intent.getStringExtra("moviePath");
        content = intent.getStringExtra("content");
        //view
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        publishBtn = (TextView) findViewById(R.id.publish_btn);
        classGrid = (GridView) findViewById(R.id.class_grid);
        subjectGrid = (GridView) findViewById(R.id.subject_grid);
        //数据
        List<Map> classList = userInfo.getClasses();
        final List<Map> realList = new ArrayList<Map>();
        for (Map map : classList){
            if (((String) map.get("usertype")).equals("3")){
                realList.add(map);
            }
        }

        List<Map> subjectList = userInfo.getSubjects();
        // Subjects use ClassListAdapter, which tracks one selected position; classes use a plain
        // CommonAdapter and keep their selection in selectedClas instead.
        final ClassListAdapter adapter = new ClassListAdapter(subjectList, this);
        subjectGrid.setAdapter(adapter);
        classGrid.setAdapter(new CommonAdapter<Map>(realList, this, R.layout.filter_data_item) {
            @Override
            public void convert(Wrapper holder, Map object, int position, int selectpo) {
                // Label is grade and class name separated by a space, e.g. gradename "G1" and
                // classname "C2" give "G1 C2".
                holder.setText(R.id.title, object.get("gradename")+" "+object.get("classname"));
            }
        });

        classGrid.setOnItemClickListener(this);
        subjectGrid.setOnItemClickListener(this);
        finishBtn.setOnClickListener(this);
        publishBtn.setOnClickListener(this);

    }
    @Override
    public void onClick(View view) {
    switch (view.getId()){
        case R.id.finishBtn:
            finish();
            break;
        case R.id.publish_btn:
            // Publishing needs at least one class and a subject; otherwise a prompt is shown and
            // nothing is sent.
            if (selectedClas== null || selectedClas.size() ==0 || selectedSubjects ==null){
                To.showShort(this,"请选择班级和科目再发布");
                return;
            }
            List<MediaUpload.Media> list = new ArrayList<>();
            // Direct-submit branch, taken when the image list is null, or when it is empty and
            // both the audio and video paths are blank.
            if (imagePathList == null || (imagePathList.size() == 0 && StringUtils.isBlank(radioPath) && StringUtils.isBlank(moviePath) )){
             //没有附件，直接提交数据
                String subjectId = (String) selectedSubjects.get("subjectid");
                title = (String) selectedSubjects.get("subjectname");
                // Joins class ids with commas and then drops the last comma, e.g. ids 12 and 15
                // give "12,15"; selectedClas is non-empty here, so the builder is never empty.
                StringBuilder classBd = new StringBuilder();
                for (int i = 0; i < selectedClas.size(); i++) {
                    classBd.append(selectedClas.get(i).get("classid"));
                    classBd.append(",");
                }
                String classs = classBd.substring(0, classBd.length() - 1);

                // On this path image, video and audio ids are sent as empty strings; 4200 comes
                // back as the target in the HTTP callbacks.
                HttpService.publish_homework(4200, this, "发布"+title+"作业",
                        content, "", subjectId, classs, "", "",userInfo);
                MyProgressDialog.startDialog(this,"正在提交数据...");
                break;
            }
            // Each image's zero-based index becomes its upload id and is part of its description.
            if (imagePathList != null && imagePathList.size() != 0) {
                for (int i = 0; i < imagePathList.size(); i++) {
                    File file = new File(imagePathList.get(i));
                    MediaUpload.Media media = new MediaUpload.Media();
                    media.setFile(file);
                    media.setId(i + "");
                    media.setDesc("第" + i + "张图片");
                    list.add(media);
                }
            }

            if (StringUtils.isNotBlank(radioPath)) {
                File file = new File(radioPath);
                // Audio and video are skipped without a message if their file no longer exists.
                if (file.exists()) {
                    MediaUpload.Media media = new MediaUpload.Media();
                    media.setFile(file);
                    // Audio id is the image count + 1 and video id the image count + 2, so with 3
                    // images the ids are 0, 1, 2, then 4 for audio and 5 for video; 3 is never
                    // used.
                    media.setId((imagePathList.size() + 1) + "");
                    // uploadProgress and uploadItemComplete compare against this exact description
                    // text to route results, so it must match in all three places.
                    media.setDesc("音频");
                    list.add(media);
                }
            }
            if (StringUtils.isNotBlank(moviePath)) {
                File file = new File(moviePath);
                if (file.exists()) {
                    MediaUpload.Media media = new MediaUpload.Media();
                    media.setFile(file);
                    media.setId((imagePathList.size() + 2) + "");
                    media.setDesc("视频");
                    list.add(media);
                }
            }
            //上传文件
            returnImgList.clear();
            returnRadioList.clear();
            returnMovieList.clear();
            MediaUpload uploadTask = new MediaUpload(this, this,list,
                    "http://files.example/upload/ClientFile/UpFile");
            // Extra arguments are key/value pairs carrying the logged-in user's userid and token.
            uploadTask.execute("userid", userInfo.getUserid(), "token", userInfo.getToken());

            MyProgressDialog.startDialog(this,"开始上传文件...");
            MyProgressDialog.setPCancelable(true);
       break;
        default:break;
    }
    }

    /**
     * Subject grid is single choice: tapping the selected row deselects it, and tapping another
     * row moves the selection. The class grid is multi-choice: it toggles the map in selectedClas
     * and restyles only the tapped row's title.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map map = (Map) parent.getAdapter().getItem(position);
        if (parent==subjectGrid){
            ClassListAdapter adapter = (ClassListAdapter) parent.getAdapter();
            int pos = adapter.getPosition();
            if (pos == position){
                //已选中
                adapter.setPosition(-1);
                selectedSubjects =  null;
            }else {
                adapter.setPosition(position);
                selectedSubjects = (Map) parent.getAdapter().getItem(position);
            }
            // Redraws so the adapter can show the new selected position.
            adapter.notifyDataSetChanged();
        }else{
            TextView title = (TextView) view.findViewById(R.id.title);
            // contains and remove compare maps with equals, so two class entries with identical
            // contents count as one.
            if (selectedClas.contains(map)){
                //去除背景颜色
                title.setBackgroundResource(R.drawable.button_normal);
                title.setTextColor(getResources().getColor(R.color.black));
                selectedClas.remove(map);
            }else{
               //增加背景颜色
                title.setBackgroundResource(R.drawable.button_click);
                title.setTextColor(getResources().getColor(R.color.white));
                selectedClas.add(map);
            }
        }

    }

    /**
     * Runs after the upload task finishes. It turns the collected file records into the comma
     * lists and single ids the homework request needs, sends the request with code 4200, and keeps
     * the dialog open with a new message.
     */
    @Override
    public void uploadComplete() {
        To.showShort(this,"上传完成");
        Log.e("TAG","所有文件上传完成");

        StringBuilder sb = new StringBuilder();
        for (Map map : returnImgList){
            // fileid must be an Integer in the returned data, or the cast throws; e.g. image ids
            // 31 and 32 become "31,32".
            int fileId = (int) map.get("fileid");
            sb.append(fileId);
            sb.append(",");
        }

        StringBuilder classBd = new StringBuilder();
        for (int i = 0; i < selectedClas.size(); i++) {
            classBd.append(selectedClas.get(i).get("classid"));
            classBd.append(",");
        }

        // image and classs stay null, not empty strings, when their builders are empty.
        String image = null;
        if(StringUtils.isNotBlank(sb.toString())){
            image = sb.substring(0, sb.length() - 1);
        }
        String classs = null;
        if(StringUtils.isNotBlank(classBd.toString())){
            classs = classBd.substring(0, classBd.length() - 1);
        }

        // Only the first audio and the first video record are read; onClick queues at most one of
        // each.
        if (returnRadioList!=null && returnRadioList.size()!=0){
            audioDid =(int) returnRadioList.get(0).get("fileid");
            audioId = audioDid+"";
        }
        if (returnMovieList!=null && returnMovieList.size()!=0){
            videDid = (int) returnMovieList.get(0).get("fileid");
            videoId = videDid+"";
        }
        // Subject is checked again because selectedSubjects may have been cleared between starting
        // the upload and its completion; the dialog is closed before returning.
        if (selectedSubjects == null) {
            MyProgressDialog.stopProgressDialog();
            To.showShort(this,"请选择班级和科目再发布");
            return;
        }
        String subjectId = (String) selectedSubjects.get("subjectid");
        title = (String) selectedSubjects.get("subjectname");
        HttpService.publish_homework(4200, this, "发布"+title+"作业",
                content, image, subjectId, classs, videoId, audioId,userInfo);

        MyProgressDialog.setMessage("正在提交数据...");
    }

    /**
     * i is the zero-based media index, shown as i+1; because images are queued first, i+1 equals
     * the image number. Audio and video get their own messages, chosen by description.
     */
    @Override
    public void uploadProgress(MediaUpload.Media media, int i) {
        Log.e("TAG","正在上传第"+(i+1)+"个文件");
        if (media.getDesc().equals("音频")){
            MyProgressDialog.setMessage("正在上传音频");
        }else if (media.getDesc().equals("视频")){
            MyProgressDialog.setMessage("正在上传视频");
        }else{
            MyProgressDialog.setMessage("正在上传第"+(i+1)+"张图片");}
        MyProgressDialog.setPCancelable(true);
    }

    /**
     * The "data" entry of each server reply goes into the audio, video or image list according to
     * the description set in onClick.
     */
    @Override
    public void uploadItemComplete(MediaUpload.Media media, int i, Map map) {
        Log.e("TAG","上传"+(i+1)+"个文件成功");
        Log.e("TAG",map.toString());

        Map map1 = (Map) map.get("data");
        if (media.getDesc().equals("音频")){
            returnRadioList.add(map1);
        }else if (media.getDesc().equals("视频")){
            returnMovieList.add(map1);
        }else{
            returnImgList.add(map1);
            
        }
    }

    /**
     * Only logs and closes the dialog; no request is sent, and the partial result lists remain
     * until the next publish attempt clears them.
     */
    @Override
    public void uploadItemError(MediaUpload.Media media, int i, String s) {
        Log.e("TAG","上传错误");
        MyProgressDialog.stopProgressDialog();
    }

    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {
    }

    /**
     * Parses the body into JsonResult; a null parse or a failure flag shows a message, and only
     * code 4200 leads to the success path.
     */
    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        MyProgressDialog.stopProgressDialog();
        JsonResult jsonResult = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
        if (jsonResult == null) {
            To.showShort(this, "服务器处理异常");
        } else if (jsonResult.isSuccess() == false) {
            To.showShort(this, jsonResult.getMessage());
        } else {
            switch ((int) target) {
                case 4200:
                    To.showShort(this,"作业发布成功");
                    // Shared state is reset and PersonActivity started before finishAll closes
                    // every registered activity.
                    clearData();
                    Intent intent = new Intent(this, PersonActivity.class);
                    startActivity(intent);
                    TaskActivityCollector.finishAll();
                    break;
            }
        }
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {

    }

    /**
     * Empties the attachment paths, both selections and the static path and image lists held by
     * TaskPhotoFragment.
     */
    private void clearData() {
        if (imagePathList != null) {
            imagePathList.clear();
        }
        radioPath = null;
        moviePath = null;
        selectedClas.clear();
        selectedSubjects.clear();
        TaskPhotoFragment.pathList.clear();
        TaskPhotoFragment.imgList.clear();
    }

    /**
     * A network failure closes the dialog and shows a message; nothing is retried.
     */
    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
        MyProgressDialog.stopProgressDialog();
        To.showShort(this,"网络不给力");
    }
}
