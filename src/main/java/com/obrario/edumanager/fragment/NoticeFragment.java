/*
 * Shows the logged-in user's notices in a pull-to-refresh list and opens a detail screen when a
 * row is tapped. bindLayout chooses between a login prompt and the list. When a user is present,
 * it asks HttpService.noticeList for page 1 with tag 3800, and pulling up asks for the next page
 * with tag 3801. Both replies come back through httpClientSuccess, which uses the tag to replace
 * or extend the NoticeListAdapter. The host activity's dialog flag is shared with the
 * session-expired alert, so that alert is built once per failure run; each new request clears the
 * flag.
 */
package com.obrario.edumanager.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.activity.LoginActivity;
import com.obrario.edumanager.activity.MainActivity;
import com.obrario.edumanager.activity.NoticeDetailActivity;
import com.obrario.edumanager.activity.TaskDetailActivity;
import com.obrario.edumanager.adapter.NoticeListAdapter;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;

import java.util.List;
import java.util.Map;

/**
 * Acts as its own HTTP callback, refresh listener, row-click listener and login-button listener,
 * so each request it starts passes this plus an Integer tag that httpClientSuccess switches on.
 */
public class NoticeFragment extends Fragment implements EncryptHttpUtils.EncryptHttpHandler,PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener,View.OnClickListener{
    private View view;
    private MainActivity activity;
    private ProgressBar loadPb;
    private PullToRefreshListView listView;
    /**
     * Only one of these two is made visible; bindLayout picks which from whether the application
     * holds user info.
     */
    private View noLoginView,loginView;
    private Button noLoginBtn;
    private EducationApplication myApplication;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The inflated view is kept across calls, so a repeat call only detaches it from its old
        // parent and returns it. Android will not add a view that still has a parent, and init is
        // not run again.
        if(view != null){
            ViewGroup group = (ViewGroup) view.getParent();
            if(group != null){
                group.removeView(view);
            }
            return view;
        }
        view = inflater.inflate(R.layout.notice_fragment, null);
        init();
        return view;
    }

    private void init() {
        // The host must be a MainActivity, because the dialog flag used by the alert lives there;
        // any other host makes this cast throw.
        activity = (MainActivity) getActivity();
        myApplication = (EducationApplication) activity.getApplication();
        listView = (PullToRefreshListView) view.findViewById(R.id.refresh_listView);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        loadPb = (ProgressBar) view.findViewById(R.id.loadingPb);
        noLoginView = view.findViewById(R.id.no_login_layout);
        loginView = view.findViewById(R.id.has_login_layout);
        noLoginBtn = (Button) noLoginView.findViewById(R.id.to_login_btn);
        noLoginBtn.setOnClickListener(this);
        // Runs last, because it touches the view fields set above.
        bindLayout();
    }

    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {

    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        // The spinner and refresh header are stopped before parsing, so they stop even when the
        // reply is unparsable or reports failure.
        loadPb.setVisibility(View.GONE);
        Map map;
        List list;
        listView.onRefreshComplete();
        JsonResult json = JsonUtils.jsonToObject(result.getBody(),JsonResult.class);
        if(json == null) return;
        if(!json.isSuccess()){
            // 301/302: the account was logged in elsewhere
            if(json.getFlag().equals("301") || json.getFlag().equals("302")){
                // The activity flag keeps several failing replies from stacking alerts: initAlert
                // sets it, and a later refresh or bindLayout clears it.
                if(!activity.isDialogShow()) initAlert();
            }else {
                To.showShort(activity, json.getMessage());
            }
        }else {
            // target is the Integer tag given to HttpService.noticeList: 3800 for a first-page
            // load, 3801 for a further page.
            int reType = (Integer)target;
            switch (reType) {
                case 3800:
                    map = (Map)json.getData();
                    list = (List) map.get("rows");
                    // A first page replaces the whole adapter and drops any rows loaded before.
                    NoticeListAdapter adapter = new NoticeListAdapter(list, activity);
                    
                    listView.setAdapter(adapter);
                    break;
                case 3801:
                    map = (Map)json.getData();
                    list = (List) map.get("rows");
                    // A further page is appended to the existing adapter instead of replacing it.
                    addMoreData(list);
                    break;
                default:
                    break;
            }
           
        }
    }
    
    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
        listView.onRefreshComplete();
        loadPb.setVisibility(View.GONE);
        To.showShort(activity, "网络不给力");
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte,long totalByte) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Clearing the flag lets a session-expired reply to this reload show its alert again.
        activity.setIsDialogShow(false);
        HttpService.noticeList(3800, this , "1", myApplication.getUserInfo());
    }
    
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The inner ListView's adapter is cast to HeaderViewListAdapter and unwrapped to read the
        // NoticeListAdapter's page. Example: a getCurPage() of 2 requests page "3"; with no
        // adapter set yet, the request is for page "1".
        ListView listView = refreshView.getRefreshableView();
        HeaderViewListAdapter headAdapter = (HeaderViewListAdapter) listView.getAdapter();
        int curPage = 1;
        NoticeListAdapter adapter;
        if(headAdapter != null){
            adapter = (NoticeListAdapter) headAdapter.getWrappedAdapter();
            curPage = adapter.getCurPage() + 1;
        }
        activity.setIsDialogShow(false);
        HttpService.noticeList(3801, this , ""+curPage, myApplication.getUserInfo());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        Map map = (Map) parent.getAdapter().getItem(position);
        String dataType = (String) map.get("datatype");
        String time = (String) map.get("time");
        String dataId = (String) map.get("dataid");
        Intent intent;
        // A datatype of "1" opens the task detail with dataid as taskId. "3" opens the notice
        // detail with the row as JSON plus type "activity". Any other value opens the notice
        // detail with the row only.
        if(dataType.equals("1")) {
            intent = new Intent(activity,TaskDetailActivity.class);
            intent.putExtra("taskId", ""+dataId);
            startActivity(intent);
        }else if(dataType.equals("3")){
            intent = new Intent(activity,NoticeDetailActivity.class);
            intent.putExtra("map", JsonUtils.toJson(map));
            intent.putExtra("type", "activity");
            startActivity(intent);
        }else {
            intent = new Intent(activity,NoticeDetailActivity.class);
            intent.putExtra("map", JsonUtils.toJson(map));
            startActivity(intent);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_login_btn:
                Intent intent = new Intent(activity,LoginActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    
    @SuppressWarnings("unchecked")
    private void addMoreData(List list){
        // If no adapter has been set yet, the page is dropped, because there is nothing to append
        // to.
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getRefreshableView().getAdapter();
        if(headerAdapter != null){
            NoticeListAdapter adapter = (NoticeListAdapter)headerAdapter.getWrappedAdapter();
            adapter.addData(list);
        }
    }
    
    /**
     * Non-cancelable alert, shown when a reply flags the account as signed in elsewhere; the
     * confirm button is its only way out.
     */
    private void initAlert(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity,R.style.fragmentStyle);
        dialog.setTitle("提示");
        dialog.setMessage("该账号在其他手机登录，请重新登录或修改密码");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
               Intent intent = new Intent(activity, LoginActivity.class);
               intent.putExtra("reLogin", true);
               // Login is started for result 1002 with reLogin set, and then
               // ActivityCollector.finishAll() runs. onActivityResult handles 1002 by re-running
               // bindLayout.
               startActivityForResult(intent, 1002);
               ActivityCollector.finishAll();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
        // Set after show, so further 301/302 replies skip building another alert until a refresh
        // or bindLayout clears the flag.
        activity.setIsDialogShow(true);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both handled codes re-run bindLayout, which requests page 1 when user info is now
        // present and shows the login prompt otherwise.
        switch (requestCode) {
            case 100:
                bindLayout();
                // For code 100, the list is also emptied at once with a null-backed adapter while
                // the page-1 request is pending; the 3800 reply replaces this adapter.
                NoticeListAdapter adapter = new NoticeListAdapter(null, activity);
                listView.setAdapter(adapter);
                break;
            case 1002:
                bindLayout();
               break;
            default:
                break;
        }
    }

    private void bindLayout(){
        // With no user info, no request is made; the prompt's button starts LoginActivity through
        // onClick.
        if(myApplication.getUserInfo() == null){
            noLoginView.setVisibility(View.VISIBLE);
            loginView.setVisibility(View.GONE);
        }else {
            HttpService.noticeList(3800, this , "1", myApplication.getUserInfo());
            loadPb.setVisibility(View.VISIBLE);
            noLoginView.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
            activity.setIsDialogShow(false);
        }
    }

}
