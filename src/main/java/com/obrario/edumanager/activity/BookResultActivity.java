/*
 * Lists book resources that match the filter ids from the launching intent (subject, stage, grade,
 * resource and teach type), with pull-down reload and pull-up paging. Page 1 is requested as 1200,
 * both on start and on pull-down. Its "playrows" and "rows" pass through AsyncTask with GET_INFO,
 * and onPostExecute resets the adapter with both lists. Pull-up asks the adapter for the next page
 * number and sends 1201, whose rows are appended. The resource-type list is read once from the
 * DataDao cache and handed to the adapter.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.adapter.BookListAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.BSUtils;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BookResultActivity extends Activity implements PullToRefreshBase.OnRefreshListener2, EncryptHttpUtils.EncryptHttpHandler, AsyncTask.AsyncTaskHandler, View.OnClickListener {
    private PullToRefreshListView listView;
    private BookListAdapter adapter;
    private Intent intent;
    private ProgressBar loadPb;
    private LinearLayout finishBtn;
    private List resourceType;
    private EducationApplication application;
    private UserInfo userInfo;
    private TextView titleTextView;
    String teachTypeId;
    String resourceId;
    String subjectId;
    String gradeId;
    String stageId;
    /**
     * Task indexes shared by doInBackground and onPostExecute; SAVE_INFO also stores the lists
     * through DataDao, while the reply handler starts the task with GET_INFO.
     */
    private static final int SAVE_INFO = 1000;
    private static final int GET_INFO = 1001;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_result_layout);
        init();
    }

    private void init() {
        intent = getIntent();
        application = (EducationApplication) getApplicationContext();
        userInfo = application.getUserInfo();
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);
        String json = DataDao.getInstance().findResourceType(this);
        // This can be null when nothing is cached; it is passed to the adapter as it is.
        resourceType = JsonUtils.jsonToObject(json, ArrayList.class);
        listView = (PullToRefreshListView) findViewById(R.id.refresh_listView);
        // BOTH turns on pull-down (reload) and pull-up (next page).
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // The adapter starts with null lists and is filled once the first background task
        // finishes.
        adapter = new BookListAdapter(this, null, null, resourceType);
        listView.setOnRefreshListener(this);
        listView.setShowIndicator(false);
        listView.setAdapter(adapter);
        loadPb = (ProgressBar) findViewById(R.id.loadingPb);
        subjectId = intent.getStringExtra("subjectId");
        stageId = intent.getStringExtra("stageId");
        gradeId = intent.getStringExtra("gradeId");
        resourceId = intent.getStringExtra("resourceId");
        teachTypeId = intent.getStringExtra("teachTypeId");
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.title_book_result);
        // The page number is sent as the String "1"; the same call is repeated on pull-down.
        HttpService.resourceList(1200, this, subjectId, stageId, gradeId, resourceId, teachTypeId, null, "1", userInfo);
        loadPb.setVisibility(View.VISIBLE);
    }


    @Override
    public void onPullDownToRefresh(final PullToRefreshBase refreshView) {
        // Page 1 is fetched again under the same index, so its result goes through reset and
        // replaces the list instead of adding to it.
        HttpService.resourceList(1200, this, subjectId, stageId, gradeId, resourceId, teachTypeId, null, "1", userInfo);
    }

    @Override
    public void onPullUpToRefresh(final PullToRefreshBase refreshView) {
        // The paging state lives in the adapter; this activity keeps no page counter.
        int nextPage = adapter.getNextPage();
        HttpService.resourceList(1201, this, subjectId, stageId, gradeId, resourceId, teachTypeId, null, String.valueOf(nextPage), userInfo);
    }
    // **************************************************************************网络处理*********************************************************************//

    @Override
    public <T> void httpClientEncryptError(final T index) {

    }

    @Override
    public <T> void httpClientDecryptError(final T index, final HttpUtils.HttpClientResult result) {

    }

    @Override
    public <T> void httpClientSuccess(final T index, final HttpUtils.HttpClientResult result) {
        loadPb.setVisibility(View.GONE);
        // The refresh animation is ended for both indexes before the checks, so a failed reply
        // does not leave the list stuck in a refreshing state.
        listView.onRefreshComplete();
        listView.setVisibility(View.VISIBLE);
        if (!result.isSuccess()) {
            To.showShort(this, result.getMessage());
            return;
        }
        JsonResult json = result.getJson();
        if (json == null) {
            To.showShort(this, R.string.serverError);
            return;
        }
        if (!json.isSuccess()) {
            To.showShort(this, json.getMessage());
            return;
        }
        switch ((Integer) index) {
            case 1200:
                Map data = (Map) json.getData();
                if (data != null) {
                    List playRows = (List) data.get("playrows");
                    List rows = (List) data.get("rows");
                    // Even with GET_INFO the lists go through AsyncTask, so the adapter is reset
                    // in onPostExecute, not here.
                    AsyncTask asyncTask = new AsyncTask<>(GET_INFO, this);
                    asyncTask.run(playRows, rows);
                }
                break;

            case 1201:
                Map dataOther = (Map) json.getData();
                // A missing data map or a missing "rows" key both give null here.
                List rowsOther = dataOther == null ? null : (List) dataOther.get("rows");
                if (rowsOther == null || rowsOther.size() == 0) {
                    To.showShort(this, "无数据");
                }
                // Called even after the "no data" toast, with the second argument true.
                adapter.addOtherList(rowsOther, true);
                break;
        }
    }

    @Override
    public <T> void httpClientError(final T index, final HttpUtils.HttpClientResult result) {
        loadPb.setVisibility(View.GONE);
        // Both the bar and the pull animation are stopped, so the user can pull again.
        listView.onRefreshComplete();
        To.showShort(this, "网络不给力");
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(final T index, final long curByte, final long totalByte) {

    }
    // **************************************************************************处理线程*********************************************************************//
    //处理线程结果
    @Override
    public Object doInBackground(final Object index, final AsyncTask task, final Object[] values) {
        // Returns a two-element list holding the play rows first and the rows second; an index not
        // listed below returns null.
        List<List<Map>> result = null;
        switch ((Integer) index) {
            case SAVE_INFO:
                List<Map> focusMaps = (List<Map>) values[0];
                List<Map> rowMaps = (List<Map>) values[1];
                // SAVE_INFO writes both lists as JSON under BSUtils.getUserId() before passing
                // them on unchanged.
                DataDao.getInstance().insertBooks(this, BSUtils.getUserId(), JsonUtils.toJson(focusMaps), JsonUtils.toJson(rowMaps));
                result = Arrays.asList(focusMaps, rowMaps);
                break;
            case GET_INFO:
                //不需要处理
                List playRows = (List) values[0];
                List rows = (List) values[1];
                // The order must match onPostExecute, which reads element 0 as the play rows and
                // element 1 as the rows.
                result = Arrays.asList(playRows, rows);
                break;
        }
        return result;
    }

    @Override
    public void onProgressUpdate(final Object index, final Object[] values) {

    }

    @Override
    public void onPostExecute(final Object index, final Object data) {
        // Hidden again here because the task can finish after the reply handler already ran.
        loadPb.setVisibility(View.GONE);
        switch ((Integer) index) {
            case SAVE_INFO:
            case GET_INFO:
                List<List<Map>> result = (List<List<Map>>) data;
                // reset replaces the adapter's contents with the play rows and the rows, in that
                // order.
                adapter.reset(result.get(0), result.get(1));
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.finishBtn:
                finish();
                break;
        }
    }
}
