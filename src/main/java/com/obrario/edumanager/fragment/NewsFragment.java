/*
 * Shows a pull-to-refresh news list for the current area, filled first from a local per-area cache
 * and then from the server. Every network request carries an integer tag: 3400 is the first page,
 * 3500 the next page, 1700 a keyword search and 3501 the next search page. That tag comes back as
 * the target in the HTTP callbacks and picks the branch that handles the reply. Server first pages
 * are stored and cached JSON is parsed through the AsyncTask callbacks with target SAVE_NEWS_LIST
 * or GET_INFO, and both reset the adapter with a banner list and a news list. The isSearch flag is
 * set when a search returns rows and cleared by a pull-down, and it decides the pull labels and
 * which tag a pull-up sends.
 */
package com.obrario.edumanager.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.activity.LoginActivity;
import com.obrario.edumanager.activity.MainActivity;
import com.obrario.edumanager.activity.PersonActivity;
import com.obrario.edumanager.adapter.NewsListAdapter;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.DateUtils;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.PreferencesUtils;
import com.obrario.edumanager.utils.To;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own listener for pull gestures, HTTP replies, clicks and background task callbacks,
 * so each callback branches on the tag it receives.
 */
public class NewsFragment extends Fragment implements
        PullToRefreshBase.OnRefreshListener2<ListView>, EncryptHttpUtils.EncryptHttpHandler,
        View.OnClickListener, AsyncTask.AsyncTaskHandler {

    /**
     * Targets for AsyncTask, switched on in doInBackground and onPostExecute: SAVE_NEWS_LIST
     * stores a server reply, GET_INFO parses the cached JSON strings.
     */
    private static final int SAVE_NEWS_LIST = 1000;     // 保存数据 ［背景］
    private static final int GET_INFO = 1001;

    /**
     * Inflated once and returned again by onCreateView for as long as this fragment instance
     * lives.
     */
    private View view;
    private MainActivity activity;
    private PullToRefreshListView listView;
    NewsListAdapter adapter;
    private ProgressBar loadPb;

    /**
     * True only after a search returned rows; a pull-down resets it to false.
     */
    private boolean isSearch = false;

    /**
     * Built once in init and reused by every search dialog, so initAlert must detach it from any
     * earlier dialog first.
     */
    private View dialogView;        // dialog view
    private EditText dialogKeyWord; // dialog edittext

    private LinearLayout toRightBtn;    // 右边
    private LinearLayout toLocationBtn;    // 定位
    private LinearLayout searchBtn;        // 查找资讯
    private DrawerLayout drawerLayout;  // 抽屉
    private View right_drawer;          // 右边的view
    private EducationApplication myApplication;
    private DataDao dataDao;
    private UserInfo userInfo;
    private TextView areaName;
    private String curAreaName;

    /**
     * 在这个view没有被销毁之前，下次打开Fragment，view应该是之前的view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view keeps its list and state, but it must first leave its old parent,
        // because Android refuses to add a view that already has one.
        if (view != null) {
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(view);
            }
            return view;
        }
        // Inflated with no parent because the container attaches it; init runs only on this first
        // pass.
        view = inflater.inflate(R.layout.news_fragment, null);
        init();
        return view;
    }



    /**
     * Wires the views and picks the first data source; getActivity() must return a MainActivity or
     * the cast throws.
     */
    private void init() {
        activity = (MainActivity) getActivity();
        adapter = new NewsListAdapter(activity);
        myApplication = (EducationApplication) activity.getApplication();
        userInfo = myApplication.getUserInfo();
        dataDao = DataDao.getInstance();

        TextView textView = (TextView) view.findViewById(R.id.other_text);
        textView.setText("新资讯");

        dialogView = LayoutInflater.from(activity).inflate(R.layout.search_dialog, null);
        dialogKeyWord = (EditText) dialogView.findViewById(R.id.dialog_keyword);

        /**
         *   right btn
         */
        toRightBtn = (LinearLayout) view.findViewById(R.id.right_btn);
        searchBtn = (LinearLayout) view.findViewById(R.id.search_btn);

        listView = (PullToRefreshListView) view.findViewById(R.id.refresh_listView);
        // BOTH enables a pull-down that refreshes page 1 and a pull-up that loads the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        listView.setShowIndicator(false);

        listView.setAdapter(adapter);

        /**
         *  检测listView是否处于拉动类型。
         */
        listView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                                    PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {

                // 设置可以拉动
                refreshView.getParent().requestDisallowInterceptTouchEvent(true);

                // A pull from the start shows an exit-search hint while isSearch is true,
                // otherwise the time since this area's cached list was refreshed; a pull from the
                // end always offers to load more.
                switch (direction) {

                    case PULL_FROM_START: // 从开始的位置拉动

                        if (isSearch) {

                            refreshView.getLoadingLayoutProxy().setReleaseLabel("释放退出搜索");
                            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                        } else {

                            long time = DataDao.getInstance()
                                    .findNewsFreshTime(activity, EducationApplication.area.getAreaCode());
                            refreshView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
                            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.calFreshTime(time));
                        }
                        break;
                    case PULL_FROM_END:
                        /*
                         * 当拉动类型为底部时
                         */
                        refreshView.getLoadingLayoutProxy().setReleaseLabel("释放加载更多");
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                        break;
                    default:
                        break;
                }
            }
        });

        loadPb = (ProgressBar) view.findViewById(R.id.loadingPb);


        // Banner (focus) and news JSON are cached per area code, and the cache path needs both of
        // them.
        String focus = dataDao.findNewsFocus(activity, EducationApplication.area.getAreaCode());
        String data = dataDao.findNewsData(activity, EducationApplication.area.getAreaCode());
        // If either part is missing, page 1 is fetched with tag 3400 and the spinner stays up
        // until the reply arrives.
        if (StringUtils.isEmpty(data) || StringUtils.isEmpty(focus)) {

            HttpService.newsList(3400, this, null, "1", userInfo);
            loadPb.setVisibility(View.VISIBLE);
        } else {

            // The cached strings become params[0] and params[1] for GET_INFO, so the list shows at
            // once; 500 ms later the handler sends the same 3400 request, so the cached rows are
            // then replaced by server rows.
            AsyncTask asyncTask = new AsyncTask<>(GET_INFO, this);
            asyncTask.run(focus, data);
            handler.sendEmptyMessageDelayed(3400, 500);
            loadPb.setVisibility(View.GONE);
        }


        toLocationBtn = (LinearLayout) view.findViewById(R.id.locationBtn);
        toLocationBtn.setOnClickListener(this);
        toRightBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        areaName = (TextView) view.findViewById(R.id.area_name);


        /**
         *      定位
         */
        curAreaName = EducationApplication.area.getAreaName();
        // An empty area name means no location is set yet, so a prompt is shown instead.
        if (TextUtils.isEmpty(curAreaName)) {
            areaName.setText("请定位位置");
        } else {
            areaName.setText(curAreaName);
        }
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down always leaves search mode and reloads page 1 of the normal list.
        isSearch = false;
        // 刷新
        HttpService.newsList(3400, this, null, "1", userInfo);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // 更多
        int next = adapter.getNextPage();
        if (isSearch) {
            HttpService.newsList(3501, this, dialogKeyWord.getText().toString(), String.valueOf(next), userInfo);
        } else {
            HttpService.newsList(3500, this, null, String.valueOf(next), userInfo);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.locationBtn:

                activity.showLocationActivity();

                break;
            case R.id.search_btn:

                Intent intent = new Intent(activity, NewsSearchActivity.class);
                intent.putExtra("type", "news");
                startActivity(intent);
                break;
            case R.id.right_btn:
                String userInfoStr = PreferencesUtils.getString(activity, "userInfo");
                // The profile opens only if both the stored user string and the in-memory user
                // exist; otherwise login starts on the activity with request code 1000, so
                // MainActivity receives the result.
                if (!StringUtils.isBlank(userInfoStr) && myApplication.getUserInfo() != null) {

                    Intent toPerson = new Intent(activity, PersonActivity.class);
                    startActivity(toPerson);
                } else {
                    Intent toLogin = new Intent(activity, LoginActivity.class);
                    activity.startActivityForResult(toLogin, 1000);
                }

                break;
            default:
                break;
        }
    }

    /**
     * EncryptHttpUtils 一级成功
     */
    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {

        // Every reply, good or bad, hides the spinner and ends any running pull gesture.
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();

        // Failures are checked in three layers: the transport result, a missing JSON body, then
        // the server flag. Flags 301 and 302 end the session through forceLogin; any other flag
        // just shows the server message.
        if (!result.isSuccess()) {
            To.showShort(activity, result.getMessage());
        } else {
            JsonResult json = result.getJson();
            if (json == null) {
                To.showShort(activity, R.string.serverError);
            } else {
                if (!json.isSuccess()) {

                    if (json.getFlag().equals("301") || json.getFlag().equals("302")) {
                        forceLogin();
                    } else {
                        To.showShort(activity, json.getMessage());
                    }
                } else {
                    Map map;
                    List newsList;
                    // target is the tag passed to HttpService.newsList, so it is an Integer; a tag
                    // not listed here is ignored.
                    switch ((Integer) target) {
                        case 3400:
                            /**
                             *  新闻数据 （刷新）
                             */
                            map = (Map) json.getData();
                            // playrows holds the banner items and rows the news items; both go to
                            // SAVE_NEWS_LIST, which caches them before the adapter is reset.
                            List banner1 = (List) map.get("playrows");
                            List news1 = (List) map.get("rows");
                            AsyncTask asyncTask = new AsyncTask<>(SAVE_NEWS_LIST, this);
                            asyncTask.run(banner1, news1);
                            break;
                        case 1700:
                            /**
                             *  搜索
                             */
                            map = (Map) json.getData();
                            newsList = (List) map.get("rows");
                            // An empty search keeps isSearch and the adapter as they were, so the
                            // previous list stays visible.
                            if (newsList == null || newsList.size() == 0) {
                                To.showShort(activity, "查无相关新闻");
                            } else {
                                isSearch = true;
                                adapter.reset(null, newsList);
                            }
                            break;
                        case 3500:
                            /**
                             *      更多
                             */
                            map = (Map) json.getData();
                            newsList = (List) map.get("rows");
                            if (newsList == null || newsList.size() == 0) {
                                To.showShort(activity, "无数据");
                            }
                            // Paging replies are appended to the current list instead of replacing
                            // it.
                            adapter.addOtherList(newsList, true);
                            break;
                        case 3501:

                            // Same handling as 3500; only the tag differs, which lets a search
                            // continuation append the same way.
                            map = (Map) json.getData();
                            newsList = (List) map.get("rows");
                            if (newsList == null || newsList.size() == 0) {
                                To.showShort(activity, "无数据");
                            }
                            adapter.addOtherList(newsList, true);
                            break;
                    }
                }
            }
        }
    }

    /**
     * EncryptHttpUtils 二级级成功，解密错误
     */
    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {
        // Decrypt and encrypt failures end the same way as network errors.
        httpClientError(target, result);
    }

    /**
     * EncryptHttpUtils 二级级成功，加密错误
     */
    @Override
    public <T> void httpClientEncryptError(T target) {
        // There is no result at this stage, so null is passed; httpClientError does not read it.
        httpClientError(target, null);
    }

    /**
     * 失败
     */
    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
        // Ends the spinner and the pull gesture so the list is not left stuck in a refreshing
        // state.
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();
        To.showShort(activity, "网络不给力");
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long current, long length) {

    }

    /**
     * 初始化dialog
     */
    private void initAlert() {
        // Blank input just closes the dialog; any other keyword requests page 1 with tag 1700 and
        // shows the spinner.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.fragmentStyle);
        builder.setTitle("搜索");
        builder.setView(dialogView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 获取内容
                String k = dialogKeyWord.getText().toString();

                // 判断内容是否为空
                if (StringUtils.isBlank(k)) {
                    dialog.dismiss();
                } else {
                    HttpService.newsList(1700, NewsFragment.this, k, "1", userInfo);
                    loadPb.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // dialogView may still sit inside the previous dialog's layout, and a view that has a
        // parent cannot be added again.
        if (dialogView.getParent() != null) {
            ViewGroup p = (ViewGroup) dialogView.getParent();
            p.removeView(dialogView);
        }
        builder.show();
    }

    @Override
    public Object doInBackground(Object target, AsyncTask asyncTask, Object[] params) {

        // Each branch returns a two-element list, with the banner items at index 0 and the news
        // items at index 1, which onPostExecute relies on.
        List<List> result = null;
        switch ((Integer) target) {
            case SAVE_NEWS_LIST:
                List<Map> focusList = (List) params[0];
                List<Map> dataList = (List) params[1];

                // save to sqlite
                dataDao.insertNews(activity, EducationApplication.area.getAreaCode(),
                        JsonUtils.toJson(focusList), JsonUtils.toJson(dataList));

                result = Arrays.asList(new List[]{focusList, dataList});
                break;
            case GET_INFO:
                String focusStr = (String) params[0];
                String dataStr = (String) params[1];
                // sqlite to list
                List<Map> d1 = JsonUtils.jsonToObject(focusStr, ArrayList.class);
                List<Map> d2 = JsonUtils.jsonToObject(dataStr, ArrayList.class);

                result = Arrays.asList(new List[]{d1, d2});
                break;
        }
        return result;
    }

    @Override
    public void onProgressUpdate(Object target, Object[] params) {

    }

    @Override
    public void onPostExecute(Object target, Object result) {
        // Hides the spinner before the list is redrawn, for both targets.
        loadPb.setVisibility(View.GONE);

        List<List<Map>> list;
        switch ((Integer) target) {
            case SAVE_NEWS_LIST:
                list = (List) result;
                // Both targets produce the same two-list shape, so both reset the adapter with the
                // banner and news lists.
                adapter.reset(list.get(0), list.get(1));
                break;
            case GET_INFO:
                list = (List) result;
                adapter.reset(list.get(0), list.get(1));
                break;
        }
    }

    /**
     * Handles only message 3400, the delayed refresh that init posts after showing cached data.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3400:
                    HttpService.newsList(3400, NewsFragment.this, null, "1", userInfo);
                    break;
            }
        }
    };


    private void forceLogin() {
        // Confirming opens login and then finishes every activity held by ActivityCollector;
        // setCancelable(false) means the user can't dismiss it with the back key.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.fragmentStyle);
        builder.setTitle("提示");
        builder.setMessage("该账号在其他手机登录，请重新登录或修改密码");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(activity, LoginActivity.class);
                startActivity(intent);
                ActivityCollector.finishAll();

                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
}
