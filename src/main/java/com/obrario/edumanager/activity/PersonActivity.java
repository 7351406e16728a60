/*
 * Runs the personal-centre screen. It shows the signed-in user's name, code, class memberships and
 * avatar, opens the other screens, shows an unread-message badge and replaces the avatar. The user
 * record is kept as JSON under the preferences key "userInfo" and mirrored into the application
 * object; updateUi, the role switches and the user-detail response each write both. A new avatar
 * goes through several steps: the header widget returns an image under request code 3, and
 * uploadHeader sends it with UploadTask. The per-item callbacks set uploadFailed, and
 * uploadComplete then asks the server for user details under target 1900. httpClientSuccess stores
 * that response, clears the image cache and reloads the avatar.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.TaskActivityCollector;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.PreferencesUtils;
import com.obrario.edumanager.utils.SDCardUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.UploadTask;
import com.obrario.edumanager.widget.MyProgressDialog;
import com.obrario.edumanager.widget.UserHeader;

import io.rong.imkit.RongContext;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The activity is its own click, upload, HTTP and image-load callback, so every asynchronous
 * result comes back to this instance on the fields below.
 */
public class PersonActivity extends Activity implements View.OnClickListener, UploadTask.Listener,
        EncryptHttpUtils.EncryptHttpHandler, ImageUtils.ImageLoadHandler<UserHeader> {

    private EducationApplication application;
    private UserInfo userInfo;
    private FrameLayout photoLayout;
    private UserHeader userHeader;
    private Button toSettingBtn;
    private LinearLayout collectLayout;
    private LinearLayout downloadLayout;
    private LinearLayout toTaskBtn;
    private LinearLayout toNoticeBtn;
    private LinearLayout toHistoryBtn;
    private LinearLayout finishBtn;
    private ImageView toChatBtn;
    private TextView titleTextView;
    private TextView numberText;
    private LinearLayout concernedChildBtn;
    private LinearLayout concernedParentBtn;
    private AlertDialog dialog;
    private TextView usernameText;
    private LinearLayout sendLayout;
    private TextView linkPhoneText;
    private LinearLayout totalLayout;
    private LinearLayout dialogView;
    private TextView changeRole;

    private final int LOCATION = 1000;
    /**
     * Request code for the conversation list. Its result is handled before the data check in
     * onActivityResult, so it always refreshes the badge and never reaches the header widget.
     */
    private final int CONVERSATION = 1001;
    /**
     * 客户端版本检查
     */
    private final int CHECK_CLIENT_VERSION = 1002;
    /**
     * 检查区域
     */
    private final int CHECK_AREA = 1003;
    /**
     * 用户详细信息
     */
    private final int GET_USER_DETAIL = 1004;

    /**
     * Request code whose non-null result opens FirstActivity and closes this screen.
     */
    private final int SHOW_LOCATION = 1005;
    private TextView unReadText;
    // Set by uploadItemError, so uploadComplete does not report a failed avatar upload as done.
    private boolean uploadFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_layout);
        // Registers the screen with both collectors before any view work, so it is tracked even if
        // init fails.
        ActivityCollector.addActivity(this);
        TaskActivityCollector.addActivity(this);
        init();

        // The badge is shown only when the total unread count is neither 0 nor -1; any other value
        // is written as the badge text.
        if (RongIMClient.getInstance().getTotalUnreadCount() != 0 && RongIMClient.getInstance().getTotalUnreadCount() != -1) {
            unReadText.setVisibility(View.VISIBLE);
            unReadText.setText("" + RongIMClient.getInstance().getTotalUnreadCount());
        } else {
            unReadText.setVisibility(View.GONE);
        }

    }


    private void init() {
        application = (EducationApplication) getApplication();
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        changeRole = (TextView) findViewById(R.id.change_role);
        numberText = (TextView) findViewById(R.id.number_text);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        toChatBtn = (ImageView) findViewById(R.id.to_chat_btn);
        unReadText = (TextView) findViewById(R.id.rc_unread_message);

        toChatBtn.setOnClickListener(this);
        finishBtn.setOnClickListener(this);

        titleTextView.setText("个人中心");
        changeRole.setVisibility(View.GONE);

        // A local copy taken from the application. It is used only to choose which concern button
        // is shown; the field is filled later by updateUi from preferences.
        UserInfo userInfo = application.getUserInfo();

        toSettingBtn = (Button) findViewById(R.id.to_setting_btn);
        collectLayout = (LinearLayout) findViewById(R.id.collect_layout);
        downloadLayout = (LinearLayout) findViewById(R.id.download_layout);
        toTaskBtn = (LinearLayout) findViewById(R.id.to_task_btn);
        concernedChildBtn = (LinearLayout) findViewById(R.id.concern_child);
        concernedParentBtn = (LinearLayout) findViewById(R.id.concern_parent);
        toNoticeBtn = (LinearLayout) findViewById(R.id.to_notice_btn);
        toHistoryBtn = (LinearLayout) findViewById(R.id.his_publish_layout);
        photoLayout = (FrameLayout) findViewById(R.id.logo_layout);
        userHeader = (UserHeader) findViewById(R.id.modify_user_head_id);
        totalLayout = (LinearLayout) findViewById(R.id.total_layout);

        // getUsertype is a list, so this tests whether it holds the entry "1". If it does, the
        // parent button is shown; otherwise the child button is.
        if (userInfo.getUsertype().contains("1")) {
            concernedParentBtn.setVisibility(View.VISIBLE);
        } else {
            concernedChildBtn.setVisibility(View.VISIBLE);
        }

        toSettingBtn.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        toTaskBtn.setOnClickListener(this);
        toNoticeBtn.setOnClickListener(this);
        toHistoryBtn.setOnClickListener(this);
        concernedChildBtn.setOnClickListener(this);
        concernedParentBtn.setOnClickListener(this);
        usernameText = (TextView) findViewById(R.id.username_text);
        linkPhoneText = (TextView) findViewById(R.id.phone_text);
        sendLayout = (LinearLayout) findViewById(R.id.send_layout);
        // Must run last, because updateUi writes into the views looked up above.
        updateUi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CancelBtn:
                dialog.hide();
                break;
            case R.id.finishBtn:
                finish();
                break;
            case R.id.collect_layout:
                Intent intent = new Intent(this, CollectActivity.class);
                startActivity(intent);
                break;
            case R.id.to_setting_btn:
                Intent intent2 = new Intent(this, SettingActivity.class);
                startActivity(intent2);
                break;
            case R.id.to_login_btn:
                Intent intent3 = new Intent(this, LoginActivity.class);
                startActivity(intent3);
                break;
            case R.id.to_chat_btn:
                // Opening the conversation list needs the IM context, so an uninitialised SDK
                // fails here rather than when the URI is resolved.
                if (RongContext.getInstance() == null) {
                    throw new ExceptionInInitializerError("RongCloud SDK not init");
                }
                Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                        .appendPath("subconversationlist")
                        .appendQueryParameter("type", Conversation.ConversationType.NONE.getName())
                        .build();
                startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), CONVERSATION);
                break;
            case R.id.download_layout:
                Intent download = new Intent(this, DownLoadActivity.class);
                startActivity(download);
                break;
            case R.id.concern_child:
                Intent intent5 = new Intent(this, ConcernedChild.class);
                startActivity(intent5);
                break;
            case R.id.concern_parent:
                Intent intent6 = new Intent(this, ConfirmParent.class);
                startActivity(intent6);
                break;
            case R.id.to_task_btn:
                Intent intent7 = new Intent(this, PublishTaskActivity.class);
                startActivity(intent7);
                break;
            case R.id.to_notice_btn:
                Intent intent8 = new Intent(this, PublishNoticeActivity.class);
                startActivity(intent8);

                break;
            case R.id.his_publish_layout:
                Intent intent9 = new Intent(this, HistoryPublished.class);
                startActivity(intent9);
                break;
            // Switches the active role to "2" by rewriting the stored JSON and then the
            // application copy, so preferences and memory agree. The teacher case below does the
            // same with "3".
            case R.id.check_parents:
                String jsons = PreferencesUtils.getString(PersonActivity.this, "userInfo");
                UserInfo parentInfo = JsonUtils.jsonToObject(jsons, UserInfo.class);
                parentInfo.setType("2");
                PreferencesUtils.setString(PersonActivity.this, "userInfo",
                        JsonUtils.toJson(parentInfo));
                application.setUserInfo(parentInfo);
                dialog.dismiss();
                onResume();
                break;
            case R.id.check_teacher:
                String json1 = PreferencesUtils.getString(PersonActivity.this, "userInfo");
                UserInfo teacherInfo = JsonUtils.jsonToObject(json1, UserInfo.class);
                teacherInfo.setType("3");
                PreferencesUtils.setString(PersonActivity.this, "userInfo",
                        JsonUtils.toJson(teacherInfo));
                application.setUserInfo(teacherInfo);
                dialog.dismiss();
                onResume();
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Conversation results are matched on request code alone, because a plain return from the
        // list may carry no data.
        if (requestCode == CONVERSATION) {
            if (RongIMClient.getInstance() != null) {
                if (RongIMClient.getInstance().getTotalUnreadCount() != 0 && RongIMClient.getInstance().getTotalUnreadCount() != -1) {
                    unReadText.setVisibility(View.VISIBLE);
                    unReadText.setText("" + RongIMClient.getInstance().getTotalUnreadCount());
                } else {
                    unReadText.setVisibility(View.GONE);
                }
            }
        } else if (data != null) {
            // The header widget gets every result with data first; only afterwards does request
            // code 3 read its image path and upload it.
            userHeader.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 3:
                    uploadHeader(userHeader.getImagePath());
                    break;
                case SHOW_LOCATION:
                    Intent intent = new Intent(this, FirstActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    }


    /**
     * Wraps one image file as media item "1" and uploads it with the user id and token. Progress
     * and outcome come back through the UploadTask.Listener methods of this class.
     */
    private void uploadHeader(String imagePath) {
        List<UploadTask.Media> mediaList = new ArrayList<>();

        UploadTask.Media media = new UploadTask.Media();
        media.setId("1");
        media.setDesc("图片");
        media.setFile(new File(imagePath));
        mediaList.add(media);

        // Reset before each upload, so a failure in an earlier attempt does not hide the success
        // message of this one.
        uploadFailed = false;
        UploadTask uploadTask = new UploadTask(this, this, mediaList,
                "http://www.school-portal.example/HYMIS/ClientUserInfo/EditUserImage");
        // Parameters are passed as alternating name and value strings: userid, then its value,
        // then token, then its value.
        uploadTask.execute(new String[]{"userid", application.getUserInfo().getUserid() + "",
                "token", application.getUserInfo().getToken(), });
        // The progress dialog is started after the task is queued. It is stopped from
        // uploadItemComplete or uploadItemError, and from uploadComplete.
        MyProgressDialog.startDialog(this, "正在上传头像....");
    }

    @Override
    public void uploadComplete() {
        if (!uploadFailed) {
            To.showShort(this, "修改成功");
        }
        HttpService.getUserDetail(1900, this, application.getUserInfo());
        MyProgressDialog.stopProgressDialog();
    }


    @Override
    public void uploadProgress(UploadTask.Media media, int progress) {

    }

    @Override
    public void uploadItemComplete(UploadTask.Media media, int requestCode, Map returnJson) {
        if (!Boolean.TRUE.equals(returnJson.get("success"))) {
            uploadItemError(media, requestCode, (String) returnJson.get("msg"));
        }
        MyProgressDialog.stopProgressDialog();
    }

    @Override
    public void uploadItemError(UploadTask.Media media, int requestCode, String errorInfo) {
        uploadFailed = true;
        To.showShort(this, errorInfo);
        MyProgressDialog.stopProgressDialog();
    }

    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {

    }

    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        if (!result.isSuccess()) {
            To.showShort(this, result.getMessage());
        } else {
            JsonResult jsonResult = result.getJson();
            if (jsonResult == null) {
                To.showShort(this, R.string.serverError);
            } else if (!jsonResult.isSuccess()) {
                To.showShort(this, jsonResult.getMessage());
            } else {
                // Targets are plain Integer values passed to HttpService, such as 1900 from
                // uploadComplete.
                switch ((Integer) target) {


                    case 1900:
                        // The data is serialised back to JSON and parsed again to turn the generic
                        // map into a UserInfo.
                        Object json = jsonResult.getData();
                        UserInfo userInfo = JsonUtils.jsonToObject(JsonUtils.toJson(json),
                                UserInfo.class);
                        // The first entry of the usertype list becomes the active type; with
                        // usertype ["3","2"], the type is "3".
                        userInfo.setType(userInfo.getUsertype().get(0));
                        PreferencesUtils.setString(this, "userInfo",
                                JsonUtils.toJson(userInfo));

                        // Cache and header work, and the update of the application copy, happen
                        // only when the response carries an image path.
                        if (StringUtils.isNotBlank(userInfo.getUserimage())) {
                            if (ImageUtils.getInstance(this).existImage(userInfo.getUserimage())) {
                                File file = new File(userInfo.getUserimage());
                                file.delete();
                            }
                            // Empties the whole image cache directory before reloading, so the
                            // header cannot show a cached copy of the old avatar.
                            File cacheDir = SDCardUtils.getImageDir(this);
                            if (cacheDir.exists()) {
                                File[] listFiles = cacheDir.listFiles();
                                for (File f : listFiles) {
                                    f.delete();
                                }
                                // The load runs only if the cache directory exists; the result
                                // comes back through imageLoaded or imageLoadError.
                                ImageUtils.getInstance(this).loadImg(userHeader, this, userInfo.getUserimage());
                            }
                            application.setUserInfo(userInfo);
                        }
                        break;
                    case 200:
                        List listClass = (List) jsonResult.getData();
                        if (listClass != null) {
                            if (listClass.isEmpty()) {
                            }
                        }
                        break;

                }
            }
        }
    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {

    }

    @Override
    public void imageLoaded(UserHeader target, Bitmap bitmap) {
        target.setImageBitmap(bitmap);
    }

    @Override
    public void imageLoadError(UserHeader target) {
        target.setImageBitmap(null);
    }

    /**
     * Rebuilds the screen from the JSON stored in preferences, not from the application copy, and
     * pushes the parsed user back into the application. If the JSON does not parse, the screen is
     * left unchanged.
     */
    private void updateUi() {
        String json = PreferencesUtils.getString(PersonActivity.this, "userInfo");
        userInfo = JsonUtils.jsonToObject(json, UserInfo.class);
        if (userInfo != null) {
            application.setUserInfo(userInfo);
            List list = userInfo.getClasses();
            List userType = userInfo.getUsertype();
            StringBuilder builder = new StringBuilder();

            builder.append(userInfo.getUsername());
            numberText.setText(userInfo.getUsercod());
            if (userType != null) {
                // Only users whose type list holds "3" see the send and history entries.
                if (userType.contains("3")) {
                    sendLayout.setVisibility(View.VISIBLE);
                    toHistoryBtn.setVisibility(View.VISIBLE);

                } else {
                    sendLayout.setVisibility(View.GONE);
                    toHistoryBtn.setVisibility(View.GONE);
                }

                if (StringUtils.isBlank(builder.toString())) {
                    usernameText.setText("");
                } else {
                    usernameText.setText(builder.toString());
                }
            }

            // Each class entry gets its own white TextView, appended to totalLayout; the views are
            // only ever added here.
            if (list != null && list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    // Each entry is a map of strings. For schoolname "A", gradename "G1",
                    // classname "C2" and usertype "1", the line reads "A G1 C2 " followed by the
                    // student label. A username is added only when it is not blank.
                    Map<String, String> map = (Map<String, String>) list.get(i);
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(map.get("schoolname") + " ");
                    buffer.append(map.get("gradename") + " ");
                    buffer.append(map.get("classname") + " ");
                    if (StringUtils.isNotBlank(map.get("username"))) {
                        buffer.append(map.get("username") + " ");
                    }
                    String userType1 = map.get("usertype");
                    if (StringUtils.isNotBlank(userType1)) {
                        if ("1".equals(userType1)) {
                            buffer.append("(学生)");
                        }

                    }
                    TextView textView = new TextView(this);
                    textView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    textView.setTextColor(this.getResources().getColor(R.color.white));
                    textView.setText(buffer);
                    totalLayout.addView(textView);
                }
            }

            String imagePath = userInfo.getUserimage();
            if (StringUtils.isNotBlank(imagePath)) {
                // The avatar is requested at 80 by 80, and the result arrives through the image
                // callbacks.
                ImageUtils.getInstance(this).loadImg(userHeader, this, imagePath, 80, 80);
            }
        }
    }
}
