/*
 * Drives the app through a Phone from a fresh install: the intro pages, the timed splash, choosing
 * an area from the list, the GPS chips or the search screen, and the tabs of the main window. Each
 * test starts from the fresh process that AppTest sets up. Within one test, new Phone launches
 * share what earlier launches stored, so later launches skip the intro or the area choice. The
 * 3500 ms waits let the splash's timed move to the next window finish. throughIntro and
 * toMainWindow are static so other tests can start from the same points.
 */
package com.obrario.edumanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: the intro, the splash, choosing an area, the main window. */
public class AppStartTest extends AppTest {

    /**
     * Compares screens by the simple class name of the top activity. This is only called where an
     * activity is expected to be on top.
     */
    private static String top(Phone phone) {
        return phone.top().getClass().getSimpleName();
    }

    /**
     * Fails with ClassCastException if the found view is not a TextView.
     */
    private static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** Launches a fresh install and goes through the intro to the splash's end. */
    static Phone throughIntro() throws Exception {
        Phone phone = new Phone().launch();
        assertEquals("GuideActivity", top(phone));
        // Three swipes cover the intro pages. The button must stay absent before every swipe, so
        // it appears only after the last page.
        for (int i = 0; i < 3; i++) {
            assertNull(phone.find("guide_btn"));
            phone.swipe("gallery", "left");
        }
        phone.tap("guide_btn");
        assertEquals("FirstActivity", top(phone));
        // Waits past the splash. The caller then checks where the splash routed.
        phone.waitFor(3500);
        return phone;
    }

    /** A fresh install chooses an area and lands in the main window. */
    static Phone toMainWindow(String area) throws Exception {
        Phone phone = throughIntro();
        // area is the visible text of the entry to tap in the area list.
        phone.tap(area);
        phone.waitFor(3500);
        assertEquals("MainActivity", top(phone));
        return phone;
    }

