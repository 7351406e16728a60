/*
 * Checks the server rules that the browsing screens rely on, mostly by posting straight to the
 * in-process server through the app's EncryptHttpUtils or HttpService and reading each reply from
 * one shared handler. setUp resets the server State before each test, so every test starts from
 * the same seed data and the expected id lists hold. Two tests drive screens through a Phone
 * instead: one checks that a refused search shows its message once, and one checks that the lists
 * fall back to their per-area cache when the server fails. The last test swaps server handlers and
 * restores them in a finally block, even when an assertion fails.
 */
package com.obrario.edumanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubserver.Browse;
import stubserver.Reply;
import stubserver.Server;
import stubserver.State;

/** The rules the browsing jobs rest on: the server's filters, paging and details, and the caches. */
public class BrowseRulesTest extends AppTest {

    /**
     * Base URL of the server. Image and page URLs in replies are built from it, as the asserts
     * below show.
     */
    private static final String HYMIS = "http://www.school-platform.example/HYMIS/";
    /**
     * Shared by call and expertSearch. Each post is followed by exactly one next() to take its
     * reply.
     */
    private final Wait.Replies handler = new Wait.Replies();

    @Before
    public void setUp() {
        // Restores the seed data before each test.
        State.reset();
    }

    /** Posts to a path with args given as key, value pairs; the reply. */
    private JsonResult call(String path, String... kv) throws Exception {
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            args.put(kv[i], kv[i + 1]);
        }
        EncryptHttpUtils.postData(1, handler, HYMIS + path, args);
        return handler.next();
    }

    /**
     * Expects data to be a map whose entry named list is a list of row maps. Returns key from each
     * row in reply order, so comparing toString checks the order too.
     */
    private List<Object> ids(JsonResult json, String list, String key) {
        List<Object> ids = new ArrayList<Object>();
        for (Object row : (List<?>) ((Map<?, ?>) json.getData()).get(list)) {
            ids.add(((Map<?, ?>) row).get(key));
        }
        return ids;
    }

    @Test
    public void listsKeepTheAreaMatchEveryKeywordAndPage() throws Exception {
        String news = "ClientNews/QueryNews";
        // An empty areaid means all areas. Page 1 holds five rows, page 2 four, and page 3 none,
        // so there are nine news items at five per page. The order is the server's, not the id
        // order.
        assertEquals("[N101, N107, N102, N103, N108]", ids(call(news, "areaid", "", "pageindex", "1"), "rows", "newsid").toString());
        assertEquals("[N104, N105, N109, N106]", ids(call(news, "areaid", "", "pageindex", "2"), "rows", "newsid").toString());
        assertTrue(ids(call(news, "areaid", "", "pageindex", "3"), "rows", "newsid").isEmpty());
        assertEquals("[N101, N105]", ids(call(news, "areaid", "440106", "areatype", "3"), "rows", "newsid").toString());
        // For the province code with areatype 1, page 2 holds only N106, so the province has six
        // items at five per page.
        assertEquals("[N106]", ids(call(news, "areaid", "440000", "areatype", "1", "pageindex", "2"), "rows", "newsid").toString());
        // Leading and repeated spaces are ignored, and every word must match. Two words where one
        // matches nothing give an empty list.
        assertEquals("[N101]", ids(call(news, "areaid", "", "keywords", " 招生  天河"), "rows", "newsid").toString());
        assertTrue(ids(call(news, "areaid", "", "keywords", "招生 西湖"), "rows", "newsid").isEmpty());

        // playrows carries the focus items of the area, with absolute imagepath and url under
        // HYMIS.
        JsonResult guangzhou = call(news, "areaid", "440100", "pageindex", "1");
        assertEquals("[N101, N104]", ids(guangzhou, "playrows", "newsid").toString());
        Map<?, ?> focus = (Map<?, ?>) ((List<?>) ((Map<?, ?>) guangzhou.getData()).get("playrows")).get(0);
        assertEquals(HYMIS + "images/news-n101.png", focus.get("imagepath"));
        assertEquals(HYMIS + "page/news/N101", focus.get("url"));
        // Page 2 carries no focus items, so they come only with the first page.
        assertTrue(ids(call(news, "areaid", "440100", "pageindex", "2"), "playrows", "newsid").isEmpty());

        // The other lists follow the same area, keyword and paging rules.
        assertEquals("[A208, A207, A209]", ids(call("ClientActive/QueryActive", "areaid", "330100"), "rows", "activeid").toString());
        assertEquals("[A206, A201]", ids(call("ClientActive/QueryActive", "areaid", "", "keywords", "亲子"), "rows", "activeid").toString());
        assertEquals("[O306]", ids(call("ClientEduOrg/QueryEduOrg", "areaid", "440100", "pageindex", "2"), "rows", "eduorgid").toString());
        assertEquals("[E403]", ids(call("ClientExpert/QueryExpert", "areaid", "", "keywords", "心理辅导"), "rows", "expertid").toString());

        // Both a zero page and a non-numeric page fail with the same message.
        for (String bad : new String[] {"0", "二"}) {
            JsonResult json = call(news, "areaid", "", "pageindex", bad);
            assertFalse(json.isSuccess());
            assertEquals("页码错误", json.getMessage());
        }
    }

    @Test
    public void expertSearchFiltersBySubjectAndStageAsTheSearchFormSendsThem() throws Exception {
        // expertSearch is called without a screen, so the static area is set first, with the same
        // empty code used for all areas in call.
        com.obrario.edumanager.activity.EducationApplication.area = new com.obrario.edumanager.bean.Area();
        com.obrario.edumanager.activity.EducationApplication.area.setAreaCode("");
        // SearchResult passes (keywords, subjectId, stageId): on the wire "subjected" is the subject.
        HttpService.expertSearch(4000, handler, null, "12", "1", "1", null);
        // Subject 12 with stage 1 gives E401 and E408. Subject 数学 with stage 2 gives E406, and
        // stage 3 alone gives E404.
        assertEquals("[E401, E408]", ids(handler.next(), "rows", "expertid").toString());
        HttpService.expertSearch(4000, handler, "数学", null, "2", "1", null);
        assertEquals("[E406]", ids(handler.next(), "rows", "expertid").toString());
        HttpService.expertSearch(4000, handler, null, null, "3", "1", null);
        assertEquals("[E404]", ids(handler.next(), "rows", "expertid").toString());
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) call("ClientExpert/QueryExpert", "keywords", "王芳").getData()).get("rows")).get(0);
        // An expert with no subject has the key with "" rather than no key.
        assertEquals("", row.get("subject"));
    }

    @Test
    public void detailsGiveImagesIntroSectionsAndResourcesOrFailForUnknownIds() throws Exception {
        Map<?, ?> school = (Map<?, ?>) call("ClientEduOrg/GetEduOrg", "eduorgid", "O301").getData();
        Map<?, ?> info = (Map<?, ?>) school.get("info");
        // The detail data splits into info (images and intro sections) and ress (resources).
        assertEquals(3, ((List<?>) info.get("eduorgimage")).size());
        assertEquals("开设课程", ((Map<?, ?>) ((List<?>) info.get("eduorgintro")).get(1)).get("title"));
        Map<?, ?> res = (Map<?, ?>) ((List<?>) school.get("ress")).get(0);
        assertEquals("R101", res.get("resourceid"));
        // Each resource carries the same image under both keys.
        assertEquals(res.get("resourceimg"), res.get("imageurl"));
        assertEquals("课件", res.get("typeresource"));

        Map<?, ?> expert = (Map<?, ?>) call("ClientExpert/GetExpert", "expertid", "E401").getData();
        assertEquals(2, ((List<?>) ((Map<?, ?>) expert.get("info")).get("expertimage")).size());
        assertEquals("[R103]", ids(call("ClientExpert/GetExpert", "expertid", "E401"), "ress", "resourceid").toString());

        // An unknown id fails with a message. The literal id "null" fails the same way for
        // experts, and that message is read through getMsg.
        JsonResult none = call("ClientEduOrg/GetEduOrg", "eduorgid", "O999");
        assertFalse(none.isSuccess());
        assertEquals("该机构不存在", none.getMessage());
        none = call("ClientExpert/GetExpert", "expertid", "null");
        assertEquals("该专家不存在", none.getMsg());
    }

    @Test
    public void imagesAndNewsPagesAreServedForTheSeedOnly() throws Exception {
        HttpURLConnection image = (HttpURLConnection) new URL(HYMIS + "images/org-o301-2.png").openConnection();
        assertEquals(200, image.getResponseCode());
        try (InputStream in = image.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // The served seed image decodes to a 96-pixel-wide bitmap. Paths outside the seed give
            // 404.
            assertEquals(96, bitmap.getWidth());
        }
        assertEquals(404, ((HttpURLConnection) new URL(HYMIS + "images/other.png").openConnection()).getResponseCode());
        // A news page is HTML holding the item's title and body text. An unknown news id gives
        // 404.
        HttpURLConnection page = (HttpURLConnection) new URL(HYMIS + "page/news/N102").openConnection();
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("越秀区举办中小学生科技节") && html.contains("现场设有作品展示"));
        }
        assertEquals(404, ((HttpURLConnection) new URL(HYMIS + "page/news/N999").openConnection()).getResponseCode());
    }

    @Test
    public void aRefusedResourceSearchShowsItsMessage() throws Exception {
        Phone phone = AccountTest.start();
        AccountTest.login(phone, "13800000001", "Teach2024");
        // A second login for the same account, made through AccountTest.post, replaces the app's
        // session, so the app's next call is refused.
        AccountTest.post("ClientLogin/Login", "usercod", "13800000001", "pws", "Teach2024");
        Map<String, String> extras = new LinkedHashMap<String, String>();
        extras.put("searchType", "图书");
        extras.put("keywords", "数学");
        phone.start("com.obrario.edumanager.activity.SearchResult", extras);
        assertEquals("SearchResult", BrowseTest.screen(phone));
        // The screen stays on SearchResult, and the refusal message is shown as a toast exactly
        // once.
        assertEquals(1, BrowseTest.toasts("该账号已在其他手机登录，请重新登录"));
    }

    @Test
    public void listsShowTheirAreaCacheOnTheNextStartWhenTheServerFails() throws Exception {
        Phone phone = BrowseTest.start("广州市");
        // Opening every tab once fills each list's cache for 广州市.
        phone.tap("趣活动");
        phone.tap("爱学习");
        phone.tap("专家");
        String[] paths = {"ClientNews/QueryNews", "ClientActive/QueryActive", "ClientEduOrg/QueryEduOrg", "ClientExpert/QueryExpert"};
        try {
            for (String path : paths) {
                // Every list path now fails, so a new launch can only show cached rows.
                Server.register("/HYMIS/" + path, args -> Reply.fail("服务器维护中"));
            }
            phone = new Phone().launch();
            phone.waitFor(3500);
            assertEquals("MainActivity", BrowseTest.screen(phone));
            // Five cached news rows appear, and the activities keep their cached order.
            assertEquals(5, BrowseTest.rows(phone, "refresh_listView").size());
            phone.tap("趣活动");
            assertEquals("[A204, A206, A203, A201, A202]", BrowseTest.column(phone, "refresh_listView", "activeid").toString());
            phone.tap("爱学习");
            assertNotNull(phone.find("天河区青少年宫"));
            phone.tap("专家");
            assertNotNull(phone.find("陈晓红 特级教师 (数学)"));

            phone.tap("新资讯");
            phone.tap("locationBtn");
            // 杭州市 was never cached, so its lists stay empty when the server fails.
            BrowseTest.pick(phone, "杭州市");
            phone.waitFor(3500);
            assertTrue(BrowseTest.rows(phone, "refresh_listView").isEmpty());
            phone.tap("趣活动");
            assertTrue(BrowseTest.rows(phone, "refresh_listView").isEmpty());
        } finally {
            // Puts back the seed handlers even when an assertion above fails.
            Server.register("/HYMIS/ClientNews/QueryNews", Browse::queryNews);
            Server.register("/HYMIS/ClientActive/QueryActive", Browse::queryActive);
            Server.register("/HYMIS/ClientEduOrg/QueryEduOrg", Browse::queryEduOrg);
            Server.register("/HYMIS/ClientExpert/QueryExpert", Browse::queryExpert);
        }
    }
}
