/*
 * Robolectric tests that send the app's encrypted requests to the stub server and check the
 * replies, then load the fetched area tree into AreaTable and query it. Every request goes through
 * the shared Wait.Replies handler. Each test calls next() once per request it sends, and next()
 * returns replies in the order they arrive. The area tests each fetch and save the tree again
 * first, so no test depends on another having run before it.
 */
package com.obrario.edumanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.Location;
import com.obrario.edumanager.table.AreaTable;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubserver.Reply;
import stubserver.Server;

public class ServerCoreTest extends AppTest {

    /**
     * The Robolectric application context, used as the database context for every AreaTable call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 makes a new test object for each test method, so each test starts with an empty
     * reply queue.
     */
    private final Wait.Replies handler = new Wait.Replies();

    @Test
    public void serverDecodesTheAppsEncryptedRequest() throws Exception {
        // The echo route answers with the arguments the server decoded. Equality at the assert
        // below therefore proves the round trip, including Chinese text with a space and a list
        // value.
        Server.register("/HYMIS/Echo", args -> Reply.ok(args));
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        args.put("userid", "u1");
        args.put("keywords", "天河 新闻");
        args.put("usertype", Arrays.asList("2", "3"));
        EncryptHttpUtils.postData(1, handler, "http://www.school-platform.example/HYMIS/Echo", args);
        JsonResult json = handler.next();
        assertTrue(json.isSuccess());
        // Map.equals compares entries only, so the LinkedHashMap sent can equal whatever map type
        // the decoded data comes back as.
        assertEquals(args, json.getData());
    }

    @Test
    public void unknownPathAnswersAFailureEnvelope() throws Exception {
        // No route is registered for this path. The HTTP exchange still succeeds, because next()
        // asserts that, but the envelope inside reports failure with an empty flag.
        EncryptHttpUtils.postData(1, handler, "http://www.school-platform.example/HYMIS/Nothing", new LinkedHashMap());
        JsonResult json = handler.next();
        assertTrue(!json.isSuccess());
        assertEquals("", json.getFlag());
    }

    @Test
    public void areaTreeIsStoredAndFound() throws Exception {
        HttpService.areaList(handler);
        List<Map> tree = (List<Map>) handler.next().getData();
        AreaTable table = AreaTable.getInstance();
        assertTrue(table.saveArea(context, tree));
        assertTrue(table.checkArea(context).isExist());

        // The top-level list is expected to hold provinces and cities but no district such as 天河区.
        List<String> shown = names(table.findAreaList(context));
        assertTrue(shown.containsAll(Arrays.asList("广东省", "广州市", "深圳市", "北京市")));
        assertTrue(!shown.contains("天河区"));

        // The partial name 广州 is expected to find 广州市. Its areaCode then serves as the parent code
        // for the district lookup.
        String guangzhou = (String) table.findAreaByAreaName(context, "广州").get("areaCode");
        assertEquals(Arrays.asList("越秀区", "海珠区", "天河区"), names(table.findAreaListByParent(context, guangzhou)));

        assertEquals(Arrays.asList("天河区"), names(table.searchAreaList(context, "天河")));
        // A Latin-letter query matches 天河区 for th and tianh but nothing for thq.
        assertTrue(names(table.searchAreaList(context, "thq")).isEmpty());
        assertEquals(Arrays.asList("天河区"), names(table.searchAreaList(context, "th")));
        assertEquals(Arrays.asList("天河区"), names(table.searchAreaList(context, "tianh")));
    }

    @Test
    public void gpsAddressMatchesAreasByName() throws Exception {
        HttpService.areaList(handler);
        AreaTable table = AreaTable.getInstance();
        table.saveArea(context, (List<Map>) handler.next().getData());

        Location location = new Location();
        location.setProvince("广东省");
        location.setCity("广州市");
        location.setDistrict("天河区");
        // Matches come back district first, then city, then province; an address whose names are
        // not in the tree gives an empty list.
        assertEquals(Arrays.asList("天河区", "广州市", "广东省"), names(table.findAreaByLocation(context, location)));

        location.setProvince("云南省");
        location.setCity("昆明市");
        location.setDistrict("五华区");
        assertTrue(table.findAreaByLocation(context, location).isEmpty());
    }

    @Test
    public void chosenAreasMakeTheHistoryNewestFirst() throws Exception {
        HttpService.areaList(handler);
        AreaTable table = AreaTable.getInstance();
        table.saveArea(context, (List<Map>) handler.next().getData());
        table.saveHistoryArea(context, table.findAreaByAreaName(context, "天河区"));
        table.saveHistoryArea(context, table.findAreaByAreaName(context, "杭州市"));
        // Choosing 天河区 again moves it back to the front without adding a second entry, so the
        // history holds two items, newest first.
        table.saveHistoryArea(context, table.findAreaByAreaName(context, "天河区"));
        assertEquals(Arrays.asList("天河区", "杭州市"), names(table.searchHistory(context)));
    }

    /**
     * Each map must carry a String areaName; any other value type there throws ClassCastException.
     */
    private static List<String> names(List<Map> areas) {
        List<String> names = new ArrayList<String>();
        for (Map area : areas) {
            names.add((String) area.get("areaName"));
        }
        return names;
    }
}
