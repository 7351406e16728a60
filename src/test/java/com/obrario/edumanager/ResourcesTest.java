/*
 * Walks the 教辅 pages the way a user would, and also checks the stub server's query handling
 * directly. The UI tests reach a page either through books or by starting an activity with extras.
 * They read results from the screen dump with titles, the latest toast with toast, and the top
 * activity with screenName; the download tests reuse these helpers and RAIN. The server tests skip
 * the UI: reply calls HttpService with a Wait.Replies handler and takes its JsonResult, query
 * returns that reply's data map, and ids pulls the resource ids of one list out of the map. Any
 * test that stops the server restarts it in a finally block, so later tests find it running.
 */
package com.obrario.edumanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.HttpService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.ResourceFiles;
import stubserver.Server;
import stubserver.State;

/** The 教辅 pages: resource list and filters, detail, catalogue, video, preview, search, results. */
public class ResourcesTest extends AppTest {
    /**
     * Title of the first row in the unfiltered list; it is package-private so the download tests
     * can tap it.
     */
    static final String RAIN = "三年级上册《秋天的雨》教学课件";

    /**
     * Set at the start of each test; text(id) reads from it.
     */
    private Phone phone;

    @Before
    public void setUp() {
        State.reset();
        // Resets the stub's data and sets a moderate transfer rate for file and video replies.
        ResourceFiles.bytesPerSecond = 256 * 1024;
    }

    /** From a fresh start to the 教辅 page of the 爱学习 tab. */
    static Phone books() throws Exception {
        // Two left swipes from the first page of the 爱学习 tab reach the 教辅 page.
        Phone phone = AccountTest.start();
        phone.tap("爱学习");
        phone.swipe("pager", "left");
        phone.swipe("pager", "left");
        return phone;
    }

    /** The shown views named "title" that have a text (the focus carousel's have none), in screen order. */
    static List<String> titles(Phone phone) {
        List<String> titles = new ArrayList<String>();
        // Each match takes the quoted text after " title TextView " in the dump; because "." stops
        // at a line break, a line such as ` title TextView "三年级上册《秋天的雨》教学课件"` yields exactly one
        // title.
        Matcher m = Pattern.compile(" title TextView \"(.+)\"").matcher(phone.screen());
        while (m.find()) {
            titles.add(m.group(1));
        }
        return titles;
    }

    static String toast() {
        // Only the most recent toast is returned, so a check after an action that shows no toast
        // still sees the previous one.
        return ShadowToast.getTextOfLatestToast();
    }

    static String screenName(Phone phone) {
        // The simple class name of the top activity, for example "BookDetailActivity".
        return phone.top().getClass().getSimpleName();
    }

    @Test
    public void listPagesOnPullUpAndARowOpensItsDetail() throws Exception {
        phone = books();
        assertNotNull(phone.find("focusLayout"));
        List<String> first = titles(phone);
        // The first page holds six rows with RAIN first; three pull-ups go past the last page,
        // which the app reports with 无数据, and a pull-down returns to page one.
        assertEquals(6, first.size());
        assertEquals(RAIN, first.get(0));
        phone.pull("listView", "up");
        phone.pull("listView", "up");
        phone.pull("listView", "up");
        assertEquals("无数据", toast());
        assertTrue(titles(phone).contains("高二化学《化学反应速率》教案"));
        phone.pull("listView", "down");
        assertEquals(first, titles(phone));

        // Grade and subject are refused until a stage has been chosen.
        phone.tap("grade_btn");
        assertEquals("请先选择阶段", toast());
        phone.tap("subject_btn");
        assertEquals("请先选择阶段", toast());
        phone.tap("stage_btn");
        phone.tap("小学");
        phone.tap("grade_btn");
        phone.tap("三年级");
        assertEquals(Arrays.asList(RAIN, "三年级数学《两位数乘两位数》课件", "三年级英语 Unit 2 Colours 微课"), titles(phone));

        phone.tap("三年级数学《两位数乘两位数》课件");
        assertEquals("BookDetailActivity", screenName(phone));
        // Rotating recreates the detail screen, and the catalogue must come back with its item
        // titles.
        phone.rotate();
        assertTrue(titles(phone).contains("两位数乘两位数课件"));
    }

