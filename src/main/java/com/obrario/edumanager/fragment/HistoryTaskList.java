/*
 * Lists the user's published tasks one date window at a time in a pull-to-refresh list; a tap
 * opens a task's detail screen, and a long press offers deletion. Each window runs from seven days
 * before an end date up to that end date, and variableDate holds the current end date. init and
 * pull-down request the newest window with code 2800, which replaces the list. A pull-up moves
 * variableDate back and requests an older window with code 3001, which appends to the list. A
 * confirmed delete sends code 2401, and its success reloads the newest window.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.activity.LoginActivity;
import com.obrario.edumanager.activity.TaskDetailActivity;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.MyProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HistoryTaskList extends Fragment implements EncryptHttpUtils.EncryptHttpHandler, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private PullToRefreshListView listView;
    private Activity activity;
    private View view;
    private EducationApplication application;
    private HistoryAdapter adapter;
    private ProgressBar loadPb;
    /**
     * Points at the rows of the last 2800 reply. That reply replaces the list as a whole, and
     * appended pages are not added to it.
     */
    private List totalList = new ArrayList();
    /**
     * End date of the window last requested. It is reset to now by init, pull-down and a
     * successful delete, and moved back by getNewDate.
     */
    private Date variableDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and cached. On later calls it is detached from its old parent,
        // because a View can have only one parent, and init does not run again.
        if (view != null) {
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.history_task_list, null);
            init();
        }
        return view;
    }

    private void init() {
        activity = getActivity();
        application = (EducationApplication) activity.getApplication();

        loadPb = (ProgressBar) view.findViewById(R.id.loadingPb);
        listView = (PullToRefreshListView) view.findViewById(R.id.refresh_listView);
        // The first window: endTime is today as yyyy-MM-dd and startTime is seven days earlier. If
        // getStatetime throws, startTime stays null and is sent as null.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        variableDate = currentDate;
        String endTime = sf.format(currentDate);
        String startTime = null;
        try {
            startTime = getStatetime(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // An empty adapter is set before any reply, so the list has one while the first request is
        // in flight.
        adapter = new HistoryAdapter(activity, R.layout.history_publish_list_item, null);
        listView.setAdapter(adapter);

        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        ListView refreshableView = listView.getRefreshableView();
        refreshableView.setOnItemLongClickListener(this);

        // Page "1" of the window. 2800 is the code that comes back as target and makes the reply
        // replace the list.
        HttpService.queryPublished(2800, this, "1", startTime, endTime, application.getUserInfo());
        loadPb.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the date into a Calendar, steps it back seven days and formats it as yyyy-MM-dd.
     * Calendar.add carries across month and year ends, so day D yields day D-7 even early in a
     * month.
     */
    public String getStatetime(Date now) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        // 设置日历日期为给定日期
        c.setTime(now);

        //上周的这个时候
        c.add(Calendar.DATE, -7);

        return sdf.format(c.getTime());
    }


    @Override
    public <T> void httpClientEncryptError(T target) {
        httpClientError(target, null);
    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {
        httpClientError(target, result);
    }

    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        // The indicators are cleared before parsing, so they stop even when the body is not JSON
        // or the server reports a failure.
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();
        MyProgressDialog.stopProgressDialog();
        JsonResult json = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
        if (json != null) {
            if (json.isSuccess()) {
                switch ((Integer) target) {
                    case 2800:
                        Map map = (Map) json.getData();
                        if (map != null) {
                            List rows = (List) map.get("rows");
                            // totalList now refers to the reply's list, and a new adapter is built
                            // on it.
                            totalList = rows;
                            adapter = new HistoryAdapter(activity, R.layout.history_publish_list_item, totalList);
                            listView.setAdapter(adapter);
                        }
                        break;
                    case 3001:
                        Map mapPublish = (Map) json.getData();
                        // When the reply carries no data, null is passed to addList.
                        List<Map> loadRows = mapPublish == null ? null : (List<Map>) mapPublish.get("rows");
                        adapter.addList(loadRows, true);
                        break;
                    case 2401:
                        To.showShort(activity, "删除成功");
                        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                        Date currentDate = new Date();
                        // After a delete, the window restarts from now. Later pull-ups therefore
                        // step back from today again instead of from the window reached before.
                        variableDate = currentDate;
                        String endTime = sf.format(currentDate);
                        String startTime = null;
                        try {
                            startTime = getStatetime(currentDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        HttpService.queryPublished(2800, HistoryTaskList.this, "1", startTime, endTime, application.getUserInfo());
                        break;
                }
            } else {
                // Flags 301 and 302 force a new login. Other failures show the server's message.
                if (json.getFlag().equals("301") || json.getFlag().equals("302")) {
                    forceLogin();
                } else {
                    To.showShort(activity, json.getMessage());
                }
            }
        }
    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
        // Shared by both encryption callbacks. It shows a network toast and stops every loading
        // indicator, whichever request failed.
        To.showShort(activity, "网络不给力");
        loadPb.setVisibility(View.GONE);
        MyProgressDialog.stopProgressDialog();
        listView.onRefreshComplete();
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down always recomputes the window from now, not from variableDate, and resets
        // variableDate.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        variableDate = currentDate;
        String endTime = sf.format(currentDate);
        String startTime = null;
        try {
            startTime = getStatetime(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        HttpService.queryPublished(2800, HistoryTaskList.this, "1", startTime, endTime, application.getUserInfo());
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Each pull-up asks for the first page of the next older window. getNewDate also moves
        // variableDate back as a side effect.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        // 往前推一段时间，加载更早的记录
        Date currentDate = getNewDate(variableDate);
        // Example: the first window is D-7 to D. The first pull-up gives an end of D-8, so the
        // window is D-15 to D-8. The next pull-up gives D-23 to D-16, so the windows sit next to
        // each other without sharing an end day.
        String endTime = sf.format(currentDate);
        String startTime = null;
        try {
            startTime = getStatetime(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // Code 3001 makes the reply append to the current adapter instead of replacing it.
        HttpService.queryPublished(3001, HistoryTaskList.this, "1", startTime, endTime, application.getUserInfo());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads subjectid and date from the tapped row and hands them to TaskDetailActivity under
        // the same extra names. A null row does nothing.
        Map map = (Map) parent.getAdapter().getItem(position);
        if (map != null) {
            String subjectId = (String) map.get("subjectid");
            String date = (String) map.get("date");
            Intent intent = new Intent(activity, TaskDetailActivity.class);
            intent.putExtra("subjectid", subjectId);
            intent.putExtra("date", date);
            startActivity(intent);
        }
    }

    class HistoryAdapter extends CommonAdapter<Map> {

        /**
         * The two constructors forward to the CommonAdapter constructors with the matching
         * argument order.
         */
        public HistoryAdapter(List<Map> list, Context context, int layoutId) {
            super(list, context, layoutId);
        }

        public HistoryAdapter(Context context, int layoutId, List<Map> list) {
            super(context, layoutId, list);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position, int selectPosition) {
            // Each row shows the publish date and the subject name, each behind a fixed label.
            wrapper.setText(R.id.time_text, "发布于：" + item.get("date"));
            wrapper.setText(R.id.subject_name, "科目：" + item.get("subjectname"));
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the row's taskid to the confirmation dialog. Returning true consumes the long
        // press, so the tap handler does not also open the detail screen.
        Map map = (Map) parent.getAdapter().getItem(position);
        String taskId = (String) map.get("taskid");
        initDeleteAlert(taskId);
        return true;
    }

    /**
     * Moves the given date back eight days and truncates it to midnight. The result is stored in
     * the variableDate field as well as returned.
     */
    private Date getNewDate(Date variableDate) {
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        date.setTime(variableDate);
        // Calendar is lenient by default, so a day below 1 rolls into the previous month. For
        // example, day 5 minus 8 becomes the day three days before the start of the current month.
        date.set(Calendar.DATE, date.get(Calendar.DATE) - 8);
        Date endDate = null;
        try {
            // Formatting and then parsing with the day-only pattern drops the time of day. If
            // parsing fails, endDate stays null, and null is both stored and returned.
            endDate = dft.parse(dft.format(date.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.variableDate = endDate;
        return endDate;
    }

    private void forceLogin() {
        // The dialog cannot be cancelled, so its button is the only way out. The button opens
        // LoginActivity and then finishes the activities tracked by ActivityCollector.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.fragmentStyle);
        dialog.setTitle("提示");
        dialog.setMessage("该账号在其他手机登录，请重新登录或修改密码");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, LoginActivity.class);
                startActivity(intent);
                ActivityCollector.finishAll();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void initDeleteAlert(final String taskId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.fragmentStyle);
        dialog.setTitle("提示");
        dialog.setMessage("确定要删除该作业吗？");
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Sends the delete with code 2401 and shows a progress dialog, which the reply
                // callbacks stop.
                HttpService.deleteTask(2401, HistoryTaskList.this, taskId, application.getUserInfo());
                MyProgressDialog.startDialog(activity, "正在提交...");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
