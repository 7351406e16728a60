/*
 * Lets the user pick one class and publish a notice to it, using the title, description and image
 * paths passed in the launching intent. The grid lists only the user's classes whose usertype is
 * "3", and the tapped class is kept in selectMap, which the grid listener, onClick and
 * uploadComplete all share. With no image paths, the publish button sends publishNotice right away
 * with no images. Otherwise each path is uploaded through UploadTask, and each item's "data" map
 * is collected in returnList; when uploadComplete fires, their fileid values are joined and sent
 * with the notice. Both paths use request code 4100, and httpClientSuccess matches that code to
 * open PersonActivity and close every activity registered with TaskActivityCollector.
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
import com.obrario.edumanager.adapter.MyClassListAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.TaskActivityCollector;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.UploadTask;
import com.obrario.edumanager.widget.MyProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectClassActivity extends Activity  implements View.OnClickListener,UploadTask.Listener,EncryptHttpUtils.EncryptHttpHandler {
    private LinearLayout finishBtn;
    private GridView classGrid;
    private TextView publishBtn;
    private EducationApplication application;
    /**
     * Starts as an empty map, so the publish check rejects a tap before any class is chosen. After
     * a deselect it becomes null, which is why that check tests both null and size 0.
     */
    Map selectMap = new HashMap();
    private UserInfo userInfo;
    private String noticeTitle;
    private String noticeDesc;
    private List<String> pathList;
    /**
     * Holds one server "data" map per uploaded file, in callback order. It is cleared before each
     * upload batch, so file ids from an earlier attempt are not sent again.
     */
    private List<Map> returnList = new ArrayList<Map>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_class_layout);
        TaskActivityCollector.addActivity(this);
        init();
    }

    private void init(){
        // Reads the intent extras "list" (image file paths), "title" and "des". A missing "list"
        // extra leaves pathList null, which onClick treats the same as an empty list.
        pathList = getIntent().getStringArrayListExtra("list");
        noticeTitle = getIntent().getStringExtra("title");
        noticeDesc = getIntent().getStringExtra("des");
        application = (EducationApplication) getApplication();
        userInfo = application.getUserInfo();
        List list = userInfo.getClasses();
        List<Map> realList = new ArrayList<Map>();
        // Copies only the class maps whose usertype is "3" into the list the grid adapter shows.
        for (int i=0; i< list.size() ; i++){
            Map  map = (Map<String,String>)list.get(i);
            if (((String)map.get("usertype")).equals("3")){
                realList.add(map);
            }
        }

        publishBtn = (TextView) findViewById(R.id.publish_btn);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        classGrid = (GridView) findViewById(R.id.class_grid);
        finishBtn.setOnClickListener(this);
        publishBtn.setOnClickListener(this);
        MyClassListAdapter adapter = new MyClassListAdapter(realList,this);
        classGrid.setAdapter(adapter);
        classGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyClassListAdapter classListAdapter = (MyClassListAdapter)parent.getAdapter();
                // The adapter stores a single selected position, so at most one class is selected.
                // For example, tapping cell 2 sets position 2 and selects that class; tapping cell
                // 2 again resets the position to -1 and sets selectMap to null.
                int i = classListAdapter.getPosition();
                if (i == position){
                    classListAdapter.setPosition(-1);
                    selectMap = null;
                }else{
                    classListAdapter.setPosition(position);
                    selectMap = (Map) parent.getAdapter().getItem(position);
                }
                // Redraws the grid so the highlight follows the new position.
                classListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void uploadComplete() {
        To.showShort(this,"上传完成");
        Log.e("TAG", "所有文件上传完成");

        // An empty returnList means no upload item reported success, so the notice is not
        // published.
        if (returnList == null || returnList.size() == 0){
            To.showShort(SelectClassActivity.this,"服务器错误");
        }else{
            // Joins the file ids with commas and then cuts off the trailing comma. For example,
            // ids 12 and 15 give "12,15," and then "12,15". The else branch guarantees at least
            // one entry, so the substring end is never negative.
            StringBuilder sb = new StringBuilder();
            for (Map m : returnList){
                int dId = (Integer)m.get("fileid");
                sb.append(dId).append(",");
            }
            String image = sb.substring(0,sb.length() -1);
            String classs = (String)selectMap.get("classid");
            // Request code 4100 routes the reply to the 4100 case in httpClientSuccess.
            HttpService.publishNotice(4100,this,noticeTitle,noticeDesc,image,classs,userInfo);
            MyProgressDialog.startDialog(this,"正在提交数据...");
        }


    }

    @Override
    public void uploadProgress(UploadTask.Media media, int index) {
        Log.e("TAG", "正在上传第"+(index+1)+"个文件");
        MyProgressDialog.setMessage("正在上传第"+(index+1)+"个文件");
        // Makes the dialog cancelable while uploads are running.
        MyProgressDialog.setPCancelable(true);
    }

    @Override
    public void uploadItemComplete(UploadTask.Media media, int index, Map json) {
        Log.e("TAG","上传"+(index+1)+"个文件成功");
        Log.e("TAG",json.toString());
        // Stores the server's "data" map as it arrives; uploadComplete later reads its "fileid"
        // entry as an Integer.
        Map map = (Map)json.get("data");
        returnList.add(map);
    }

    @Override
    public void uploadItemError(UploadTask.Media media, int index, String message) {
        Log.e("TAG", "上传错误");
        // Only closes the dialog. Items that already succeeded stay in returnList.
        MyProgressDialog.stopProgressDialog();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.finishBtn:
                finish();
                break;
            case R.id.publish_btn:
                // Blocks publishing until a class is selected, whether selectMap is the initial
                // empty map or null after a deselect.
                if (selectMap == null || selectMap.size() == 0 ){
                    To.showShort(this,"请选择班级再发布");
                    return;
                }
                // With no image paths, the notice goes out directly, with null in place of the
                // image id string.
                if (pathList == null || pathList.size() == 0 ){
                    HttpService.publishNotice(4100,this,noticeTitle,noticeDesc,null,selectMap.get("classid"),userInfo);
                    MyProgressDialog.startDialog(this,"正在提交数据...");
                }else{
                    List<UploadTask.Media> imagelist = new ArrayList<UploadTask.Media>();
                    if (pathList != null && pathList.size() != 0){
                        for (int i=0; i<pathList.size() ; i++){
                            File file = new File(pathList.get(i));
                            UploadTask.Media m = new UploadTask.Media();
                            m.setFile(file);
                            // Each media item's id and description carry its index in pathList,
                            // starting at 0.
                            m.setId(""+i);
                            m.setDesc("第"+i+"张图片");
                            imagelist.add(m);
                        }
                    }
                    returnList.clear();
                    UploadTask uploadTask = new UploadTask(this,this,imagelist,"http://files.example/HYMIS/ClientFile/UpFile");
                    // The arguments are passed as key/value pairs: "userid" with the user's id,
                    // then "token" with the user's token.
                    uploadTask.execute("userid", ""+userInfo.getUserid(),"token",userInfo.getToken());
                    MyProgressDialog.startDialog(this,"开始上传文件...");
                    MyProgressDialog.setPCancelable(true);
                }



            break;
        }
    }


    @Override
    public <T> void httpClientEncryptError(T o) {

    }

    @Override
    public <T> void httpClientDecryptError(T o, HttpUtils.HttpClientResult httpClientResult) {

    }

    @Override
    public <T> void httpClientSuccess(T o, HttpUtils.HttpClientResult httpClientResult) {
        // The dialog is stopped before parsing, so it closes even when the body cannot be parsed.
        MyProgressDialog.stopProgressDialog();
        JsonResult jsonResult = JsonUtils.jsonToObject(httpClientResult.getBody(), JsonResult.class);
        if (jsonResult == null){
            To.showShort(this,"服务器处理异常");
            return;
        }

        if (jsonResult.isSuccess()){
            // Only request code 4100 has a success action. Any other code is accepted silently.
            switch ((Integer) o){
                case 4100:
                    To.showShort(this,"通知发布成功");
                    if (pathList != null){
                        // Empties the passed-in path list once the notice has been accepted.
                        pathList.clear();
                    }
                    Intent i = new Intent(SelectClassActivity.this,PersonActivity.class);
                    startActivity(i);
                    // PersonActivity is started first, then every activity registered with
                    // TaskActivityCollector is finished, this one included, because onCreate
                    // registered it.
                    TaskActivityCollector.finishAll();
                    break;
            }
        }else{
            To.showShort(this,jsonResult.getMessage());
        }
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T o, long l, long l2) {

    }

    @Override
    public <T> void httpClientError(T o, HttpUtils.HttpClientResult httpClientResult) {
        // A network failure on either publish path ends up here; the dialog is closed and
        // selectMap is kept, so publishing can be retried.
        To.showShort(this,"网络异常");
        MyProgressDialog.stopProgressDialog();
    }
}