    @Test
    public void filtersCombineAndANewStageClearsGradeAndSubject() throws Exception {
        phone = books();
        phone.tap("stage_btn");
        phone.tap("小学");
        phone.tap("subject_btn");
        phone.tap("数学");
        // Stage and subject together give three rows; adding resource class and edition narrows
        // them to one.
        assertEquals(Arrays.asList("三年级数学《两位数乘两位数》课件", "五年级数学《分数的加法和减法》单元测试卷",
                "一年级数学《认识钟表》微课"), titles(phone));
        phone.tap("resource_btn");
        phone.tap("试卷");
        phone.tap("teach_btn");
        phone.tap("人教版");
        assertEquals(Arrays.asList("五年级数学《分数的加法和减法》单元测试卷"), titles(phone));

        phone.tap("stage_btn");
        // A new stage resets the grade and subject buttons to their labels, but the single result
        // still fits the class and edition chosen before, so those are not cleared.
        phone.tap("初中");
        assertTrue(phone.find("科目") != null && phone.find("年级") != null);
        assertEquals(Arrays.asList("九年级数学《二次函数》单元检测卷"), titles(phone));
        phone.tap("resource_btn");
        phone.tap("全部");
        phone.tap("teach_btn");
        phone.tap("北师大版");
        assertEquals(Arrays.asList("八年级数学《勾股定理》教案"), titles(phone));
    }

    @Test
    public void detailShowsCarouselIntroAndCatalogueAndTogglesTheFavourite() throws Exception {
        phone = books();
        phone.tap(RAIN);
        String screen = phone.screen();
        assertTrue(screen.contains("title TextView \"" + RAIN + "\""));
        // The catalogue rows show the item name plus its size and page count, or its running time.
        assertTrue(screen.contains("\"《秋天的雨》课件\"") && screen.contains("\"1.39 MB\"") && screen.contains("\"24页\""));
        assertTrue(screen.contains("\"《秋天的雨》朗读示范\"") && screen.contains("\"03:05 min\""));
        // Swiping right shows the intro page, whose web view holds the description text.
        phone.swipe("pager", "right");
        screen = phone.screen();
        assertTrue(screen.contains("intro_text NoScrollWebView \"内容简介\""));
        assertTrue(screen.contains("先认读“钥匙、凉爽、油亮”等生字词"));

        phone.tap("collect_layout");
        // The favourite toggles: the first tap adds it and the next tap removes it.
        assertEquals("添加收藏成功", toast());
        phone.tap("collect_layout");
        assertEquals("取消收藏成功", toast());
    }

    @Test
    public void detailOfflineShowsThePageAndSaysSo() throws Exception {
        phone = books();
        // With the server down, the detail screen still opens with its layout and reports 网络不给力.
        Server.stop();
        try {
            phone.tap(RAIN);
            assertEquals("BookDetailActivity", screenName(phone));
            assertTrue(phone.find("real_layout") != null);
            assertEquals("网络不给力", toast());
        } finally {
            Server.start();
        }
    }

