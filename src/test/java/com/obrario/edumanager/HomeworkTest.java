/*
 * Drives the app's notice feed, homework lists, detail pages and publishing screens through a
 * simulated Phone, signed in as teacher, student or parent or signed out, and checks what each
 * screen shows. Every test resets State, and HomeworkServerTest's static helpers are used to seed
 * uploads and tasks and to confirm on the server what the screens did. Some tests swap a route's
 * handler with Server.register so that it fails or returns null data. Each of them restores the
 * Homework handler in a finally block, so later requests and tests get normal replies.
 */
package com.obrario.edumanager;

import static com.obrario.edumanager.HomeworkServerTest.ask;
import static com.obrario.edumanager.HomeworkServerTest.day;
import static com.obrario.edumanager.HomeworkServerTest.get;
import static com.obrario.edumanager.HomeworkServerTest.png;
import static com.obrario.edumanager.HomeworkServerTest.rows;
import static com.obrario.edumanager.HomeworkServerTest.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.Homework;
import stubserver.Reply;
import stubserver.Server;
import stubserver.State;

/** Issue 7: homework and notices through the app's screens, as teacher, student and signed out. */
public class HomeworkTest extends AppTest {

    @Before
    public void freshServer() {
        State.reset();
    }

    static String top(Phone phone) {
        return phone.top().getClass().getSimpleName();
    }

