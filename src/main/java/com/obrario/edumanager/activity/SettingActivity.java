/*
 * Settings screen that shows the app version, the size of the image cache and the stored push
 * switch state, and sends taps to the sub-screens, cache clearing, the version check and logout.
 * The version check (code 3700) and logout (code 5100) go through HttpService, and their replies
 * come back to httpClientSuccess keyed by that code. Every reply or network error hides both the
 * progress bar and the progress dialog. A successful logout clears the stored "userInfo"
 * preference and the application's user, sends the user-change broadcast, and finishes every
 * activity registered with ActivityCollector. The push switch writes the "pushStatus" preference
 * and registers or unregisters push to match.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.utils.BSUtils;
import com.obrario.edumanager.utils.DownLoadManagerUtils;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.PackageUtils;
import com.obrario.edumanager.utils.PreferencesUtils;
import com.obrario.edumanager.utils.SDCardUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.widget.CustomDialog;
import com.obrario.edumanager.widget.MyProgressDialog;
import com.obrario.edumanager.widget.SwitchButton;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.util.Map;

public class SettingActivity extends Activity implements View.OnClickListener,EncryptHttpUtils.EncryptHttpHandler ,SwitchButton.SwitchButtonListener{

    private EducationApplication application;
    private LinearLayout finishBtn;
    private Button exitBtn;
    private FrameLayout versionCheck;

    private ProgressBar clientUpdatePb;
    private TextView versionInfoText;
    /**
     * The versionCode is sent with the version check, and the versionName is shown in the version
     * label.
     */
    private PackageInfo clientInfo;
    TextView cacheText;
    private UserInfo userInfo;
    private TextView titleTextView;
    private LinearLayout modifyPwd;
    private LinearLayout toAbout;
    private LinearLayout toFeedback;
    private LinearLayout clearCache;
    private SwitchButton pushButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        //注册一个activity到容器里
        ActivityCollector.addActivity(this);
        init();
    }


    private void init(){
        application = (EducationApplication)getApplication();
        TextView titleText = (TextView)findViewById(R.id.titleTextView);
        titleText.setText(R.string.title_setting);
        userInfo = application.getUserInfo();
        clientUpdatePb = (ProgressBar)findViewById(R.id.loadPb);
        clientInfo = PackageUtils.getPackageInfo(this);
        cacheText = (TextView)findViewById(R.id.cacheText);
        titleTextView = (TextView)findViewById(R.id.titleTextView);
        titleTextView.setText("设置");
        finishBtn = (LinearLayout)findViewById(R.id.finishBtn);
        exitBtn = (Button)findViewById(R.id.person_exit_btn);
        versionInfoText = (TextView)findViewById(R.id.version_text);
        clearCache = (LinearLayout)findViewById(R.id.clear_cache_layout);
        modifyPwd = (LinearLayout)findViewById(R.id.modify_pwd_layout);
        versionCheck = (FrameLayout)findViewById(R.id.version_update_id);
        toAbout = (LinearLayout)findViewById(R.id.about_layout);
        toFeedback = (LinearLayout)findViewById(R.id.feed_back);
        toAbout.setOnClickListener(this);
        toFeedback.setOnClickListener(this);
        pushButton = (SwitchButton)findViewById(R.id.push_switch);
        //是否有缓存的推送消息开关状态，SharedPreferences
        String pushStatus = PreferencesUtils.getString(SettingActivity.this,"pushStatus","on");
        if ("on".equals(pushStatus)){
            // The stored state is restored before this activity attaches its listener, so
            // restoring cannot reach switchButtonSwitchOn or switchButtonSwitchOff here.
            pushButton.resetON(false);
        }else{
            pushButton.resetOFF(false);
        }
        pushButton.setOnSwitchListener(this);
        setCacheText();
        versionInfoText.setText("版本："+clientInfo.versionName);
        // Without a logged-in user, the logout and password change entries are hidden. Their
        // listeners are still attached below, but hidden views cannot be tapped.
        if (userInfo == null){
            exitBtn.setVisibility(View.GONE);
            modifyPwd.setVisibility(View.GONE);
        }
        exitBtn.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        modifyPwd.setOnClickListener(this);
        versionCheck.setOnClickListener(this);
        clearCache.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.finishBtn:
                finish();
                break;
            case R.id.clear_cache_layout:
                initAlert();
                break;
            case R.id.modify_pwd_layout:
                Intent i = new Intent(SettingActivity.this,ModifyPwdActivity.class);
                startActivity(i);
                break;
            case R.id.feed_back:
                Intent intent = new Intent(SettingActivity.this,FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.version_update_id:
                // The progress bar stays visible until httpClientSuccess or httpClientError hides
                // it.
                clientUpdatePb.setVisibility(View.VISIBLE);
                // Sends the current versionCode as a string with request code 3700.
                HttpService.versionUpdate(3700,this,""+clientInfo.versionCode,userInfo);
                break;
            case R.id.about_layout:
                Intent intent1 = new Intent(this,AboutUsActivity.class);
                startActivity(intent1);
                break;
            //显示确认对话框
            case R.id.person_exit_btn:
                showExitDialog();
                break;
        }
    }


    /**
     * The logout request (code 5100) is sent only from the positive button. The negative button
     * just closes the dialog.
     */
    private void showExitDialog(){
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage("确定退出登录吗？");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads the user from the application when the button is pressed, not from the
                // userInfo field captured in init.
                HttpService.commitLoginOut(5100,SettingActivity.this,application.getUserInfo());
                MyProgressDialog.startDialog(SettingActivity.this,"正在退出...");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }



    @Override
    public <T> void httpClientEncryptError(T t) {

    }

    @Override
    public <T> void httpClientDecryptError(T t, HttpUtils.HttpClientResult httpClientResult) {

    }

    @Override
    public <T> void httpClientSuccess(T t, HttpUtils.HttpClientResult httpClientResult) {
        // Both indicators are hidden first, so any reply clears them, including one that fails to
        // parse or reports failure.
        clientUpdatePb.setVisibility(View.GONE);
        MyProgressDialog.stopProgressDialog();
        JsonResult jsonResult = JsonUtils.jsonToObject(httpClientResult.getBody(), JsonResult.class);
        // A reply that cannot be parsed or reports failure ends here with no message to the user.
        if (jsonResult == null || !jsonResult.isSuccess()){
            return;
        }
        switch((Integer) t){
            case 3700:
                Map vmap = (Map)jsonResult.getData();
                // Only "0" counts as already up to date; any other value opens the upgrade dialog.
                if (((String)vmap.get("isupdate")).equals("0")){
                    To.showShort(this,"当前已是最新版本，无需更新");
                }else{
                    // The server's "message" becomes the dialog text, and "appurl" becomes the
                    // download source.
                    final String note = (String)vmap.get("message");
                    final String url = (String)vmap.get("appurl");
                    String appname = "版本更新";
                    // The title uses the fixed appname string, not a version number from the
                    // server.
                    String title = String.format("升级提示：最新版本 %s",appname);
                    new AlertDialog.Builder(this,R.style.fragmentStyle)
                            .setTitle(title)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(note)
                            .setPositiveButton("确认升级", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download name is built from the same fixed appname. url
                                    // is final so the click listener can read it.
                                    String name = String.format("教育e家 %s",appname);
                                    DownLoadManagerUtils.downLoad(SettingActivity.this, url, name);
                                    To.showShort(SettingActivity.this,"程序正在下载...");
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
                break;
            case 5100:
                //1.清空SharedPreferences
                PreferencesUtils.setString(SettingActivity.this,"userInfo","");
                //2.application清空
                application.setUserInfo(null);
                //3.发送广播
                Intent intent = new Intent();
                intent.setAction("com.obrario.edumanager.changeUserInfoBroadCast");
                sendBroadcast(intent);
                //4.结束所有Activity
                ActivityCollector.finishAll();
                To.showShort(SettingActivity.this,"退出成功");
                break;
        }
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T t, long l, long l2) {

    }

    @Override
    public <T> void httpClientError(T t, HttpUtils.HttpClientResult httpClientResult) {
        clientUpdatePb.setVisibility(View.GONE);
        MyProgressDialog.stopProgressDialog();
        To.showShort(this,"网络不给力");
    }



    /**
     * Integer division truncates the size. For example, 512,000 bytes shows as 500 KB and
     * 3,500,000 bytes shows as 3 M. Any size under 1024 bytes shows 0 KB even though it is above
     * zero.
     */
    private void setCacheText(){
        File cacheDir = SDCardUtils.getImageDir(this);
        long cache =  SDCardUtils.getDirSize(cacheDir);
        if (cache > 0){
            if (cache < 1024*1024){
                cacheText.setText(String.format("当前缓存：%s KB",cache/1024));
            }else{
                cacheText.setText(String.format("当前缓存：%s M",cache/1024/1024));
            }

        }else{
            cacheText.setText("当前缓存：0 KB");
        }
    }


    @Override
    public void switchButtonSwitchOn(SwitchButton btn) {
        PreferencesUtils.setString(this, "pushStatus", "on");
        // Registers push again under the id returned by BSUtils.getUserId, and stores "on" so init
        // restores the switch as on next time.
        XGPushManager.registerPush(this, BSUtils.getUserId());
    }

    @Override
    public void switchButtonSwitchOff(SwitchButton btn) {
        PreferencesUtils.setString(this, "pushStatus", "off");
        // Stores "off" so init restores the switch as off, and unregisters this device from push.
        XGPushManager.unregisterPush(this);
    }


    private void  initAlert(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.fragmentStyle);
        dialog.setTitle("提示");
        dialog.setMessage("确定要清除缓存吗？");
        dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Looks up the same directory that setCacheText measures, so the label refresh
                // afterwards reflects what the delete left behind.
                File cacheDir = SDCardUtils.getImageDir(SettingActivity.this);
                // If the directory does not exist, nothing is deleted, no message is shown and the
                // label is not refreshed; the dialog still closes.
                if (cacheDir.exists()){
                    File tmpFiles[] = cacheDir.listFiles();
                    // Deletes each entry listed directly in the directory; the result of each
                    // delete is not checked.
                    for (File tmp : tmpFiles){
                        tmp.delete();
                    }
                    // Measures the directory again rather than setting the label to zero, so
                    // anything still left is counted.
                    setCacheText();
                    Toast.makeText(SettingActivity.this,"清除缓存成功",Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