    @Test
    public void catalogueItemsPlayThePreviewOrVideoAndDownloadAsksToLogIn() throws Exception {
        phone = books();
        phone.tap(RAIN);
        // Catalogue row 2 is the video and opens VideoActivity with the file's URL; row 1, further
        // down, is the preview.
        phone.row("refresh_listView", 2, false);
        assertEquals("VideoActivity", screenName(phone));
        assertEquals(fileUrl("file/F1012.mp4"), phone.top().getIntent().getStringExtra("uri"));
        assertEquals("03:05", text("videoTotalTime"));
        phone.tap("videoForwardBtn");
        phone.tap("videoForwardBtn");
        phone.waitFor(1100);
        // The current time is passed as the failure message; the 00:4 and 00:2 prefixes leave room
        // for the waits.
        assertTrue(text("videoCurTime"), text("videoCurTime").startsWith("00:4"));
        phone.tap("videoBackBtn");
        phone.waitFor(1100);
        assertTrue(text("videoCurTime"), text("videoCurTime").startsWith("00:2"));
        phone.tap("videoPauseBtn");
        String paused = text("videoCurTime");
        // While paused, the play image is shown and the time must stay fixed over two seconds.
        assertTrue(phone.find("videoPlayImg") != null);
        phone.waitFor(2100);
        assertEquals(paused, text("videoCurTime"));
        phone.tap("videoPlayImg");
        phone.drag("videoSeekBar", 50);
        // With a 03:05 total, which is 185 s, half the bar is 92.5 s, and that matches the 01:32
        // shown after dragging to 50.
        assertEquals("01:32", text("videoCurTime"));
        // Back in the app, the platform prepares the video again on the new surface.
        MediaPlayer again = new MediaPlayer();
        again.setDataSource(fileUrl("file/F1012.mp4"));
        again.prepare();
        // Robolectric's VideoView shadow returns the listener the activity registered, which is
        // then called with the new player.
        shadowOf((VideoView) phone.find("videoView")).getOnPreparedListener().onPrepared(again);
        phone.back();

        phone.row("refresh_listView", 1, false);
        assertEquals("PreviewActivity", screenName(phone));
        WebView web = (WebView) phone.find("webView");
        // The preview loads the show URL for F1011 in its WebView.
        assertEquals(fileUrl("show/F1011"), shadowOf(web).getLastLoadedUrl());
        phone.back();

        phone.tap("downLoadBtn");
        // Without a login, the download button opens the login screen instead.
        assertEquals("LoginActivity", screenName(phone));
    }

    @Test
    public void searchFindsResourcesByKeywordPageByPage() throws Exception {
        phone = books();
        phone.tap("search_btn");
        assertTrue(phone.find("资源搜索") != null);
        phone.tap("search_text");
        // An empty keyword is refused with a toast, and a pull-down before any search must not
        // leave the list refreshing.
        assertEquals("请输入搜索关键字", toast());
        phone.pull("refresh_listView", "down");
        assertFalse(((PullToRefreshBase<?>) phone.find("refresh_listView")).isRefreshing());
        phone.type("search_edit", "年级");
        phone.tap("search_text");
        // "年级" matches many resources: six per page, and two pull-ups reach the end.
        assertEquals(6, titles(phone).size());
        phone.pull("refresh_listView", "up");
        phone.pull("refresh_listView", "up");
        assertEquals("无数据", toast());
        assertTrue(titles(phone).contains("九年级数学《二次函数》单元检测卷"));
        phone.type("search_edit", "勾股");
        phone.tap("search_text");
        assertEquals(Arrays.asList("八年级数学《勾股定理》教案"), titles(phone));
        phone.tap("八年级数学《勾股定理》教案");
        assertEquals("BookDetailActivity", screenName(phone));
    }

    @Test
    public void resultScreenListsTheFilteredResourcesPageByPage() throws Exception {
        phone = AccountTest.start();
        Map<String, String> extras = new LinkedHashMap<String, String>();
        extras.put("stageId", "1");
        extras.put("gradeId", "");
        extras.put("subjectId", "");
        extras.put("resourceId", "");
        extras.put("teachTypeId", "");
        // The same map is used for both starts; the second start changes only subject and resource
        // class and keeps stage "1".
        phone.start("com.obrario.edumanager.activity.BookResultActivity", extras);
        // Stage "1" alone gives six rows and two pull-ups to the end, and a 七年级 resource is never
        // listed.
        assertEquals(6, titles(phone).size());
        phone.pull("refresh_listView", "up");
        phone.pull("refresh_listView", "up");
        assertEquals("无数据", toast());
        assertTrue(titles(phone).contains("五年级英语 Unit 4 期中练习卷"));
        assertFalse(titles(phone).contains("七年级语文《春》朗读与赏析课件"));

        extras.put("subjectId", "13");
        extras.put("resourceId", "3");
        phone.start("com.obrario.edumanager.activity.BookResultActivity", extras);
        assertEquals(Arrays.asList("五年级英语 Unit 4 期中练习卷"), titles(phone));
        Server.stop();
        try {
            phone.pull("refresh_listView", "down");
        } finally {
            Server.start();
        }
        // A refresh that fails while the server is down must still leave the refreshing state.
        assertFalse(((PullToRefreshListView) phone.find("refresh_listView")).isRefreshing());
    }

