/*
 * Runs each account task end to end on a simulated phone, tapping and typing through the screens
 * while the stub server's State records what arrived. The static helpers are shared with
 * AccountRulesTest: start reaches the main window, and login and logout go through the personal
 * centre. post and get reach the server directly as another client would, for example to sign in
 * elsewhere or to fetch a served file. Assertions read toasts, view texts, the top activity, the
 * user stored in preferences and the server's State.
 */
package com.obrario.edumanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrario.edumanager.utils.PreferencesUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Crypto;
import stubserver.Json;
import stubserver.State;

/** The account jobs, each through the app's screens from its start, against the server in stubs/. */
public class AccountTest extends AppTest {


    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void freshServer() {
        // Resets the server's data so accounts, tokens and recorded messages start out the same in
        // every test.
        State.reset();
    }

    // ---- the phone and the server, as a person and another phone see them ----

    /** The app from its launcher through the intro and the area choice to the main window. */
    static Phone start() throws Exception {
        return AppStartTest.toMainWindow("全国");
    }

    /** Signs in from the main window's header (我的). */
    static void login(Phone phone, String account, String password) {
        // While signed out this tab opens the login screen, which is where the fields below are
        // typed.
        phone.tap("我的");
        phone.type("username_edit", account);
        phone.type("password_edit", password);
        phone.tap("commit_login_btn");
    }

    /** Signs out from the personal centre's settings. */
    static void logout(Phone phone) {
        phone.tap("我的");
        phone.tap("to_setting_btn");
        phone.tap("person_exit_btn");
        phone.tap("确定");
    }

    static String text(Phone phone, String id) {
        View view = phone.find(id);
        // Null when no view with that id is showing; a view that isn't a TextView makes the cast
        // throw.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String screen(Phone phone) {
        // Simple class name of the top activity, such as LoginActivity.
        return phone.top().getClass().getSimpleName();
    }

    static Map<String, Object> storedUser() throws Exception {
        String json = PreferencesUtils.getString(app(), "userInfo");
        // The user saved in preferences under userInfo; a missing or empty value means nobody is
        // stored, as after logout.
        return json == null || json.isEmpty() ? null : Json.readMap(json);
    }