    static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /**
     * Only the newest toast is read, so each assertion has to follow the action that raised it.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The value under key of each row the list shows (header rows left out). */
    static List<Object> shown(Phone phone, String listId, String key) {
        AdapterView<?> list = phone.list(listId);
        List<Object> values = new ArrayList<Object>();
        // Walks the adapter's items rather than the views on screen, so rows scrolled out of view
        // still count.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Map) {
                values.add(((Map) list.getItemAtPosition(i)).get(key));
            }
        }
        return values;
    }

    /**
     * Starts the app, logs in through AccountTest and requires MainActivity, so a failed login
     * stops the test at this point.
     */
    static Phone signIn(String account, String password) throws Exception {
        Phone phone = AccountTest.start();
        AccountTest.login(phone, account, password);
        assertEquals("MainActivity", top(phone));
        return phone;
    }

    static File file(String name, byte[] bytes) throws Exception {
        // The name is used as the suffix, such as ".png", so the picker's answer carries the right
        // extension.
        File file = File.createTempFile("hw-", name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void signedOutTheNoticeAndHomeworkPagesAskToLogIn() throws Exception {
        Phone phone = AppStartTest.toMainWindow("全国");
        phone.tap("小纸条");
        assertNotNull(phone.find("登录后查看通知"));
        // Signed out, both tabs show a prompt to log in instead of a list; its button leads to
        // LoginActivity.
        phone.tap("作业");
        assertNotNull(phone.find("登录后查看班级作业"));
        phone.tap("to_login_btn");
        assertEquals("LoginActivity", top(phone));
    }

    @Test
    public void signingInAndOutReachesTheNoticePages() throws Exception {
        Phone phone = AppStartTest.toMainWindow("全国");
        phone.tap("小纸条");
        phone.tap("to_login_btn");
        phone.type("username_edit", "13800000007");
        phone.type("password_edit", "Parent2024");
        phone.tap("commit_login_btn");
        // Logging in from the tab's button brings the feed up with a full first page of 20.
        assertEquals(20, shown(phone, "refresh_listView", "title").size());
        // Signed out from another tab, while the tab host has 小纸条 detached.
        phone.tap("新资讯");
        AccountTest.logout(phone);
        // Coming back to the tab has to show the prompt again, not the old feed.
        phone.tap("小纸条");
        assertNotNull(phone.find("登录后查看通知"));
    }

    @Test
    public void aParentWithNoChildLinkedGetsEmptyPages() throws Exception {
        // This parent has no child linked, so the feed shows its empty-data text and the homework
        // list stays empty, with no error.
        Phone phone = signIn("13800000002", "Parent2024");
        phone.tap("小纸条");
        assertNotNull(phone.find("暂无数据"));
        phone.tap("作业");
        assertTrue(shown(phone, "refresh_listView", "taskid").isEmpty());
    }

    @Test
    public void noticeFeedPagesRefreshesAndOpensHomeworkAndNotices() throws Exception {
        Phone phone = signIn("2024030101", "Study2024");
        phone.tap("小纸条");
        // The student's first page has 20 items, newest first, with the homework and then the
        // notice at the top.
        List<Object> feed = shown(phone, "refresh_listView", "title");
        assertEquals(20, feed.size());
        assertEquals(Arrays.asList("发布语文作业", "秋季运动会报名"), feed.subList(0, 2));
        // A pull-up loads page 2, the last 2 of 22; a further pull gets an empty page and adds
        // nothing.
        phone.pull("refresh_listView", "up");
        assertEquals(22, shown(phone, "refresh_listView", "title").size());
        phone.pull("refresh_listView", "up");
        assertEquals(22, shown(phone, "refresh_listView", "title").size());
        // A pull-down reloads page 1 only, giving back the same 20 items.
        phone.pull("refresh_listView", "down");
        assertEquals(feed, shown(phone, "refresh_listView", "title"));

        // Rows here count from 1: row 1 opens the first feed item, the homework, and row 2 the
        // notice.
        phone.row("refresh_listView", 1, false);
        assertEquals("TaskDetailActivity", top(phone));
        assertEquals("王丽华 发布语文作业", text(phone, "teacherName"));
        assertEquals("背诵《山行》并默写一遍，家长签字。", text(phone, "task_content"));
        // Tapping a photo in the detail grid opens the gallery; two backs return to the feed.
        phone.row("no_scroll_grid", 1, false);
        assertEquals("GalleryActivity", top(phone));
        phone.back();
        phone.back();
        phone.row("refresh_listView", 2, false);
        assertEquals("NoticeDetailActivity", top(phone));
        assertEquals("本周五前报名参加秋季运动会，每人限报两项。", text(phone, "notice_content"));
        assertEquals(1, phone.list("image_grid").getCount());
        // The collected notice is reached again through right_btn, collect_layout and the 通知 tab,
        // where row 0 opens the same notice.
        phone.tap("collect_layout");
        assertEquals("添加收藏成功", toast());
        phone.back();
        phone.tap("right_btn");
        phone.tap("collect_layout");
        phone.tap("通知");
        assertNotNull(phone.find("班级通知"));
        phone.row("listView", 0, false);
        assertEquals("本周五前报名参加秋季运动会，每人限报两项。", text(phone, "notice_content"));
    }

    @Test
    public void oneClassShowsItsHomeworkByDateWindows() throws Exception {
        Phone phone = signIn("2024030101", "Study2024");
        phone.tap("小纸条");
        phone.tap("作业");
        // With a single class, the list shows that class's homework for the last week, 5001 to
        // 5004.
        assertEquals(Arrays.asList("5001", "5002", "5003", "5004"), shown(phone, "refresh_listView", "taskid"));
        // The first pull-up adds the older 5005 and 5006; the next one finds nothing more.
        phone.pull("refresh_listView", "up");
        assertEquals(Arrays.asList("5001", "5002", "5003", "5004", "5005", "5006"), shown(phone, "refresh_listView", "taskid"));
        phone.pull("refresh_listView", "up");
        assertEquals(6, shown(phone, "refresh_listView", "taskid").size());
        // A reply with null data must leave the list as it is.
        Server.register("/HYMIS/ClientTask/QueryTask", args -> Reply.ok(null));
        try {
            phone.pull("refresh_listView", "up");
            assertEquals(6, shown(phone, "refresh_listView", "taskid").size());
        } finally {
            Server.register("/HYMIS/ClientTask/QueryTask", Homework::queryTask);
        }
        // A pull-down reloads only the latest window, back to four tasks.
        phone.pull("refresh_listView", "down");
        assertEquals(4, shown(phone, "refresh_listView", "taskid").size());
        // Row 2 is 5002, so its detail shows yesterday's date.
        phone.tapIn("refresh_listView", 2, "task_title");
        assertEquals("TaskDetailActivity", top(phone));
        assertEquals("发布于：" + day(1), text(phone, "time"));
    }

    @Test
    public void pagesShowAgainWhenThePhoneTurnsOnAnotherTab() throws Exception {
        Phone phone = signIn("2024030101", "Study2024");
        phone.tap("小纸条");
        phone.tap("新资讯");
        // The rotation happens while another tab is in front; returning to 小纸条 must show the feed
        // again.
        phone.rotate();
        phone.tap("小纸条");
        assertEquals(20, shown(phone, "refresh_listView", "title").size());
    }

    @Test
    public void severalClassesPickAClassFirst() throws Exception {
        Phone phone = signIn("13800000001", "Teach2024");
        phone.tap("小纸条");
        phone.tap("作业");
        // The teacher has several classes, so the homework tab first lists classes under headings.
        assertNotNull(phone.find("三年级 (1)班 (老师)"));
        phone.row("refresh_listView", 2, false);
        assertEquals("TaskListActivity", top(phone));
        // The chosen class's TaskListActivity holds 5007 and 5004, the class 402 tasks.
        assertEquals(Arrays.asList("5007", "5004"), shown(phone, "refresh_listView", "taskid"));
        // A pull-up that finds nothing more, and one that gets null data, both leave the two tasks
        // in place.
        phone.pull("refresh_listView", "up");
        assertEquals(Arrays.asList("5007", "5004"), shown(phone, "refresh_listView", "taskid"));
        try {
            Server.register("/HYMIS/ClientTask/QueryTask", args -> Reply.ok(null));
            phone.pull("refresh_listView", "up");
        } finally {
            Server.register("/HYMIS/ClientTask/QueryTask", Homework::queryTask);
        }
        assertEquals(Arrays.asList("5007", "5004"), shown(phone, "refresh_listView", "taskid"));
    }

    @Test
    public void homeworkDetailShowsPhotosOpensTheVideoAndPlaysTheAudio() throws Exception {
        // Uploads a PNG, an MP4 header and an ID3 header as the teacher; the video is the second
        // upload since the reset and is served as 2.mp4.
        Object photo = ((Map) upload("1001", png(200, 150), "p.png").get("data")).get("fileid");
        Object video = ((Map) upload("1001", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, "v.mp4").get("data")).get("fileid");
        Object audio = ((Map) upload("1001", new byte[] {'I', 'D', '3', 3, 0}, "a.mp3").get("data")).get("fileid");
        // Sent as one class-301 task, it becomes the student's first feed row.
        ask(Homework::sendTask, "1001", "classid", "301", "subjectid", "1", "taskcontent", "听课文录音，跟读三遍。",
                "taskimage", "" + photo, "taskvideoid", "" + video, "taskaudioid", "" + audio);

        Phone phone = signIn("2024030101", "Study2024");
        phone.tap("小纸条");
        phone.row("refresh_listView", 1, false);
        assertEquals("王丽华 发布语文作业", text(phone, "teacherName"));
        assertEquals("发布于：" + day(0), text(phone, "time"));
        assertEquals(1, phone.list("no_scroll_grid").getCount());
        // The video thumbnail opens VideoActivity with the upload's URL as the uri extra.
        phone.tap("video_img");
        assertEquals("VideoActivity", top(phone));
        assertTrue(phone.top().getIntent().getStringExtra("uri").endsWith("/files/upload/2.mp4"));
        phone.back();
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records each MediaPlayer shadow as it is created, so the test can check the last
        // player's state and count how many were made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Tapping tv plays the audio: a loading toast and the play icon, then after 3.5 s the clip
        // ends with 结束 and the player reaches END.
        phone.tap("tv");
        assertEquals("正在加载播放环境", toast());
        assertNotNull(phone.find("voice_play_left"));
        phone.waitFor(3500);
        assertEquals("结束", toast());
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.END, played.getState());
        phone.tap("tv");
        phone.back();
        phone.waitFor(3500);
        // After a second tap and going back, the loading toast is the latest toast once time has
        // passed.
        assertEquals("正在加载播放环境", toast());
        phone.row("refresh_listView", 1, false);
        // the clip's address now fails: the icon goes, and the next tap tries again
        ShadowMediaPlayer.addException(played.getDataSource(), new IOException("unreachable"));
        phone.tap("tv");
        assertNull(phone.find("voice_play_left"));
        phone.tap("tv");
        // Four players in all, one for each of the four taps on tv, including the tap after the
        // failure.
        assertEquals(4, players.size());
    }

    @Test
    public void teacherPublishesHomeworkWithPhotoVideoAndRecording() throws Exception {
        Phone phone = signIn("13800000001", "Teach2024");
        phone.tap("我的");
        phone.tap("to_task_btn");
        phone.type("content_edit", "朗读第七课，录音发给老师。");
        phone.tap("add_photo_btn");
        // The photo comes through the picker, and the video through restart_btn with an MP4 file
        // as the camera's answer.
        phone.answer(file(".png", png(320, 240)).getPath());
        phone.tap("视频");
        phone.tap("restart_btn");
        phone.answer(file(".mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}).getPath());
        assertEquals("已完成录制", text(phone, "status_text"));
        phone.tap("语音");
        // Records for about two seconds after confirming the dialog; the length shown must match
        // the MP3 left on external storage to within one second.
        phone.tap("start_record_btn");
        phone.tap("确定");
        phone.waitFor(2000);
        phone.tap("stop_record_btn");
        int seconds = Integer.parseInt(text(phone, "tv").replace("已录音", ""));
        byte[] mp3 = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "edumanager/radio/tempAudio.mp3").toPath());
        assertEquals(seconds, mp3Seconds(mp3), 1.0);

        // Publishing opens the class and subject pickers, where the first of each is chosen.
        phone.tap("publish_btn");
        phone.row("class_grid", 0, false);
        phone.row("subject_grid", 0, false);
        try {
            // A failing SendTask shows the server's message and leaves the page open for a retry.
            Server.register("/HYMIS/ClientTask/SendTask", args -> Reply.fail("服务器维护中"));
            phone.tap("publish_btn");
            assertEquals("服务器维护中", toast());
        } finally {
            Server.register("/HYMIS/ClientTask/SendTask", Homework::sendTask);
        }
        // The retry succeeds and returns to PersonActivity; on the server, task 7018's audio
        // matches the recorded MP3 byte for byte.
        phone.tap("publish_btn");
        assertEquals("作业发布成功", toast());
        assertEquals("PersonActivity", top(phone));

        Map task = (Map) ((List) ask(Homework::getTask, "1001", "taskid", "7018").get("data")).get(0);
        assertArrayEquals(mp3, get(task.get("audiourl")));
        phone.back();
        // The new task heads both the feed and the homework list, with its photo, video and audio
        // on the detail page.
        phone.tap("小纸条");
        assertEquals("7018", shown(phone, "refresh_listView", "dataid").get(0));
        phone.row("refresh_listView", 1, false);
        assertEquals("朗读第七课，录音发给老师。", text(phone, "task_content"));
        assertEquals(1, phone.list("no_scroll_grid").getCount());
        assertTrue(phone.find("video_img") != null && phone.find("tv") != null);
        phone.back();
        phone.tap("作业");
        phone.row("refresh_listView", 1, false);
        assertEquals("7018", shown(phone, "refresh_listView", "taskid").get(0));
    }

    /** The length of an MPEG-1 layer III stream, walking its frames (each must be well formed). */
    static double mp3Seconds(byte[] b) {
        // Bitrate table indexed by the high 4 bits of header byte 2; index 15 throws
        // ArrayIndexOutOfBoundsException, as does sample-rate index 3.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] rates = {44100, 48000, 32000};
        int frames = 0, rate = 44100;
        // Stops once fewer than 4 bytes remain; a last frame that runs past the end still counts.
        for (int i = 0; i + 4 <= b.length; frames++) {
            // The header starts with 0xFF and then 0xFA or 0xFB, which is MPEG-1 layer III with
            // either setting of the CRC bit.
            assertTrue("frame sync at " + i, (b[i] & 0xff) == 0xff && (b[i + 1] & 0xfe) == 0xfa);
            rate = rates[(b[i + 2] >> 2) & 3];
            // Frame length is 144000 * kbps / rate plus the padding bit: at 128 kbps and 44100 Hz
            // that is 18432000 / 44100 = 417 bytes in integer division, or 418 when padded.
            i += 144000 * kbps[(b[i + 2] >> 4) & 15] / rate + ((b[i + 2] >> 1) & 1);
        }
        // Each frame holds 1152 samples, so 100 frames at 44100 Hz last 115200 / 44100 ≈ 2.61 s;
        // the rate used is the last frame's.
        return frames * 1152.0 / rate;
    }

    @Test
    public void publishingRefusesWhatIsMissing() throws Exception {
        Phone phone = signIn("13800000001", "Teach2024");
        phone.tap("我的");
        phone.tap("to_task_btn");
        // With nothing attached, publishing is refused.
        phone.tap("publish_btn");
        assertEquals("请至少选择一种作业形式上传", toast());
        phone.tap("语音");
        phone.tap("start_record_btn");
        phone.tap("确定");
        // Stopping straight away gives a recording too short to keep.
        phone.tap("stop_record_btn");
        assertEquals("录音时间过短", toast());
        phone.tap("视频");
        phone.tap("restart_btn");
        phone.answer(file(".mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}).getPath(), false);
        assertEquals("已完成录制", text(phone, "status_text"));
        // Deleting the recorded video leaves nothing to publish again, and the page stays open.
        phone.tap("delete_movie_btn");
        phone.tap("publish_btn");
        assertEquals("请至少选择一种作业形式上传", toast());
        assertEquals("PublishTaskActivity", top(phone));

        phone.tap("图文");
        phone.type("content_edit", "复习乘法口诀。");
        // The typed text survives the rotation, so publishing goes on to the pickers.
        phone.rotate();
        phone.tap("publish_btn");
        // Choosing only a subject is refused until a class is chosen too.
        phone.row("subject_grid", 0, false);
        phone.tap("publish_btn");
        assertEquals("请选择班级和科目再发布", toast());
        phone.back();
        phone.back();
        phone.tap("to_notice_btn");
        // The notice page needs text or a picture, and then a class.
        phone.tap("publish_btn");
        assertEquals("请输入通知内容或选择图片", toast());
        phone.type("content_edit", "明天带跳绳。");
        phone.tap("publish_btn");
        phone.tap("publish_btn");
        assertEquals("请选择班级再发布", toast());
        // Nothing reached the server: the teacher's feed still holds the 24 seeded items.
        assertEquals(24, rows(ask(Homework::queryPush, "1001", "usertype", "3", "pageindex", "1", "pagesize", 30), "dataid").size());
    }

    @Test
    public void teacherPublishesANoticeWithAPhoto() throws Exception {
        Phone phone = signIn("13800000001", "Teach2024");
        phone.tap("我的");
        phone.tap("to_notice_btn");
        phone.type("title_edit", "周五大扫除");
        phone.type("content_edit", "周五下午大扫除，请带抹布一块。");
        phone.tap("add_photo_btn");
        phone.answer(file(".png", png(160, 120)).getPath());
        phone.tap("publish_btn");
        // Publishing opens SelectClassActivity, where row 1 picks a class.
        assertEquals("SelectClassActivity", top(phone));
        phone.row("class_grid", 1, false);
        try {
            Server.register("/HYMIS/ClientNotice/SetNotice", args -> Reply.fail("服务器维护中"));
            // A failing SetNotice shows the server's message, and the retry then succeeds.
            phone.tap("publish_btn");
            assertEquals("服务器维护中", toast());
        } finally {
            Server.register("/HYMIS/ClientNotice/SetNotice", Homework::setNotice);
        }
        phone.tap("publish_btn");
        assertEquals("通知发布成功", toast());
        phone.tap("his_publish_layout");
        phone.tap("通知");
        // The new notice heads the history's notice tab and the 小纸条 feed, with its text and one
        // image.
        assertEquals("周五大扫除", shown(phone, "refresh_listView", "noticetitle").get(0));
        phone.back();
        phone.back();
        phone.tap("小纸条");
        assertEquals("周五大扫除", shown(phone, "refresh_listView", "title").get(0));
        phone.row("refresh_listView", 1, false);
        assertEquals("周五下午大扫除，请带抹布一块。", text(phone, "notice_content"));
        assertEquals(1, phone.list("image_grid").getCount());
    }

    @Test
    public void historyDeletesHomeworkAndNoticesAfterConfirming() throws Exception {
        Phone phone = signIn("13800000001", "Teach2024");
        phone.tap("我的");
        phone.tap("his_publish_layout");
        // The history lists all five tasks this teacher sent.
        assertEquals(Arrays.asList("5001", "5002", "5007", "5003", "5004"), shown(phone, "refresh_listView", "taskid"));
        phone.row("refresh_listView", 1, false);
        assertEquals("王丽华 发布语文作业", text(phone, "teacherName"));
        phone.back();
        // Passing true to row brings up the delete confirmation; confirming deletes 5001 both on
        // the server and from the list.
        phone.row("refresh_listView", 1, true);
        assertEquals("确定要删除该作业吗？", text(phone, "message"));
        phone.tap("确定");
        assertEquals("删除成功", toast());
        assertEquals(Arrays.asList("5002", "5007", "5003", "5004"), shown(phone, "refresh_listView", "taskid"));
        assertFalse(rows(ask(Homework::queryTask, "1001", "classid", "301", "starttime", day(7), "endtime", day(0)), "taskid").contains("5001"));

        phone.tap("通知");
        // This teacher sent 17 notices, and a pull-up answered with null data keeps all of them.
        assertEquals(17, shown(phone, "refresh_listView", "noticeid").size());
        Server.register("/HYMIS/ClientNotice/QueryNotice", args -> Reply.ok(null));
        try {
            phone.pull("refresh_listView", "up");
            assertEquals(17, shown(phone, "refresh_listView", "noticeid").size());
        } finally {
            Server.register("/HYMIS/ClientNotice/QueryNotice", Homework::queryNotice);
        }
        // Deleting row 1, notice 7001, leaves 16.
        phone.row("refresh_listView", 1, true);
        phone.tap("确定");
        assertEquals(16, shown(phone, "refresh_listView", "noticeid").size());
        assertFalse(rows(ask(Homework::queryNotice, "1001", "pageindex", "1"), "noticeid").contains("7001"));
    }

    @Test
    public void historyNoticesPullUpAfterAFailedFirstPage() throws Exception {
        Phone phone = signIn("13800000001", "Teach2024");
        phone.tap("我的");
        // The first notice page fails with the server's message.
        Server.register("/HYMIS/ClientNotice/QueryNotice", args -> Reply.fail("服务器维护中"));
        try {
            phone.tap("his_publish_layout");
            phone.tap("通知");
            assertEquals("服务器维护中", toast());
        } finally {
            Server.register("/HYMIS/ClientNotice/QueryNotice", Homework::queryNotice);
        }
        // Once the handler is back, a pull-up has to load all 17 rather than leave the list empty.
        phone.pull("refresh_listView", "up");
        assertEquals(17, shown(phone, "refresh_listView", "noticeid").size());
    }
}