    @Test
    public void serverFiltersByEveryFieldAndPagesToAnEmptyEnd() throws Exception {
        phone = AccountTest.start();
        // Each line pins the ids the server returns for one set of filters; with edition "2" the
        // 函数 query returns no rows.
        assertEquals(Arrays.asList("R105", "R107", "R203"), ids(query(null, "2", null, null, "1"), "rows"));
        assertEquals(Arrays.asList("R103", "R301"), ids(query("数学 课件", null, null, null, "1"), "rows"));
        assertEquals(Arrays.asList("R204"), ids(query("函数", null, "22", "1", "1"), "rows"));
        assertEquals(Arrays.asList(), ids(query("函数", null, "22", "2", "1"), "rows"));
        Map first = query(null, null, null, null, "1");
        // Page one also carries a playrows list; page three holds the last two rows and no
        // playrows, and page four is empty.
        assertEquals(Arrays.asList("R101", "R105", "R201"), ids(first, "playrows"));
        Map third = query(null, null, null, null, "3");
        assertEquals(Arrays.asList("R301", "R302"), ids(third, "rows"));
        assertTrue(ids(third, "playrows").isEmpty());
        assertTrue(ids(query(null, null, null, null, "4"), "rows").isEmpty());
        // A page value that is not a number gives an unsuccessful reply.
        assertFalse(reply(null, null, null, null, "x").isSuccess());

        Map<String, String> extras = new LinkedHashMap<String, String>();
        extras.put("materialId", "R999");
        // A detail screen for an unknown id reports the resource as missing.
        phone.start("com.obrario.edumanager.activity.BookDetailActivity", extras);
        assertEquals("资源不存在或已删除", toast());
    }

    private String text(String id) {
        return String.valueOf(((android.widget.TextView) phone.find(id)).getText());
    }

    private static String fileUrl(String name) {
        return "http://www.school-platform.example/HYMIS/ResourceFiles/" + name;
    }

    private Map query(String keywords, String resourceClass, String subject, String teach, String page)
            throws Exception {
        // The reply's data, a map holding the rows and playrows lists that ids reads.
        return (Map) reply(keywords, resourceClass, subject, teach, page).getData();
    }

    /** QueryResource as the list sends it (subject, edition, keywords), or as the search form
     * does when a resource class is given. */
    private JsonResult reply(String keywords, String resourceClass, String subject, String teach, String page)
            throws Exception {
        Wait.Replies handler = new Wait.Replies();
        // A resource class routes the call through resourceSearch; otherwise resourceList is
        // called with subject, edition and keywords.
        if (resourceClass != null) {
            HttpService.resourceSearch(1, handler, keywords, resourceClass, null, subject, null, page, null);
        } else {
            HttpService.resourceList(1, handler, subject, null, null, null, teach, keywords, page, null);
        }
        // Returns the next reply posted to the handler by the call above.
        return handler.next();
    }

    private static List<String> ids(Map data, String key) {
        List<String> ids = new ArrayList<String>();
        // Reads the resourceid of each row under key, in the order the server sent them.
        for (Object row : (List) data.get(key)) {
            ids.add((String) ((Map) row).get("resourceid"));
        }
        return ids;
    }
}