    /** A plain JSON request to the server, as another phone or a test client sends it. */
    static Map<String, Object> post(String path, Object... keysAndValues) throws Exception {
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        // Alternate arguments form key-value pairs kept in their given order; keys must be
        // strings, and an odd count throws when the last value is read.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Every path goes to the stub server on the loopback address under HYMIS.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/HYMIS/" + path).openConnection();
        c.setDoOutput(true);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // The body is a JSON object whose data field holds the encrypted JSON of the arguments;
        // the reply is read back as plain JSON.
        body.put("data", Crypto.encrypt(Json.write(args)));
        // Writing to the output stream makes the connection send a POST.
        c.getOutputStream().write(Json.write(body).getBytes(StandardCharsets.UTF_8));
        return Json.readMap(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static byte[] get(String url) throws Exception {
        // Swaps the URL's host for the loopback address and keeps the path, so download and page
        // URLs issued by the server are fetched from the stub.
        try (InputStream in = new URL(url.replaceFirst("//[^/]+/", "//127.0.0.1/")).openStream()) {
            return in.readAllBytes();
        }
    }

    static Object field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // Reads a static field only, since no instance is passed; setAccessible lets private
        // fields be read.
        return f.get(null);
    }

    // ---- the jobs ----

    @Test
    public void logInWithAWrongThenTheRightPassword() throws Exception {
        Phone phone = start();
        // The right password in the wrong letter case is refused, and the login screen stays.
        login(phone, "13800000001", "teach2024");
        assertEquals("帐号或密码错误", toast());
        assertEquals("LoginActivity", screen(phone));

        phone.type("password_edit", "Teach2024");
        phone.tap("commit_login_btn");
        assertEquals("登录成功", toast());
        Map<String, Object> user = storedUser();
        assertEquals("王丽华", user.get("username"));
        // The chat library was given the stored user's rctoken.
        assertEquals(user.get("rctoken"), field(io.rong.imkit.RongIM.class, "token"));
        phone.tap("我的");
        assertEquals("PersonActivity", screen(phone));
    }

    @Test
    public void aWeakPasswordLeadsToTheForcedChange() throws Exception {
        Phone phone = start();
        // This account's six-digit password brings up the forced change that resetpws 1 signals.
        login(phone, "2024030102", "123456");
        assertEquals("密码太简单，请修改密码", text(phone, "message"));
        phone.tap("确定");
        assertEquals("ModifyPwdActivity", screen(phone));
        phone.type("modify_old_pwd", "123456");
        phone.type("modify_new_pwd", "Siqi2024");
        phone.type("modify_new_pwd2", "Siqi2024");
        phone.tap("modify_pwd_btn");
        assertEquals("修改成功", toast());

        // Back returns to the login screen, where the account is still filled in.
        phone.back();
        phone.type("password_edit", "Siqi2024");
        phone.tap("commit_login_btn");
        assertEquals("登录成功", toast());
        assertEquals("MainActivity", screen(phone));
    }

    @Test
    public void signingInOnAnotherPhoneSendsThisOneBackToLogin() throws Exception {
        Phone phone = start();
        login(phone, "13800000001", "Teach2024");
        // A second sign-in from another client replaces this phone's token.
        assertTrue((Boolean) post("ClientLogin/Login", "usercod", "13800000001", "pws", "Teach2024").get("success"));

        // The next request from the phone gets flag 301, which appears as a dialog leading back to
        // login.
        phone.tap("小纸条");
        assertEquals("该账号在其他手机登录，请重新登录或修改密码", text(phone, "message"));
        phone.tap("确定");
        assertEquals("LoginActivity", screen(phone));
    }

    @Test
    public void registerAParentThenLogInWithIt() throws Exception {
        Phone phone = start();
        phone.tap("我的");
        phone.tap("to_register_btn");
        phone.type("mobile_edit", "13912345678");
        phone.type("name_edit", "赵敏");
        phone.type("password_edit", "Zhao2024");
        phone.type("password_edit2", "Zhao2024");
        phone.tap("sex_tv");
        // Row 1 of the sex dialog; without a choice the form is refused.
        phone.row("select_dialog_listview", 1, false);
        phone.tap("commit_register_btn");
        assertEquals("注册成功", toast());
        // Lets time pass after registering before the login fields are used.
        phone.waitFor(2000);

        phone.type("username_edit", "13912345678");
        phone.type("password_edit", "Zhao2024");
        phone.tap("commit_login_btn");
        assertEquals("登录成功", toast());
        assertEquals(Arrays.asList("2"), storedUser().get("usertype"));
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithTheTextedOne() throws Exception {
        Phone phone = start();
        phone.tap("我的");
        phone.tap("to_forget_pwd");
        phone.type("user_name_edit", "陈建国");
        phone.type("mobile_edit", "13800000002");
        phone.tap("reset_pwd_btn");
        assertEquals("重置密码会已短信的形式通知您，请注意查收", toast());
        // A sent request empties the mobile field.
        assertEquals("", text(phone, "mobile_edit"));

        Map<String, Object> sms = State.get().accounts.sms.get(0);
        assertEquals("13800000002", sms.get("phone"));
        String password = ((String) sms.get("text")).replaceAll("\\D", "");
        phone.back();
        phone.type("username_edit", "13800000002");
        phone.type("password_edit", "Parent2024");
        phone.tap("commit_login_btn");
        assertEquals("帐号或密码错误", toast());
        phone.type("password_edit", password);
        phone.tap("commit_login_btn");
        // The texted password carries resetpws 1, so the forced-change dialog appears and is
        // dismissed; the success toast is still the latest one.
        phone.tap("取消");
        assertEquals("登录成功", toast());
    }

    @Test
    public void changeThePasswordInSettings() throws Exception {
        Phone phone = start();
        login(phone, "13800000001", "Teach2024");
        phone.tap("我的");
        phone.tap("to_setting_btn");
        phone.tap("modify_pwd_layout");
        // The wrong old password comes first, then the right one while the new pair stays typed.
        phone.type("modify_old_pwd", "Teach2023");
        phone.type("modify_new_pwd", "Wang2025");
        phone.type("modify_new_pwd2", "Wang2025");
        phone.tap("modify_pwd_btn");
        assertEquals("原密码错误", toast());
        phone.type("modify_old_pwd", "Teach2024");
        phone.tap("modify_pwd_btn");
        assertEquals("修改成功", toast());

        // Three backs leave the password screen, settings and the personal centre for the main
        // window, where logout begins.
        phone.back();
        phone.back();
        phone.back();
        logout(phone);
        login(phone, "13800000001", "Teach2024");
        assertEquals("帐号或密码错误", toast());
        phone.type("password_edit", "Wang2025");
        phone.tap("commit_login_btn");
        assertEquals("登录成功", toast());
    }

    @Test
    public void personalCentreShowsTheUserAndOpensEachEntry() throws Exception {
        Phone phone = start();
        login(phone, "13800000001", "Teach2024");
        phone.tap("我的");
        assertEquals("王丽华", text(phone, "username_text"));
        assertEquals("13800000001", text(phone, "number_text"));
        // Class rows are found by their text, school then grade then class. This account's rows
        // end in a space, while the student's row below ends in its role label.
        assertNotNull(phone.find("天河区华阳小学 三年级 (1)班 "));
        assertNotNull(phone.find("天河区华阳小学 四年级 (2)班 "));
        assertEquals(null, phone.find("concern_parent"));
        // Each pair is an entry's id and the activity it must open; back returns to the centre for
        // the next pair.
        String[][] entries = {{"to_task_btn", "PublishTaskActivity"}, {"to_notice_btn", "PublishNoticeActivity"},
            {"his_publish_layout", "HistoryPublished"}, {"collect_layout", "CollectActivity"},
            {"download_layout", "DownLoadActivity"}, {"concern_child", "ConcernedChild"},
            {"to_chat_btn", "ConversationListActivity"}, {"to_setting_btn", "SettingActivity"}};
        for (String[] entry : entries) {
            phone.tap(entry[0]);
            assertEquals(entry[1], screen(phone));
            phone.back();
        }

        phone.back();
        logout(phone);
        login(phone, "2024030101", "Study2024");
        phone.tap("我的");
        assertNotNull(phone.find("天河区华阳小学 三年级 (1)班 (学生)"));
        // The student's centre has an avatar drawable, no publishing or children entries, and a
        // parents entry that opens the confirmation screen.
        assertNotNull(((ImageView) phone.find("modify_user_head_id")).getDrawable());
        assertEquals(null, phone.find("to_task_btn"));
        assertEquals(null, phone.find("concern_child"));
        phone.tap("concern_parent");
        assertEquals("ConfirmParent", screen(phone));
    }

    @Test
    public void changeTheAvatarWithTheCameraAndCrop() throws Exception {
        Phone phone = start();
        login(phone, "13800000001", "Teach2024");
        phone.tap("我的");
        File picture = File.createTempFile("photo", ".png");
        phone.shot(picture.getPath());
        phone.tap("modify_user_head_id");
        // Row 0 of the avatar dialog is the camera, as in UserHeader.
        phone.row("select_dialog_listview", 0, false);
        assertEquals("android.media.action.IMAGE_CAPTURE", phone.lastExternalIntent().intent.getAction());
        // Answering the capture leads on to the crop request, and answering that uploads the
        // result.
        phone.answer(picture.getPath());
        assertEquals("com.android.camera.action.CROP", phone.lastExternalIntent().intent.getAction());
        phone.answer(picture.getPath());
        assertEquals("修改成功", toast());

        String image = (String) storedUser().get("userimage");
        // The stored path lies in this user's avatar folder on the server, and the served bytes
        // equal the picture file's.
        assertTrue(image, image.contains("/files/avatar/1001-"));
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(picture.toPath()), get(image)));
        ImageView header = (ImageView) phone.find("modify_user_head_id");
        assertTrue(header.getDrawable() instanceof BitmapDrawable);

        // signed in on another phone before the crop: the refused upload is not shown as done
        phone.tap("modify_user_head_id");
        phone.row("select_dialog_listview", 0, false);
        phone.answer(picture.getPath());
        // A sign-in elsewhere between capture and crop makes the upload fail with the old token,
        // so the success toast still appears only once.
        post("ClientLogin/Login", "usercod", "13800000001", "pws", "Teach2024");
        phone.answer(picture.getPath());
        assertEquals(1, BrowseTest.toasts("修改成功"));
    }

