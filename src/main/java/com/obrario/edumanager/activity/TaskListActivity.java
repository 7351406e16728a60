/*
 * Shows a paged list of homework tasks for the class id passed in the intent, fetched through
 * HttpService one date window at a time. Startup and pull-down both ask for page 1 of the seven
 * days ending today under request code 3000, and the answer replaces the list adapter. Pull-up
 * moves the shared variableDate back eight days and asks for the next page under code 3001, and
 * those rows are appended to the existing TaskListAdapter. httpClientSuccess tells the two cases
 * apart by the code it gets back as target, and a 301 or 302 flag sends the user back to login.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.adapter.TaskListAdapter;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TaskListActivity extends Activity implements PullToRefreshBase.OnRefreshListener2<ListView>, EncryptHttpUtils.EncryptHttpHandler, View.OnClickListener {
    private PullToRefreshListView listView;
    private EducationApplication myApplication;
    /**
     * End date of the last window requested. Startup and pull-down reset it to now, and each
     * pull-up replaces it with a date eight days earlier, so repeated pull-ups walk backward in
     * time.
     */
    private Date variableDate;
    private TextView titleTextView;
    private LinearLayout finishBtn;
    private ProgressBar loadPb;
    /**
     * Read from the "classid" intent extra in init and sent with every list request.
     */
    private String classId;
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_list_layout);
        init();
    }

    private void init() {
        classId = getIntent().getStringExtra("classid");
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);
        titleTextView.setText(R.string.title_task_list);
        myApplication = (EducationApplication) getApplication();
        listView = (PullToRefreshListView) findViewById(R.id.refresh_listView);
        // BOTH turns on the pull-down gesture (reload from today) and the pull-up gesture (load
        // older tasks), which reach the two OnRefreshListener2 callbacks.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        loadPb = (ProgressBar) findViewById(R.id.loadingPb);
        SimpleDateFormat   sf= new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        variableDate = currentDate;
        // If today is day 20 of a month, this window runs from day 13 to day 20.
        String endTime =  sf.format(currentDate);
        String startTime = null;
        try {
            startTime = getStatetime(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Code 3000 comes back as target in httpClientSuccess and picks the replace-the-list
        // branch. The spinner shown next is hidden by either the success or the error callback.
        HttpService.homeworkList(3000,this,1+"",startTime,endTime,classId,myApplication.getUserInfo());
        loadPb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        SimpleDateFormat   sf= new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        // Resetting variableDate here makes the next pull-up start again from today after a
        // reload.
        variableDate = currentDate;
        String endTime =  sf.format(currentDate);
        String startTime = null;
        try {
            startTime = getStatetime(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        HttpService.homeworkList(3000,this,1+"",startTime,endTime,classId,myApplication.getUserInfo());
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Page 1 is used when no adapter has been set yet, for example when a pull-up comes before
        // the first answer.
        int curPage = 1;
        ListView listView = refreshView.getRefreshableView();
        // Once an adapter is set, the refreshable ListView returns it wrapped in a
        // HeaderViewListAdapter, so the TaskListAdapter has to be unwrapped before its page can be
        // read.
        HeaderViewListAdapter headAdapter = (HeaderViewListAdapter) listView.getAdapter();
        if (headAdapter != null){
            TaskListAdapter adapter = (TaskListAdapter) headAdapter.getWrappedAdapter();
            curPage = adapter.getCurPage() + 1;
        }
        SimpleDateFormat   sf= new SimpleDateFormat("yyyy-MM-dd");
        // getNewDate also stores the earlier date in variableDate. Starting from day 20, the first
        // pull-up gives a window from day 5 to day 12, and the next ends on day 4, so windows sit
        // end to end without overlap.
        Date currentDate = getNewDate(variableDate);
        String endTime =  sf.format(currentDate);
        String startTime = null;
        try {
            startTime = getStatetime(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Code 3001 sends the answer to addMoreAdapter instead of replacing the list.
        HttpService.homeworkList(3001,this, curPage + "",startTime,endTime,classId,myApplication.getUserInfo());
    }

    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {

    }

    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        // Both the spinner and the refresh animation stop before parsing, so they end even when
        // the body is unusable.
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();
        JsonResult json = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
        if (json != null){
            if (!json.isSuccess()){
                if (json.getFlag().equals("301") || json.getFlag().equals("302")){  //登录冲突
                    initAlert();
                }else {
                    To.showShort(this, json.getMessage());
                }
            }else {
                // target is the Integer request code that was passed to HttpService.homeworkList.
                // Codes other than 3000 and 3001 are ignored.
                switch ((Integer) target){
                    case 3000:
                        Map map = (Map) json.getData();
                        if (map != null){
                            List list = (List) map.get("rows");
                            // A fresh adapter holds only the first page, which drops any pages
                            // appended before.
                            TaskListAdapter adapter = new TaskListAdapter(this,list);
                            listView.setAdapter(adapter);
                        }
                        break;
                    case 3001:
                        Map map2 = (Map) json.getData();
                        // Missing data reaches addData as null.
                        List list2 = map2 == null ? null : (List) map2.get("rows");
                        addMoreAdapter(list2);
                        break;
                }
            }
        }
    }
    /**
     * If no adapter has been set yet, the rows are dropped.
     */
    private void addMoreAdapter(List list){
        ListView realListview = listView.getRefreshableView();
        HeaderViewListAdapter headAdapter = (HeaderViewListAdapter) realListview.getAdapter();
        if (headAdapter != null){
            TaskListAdapter adapter = (TaskListAdapter) headAdapter.getWrappedAdapter();
            adapter.addData(list);
        }
    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();
        // Shows a short toast about the network failure.
        To.showShort(this, "网络不给力");
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {

    }
    /**
     * Calendar.add carries across month and year boundaries. For example, day 3 of a month gives
     * day 27 of a preceding 31-day month.
     */
    public String getStatetime(Date date) throws ParseException {
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");


        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, -7);
        return sdf.format(c.getTime());
    }
    /**
     * Steps back eight days, and the yyyy-MM-dd format-and-parse round trip cuts the time of day
     * to midnight. As a side effect the result is stored in variableDate.
     */
    private Date getNewDate(Date variableDate){
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        date.setTime(variableDate);
        // The lenient Calendar normalises negative days. Day 5 minus 8 becomes day 27 of a
        // preceding 30-day month.
        date.set(Calendar.DATE, date.get(Calendar.DATE)-8);
        Date endDate=null;
        try {
            endDate = dft.parse( dft.format(  date.getTime() ) );
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.variableDate = endDate;

        return endDate;
    }
    /**
     * The dialog can't be cancelled, so the only way out is OK. OK opens LoginActivity and then
     * calls ActivityCollector.finishAll().
     */
    private void initAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.fragmentStyle);
        dialog.setTitle("提示");
        dialog.setMessage("该账号在其他手机登录，请重新登录或修改密码");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(TaskListActivity.this,LoginActivity.class);
                startActivity(intent);
                ActivityCollector.finishAll();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only finishBtn is registered with this listener, and it closes the screen.
        switch (v.getId()){
            case R.id.finishBtn:
                finish();
                break;
            default:

                break;
        }
    }
}