    /**
     * Reads the adapter's items rather than the views on screen, so rows that are not laid out are
     * still counted. Each item must be a map with an "areaName" entry.
     */
    private static List<String> rows(Phone phone, String listId) {
        AdapterView<?> list = phone.list(listId);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) ((Map) list.getItemAtPosition(i)).get("areaName"));
        }
        return names;
    }

    @Test
    public void introOnceThenSplashRoutesByStoredArea() throws Exception {
        Phone phone = throughIntro();
        // With no area stored, the splash leads to the area choice.
        assertEquals("LocationActivity", top(phone));

        // The intro is shown only once, so the second launch opens on the splash. With still no
        // area stored, it again leads to the area choice.
        Phone second = new Phone().launch();
        assertEquals("FirstActivity", top(second));
        second.waitFor(3500);
        assertEquals("LocationActivity", top(second));
        second.tap("全国");
        second.waitFor(3500);
        assertEquals("MainActivity", top(second));

        // Now that an area is stored, the splash goes straight to the main window.
        Phone third = new Phone().launch();
        third.waitFor(3500);
        assertEquals("MainActivity", top(third));

        // Pressing back during the splash leaves no activity, even after the splash's delay has
        // passed.
        Phone quit = new Phone().launch();
        quit.back();
        quit.waitFor(3500);
        assertNull(quit.top());

        AccountTest.login(third, "13800000001", "Teach2024");
        // After the login, one launch runs before the one that is checked. The checked launch, the
        // second after login, ends in SecondActivity with the school image.
        new Phone().launch().waitFor(3500);
        Phone banner = new Phone().launch();
        banner.waitFor(3500);
        assertEquals("SecondActivity", top(banner));
        // The launch before the login showed no school image.
        assertTrue(phone.find("school_img") == null && banner.find("school_img") != null);
    }

    @Test
    public void gpsChipsChooseTheAreaShownInTheMainWindow() throws Exception {
        Phone phone = throughIntro();
        // The list holds nine rows in seed order, and some names appear twice.
        assertEquals(Arrays.asList("北京市", "北京市", "上海市", "上海市", "浙江省", "杭州市", "广东省", "广州市", "深圳市"),
                rows(phone, "allAreaListView"));
        // Only the address parts of the fix are used as chip labels. The 1500 ms wait lets the
        // chips appear.
        phone.gps(23.13, 113.33, "广东省", "广州市", "天河区");
        phone.waitFor(1500);
        assertTrue(phone.find("天河区") != null && phone.find("广州市") != null && phone.find("广东省") != null);
        phone.tap("天河区");
        phone.waitFor(3500);
        assertEquals("MainActivity", top(phone));
        assertEquals("天河区", text(phone, "area_name"));
    }

    @Test
    public void gpsAddressOutsideTheAreasShowsNoChip() throws Exception {
        Phone phone = throughIntro();
        phone.gps(25.04, 102.71, "云南省", "昆明市", "五华区");
        phone.waitFor(1500);
        assertTrue(phone.find("location_content") == null);
    }

    @Test
    public void regionAndSearchChooseAreasAndKeepTheHistory() throws Exception {
        Phone phone = throughIntro();
        // Row 7 is the eighth entry in the order above, 广州市. Tapping its image opens that city's
        // districts.
        phone.tapIn("allAreaListView", 7, "areaShowImageView");
        assertEquals("RegionActivity", top(phone));
        assertEquals(Arrays.asList("越秀区", "海珠区", "天河区"), rows(phone, "listView"));
        // Row 1 is the second district, 海珠区, which becomes the stored area and the search history.
        phone.row("listView", 1, false);
        phone.waitFor(3500);
        assertEquals("MainActivity", top(phone));

        Phone again = new Phone().launch();
        again.waitFor(3500);
        again.tap("locationBtn");
        assertEquals("LocationActivity", top(again));
        again.tap("search_auto");
        assertEquals("LocationSearchActivity", top(again));
        // With nothing typed, the search screen lists the history: the one area chosen before.
        assertEquals(Arrays.asList("海珠区"), rows(again, "listView"));
        // Each entry holds the query followed by the expected names. The queries cover the full
        // name, a prefix, the full pinyin and the initials, and "xh" matches two areas.
        String[][] searches = {{"西湖区", "西湖区"}, {"西湖", "西湖区"}, {"xihu", "西湖区"}, {"xh", "西城区", "西湖区"}};
        InputMethodManager keyboard = (InputMethodManager) again.top().getSystemService(Context.INPUT_METHOD_SERVICE);
        for (String[] search : searches) {
            again.type("searchTextView", search[0]);
            // The keyboard is shown before enter, so the check below proves that enter hides it.
            keyboard.showSoftInput(again.find("searchTextView"), 0);
            again.enter("searchTextView");
            assertEquals(search[0], Arrays.asList(search).subList(1, search.length), rows(again, "listView"));
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
        }
        // Row 1 of the last search ("xh") is 西湖区.
        again.row("listView", 1, false);
        again.waitFor(3500);
        assertEquals("MainActivity", top(again));
        assertEquals("西湖区", text(again, "area_name"));
    }

    @Test
    public void mainWindowTabsOpenTheirPages() throws Exception {
        Phone phone = toMainWindow("全国");
        // The main window opens on the news tab, whose title is shown in other_text.
        assertEquals("新资讯", text(phone, "other_text"));
        phone.tap("趣活动");
        assertEquals("趣活动", text(phone, "other_text"));
        phone.tap("爱学习");
        assertEquals("爱学习", text(phone, "titleTextView"));
        assertTrue(phone.find("教育机构") != null && phone.find("专家") != null && phone.find("教辅") != null);
        TextView tab = (TextView) phone.find("教育机构");
        // The tab's text line fits inside its height minus its padding, so the label is not
        // clipped.
        assertTrue(tab.getLineHeight() <= tab.getHeight() - tab.getPaddingTop() - tab.getPaddingBottom());
        phone.tap("小纸条");
        assertEquals("小纸条", text(phone, "titleTextView"));
        assertTrue(phone.find("通知") != null && phone.find("作业") != null && phone.find("通讯录") != null);
        // The first back only shows the toast and keeps the main window. The second back closes
        // it.
        phone.back();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertEquals("MainActivity", top(phone));
        phone.back();
        assertNull(phone.top());
    }
}
