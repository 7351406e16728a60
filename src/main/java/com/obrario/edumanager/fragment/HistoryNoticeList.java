/*
 * Shows the user's notices in a pull-to-refresh list that loads page by page, and lets a notice be
 * deleted with a long press. init sends the first-page request with code 1300. A pull-down repeats
 * that request, a pull-up asks for the adapter's next page with code 1301, and the delete dialog
 * sends code 2400. Each reply comes back through httpClientSuccess or the error callbacks, which
 * use that code to decide whether to replace the list, append to it or drop the deleted row.
 * totalList mirrors the rows loaded so far, and the list is rebuilt from it after a delete.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryNoticeList extends Fragment implements EncryptHttpUtils.EncryptHttpHandler, PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemLongClickListener {

    private Activity activity;
    private EducationApplication application;
    private PullToRefreshListView listView;
    private View view;
    private ProgressBar loadPb;
    /**
     * Rows loaded so far across pages: filled by the first-page reply, grown by each next-page
     * reply, and shrunk by a successful delete.
     */
    private List totalList = new ArrayList();
    private PersonNoticeAdapter adapter;
    /**
     * The row last long-pressed, kept so that the 2400 reply knows which row to drop.
     */
    private Map item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and cached in the field. On later calls it is detached from its
        // old parent, because a View can have only one parent. init does not run again, so the
        // first request is sent once per fragment instance.
        if (view != null) {
            ViewGroup group = (ViewGroup)view.getParent();
            if (group != null) {
                group.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.history_notice_list,null);
            init();
        }
        return view;
    }

    /**
     * Wires the list and its listeners, then sends the first-page request and shows the spinner
     * until a reply callback hides it.
     */
    private void init() {
        activity = getActivity();
        application = (EducationApplication) activity.getApplication();

        loadPb = (ProgressBar) view.findViewById(R.id.loadingPb);
        listView = (PullToRefreshListView) view.findViewById(R.id.refresh_listView);
        // The long-press listener goes on the inner ListView that the pull-to-refresh wrapper
        // holds.
        ListView refreshableView = listView.getRefreshableView();
        refreshableView.setOnItemLongClickListener(this);

        listView.setOnRefreshListener(this);
        // An empty adapter is there from the start, so a pull-up before the first reply has one.
        adapter = new PersonNoticeAdapter(null, activity, R.layout.person_notice_list_item);
        listView.setAdapter(adapter);

        // BOTH enables pull-down and pull-up, which reach onPullDownToRefresh and
        // onPullUpToRefresh.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        // The third argument is the page as a string, the same slot that onPullUpToRefresh fills
        // with the next page. 1300 is the code that comes back as target.
        HttpService.personNotice(1300, HistoryNoticeList.this, "1", application.getUserInfo());
        loadPb.setVisibility(View.VISIBLE);
    }

    @Override
    public <T> void httpClientEncryptError(T target) {
        // No server result exists for an encryption failure, so null is passed on. Both failure
        // kinds end in the same handler.
        httpClientError(target, null);
    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {
        httpClientError(target, result);
    }

    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        // The spinner, pull indicator and progress dialog are stopped before parsing, so they also
        // end when the body is not JSON or the server reports a failure.
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();
        MyProgressDialog.stopProgressDialog();
        JsonResult json = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
        if (json != null) {
            if (json.isSuccess()) {
                // target is the Integer code that was handed to HttpService when the request was
                // sent.
                switch ((Integer)target) {
                    case 1300:
                        Map mMap = (Map) json.getData();
                        if (mMap != null) {
                            List rows = (List) mMap.get("rows");
                            // A fresh adapter replaces whatever was shown. totalList is filled
                            // only when it is empty, which holds on the first load and after
                            // onPullDownToRefresh clears it.
                            adapter = new PersonNoticeAdapter(rows, activity, R.layout.person_notice_list_item);
                            listView.setAdapter(adapter);
                            if (totalList != null && totalList.size() == 0) {
                                totalList.addAll(rows);
                            }
                        }
                        break;
                    case 1301:
                        Map loadMap = (Map) json.getData();
                        if (loadMap != null) {
                            List loadRows = (List) loadMap.get("rows");
                            // The adapter and totalList both receive the page, so that a later
                            // delete can rebuild the list from totalList.
                            adapter.addList(loadRows, true);
                            totalList.addAll(loadRows);
                        }
                        break;
                    case 2400:
                        To.showShort(activity, "删除成功");
                        // Removes the row saved by onItemLongClick (matched with equals), then
                        // resets the adapter to the remaining rows.
                        totalList.remove(item);
                        adapter.setList(totalList,true);
                        break;
                }

            } else {
                // Flags 301 and 302 send the user back to login. Any other failure shows the
                // server's message.
                if(json.getFlag().equals("301")||json.getFlag().equals("302")){
                    forceLogin();
                }else{
                    To.showShort(activity, json.getMessage());
                }
            }
        }
    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();
        MyProgressDialog.stopProgressDialog();
        To.showShort(activity, "网络不给力");
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Cleared so that the 1300 reply's empty check lets the fresh first page refill it.
        totalList.clear();
        HttpService.personNotice(1300, HistoryNoticeList.this, "1", application.getUserInfo());
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // The page number comes from the adapter's getNextPage and is sent as a string with code
        // 1301.
        int curPage = adapter.getNextPage();
        HttpService.personNotice(1301, HistoryNoticeList.this, curPage+"", application.getUserInfo());
    }

    class PersonNoticeAdapter extends CommonAdapter<Map> {

        public PersonNoticeAdapter(List<Map> list, Context context, int layoutId) {
            super(list, context, layoutId);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position, int selectPosition) {
            wrapper.setText(R.id.time_text, "发布于："+item.get("noticetime"));
            wrapper.setText(R.id.notice_title, "通知标题："+item.get("noticetitle"));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {

       // Saves the pressed row in item before the dialog opens, and passes its noticeid on to the
       // confirmation.
       Map map = (Map)parent.getAdapter().getItem(position);
        item = map;
        String noticeId = (String) map.get("noticeid");
        initAlert(noticeId);
       return false;
    }

    /**
     * The dialog cannot be cancelled, so its button is the only way out. The button opens
     * LoginActivity and then finishes the activities tracked by ActivityCollector.
     */
    private void forceLogin(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity,R.style.fragmentStyle);
        dialog.setTitle("提示");
        dialog.setMessage("该账号在其他手机登录，请重新登录或修改密码");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity,LoginActivity.class);
                startActivity(intent);
                ActivityCollector.finishAll();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

        private void initAlert(final String noticeId) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity,R.style.fragmentStyle);
            dialog.setTitle("提示");
            dialog.setMessage("确定要删除该通知吗？");
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Sends the delete with code 2400 and shows a progress dialog, which the reply
                    // callbacks stop.
                    HttpService.deleteNotice(2400, HistoryNoticeList.this, noticeId, application.getUserInfo());
                    MyProgressDialog.startDialog(activity, "正在提交...");
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

}
