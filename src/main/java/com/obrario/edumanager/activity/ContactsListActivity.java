/*
 * Shows a class's contacts as teacher and student sections, loading from a local cache first and
 * from the server afterwards, and searches stored contacts by keyword. At start, init shows the
 * cached JSON if there is any and schedules a server request two seconds later through the
 * backTask handler; otherwise it requests at once and shows a progress bar. Server replies reach
 * httpClientSuccess, which rebuilds the adapter, caches the sections and passes the raw lists to
 * an AsyncTask whose doInBackground rewrites the per-person rows. A search reads those rows,
 * rebuilds sections in doInBackground and posts UPDATE_UI so that backTask updates the adapter.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.adapter.MyPinnedAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.widget.CircularImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ContactsListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,EncryptHttpUtils.EncryptHttpHandler,ImageUtils.ImageLoadHandler<CircularImage>,AsyncTask.AsyncTaskHandler,PullToRefreshBase.OnRefreshListener2<ListView>{

    /**
     * These codes serve either as AsyncTask targets (REQUEST_INSERT, REQUEST_SELECT) or as Handler
     * message what values (REQUEST_MSG, UPDATE_UI); doInBackground and backTask each switch on
     * them.
     */
    private static final int REQUEST_INSERT = 2000;
    private static final int REQUEST_MSG = 2001; // ui线程延迟处理任务；
    private static final int UPDATE_UI = 2002;
    private static final int REQUEST_SELECT = 2002;
    private PullToRefreshListView listView;
    private DataDao dataDao;
    /**
     * Sections built by the last keyword search; doInBackground writes it and backTask reads it on
     * UPDATE_UI.
     */
    private List searchResult;
    /**
     * Adapter over a list of section maps, each holding a 'name' header and a 'content' list of
     * contact maps; it is replaced on each server load that returns data.
     */
    private MyPinnedAdapter pinnedAdapter;
    private LinearLayout finishBtn;
    private EducationApplication application;
    private UserInfo userInfo;
    private ProgressBar loadPb;
    /**
     * Class whose contacts are shown, taken from the 'classId' intent extra and passed to every
     * server request and cache call in this activity.
     */
    private String classId;
    private EditText keywordsText;//搜索框
    private TextView searchTextBtn;//搜索键
    private TextView titleTextView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list_layout);
        init();
    }


    private void init() {
        application = (EducationApplication) getApplication();
        userInfo = application.getUserInfo();
        dataDao = DataDao.getInstance();
        classId = getIntent().getStringExtra("classId");
        listView = (PullToRefreshListView) findViewById(R.id.pinned_listView);
        // Only pull-down is enabled, so refreshes come through onPullDownToRefresh.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(this);
        loadPb = (ProgressBar) findViewById(R.id.loadingPb);
        finishBtn = (LinearLayout)findViewById(R.id.finishBtn);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        searchTextBtn = (TextView) findViewById(R.id.search_text);
        keywordsText = (EditText) findViewById(R.id.to_search_contacts);
        searchTextBtn.setOnClickListener(this);
        titleTextView.setText("联系人");
        // Section JSON that httpClientSuccess stored for this user and class; a blank value means
        // nothing has been cached yet.
        String contacts = dataDao.findContacts(this,userInfo.getUserid(),classId);
        if (StringUtils.isNotBlank(contacts)) {
            // The cache holds the same section structure the adapter expects, so it can be shown
            // without waiting for the network.
            List contactList  = JsonUtils.jsonToObject(contacts, ArrayList.class);
            pinnedAdapter = new MyPinnedAdapter(contactList, ContactsListActivity.this);
            listView.setAdapter(pinnedAdapter);
            // Refreshes from the server two seconds after the cache is shown; backTask handles
            // REQUEST_MSG by making the same contactList call.
            backTask.sendEmptyMessageDelayed(REQUEST_MSG, 2000);
        } else {
            // Request code 3100 is the target that httpClientSuccess switches on to parse the
            // contact response.
            HttpService.contactList(3100,ContactsListActivity.this,"1", userInfo,classId);
            loadPb.setVisibility(View.VISIBLE);
        }
        finishBtn.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
                finish();
                break;
            case R.id.change_role:
                HttpService.contactList(3100,ContactsListActivity.this,"1", userInfo,classId);
                loadPb.setVisibility(View.VISIBLE);
                break;
            case R.id.search_text:
                String keywords = keywordsText.getText().toString();
                if (StringUtils.isNotBlank(keywords)) {
                    // Searches the per-person rows written by the REQUEST_INSERT branch of
                    // doInBackground; type '0' is students and '1' is teachers.
                    List<Map>  studentRows = dataDao.findContactsList(this, application.getUserInfo().getUserid(), "0", classId, keywords);
                    List<Map>  teacherRows = dataDao.findContactsList(this, application.getUserInfo().getUserid(), "1", classId, keywords);
                    // The matched rows still hold JSON strings; the REQUEST_SELECT branch of
                    // doInBackground decodes them into sections.
                    AsyncTask asyncTask =  new AsyncTask(REQUEST_SELECT,this);
                    asyncTask.run(studentRows, teacherRows);
                } else {
                    // 关键字为空时重新加载全部联系人
                    HttpService.contactList(3100,ContactsListActivity.this,"1", userInfo,classId);
                    loadPb.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Map itemMap = (Map) parent.getAdapter().getItem(position);
        // A null item is ignored, so no detail screen opens for it.
        if (itemMap != null) {
            // ContactDetail receives the contact's userid and usertype as string extras.
            Intent intent = new Intent(ContactsListActivity.this,ContactDetail.class);
            String userId = (String) itemMap.get("userid");
            String userType = (String) itemMap.get("usertype");
            intent.putExtra("userid",userId);
            intent.putExtra("usertype",userType);
            startActivity(intent);
        }
    }


    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    @Override
    public <T> void httpClientDecryptError(T target,
                                           HttpUtils.HttpClientResult decryptResult) {
        // Decryption failures are reported the same way as network errors: a toast, the spinner
        // hidden and the refresh ended.
        httpClientError(target, decryptResult);
    }

    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        // The spinner and the pull-to-refresh state are cleared before parsing, so they stop even
        // when the server reports a failure.
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();
        JsonResult jsonResult = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
        if (jsonResult != null) {
            // A failure reported by the server shows its message and leaves the current list as it
            // is.
            if (!jsonResult.isSuccess()) {
                To.showShort(this, jsonResult.getMessage());
            } else {
                switch ((Integer) target) {
                    case 3100:
                        // The data is a map that must hold both a 'teachers' list and a 'students'
                        // list.
                        Map results = (Map) jsonResult.getData();
                        if (results != null) {
                            List<Map> totalList = new ArrayList<Map>();
                            List teacherList = (List) results.get("teachers");
                            // An empty group gets no section. For example, 2 teachers and 0
                            // students give one section named 老师 with 2 entries.
                            if (!teacherList.isEmpty()){
                                Map teacherMap = new HashMap();
                                teacherMap.put("content",teacherList);
                                teacherMap.put("name","老师");
                                totalList.add(teacherMap);
                            }
                            List studentList = (List) results.get("students");
                            if (!studentList.isEmpty()){
                                Map studentMap = new HashMap();
                                studentMap.put("content", studentList);
                                studentMap.put("name","学生");
                                totalList.add(studentMap);
                            }
                            // Teachers come before students here, while the search path in
                            // doInBackground puts students first.
                            pinnedAdapter = new MyPinnedAdapter(totalList, ContactsListActivity.this);
                            // Only a non-empty result is cached, so an empty response does not
                            // overwrite an earlier cache on this path.
                            if (!totalList.isEmpty() && null != application.getUserInfo()){
                                String userId = application.getUserInfo().getUserid();
                                // init reads this section JSON back on the next launch; the raw
                                // lists go to the AsyncTask, which writes the per-person rows used
                                // by search.
                                dataDao.insertContacts(this,userId,classId,JsonUtils.toJson(totalList));
                                AsyncTask asyncTask =  new AsyncTask(REQUEST_INSERT,this);
                                asyncTask.run(studentList, teacherList);
                            }
                            listView.setAdapter(pinnedAdapter);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult exeptionResult) {
        To.showShort(this,"网络异常");
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long countLength,
                                               long loadLength) {

    }

    @Override
    public void imageLoaded(CircularImage target, Bitmap bitmap) {
        target.setImageBitmap(bitmap);
    }

    @Override
    public void imageLoadError(CircularImage target) {
        target.setImageResource(R.drawable.icon_img_loading_small);
    }

    @Override
    public Object doInBackground(Object target, AsyncTask asyncTask,
                                 Object[] array) {
        // target is the request code given to the AsyncTask constructor, and array holds the
        // arguments passed to run, in order: students, then teachers.
        switch ((Integer) target) {
            case REQUEST_INSERT:
                List students = (List) array[0];
                List teachers = (List) array[1];
                dataDao.deleteContactsList(this,application.getUserInfo().getUserid(),classId);//增加通讯录之前把之前的数据清空
                for (int i =0; i<students.size();i++) {
                    Map student = (Map) students.get(i);
                    // Stores each contact's username together with its full JSON; '0' marks
                    // students and '1' teachers, the same codes onClick searches with.
                    dataDao.insertContactsList(this,userInfo.getUserid(),"0",classId,(String) student.get("username"), JsonUtils.toJson(student));
                }
                for (int j =0; j<teachers.size();j++) {
                    Map teacher = (Map) teachers.get(j);
                    dataDao.insertContactsList(this,userInfo.getUserid(),"1",classId,(String) teacher.get("username"),  JsonUtils.toJson(teacher));
                }
                return true;
            case REQUEST_SELECT:
                List<Map> studentRows = (List<Map>) array[0];
                List<Map> teacherRows = (List<Map>) array[1];
                List  studentList =  new ArrayList();
                List  teacherList =  new ArrayList();
                for (Map tempMap : studentRows) {
                    // Each row's 'content' column holds the JSON written under REQUEST_INSERT and
                    // is decoded back into a map.
                    studentList.add(JsonUtils.jsonToObject( (String) tempMap.get("content"), HashMap.class));
                }
                for (Map tempMap : teacherRows) {
                    teacherList.add(JsonUtils.jsonToObject( (String) tempMap.get("content"), HashMap.class));
                }
                students =   JsonUtils.jsonToObject(JsonUtils.toJson(studentList), ArrayList.class);
                teachers =   JsonUtils.jsonToObject(JsonUtils.toJson(teacherList), ArrayList.class);
                List<Map> totalList = new ArrayList<Map>();
                // As in httpClientSuccess, an empty group adds no section; with no matches at all,
                // the adapter receives an empty list.
                if (students != null && !students.isEmpty()) {
                    Map map = new HashMap();
                    map.put("content", students);
                    map.put("name", "学生");
                    totalList.add(map);
                }
                if (teachers != null && !teachers.isEmpty()) {
                    Map teacherMaps = new HashMap();
                    teacherMaps.put("content", teachers);
                    teacherMaps.put("name", "老师");
                    totalList.add(teacherMaps);
                }
                // The result is handed over through a field and a Handler message, so the adapter
                // update runs in backTask and not in this callback.
                searchResult = totalList;
                backTask.sendEmptyMessage(UPDATE_UI);
                break;
        }
        return null;
    }

    @Override
    public void onPostExecute(Object target, Object result) {

    }

    @Override
    public void onProgressUpdate(Object target, Object[] values) {

    }


    /**
     * Handler bound to the looper of the thread that constructs this activity; it serves both the
     * delayed refresh and the search result update.
     */
    private Handler backTask = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case REQUEST_MSG:
                    HttpService.contactList(3100,ContactsListActivity.this,"1", userInfo,classId);
                    break;
                case UPDATE_UI:
                    // Replaces the adapter's data with the sections built by the REQUEST_SELECT
                    // branch.
                    pinnedAdapter.updateData(searchResult);
                    break;
            }
        }
    };


    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> arg0) {
        // Makes the same request as the first load; httpClientSuccess and httpClientError both end
        // the refresh animation with onRefreshComplete.
        HttpService.contactList(3100,ContactsListActivity.this,"1", userInfo,classId);
    }


    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> arg0) {
    }
}