    @Test
    public void thePushSwitchTurnsPushesOffAndOn() throws Exception {
        Phone phone = start();
        phone.tap("我的");
        phone.tap("to_setting_btn");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The switch saves off or on in preferences; a push arriving while off shows nothing, and
        // one arriving while on shows one notification.
        phone.tap("push_switch");
        assertEquals("off", PreferencesUtils.getString(app(), "pushStatus"));
        phone.push("作业提醒", "关闭时不送达");
        assertEquals(0, manager.getActiveNotifications().length);
        phone.tap("push_switch");
        assertEquals("on", PreferencesUtils.getString(app(), "pushStatus"));
        phone.push("作业提醒", "开启后送达");
        assertEquals(1, manager.getActiveNotifications().length);
    }

    @Test
    public void clearingTheCacheEmptiesTheImageCache() throws Exception {
        Phone phone = start();
        login(phone, "13800000001", "Teach2024");
        phone.tap("我的");
        phone.tap("to_setting_btn");
        // The image cache on external storage already holds files by the time settings opens.
        // Clearing it empties the folder and resets the size label.
        File images = new File(android.os.Environment.getExternalStorageDirectory(), "edumanager/image");
        assertTrue(images.list().length > 0);
        assertNotEquals("当前缓存：0 KB", text(phone, "cacheText"));
        phone.tap("clear_cache_layout");
        phone.tap("确定");
        assertEquals(0, images.list().length);
        assertEquals("当前缓存：0 KB", text(phone, "cacheText"));
    }

