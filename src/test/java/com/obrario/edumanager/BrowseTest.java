/*
 * Drives the app's news, activities and learning tabs end to end under Robolectric, through a
 * Phone helper that taps, types, pulls and swipes on whatever activity is on top, while
 * stubserver's routes answer the app's requests. Before every test the shared server state is
 * reset, and each test then calls start(), which walks through the intro, picks an area and waits
 * for the first lists to load. Static helpers read back what a screen holds: adapter rows as maps,
 * one column of those rows, the title text, the URL or HTML last loaded into a WebView, and a
 * running count of toasts by text. Some tests register a failing or empty route for a path and
 * restore the normal handler in a finally block, so the rest of the test and later tests see the
 * usual data.
 */
package com.obrario.edumanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubserver.Browse;
import stubserver.Reply;
import stubserver.Server;
import stubserver.State;

/** The browsing jobs of the first three tabs, through the app's screens against the server. */
public class BrowseTest extends AppTest {

    @Before
    public void setUp() {
        // Favourites and other data the server keeps live in State, which outlives a single test;
        // resetting it here keeps the expected row counts and toggle toasts the same whatever ran
        // before.
        State.reset();
    }

    /** A fresh start: the intro, then the area (a row of the city list, or 全国). */
    static Phone start(String area) throws Exception {
        // throughIntro leaves the phone on the area picker; the fixed wait after picking gives the
        // main window's first fetches time to finish before callers count rows.
        Phone phone = AppStartTest.throughIntro();
        pick(phone, area);
        phone.waitFor(3500);
        return phone;
    }

    static void pick(Phone phone, String area) {
        // 全国 is tapped by its text rather than found as a row; every other area is matched against
        // the areaName value of each map in allAreaListView, and the first matching row is
        // clicked.
        if ("全国".equals(area)) {
            phone.tap("全国");
            return;
        }
        AdapterView<?> cities = phone.list("allAreaListView");
        for (int i = 0; i < cities.getCount(); i++) {
            if (area.equals(((Map<?, ?>) cities.getItemAtPosition(i)).get("areaName"))) {
                phone.row("allAreaListView", i, false);
                return;
            }
        }
        // Failing here stops a mistyped city from leaving the picker open, which would otherwise
        // make later, unrelated assertions fail.
        throw new AssertionError("no city " + area);
    }

    /** The rows of the list shown under that id, as the app's adapter holds them (focus row left out). */
    static List<Map<?, ?>> rows(Phone phone, String id) {
        List<Map<?, ?>> rows = new ArrayList<Map<?, ?>>();
        AdapterView<?> list = phone.list(id);
        for (int i = 0; i < list.getCount(); i++) {
            // Items that are not maps, such as a header item, are dropped, so indices into the
            // returned list can sit one behind the adapter positions that phone.row takes.
            if (list.getItemAtPosition(i) instanceof Map) {
                rows.add((Map<?, ?>) list.getItemAtPosition(i));
            }
        }
        return rows;
    }

    /**
     * Takes one key out of each data row, in list order; a row without that key adds null, so the
     * result always has the same size as rows().
     */
    static List<Object> column(Phone phone, String id, String key) {
        List<Object> values = new ArrayList<Object>();
        for (Map<?, ?> row : rows(phone, id)) {
            values.add(row.get(key));
        }
        return values;
    }

