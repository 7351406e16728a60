/*
 * Shows the app's four bottom tabs, each tied by index to a fragment class, and restores the
 * logged-in user from preferences to connect to the RongIM messaging service. Startup work is
 * queued as delayed messages on backHandler, which sends HTTP requests through HttpService.
 * Replies come back to httpClientSuccess, keyed either by an integer code or by a ClassTarget.
 * Data that must be stored is passed to AsyncTask, whose doInBackground writes it through DataDao.
 * Two broadcast receivers respond to outside events: one starts the installer when the app's
 * update download completes, and one tells every tab fragment that the user information changed.
 */
package com.obrario.edumanager.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.fragment.ActivityFragment;
import com.obrario.edumanager.fragment.InformationFragment;
import com.obrario.edumanager.fragment.NewsFragment;
import com.obrario.edumanager.fragment.StudyFragment;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.DownLoadManagerUtils;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.PackageUtils;
import com.obrario.edumanager.utils.PreferencesUtils;
import com.obrario.edumanager.utils.ResourcesUtils;
import com.obrario.edumanager.utils.SDCardUtils;
import com.obrario.edumanager.utils.To;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * Description: Tab控制器Activity
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, EncryptHttpUtils.EncryptHttpHandler,
        AsyncTask.AsyncTaskHandler {
    /**
     * LOCATION and SHOW_LOCATION are request codes for startActivityForResult and are matched in
     * onActivityResult; the other values here are message codes for backHandler or targets for
     * AsyncTask.
     */
    private final int LOCATION = 1000; // 定位
    private final int CLEAR_CACHE = 1001; // 清除缓存

    private final int CHECK_CLIENT_VERSION = 1002; // 监查客户端版本
    private final int CHECK_AREA = 1003; // 监查区域
    private final int GETBASEINFO = 1004; // 获取基础数据
    private final int SHOW_LOCATION = 1005; // 定位页
    /**
     * SAVE_BASE_INFO and SAVE_USER_INFO are given to AsyncTask as targets and come back as the
     * target argument of doInBackground, where they select what to store.
     */
    private final int SAVE_BASE_INFO = 1006; // 保存基础数据

    private final int GET_USER_INFO = 1007; // 获取通讯录
    private final int SAVE_USER_INFO = 1008; // 保存通讯录

    /**
     * Message code for the user-detail request; the request itself uses HTTP target 1900, which
     * falls to the default case in httpClientSuccess.
     */
    private final int GET_USER_DETAIL = 1100; // 获取用户的详细信息

    // 定义底部标签图片和文本
    private String titles[] = {"新资讯", "趣活动", "爱学习", "小纸条"};

    // 定义底部标签图片
    private int drawables[] = {R.drawable.tab_zixun, R.drawable.tab_quhuodong,
            R.drawable.tab_aixuexi, R.drawable.tab_xiaozhitiao};

    //{ 资讯， 活动， 学习， 小纸条}
    // 定义要用于分割的Tab对应的Fragment界面
    // （注：多少个界面就分成多少个Tab，数据是对应的，因此要求这三组数据个数必须相同）
    private Class fragments[] = {NewsFragment.class, ActivityFragment.class, StudyFragment.class,
            InformationFragment.class};

    /**
     * Set up in initViews, where each tab is tagged with its title; changeUserInfoReceiver uses
     * those tags to find the tab fragments again.
     */
    private FragmentTabHost tabHost;
    /**
     * Assigned in onCreate; receivers registered without a handler run on the main thread, so
     * changeUserInfoReceiver cannot run before onCreate has finished.
     */
    private FragmentManager fragmentManager;

    /**
     * Static, so every instance of the activity shares the double-press exit flag; the first back
     * press sets it and the timer task clears it two seconds later.
     */
    private static Boolean isQuit = false;
    /**
     * Runs the task that clears isQuit on the Timer's own background thread.
     */
    Timer timer = new Timer();

    private EducationApplication application;

    /**
     * Restored from the stored JSON in initViews and used by the version and base-info requests;
     * other paths read the current user from application instead.
     */
    private UserInfo userInfo;
    private DataDao dataDao;
    /**
     * Supplies versionCode, which is sent to the server as a string in the version check.
     */
    private PackageInfo clientInfo;

    /**
     * Holds the "tab" intent extra; initViews opens the last tab when this is blank and a user is
     * logged in, and the first tab otherwise.
     */
    private String tab;

    /**
     * Changed and read only through the two accessors below.
     */
    private boolean isDialogShow = false;

    /**
     * Replaced by the current user's class list in requestUserInfo; each entry is a map that is
     * read for its classid key.
     */
    List<Map> classList = new ArrayList<Map>();


    public static final String ACTION_DMEO_RECEIVE_MESSAGE = "action_demo_receive_message";

    public boolean isDialogShow() {
        return isDialogShow;
    }

    public void setIsDialogShow(boolean isDialogShow) {
        this.isDialogShow = isDialogShow;
    }


    /**
     * Asks LocationActivity to return a result; a RESULT_OK reply under SHOW_LOCATION makes
     * onActivityResult open FirstActivity and close this screen.
     */
    public void showLocationActivity() {
        Intent it = new Intent(MainActivity.this, LocationActivity.class);
        it.putExtra("forResult", true);
        startActivityForResult(it, SHOW_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, and request codes that are not listed, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case LOCATION: {
                    // Contacts are refreshed one second after location returns, through the
                    // GET_USER_INFO message that calls requestUserInfo.
                    backHandler.sendEmptyMessageDelayed(GET_USER_INFO, 1000);
                    break;
                }
                case SHOW_LOCATION: {
                    Intent it = new Intent(MainActivity.this, FirstActivity.class);
                    startActivity(it);
                    finish();
                    break;
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Read before initViews, which uses it to choose the opening tab.
        tab = getIntent().getStringExtra("tab");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obrario.edumanager.changeUserInfoBroadCast");
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(changeUserInfoReceiver, filter);


        dataDao = DataDao.getInstance();
        clientInfo = PackageUtils.getPackageInfo(this);
        // Needs tab to be set already; it also restores userInfo, which the delayed requests below
        // read when they fire.
        initViews();

        fragmentManager = getSupportFragmentManager();

        // Startup requests are spread out with delays: the version check and user detail fire
        // after one second, and area and base info after two.
        backHandler.sendEmptyMessageDelayed(CHECK_AREA, 2000);

        backHandler.sendEmptyMessageDelayed(GETBASEINFO, 2000);

        backHandler.sendEmptyMessageDelayed(CHECK_CLIENT_VERSION, 1000);

        backHandler.sendEmptyMessageDelayed(GET_USER_DETAIL, 1000);

        // 下载完成后安装新版本
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 检查状态
                long myDwonloadID = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // DownloadManager reports completion for every download. Only the download whose
                // id matches the one kept in DownLoadManagerUtils starts the installer; when the
                // extra is missing, the id defaults to -1.
                if (myDwonloadID == DownLoadManagerUtils.id) {
                    // 下载已完成
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    Uri downloadFileUri = DownLoadManagerUtils.downloadManager
                            .getUriForDownloadedFile(myDwonloadID);
                    // The APK MIME type lets the system hand the downloaded file to its package
                    // installer.
                    install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                }
            }
        };
        registerReceiver(receiver, intentFilter);

    }

    /**
     * 初始化各组件
     */
    @SuppressWarnings("deprecation")
    private void initViews() {
        // The layout must contain a FragmentTabHost with the framework ids tabhost and tabcontent;
        // setup ties the host to the support fragment manager, which then owns the tab fragments.
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(),
                android.R.id.tabcontent);

        // titles, drawables and fragments are parallel arrays read with the same index, so all
        // three must keep the same length and order.
        for (int i = 0; i < titles.length; i++) {
            ViewGroup itemView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.menu_view, null);
            ImageView img = (ImageView) itemView.findViewById(R.id.supplier_tab_img);
            img.setImageResource(drawables[i]);

            TextView txt = (TextView) itemView.findViewById(R.id.supplier_tab_title);
            txt.setText(titles[i]);
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(titles[i]).setIndicator(itemView);
            // No arguments bundle is passed, so each tab fragment is created without arguments.
            tabHost.addTab(tabSpec, fragments[i], null);
        }

        application = (EducationApplication) getApplication();
        // The logged-in user is stored as JSON under the preferences key userInfo; it is parsed
        // and placed on the application so other screens share it, and a null result is treated
        // below as no user.
        String json = PreferencesUtils.getString(this, "userInfo");
        userInfo = JsonUtils.jsonToObject(json, UserInfo.class);
        application.setUserInfo(userInfo);

        if (userInfo != null) {
            if (StringUtils.isBlank(tab)) {
                // Index 3 is the last tab, whose fragment is InformationFragment.
                tabHost.setCurrentTab(3);
            } else {
                tabHost.setCurrentTab(0);
            }
            // 连接融云
            String token = userInfo.getRctoken();
            // Connects with the user's stored RongIM token; the three callbacks only log their
            // outcome, and nothing else here reacts to them.
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    Log.e("TAG", "--onTokenIncorrect---");
                }

                @Override
                public void onSuccess(String userId) {
                    Log.e("TAG", "---onSuccess--userId:" + userId);
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    Log.e("TAG", "onError--e:" + e);
                }
            });

        } else {
            tabHost.setCurrentTab(0);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // Role switch: the stored user is read again, its type is set to "2" (or "3" in the
            // teacher case), and it is written back to preferences and the application. onResume
            // is then called directly to refresh the screen. A stored user is required, because
            // info is used without a null check.
            case R.id.check_parents: {
                String json = PreferencesUtils.getString(this, "userInfo");
                UserInfo info = JsonUtils.jsonToObject(json, UserInfo.class);
                info.setType("2");
                PreferencesUtils.setString(this, "userInfo", JsonUtils.toJson(info));
                application.setUserInfo(info);
                onResume();
                break;
            }
            case R.id.check_teacher: {
                String json = PreferencesUtils.getString(this, "userInfo");
                UserInfo info = JsonUtils.jsonToObject(json, UserInfo.class);
                info.setType("3");
                PreferencesUtils.setString(this, "userInfo", JsonUtils.toJson(info));
                application.setUserInfo(info);
                onResume();
                break;
            }
            // The remaining cases only open other screens.
            case R.id.collect_layout: {
                intent = new Intent(this, CollectActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.to_setting_btn: {
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.to_login_btn: {
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.download_layout: {
                intent = new Intent(this, DownLoadActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.to_task_btn: {
                intent = new Intent(this, PublishTaskActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.to_notice_btn: {
                intent = new Intent(this, PublishNoticeActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.his_publish_layout: {
                intent = new Intent(this, HistoryPublished.class);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Encryption and decryption failures only show a short message, and nothing is retried.
     */
    @Override
    public <T> void httpClientEncryptError(T target) {
        To.showShort(this, "加密失败");
    }

    @Override
    public <T> void httpClientDecryptError(T target,
                                           final HttpUtils.HttpClientResult result) {
        To.showShort(this, "解密失败");
    }

    @SuppressWarnings("deprecation")
    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        // Replies are checked in three layers: the transport result, whether parsed JSON is
        // present, and the JSON's own success flag. The message from the first layer that fails is
        // shown.
        if (!result.isSuccess()) {
            To.showShort(this, result.getMessage());
        } else {
            JsonResult json = result.getJson();
            if (null == json) {
                To.showShort(this, R.string.serverError);
            } else {
                if (!json.isSuccess()) {
                    To.showShort(this, json.getMessage());
                } else {
                    // Contact-list replies carry a ClassTarget, so this check must come before the
                    // Integer cast below, which would throw ClassCastException for it. The class
                    // id travels with the target so the background save knows which class the
                    // members belong to.
                    if (target instanceof ClassTarget) {
                        Map map = (Map) json.getData();
                        if (map != null) {
                            ClassTarget classInfo = (ClassTarget) target;
                            AsyncTask task = new AsyncTask(SAVE_USER_INFO, this);
                            task.run(map, classInfo.classId);
                        }

                    } else {
                        // Integer targets are the codes passed to HttpService: 3700 is the version
                        // check and 2700 is the base info. Other codes, such as 1900 from the
                        // user-detail request, reach default and do nothing.
                        switch ((Integer) target) {
                            case 200: {
                                List<Map> dataList = (List<Map>) json.getData();
                                if (null != dataList && dataList.isEmpty()) {
                                }
                                break;
                            }
                            case 3700: {
                                // 版本更新
                                PreferencesUtils.setLong(this,
                                        "clientCheckTime", new Date().getTime());
                                Map map = (Map) json.getData();
                                String isUpdate = (String) map.get("isupdate");

                                // An isupdate of "0" shows nothing; any other value offers the
                                // download, using the server's message as the dialog text.
                                if (!isUpdate.equals("0")) {
                                    String note = (String) map.get("message");
                                    final String url = (String) map.get("appurl");
                                    new AlertDialog.Builder(this, R.style.fragmentStyle)
                                            .setTitle(
                                                    String.format("升级提示：最新版本 %s",
                                                            "版本更新"))
                                            .setIcon(
                                                    android.R.drawable.ic_dialog_info)
                                            .setMessage(note)
                                            .setPositiveButton("确认升级",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            final String name = String.format("教育e家 %s", "版本更新");
                                                            // DownLoadManagerUtils starts the download; the
                                                            // completion receiver registered in onCreate then
                                                            // opens the installer.
                                                            DownLoadManagerUtils.downLoad(MainActivity.this, url, name);
                                                            To.showShort(MainActivity.this, "程序正在下载...");
                                                        }
                                                    })
                                            .setNegativeButton("取消",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create().show();
                                }
                                break;
                            }
                            case 2700: {
                                Map dataMap = (Map) json.getData();
                                // The three lists are handed to AsyncTask in this order, and
                                // doInBackground reads params[0], [1] and [2] in the same order,
                                // so both places must change together.
                                List<Map> stage = (List<Map>) dataMap.get("stage");
                                List<Map> resourceType = (List<Map>) dataMap.get("resourcetype");
                                List<Map> teachType = (List<Map>) dataMap.get("teachtype");

                                AsyncTask task = new AsyncTask(SAVE_BASE_INFO, this);
                                task.run(stage, resourceType, teachType);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Network errors are not reported to the user on this screen.
     */
    @Override
    public <T> void httpClientError(T target, final HttpUtils.HttpClientResult result) {
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte,
                                               long totalByte) {
    }

    /**
     * Handles the change-user-info broadcast registered in onCreate. Each tab fragment that is
     * found receives onActivityResult with request code 100, RESULT_OK and null data, so fragments
     * must treat that call as a refresh signal and must not read the intent.
     */
    private BroadcastReceiver changeUserInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The tab host detaches the tabs not shown, so each tab is found by its tag.
            for (String title : titles) {
                Fragment fragment = fragmentManager.findFragmentByTag(title);
                // Tabs that have never been opened have no fragment yet and are skipped.
                if (fragment != null) {
                    fragment.onActivityResult(100, RESULT_OK, null);
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press shows a hint and sets isQuit; a second press within two seconds
        // finishes the activity. For example, presses at 0 s and 1.5 s quit, while presses at 0 s
        // and 2.5 s only show the hint twice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isQuit) {
                isQuit = true;
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        isQuit = false;
                    }
                };
                timer.schedule(task, 2000);
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(changeUserInfoReceiver);
        super.onDestroy();
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * messages are handled on the main looper; onCreate and onActivityResult queue startup
     * messages here with delays.
     */
    private Handler backHandler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The image cache is emptied only once its size reaches the cache_size integer
                // resource counted in megabytes. For example, 50 gives a limit of 50*1024*1024 =
                // 52,428,800 bytes, so a 60 MB folder has its files deleted and a 40 MB folder is
                // kept. Only direct entries are deleted, and File.delete fails on a subfolder that
                // is not empty.
                case CLEAR_CACHE: // 清除缓存
                    File cacheDir = SDCardUtils.getImageDir(MainActivity.this);
                    long cache = SDCardUtils.getDirSize(cacheDir);
                    int cacheSize = ResourcesUtils.getInteger(MainActivity.this, R.integer.cache_size);
                    if (cache >= cacheSize * 1024 * 1024L) {
                        if (cacheDir.exists()) {
                            File[] files = cacheDir.listFiles();
                            for (File tmp : files) {
                                tmp.delete();
                            }
                        }
                    }
                    break;
                case CHECK_CLIENT_VERSION: // 监查客户端版本
                    // The stored time stays -1 until a version reply has arrived, so the first
                    // check is always sent. Later checks are skipped until auto_update_time hours
                    // have passed: with 24 and a last check 3 hours ago, difftime is 3h - 24h < 0
                    // and the handler returns, while at 25 hours difftime is positive and the
                    // request goes out.
                    long time = PreferencesUtils.getLong(
                            MainActivity.this, "clientCheckTime", -1);
                    int autoTime = ResourcesUtils.getInteger(
                            MainActivity.this, R.integer.auto_update_time);
                    long difftime = new Date().getTime() - time - 3600 * 1000L * autoTime;
                    if (time != -1 && difftime < 0) {
                        return;
                    }
                    // The reply arrives in httpClientSuccess with target 3700.
                    HttpService.versionUpdate(3700,
                            MainActivity.this, clientInfo.versionCode + "", userInfo);
                    break;
                case GETBASEINFO:
                    // The reply arrives with target 2700 and is saved through SAVE_BASE_INFO.
                    HttpService.queryBaseInfo(2700, MainActivity.this, userInfo);
                    break;
                case GET_USER_INFO: {
                    requestUserInfo();
                    break;
                }
                case GET_USER_DETAIL: {
                    // Uses the application's current user, which the role switch in onClick may
                    // have changed, not the userInfo field.
                    HttpService.getUserDetail(1900, MainActivity.this, application.getUserInfo());
                    break;
                }
            }
        }
    };

    @Override
    public Object doInBackground(Object target, AsyncTask task, Object[] params) {
        switch ((Integer) target) {
            case SAVE_BASE_INFO: {
                List<Map> stage = (List<Map>) params[0];
                List<Map> resourceType = (List<Map>) params[1];
                List<Map> teachType = (List<Map>) params[2];

                // Each list is stored as a single JSON string through its own DataDao insert.
                dataDao.insertStage(this, JsonUtils.toJson(stage));
                dataDao.insertResourceType(this, JsonUtils.toJson(resourceType));
                dataDao.insertTeachType(this, JsonUtils.toJson(teachType));
                break;
            }
            case SAVE_USER_INFO: {
                Map map = (Map) params[0];
                String classId = (String) params[1];
                // list collects display sections, each a map with name (a heading) and content
                // (its members); keepRyContactlist collects the same members as a flat list for
                // the per-user rows.
                List<Map> list = new ArrayList<Map>();
                List<Map> keepRyContactlist = new ArrayList<Map>();
                List<Map> teacherList = (List<Map>) map.get("teachers");
                // teachers and students must be present in the map, because only emptiness is
                // checked for them. parents is only checked for null, so an empty parent list
                // still adds a section.
                if (!teacherList.isEmpty()) {
                    Map teacherMap = new HashMap();
                    teacherMap.put("content", teacherList);
                    teacherMap.put("name", "老师");
                    list.add(teacherMap);

                    //融云贮存所需内容
                    keepRyContactlist.addAll(teacherList);
                }

                List<Map> studentList = (List<Map>) map.get("students");
                if (!studentList.isEmpty()) {
                    Map studentMap = new HashMap();
                    studentMap.put("content", studentList);
                    studentMap.put("name", "学生");
                    list.add(studentMap);

                    //融云贮存所需内容
                    keepRyContactlist.addAll(studentList);
                }

                List<Map> parentList = (List<Map>) map.get("parents");
                if (parentList != null) {
                    Map parentMap = new HashMap();
                    parentMap.put("content", parentList);
                    parentMap.put("name", "家长");
                    list.add(parentMap);

                    //融云贮存所需内容
                    keepRyContactlist.addAll(parentList);
                }
                // Nothing is written when every section was skipped or no user is logged in.
                if (!list.isEmpty()) {
                    if (null != application.getUserInfo()) {
                        String userId = application.getUserInfo().getUserid();
                        dataDao.insertRyContacts(this, userId, classId, JsonUtils.toJson(list));

                        // Existing rows for this user and class are deleted before every member is
                        // inserted again. For example, 2 teachers, no students and 3 parents give
                        // 2 sections and 5 insertUserInfo calls.
                        dataDao.deleteUserInfo(this, userId, classId);
                        for (Map ryUser : keepRyContactlist) {
                            dataDao.insertUserInfo(this, userId, classId, (String) ryUser.get("userid"),
                                    (String) ryUser.get("username"), (String) ryUser.get("userimg"));
                        }
                    }
                }
                break;
            }
        }
        return null;
    }


    @Override
    public void onProgressUpdate(Object target, Object[] values) {
    }

    @Override
    public void onPostExecute(Object target, Object result) {
    }

    /**
     * Sends one contact-list request for each class of the current user, skipping blank class ids.
     * Each request carries a ClassTarget so its reply can be stored under that class; nothing is
     * sent when no user is logged in.
     */
    public void requestUserInfo() {
        if (application.getUserInfo() != null) {
            classList = application.getUserInfo().getClasses();
            for (Map map : classList) {
                String classId = (String) map.get("classid");
                if (StringUtils.isNotBlank(classId)) {
                    ClassTarget classTarget = new ClassTarget();
                    classTarget.classId = classId;
                    HttpService.ryContactList(classTarget, this, "1", application.getUserInfo(), classId);
                }
            }
        }

    }

    /**
     * Request target for contact lists; its type is what separates these replies from the
     * integer-coded ones in httpClientSuccess.
     */
    class ClassTarget {
        public String classId;
    }

}