    @Test
    public void checkingForUpdatesSaysUpToDateOrOffersTheNewVersion() throws Exception {
        Phone phone = start();
        phone.tap("我的");
        phone.tap("to_setting_btn");
        phone.tap("version_update_id");
        // With no release listed, the app reports it is up to date.
        assertEquals("当前已是最新版本，无需更新", toast());

        Map<String, Object> release = new LinkedHashMap<String, Object>();
        release.put("apptype", "1");
        // Version code 2 is offered, so the app sends a lower code.
        release.put("versioncode", "2");
        release.put("versionname", "1.1");
        release.put("file", "edumanager-1.1.apk");
        release.put("message", "新增作业提醒。");
        State.get().accounts.versions.add(release);
        phone.tap("version_update_id");
        assertEquals("新增作业提醒。", text(phone, "message"));
        phone.tap("确认升级");
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download request's URL is built from the release's file name; get fetches it from
        // the stub, and it begins with P.
        String url = shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString();
        assertEquals("http://www.school-platform.example/files/app/edumanager-1.1.apk", url);
        assertEquals('P', get(url)[0]);
    }

    @Test
    public void logOutSignsOutOnTheServerAndInTheApp() throws Exception {
        Phone phone = start();
        login(phone, "13800000001", "Teach2024");
        logout(phone);
        assertEquals("退出成功", toast());
        // Logout clears both the stored user and the server-side token.
        assertEquals(null, storedUser());
        assertEquals(null, State.get().accounts.byAccount("13800000001").get("token"));
        phone.tap("我的");
        assertEquals("LoginActivity", screen(phone));
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
        Phone phone = start();
        login(phone, "13800000002", "Parent2024");
        phone.tap("我的");
        phone.tap("to_setting_btn");
        phone.tap("feed_back");
        phone.tap("commit_btn");
        assertEquals("反馈意见不能为空", toast());
        phone.type("content_edit", "希望增加作业提醒功能");
        phone.tap("commit_btn");
        assertEquals("反馈成功", toast());
        assertEquals("", text(phone, "content_edit"));
        Map<String, Object> advice = State.get().accounts.advice.get(0);
        // The advice is recorded under the signed-in user's id.
        assertEquals("1002", advice.get("userid"));
        assertEquals("希望增加作业提醒功能", advice.get("content"));
    }