    /** Clicks the row of that list whose item has key = value. */
    static void open(Phone phone, String id, String key, String value) {
        AdapterView<?> list = phone.list(id);
        // Walks real adapter positions rather than the filtered rows() list, so the index passed
        // to phone.row counts any header item; when nothing matches, the failure message carries
        // phone.screen() to show what was on screen.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Map && value.equals(((Map<?, ?>) item).get(key))) {
                phone.row(id, i, false);
                return;
            }
        }
        throw new AssertionError("no row with " + key + "=" + value + "\n" + phone.screen());
    }

    static String title(Phone phone) {
        // Reads the title bar of whichever activity is on top at the time of the call.
        return ((android.widget.TextView) phone.find("titleTextView")).getText().toString();
    }

    /** How many toasts with that text were shown (the app's background checks show theirs too). */
    static int toasts(String text) {
        int n = 0;
        // Counts over every toast Robolectric has recorded so far in the test, so the totals grow:
        // a second matching toast in the same test gives 2.
        for (android.widget.Toast t : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast's text is read by reflection from its shadow's text field, then compared
            // with the given text.
            n += text.equals(org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(t), "text")) ? 1 : 0;
        }
        return n;
    }

    static String web(Phone phone, String id) {
        // Looks up the WebView by its resource name on the top activity, not on the main window.
        WebView web = (WebView) phone.top().findViewById(phone.top().getResources()
                .getIdentifier(id, "id", phone.top().getPackageName()));
        // Pages opened with loadUrl report their URL; pages built with loadDataWithBaseURL have no
        // loaded URL, so their HTML is returned instead, and callers can check either a URL ending
        // or text inside the page.
        return shadowOf(web).getLastLoadedUrl() != null ? shadowOf(web).getLastLoadedUrl()
                : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static String screen(Phone phone) {
        // The simple class name of the top activity, which tests compare with the screen a tap
        // should lead to.
        return phone.top().getClass().getSimpleName();
    }

    @Test
    public void newsListPagesRefreshesAndOpensRowsAndCarousel() throws Exception {
        Phone phone = start("广州市");
        // The first news page for 广州市 holds 5 rows.
        assertEquals(5, rows(phone, "refresh_listView").size());
        assertTrue(phone.find("天河区2025年小学一年级招生报名时间公布") != null);
        // A pull up appends the next page; here it adds only N106, at index 5, for 6 rows in all,
        // so the following pull up finds nothing, shows the no-data toast once and leaves 6 rows.
        phone.pull("refresh_listView", "up");
        assertEquals("N106", rows(phone, "refresh_listView").get(5).get("newsid"));
        phone.pull("refresh_listView", "up");
        assertEquals(1, toasts("无数据"));
        assertEquals(6, rows(phone, "refresh_listView").size());
        // A pull down reloads from page one and replaces the appended row, so the count drops back
        // to 5.
        phone.pull("refresh_listView", "down");
        assertEquals(5, rows(phone, "refresh_listView").size());

        phone.tap("越秀区举办中小学生科技节");
        assertEquals("NewsDetailActivity", screen(phone));
        assertEquals("http://www.school-platform.example/HYMIS/page/news/N102", web(phone, "webView"));
        phone.back();
        // The carousel's image may belong to N101 or N104 when it is tapped, so only the page path
        // is matched, against either id.
        phone.tap("image");
        assertEquals("NewsDetailActivity", screen(phone));
        assertTrue(web(phone, "webView").matches(".*/page/news/N10[14]"));
    }

    @Test
    public void newsAndActivityDetailsToggleFavourites() throws Exception {
        Phone phone = start("全国");
        phone.tap("越秀区举办中小学生科技节");
        // On the first visit the collect button adds the item; reopening the same news item and
        // tapping again removes it.
        phone.tap("collect_layout");
        assertEquals(1, toasts("添加收藏成功"));
        phone.back();
        phone.tap("越秀区举办中小学生科技节");
        phone.tap("collect_layout");
        assertEquals(1, toasts("取消收藏成功"));
        phone.back();

        phone.tap("趣活动");
        open(phone, "refresh_listView", "activeid", "A207");
        assertEquals("活动详情", title(phone));
        // Activity details are built from HTML, so web() returns the page text, which is checked
        // for the title, the date and the image path.
        String page = web(phone, "webView");
        assertTrue(page, page.contains("西湖古诗词研学") && page.contains("2025-05-18")
                && page.contains("/HYMIS/images/act-a207.png"));
        phone.tap("collect_layout");
        // Toast counts carry over from the news round above, so the activity's add and remove each
        // bring their total to 2.
        assertEquals(2, toasts("添加收藏成功"));
        phone.back();
        open(phone, "refresh_listView", "activeid", "A207");
        phone.tap("collect_layout");
        assertEquals(2, toasts("取消收藏成功"));
    }

    @Test
    public void activitiesShowDateBadgesPageRefreshAndOpen() throws Exception {
        Phone phone = start("全国");
        phone.tap("趣活动");
        assertEquals(5, rows(phone, "refresh_listView").size());
        // Each activity row shows its date as a separate month text and day text, found here by
        // the visible texts.
        assertNotNull(phone.find("07月"));
        assertNotNull(phone.find("05"));
        // The activity list grows from 5 rows to 9 on the first pull up; the second pull up shows
        // the no-data toast once, and a pull down resets the list to 5.
        phone.pull("refresh_listView", "up");
        assertEquals(9, rows(phone, "refresh_listView").size());
        phone.pull("refresh_listView", "up");
        assertEquals(1, toasts("无数据"));
        phone.pull("refresh_listView", "down");
        assertEquals(5, rows(phone, "refresh_listView").size());
        // Adapter position 2 opens an activity, whose detail appears in NewsDetailActivity with
        // the activity's text in its page.
        phone.row("refresh_listView", 2, false);
        assertEquals("NewsDetailActivity", screen(phone));
        assertTrue(web(phone, "webView").contains("广州青少年篮球联赛报名"));
    }

    @Test
    public void searchNewsAndActivitiesByKeywordWithNextPages() throws Exception {
        Phone phone = start("全国");
        phone.tap("search_btn");
        assertEquals("新闻搜索", title(phone));
        phone.tap("search_text");
        // Submitting with an empty keyword shows the prompt toast instead of running a search.
        assertEquals(1, toasts("请输入搜索关键字"));
        phone.type("search_edit", "学生");
        phone.tap("search_text");
        // Keyword results page like the main list: 5 rows, then 6 after one pull up.
        assertEquals(5, rows(phone, "refresh_listView").size());
        phone.pull("refresh_listView", "up");
        assertEquals(6, rows(phone, "refresh_listView").size());
        phone.tap("越秀区图书馆推出学生暑期阅读计划");
        assertTrue(web(phone, "webView").endsWith("/N106"));
        // The first back leaves the detail and the second leaves the search screen, so the tab
        // switch below happens on the main window.
        phone.back();
        phone.back();

        phone.tap("趣活动");
        phone.tap("search_btn");
        phone.type("search_edit", "学生");
        phone.tap("search_text");
        assertEquals(5, rows(phone, "refresh_listView").size());
        phone.pull("refresh_listView", "up");
        // Counts distinct activeid values rather than rows, so the check gives 8 whatever the
        // appended page repeats.
        assertEquals(8, new java.util.HashSet<Object>(column(phone, "refresh_listView", "activeid")).size());
        // The third page is empty, which shows the no-data toast once (a fresh count for this text
        // in this test).
        phone.pull("refresh_listView", "up");
        assertEquals(1, toasts("无数据"));
        open(phone, "refresh_listView", "activeid", "A209");
        assertTrue(web(phone, "webView").contains("杭州市中小学生运动会开幕"));
    }

    @Test
    public void schoolsListAndDetailWithCarouselIntroAndResources() throws Exception {
        Phone phone = start("全国");
        phone.tap("爱学习");
        assertEquals(5, rows(phone, "refresh_listView").size());
        assertNotNull(phone.find("天河区青少年宫"));
        phone.pull("refresh_listView", "up");
        // The school list grows from 5 rows to 9 after one pull up; adapter position 1 then opens
        // a school detail.
        assertEquals(9, rows(phone, "refresh_listView").size());
        phone.row("refresh_listView", 1, false);
        assertEquals("SchoolDetailActivity", screen(phone));
        // Rotating recreates the detail activity, so the intro WebView has to load again after the
        // configuration change for the check below to pass.
        phone.rotate();
        String intro = web(phone, "intro_desc");
        assertTrue(intro, intro.contains("天河区青少年宫是区属公益性校外教育机构"));
        // One left swipe moves the carousel to its second image, so the gallery it opens starts on
        // page index 1.
        phone.swipe("CarouselLayoutContent", "left");
        phone.tap("image");
        assertEquals("GalleryActivity", screen(phone));
        assertEquals(1, ((android.support.v4.view.ViewPager) phone.find("pager")).getCurrentItem());
        phone.back();
        phone.tap("相关资源");
        // The school's resource tab lists exactly two resources by name, in the order the server
        // returns them.
        assertEquals("[三年级上册《秋天的雨》教学课件, 三年级英语 Unit 2 Colours 微课]", column(phone, "refresh_listView", "resourcename").toString());
        open(phone, "refresh_listView", "resourceid", "R105");
        assertEquals("BookDetailActivity", screen(phone));
        phone.back();
        // Two backs leave the resource detail and the first school; the next school's resource tab
        // must finish loading, which the missing progress bar shows.
        phone.back();
        phone.row("refresh_listView", 2, false);
        phone.tap("相关资源");
        assertNull(phone.find("loadPb"));
    }

    @Test
    public void expertsListAndDetailAskToLogInForChat() throws Exception {
        Phone phone = start("广州市");
        phone.tap("爱学习");
        phone.tap("专家");
        assertNotNull(phone.find("陈晓红 特级教师 (数学)"));
        assertNotNull(phone.find("王芳 心理咨询师"));
        // After one pull up the expert list holds six experts, E401 to E406, in this order.
        phone.pull("refresh_listView", "up");
        assertEquals("[E401, E402, E403, E404, E405, E406]", column(phone, "refresh_listView", "expertid").toString());
        // The expert route is swapped for a success reply with null data; a further pull up must
        // keep the six rows instead of clearing them.
        Server.register("/HYMIS/ClientExpert/QueryExpert", args -> Reply.ok(null));
        try {
            phone.pull("refresh_listView", "up");
            assertEquals(6, rows(phone, "refresh_listView").size());
        } finally {
            // Puts back the normal handler even if the assertion fails, so the rest of this test
            // and later tests page experts as usual.
            Server.register("/HYMIS/ClientExpert/QueryExpert", Browse::queryExpert);
        }
        phone.row("refresh_listView", 1, false);
        assertEquals("ExpertDetailActivity", screen(phone));
        assertTrue(web(phone, "intro_desc").contains("小学数学教研员"));
        phone.tap("相关资源");
        assertNotNull(phone.find("三年级数学《两位数乘两位数》课件"));
        // Signed out, the chat button shows the login prompt and sends nothing out, so the drained
        // log is empty.
        phone.tap("share_layout");
        assertEquals(1, toasts("请先登录"));
        assertTrue(phone.drainLog().isEmpty());
    }

    /** Needs issue 4's login (ClientLogin/Login) and its seed account. */
    @Test
    public void expertChatStartsAPrivateChatWhenSignedIn() throws Exception {
        Phone phone = signIn(start("全国"));
        phone.tap("爱学习");
        phone.tap("专家");
        phone.row("refresh_listView", 1, false);
        phone.tap("share_layout");
        String sent = phone.drainLog().toString();
        assertTrue(sent, sent.contains("rong://com.obrario.edumanager/conversation/private?targetId=E401"));
    }

    static Phone signIn(Phone phone) {
        // Opens login from the title bar's right button, so the caller must be on the main window;
        // the test expects to land back on MainActivity, and the phone is returned so calls can be
        // chained.
        phone.tap("right_btn");
        phone.type("username_edit", "13800000001");
        phone.type("password_edit", "Teach2024");
        phone.tap("commit_login_btn");
        assertEquals("MainActivity", screen(phone));
        return phone;
    }

    @Test
    public void searchSchoolsAndExperts() throws Exception {
        Phone phone = start("全国");
        phone.tap("爱学习");
        phone.tap("search_btn");
        assertEquals("教育机构搜索", title(phone));
        phone.tap("search_text");
        // Toasts are counted per test, so this first empty-keyword prompt on the organisation
        // search counts as 1.
        assertEquals(1, toasts("请输入搜索关键字"));
        phone.type("search_edit", "少年宫");
        phone.tap("search_text");
        // The keyword matches two organisations, listed in the order the server returns them.
        assertEquals("[天河区青少年宫, 广州市少年宫]", column(phone, "refresh_listView", "eduorgname").toString());
        phone.row("refresh_listView", 2, false);
        assertEquals("SchoolDetailActivity", screen(phone));
        phone.back();
        phone.back();

        phone.tap("专家");
        phone.tap("search_btn");
        phone.type("search_edit", "数学");
        phone.tap("search_text");
        // Searching experts by keyword returns three ids, in server order; adapter position 3
        // opens one of them.
        assertEquals("[E401, E406, E408]", column(phone, "refresh_listView", "expertid").toString());
        phone.row("refresh_listView", 3, false);
        assertEquals("ExpertDetailActivity", screen(phone));
        assertTrue(web(phone, "intro_desc").contains("游戏方式"));
    }

    /** Needs issue 4's login: the favourites are reached from the personal centre. */
    @Test
    public void favouritesListOpenAndDeleteWhatWasCollected() throws Exception {
        // Collects one news item, one activity and one resource before signing in, then opens the
        // favourites from the personal centre.
        Phone phone = start("全国");
        phone.tap("越秀区举办中小学生科技节");
        phone.tap("collect_layout");
        phone.back();
        phone.tap("趣活动");
        open(phone, "refresh_listView", "activeid", "A207");
        phone.tap("collect_layout");
        phone.back();
        phone.tap("爱学习");
        phone.row("refresh_listView", 1, false);
        phone.tap("相关资源");
        open(phone, "refresh_listView", "resourceid", "R101");
        phone.tap("collect_layout");
        phone.back();
        phone.back();
        signIn(phone);
        phone.tap("right_btn");
        phone.tap("collect_layout");
        assertEquals("CollectActivity", screen(phone));

        assertNotNull(phone.find("越秀区举办中小学生科技节"));
        // A plain row click opens the saved item; passing true brings up a dialog, which is
        // confirmed here so the news item disappears from the list.
        phone.row("listView", 0, false);
        assertTrue(web(phone, "webView").endsWith("/N102"));
        phone.back();
        phone.row("listView", 0, true);
        phone.tap("确定");
        assertNull(phone.find("越秀区举办中小学生科技节"));

        phone.tap("活动");
        assertNotNull(phone.find("西湖古诗词研学"));
        phone.row("listView", 0, false);
        assertTrue(web(phone, "webView").contains("沿西湖走访诗词名迹"));
        phone.back();
        phone.tap("资源");
        assertNotNull(phone.find("三年级上册《秋天的雨》教学课件"));
        phone.row("listView", 0, false);
        assertEquals("BookDetailActivity", screen(phone));
        phone.back();
        phone.row("listView", 0, true);
        // Cancelling the same dialog on the resources tab leaves the resource in the list.
        phone.tap("取消");
        assertNotNull(phone.find("三年级上册《秋天的雨》教学课件"));
        phone.tap("通知");
        // Nothing was collected under notices, so that tab's list has no data rows.
        assertTrue(rows(phone, "listView").isEmpty());
    }

    @Test
    public void galleryStartsAtTheTappedImageAndSwipes() throws Exception {
        Phone phone = start("全国");
        phone.tap("爱学习");
        phone.row("refresh_listView", 1, false);
        // Two left swipes put the carousel on index 2, and the gallery opens on that same page; a
        // right swipe there moves it back to 1.
        phone.swipe("CarouselLayoutContent", "left");
        phone.swipe("CarouselLayoutContent", "left");
        phone.tap("image");
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) phone.find("pager");
        assertEquals(2, pager.getCurrentItem());
        phone.swipe("pager", "right");
        assertEquals(1, pager.getCurrentItem());
        // The wait gives the page's image time to load before its bitmap width is checked against
        // 96.
        phone.waitFor(500);
        assertEquals(96, ((BitmapDrawable) shownImage(pager).getDrawable()).getBitmap().getWidth());
    }

    private static ImageView shownImage(ViewGroup pager) {
        // Returns the pager child whose left edge matches the pager's current scroll offset, which
        // is the page on screen; the pager also holds neighbouring pages as children, so child
        // order alone does not identify the shown one, and null comes back if no child lines up.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() - pager.getScrollX() == 0) {
                return (ImageView) child;
            }
        }
        return null;
    }

    @Test
    public void changingTheAreaFromTheNewsTabReloadsTheLists() throws Exception {
        Phone phone = start("广州市");
        assertEquals("广州市", ((android.widget.TextView) phone.find("area_name")).getText().toString());
        // The location button reopens the area picker; after choosing 杭州市 and waiting, all three
        // tabs list that area's ids.
        phone.tap("locationBtn");
        pick(phone, "杭州市");
        phone.waitFor(3500);
        assertEquals("杭州市", ((android.widget.TextView) phone.find("area_name")).getText().toString());
        assertEquals("[N107, N108, N109]", column(phone, "refresh_listView", "newsid").toString());
        phone.tap("趣活动");
        assertEquals("[A208, A207, A209]", column(phone, "refresh_listView", "activeid").toString());
        phone.tap("爱学习");
        assertEquals("[O307, O308, O309]", column(phone, "refresh_listView", "eduorgid").toString());
    }

    @Test
    public void searchPageOpensAgainOnTheStagesItFetched() throws Exception {
        Phone phone;
        // the main window's own fetch fails, so no stages are cached yet
        Server.register("/HYMIS/ClientBaseInfo/QueryBaseInfos", args -> Reply.fail("服务器维护中"));
        try {
            // The extra wait lets the main window's failed stage fetch finish before the route is
            // restored.
            phone = start("全国");
            phone.waitFor(2500);
        } finally {
            // Stopping and starting the server runs in finally, so it happens whether or not
            // start() threw.
            Server.stop();
            Server.start();
        }
        // Opening the search page twice checks that the second visit shows the same stage and
        // subject grids as the first, each with its 全部 entry first.
        for (int visit = 0; visit < 2; visit++) {
            phone.start("com.obrario.edumanager.activity.SearchPage", new java.util.HashMap<String, String>());
            assertEquals("[全部, 小学, 初中, 高中]", column(phone, "stage_grid", "name").toString());
            assertEquals("[全部, 语文, 数学, 英语]", column(phone, "subject_grid", "name").toString());
            phone.back();
        }
    }

    @Test
    public void searchPageTypeLeadsToResultsAndDetails() throws Exception {
        Phone phone = start("全国");
        // InformationFragment hides its search button: no navigation reaches SearchPage.
        phone.start("com.obrario.edumanager.activity.SearchPage", new java.util.HashMap<String, String>());
        // Submitting before choosing a type shows a toast; type 0 then searches organisations by
        // keyword.
        phone.tap("to_search_page");
        assertEquals(1, toasts("请选择搜索类型"));
        phone.row("type_grid", 0, false);
        phone.type("keywords_id", "图书馆");
        phone.tap("to_search_page");
        assertEquals("SearchResult", screen(phone));
        assertEquals("[O302]", column(phone, "refresh_listView", "eduorgid").toString());
        phone.row("refresh_listView", 1, false);
        assertEquals("SchoolDetailActivity", screen(phone));
        phone.back();
        phone.back();

        // Type 1 with an empty keyword still searches, and it lists 5 expert rows.
        phone.row("type_grid", 1, false);
        phone.type("keywords_id", "");
        phone.tap("to_search_page");
        assertEquals(5, rows(phone, "refresh_listView").size());
        phone.row("refresh_listView", 3, false);
        assertEquals("ExpertDetailActivity", screen(phone));
        assertTrue(web(phone, "intro_desc").contains("心理辅导"));
    }
}