    @Test
    public void aboutShowsTheCompanyPage() throws Exception {
        Phone phone = start();
        phone.tap("我的");
        phone.tap("to_setting_btn");
        phone.tap("about_layout");
        String url = shadowOf((WebView) phone.find("webView")).getLastLoadedUrl();
        // The page URL is fetched from the stub, and its text must contain the company's name.
        assertTrue(new String(get(url), StandardCharsets.UTF_8).contains("欧博睿教育科技有限公司"));
    }

    @Test
    public void aParentLinksAChildTheChildConfirmsAndTheParentSeesIt() throws Exception {
        Phone phone = start();
        login(phone, "13800000002", "Parent2024");
        phone.tap("我的");
        phone.tap("concern_child");
        assertNotNull(phone.find("暂无数据"));
        phone.tap("change_role");
        phone.type("number_edit", "2024030101");
        phone.type("name_edit", "陈小明");
        phone.tap("relation_text");
        // Relation row 1, which the student later sees labelled 妈妈.
        phone.row("select_dialog_listview", 1, false);
        phone.tap("commit_btn");
        assertEquals("关联成功，等待孩子确认", toast());
        phone.back();
        phone.back();
        phone.back();
        logout(phone);

        login(phone, "2024030101", "Study2024");
        phone.tap("我的");
        phone.tap("concern_parent");
        assertEquals("陈建国", text(phone, "name"));
        assertEquals("妈妈", text(phone, "relation"));
        // Row 0 is the pending request, and 确定 confirms it.
        phone.row("listView", 0, false);
        phone.tap("确定");
        assertEquals("关联成功", toast());
        phone.back();
        phone.back();
        logout(phone);

        login(phone, "13800000002", "Parent2024");
        phone.tap("我的");
        phone.tap("concern_child");
        // After confirmation the parent's children list shows the student.
        assertEquals("陈小明", text(phone, "child_name"));
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheApp() throws Exception {
        Phone phone = start();
        phone.push("作业提醒", "今天的数学作业已发布");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("今天的数学作业已发布", shadowOf(manager).getNotification(0).extras.getCharSequence("android.text").toString());
        // The notification carries the push text with both the default sound and the default
        // vibration.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, shadowOf(manager).getNotification(0).defaults);
        phone.tapNotification("作业提醒");
        // Tapping it opens the app at its first activity and removes the notification.
        assertEquals("FirstActivity", screen(phone));
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void theProtocolPageShowsWhenStartedDirectly() throws Exception {
        Phone phone = new Phone();
        // Started with no extras, the protocol screen still shows its title and text, and its
        // finish button closes it, leaving no activity.
        phone.start("com.obrario.edumanager.activity.ProtocolActivity", Collections.<String, String>emptyMap());
        assertNotNull(phone.find("用户协议"));
        assertTrue(phone.screen().contains("欢迎使用本应用"));
        phone.tap("finishBtn");
        assertEquals(null, phone.top());
    }
}
