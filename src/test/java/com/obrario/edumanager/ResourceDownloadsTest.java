/*
 * Drives offline downloads end to end. The signed-in tests queue catalogue items from the detail
 * screen and watch the downloads and favourites pages. The service tests fill MyDownLoadTable
 * directly through queue and start MyDownLoadService themselves. Every test reads progress from
 * the same singleton table by seqId, through statuses and saved, and polls with waitUntil wherever
 * the finish time varies. ResourceFiles.bytesPerSecond throttles the stub server's file replies,
 * so a test can slow it to catch a download mid-way and then raise it to let the download finish.
 */
package com.obrario.edumanager;

import static com.obrario.edumanager.ResourcesTest.RAIN;
import static com.obrario.edumanager.ResourcesTest.books;
import static com.obrario.edumanager.ResourcesTest.screenName;
import static com.obrario.edumanager.ResourcesTest.titles;
import static com.obrario.edumanager.ResourcesTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrario.edumanager.service.MyDownLoadService;
import com.obrario.edumanager.table.MyDownLoadTable;
import com.obrario.edumanager.utils.BSUtils;
import com.obrario.edumanager.utils.SDCardUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.ResourceFiles;
import stubserver.State;

/**
 * Offline downloads of catalogue items (CatalogFragment, MyDownLoadService, DownLoadActivity with
 * NoDownLoad) and the favourites page. The tests marked "signed in" log in through the app's
 * login screen as the seed's teacher.
 */
public class ResourceDownloadsTest extends AppTest {
    /**
     * Base address for queued items: queue appends the item name, so "F1021.doc" is fetched from
     * FILE + "F1021.doc".
     */
    private static final String FILE = "http://www.school-platform.example/HYMIS/ResourceFiles/file/";

    private final Context context = RuntimeEnvironment.getApplication();
    private final MyDownLoadTable table = MyDownLoadTable.getInstance();

    @Before
    public void setUp() {
        // Restores the stub server's data and sets a fast 4 MB/s default, so a slow rate set by
        // one test never carries into the next.
        State.reset();
        ResourceFiles.bytesPerSecond = 4 * 1024 * 1024;
    }

    /** Logs in from the study tab's 我的 button. */
    private static void signIn(Phone phone) {
        phone.tap("我的");
        phone.type("username_edit", "13800000001");
        phone.type("password_edit", "Teach2024");
        phone.tap("commit_login_btn");
        // The login only counts as accepted if it lands on MainActivity; this check stops a failed
        // login before any download step runs.
        assertEquals("MainActivity", screenName(phone));
    }

    private List<String> statuses(List<String> seqIds) {
        // Reads the status column for each seqId in the order given, so the result lines up index
        // by index with the list from queue.
        List<String> statuses = new ArrayList<String>();
        for (String seqId : seqIds) {
            statuses.add((String) table.getDownLoadInfo(context, seqId).get("status"));
        }
        return statuses;
    }

    private List<String> queue(String userId, String... items) {
        List<String> seqIds = new ArrayList<String>();
        for (String item : items) {
            // The type column gets everything after the first dot, so "F1081.xls" gives "xls", and
            // the URL is FILE plus the item name.
            table.addDownLoadInfo(context, userId, item, item.substring(item.indexOf('.') + 1), FILE + item, "t", item, "");
        }
        // Collects the seqIds of every unfinished row of the user, not only the ones just added,
        // in the order the table returns them; the tests rely on that order matching the order of
        // the items.
        for (Map row : table.findUnDoneDownLoadInfo(context, userId)) {
            seqIds.add((String) row.get("seqId"));
        }
        return seqIds;
    }

    private static void waitUntil(Phone phone, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls at most 100 times at 200 ms each, which gives a condition about 20 seconds; the
        // final assertTrue turns a timeout into a failure rather than a quiet return.
        for (int i = 0; i < 100 && !done.call(); i++) {
            phone.waitFor(200);
        }
        assertTrue(done.call());
    }

    private byte[] saved(String seqId) throws Exception {
        // Reads the whole file at the path the table records for the row, so it throws if that
        // file does not exist yet.
        return Files.readAllBytes(new File((String) table.getDownLoadInfo(context, seqId).get("path")).toPath());
    }

    @Test
    public void signedInFavouritesPageListsACollectedResource() throws Exception {
        Phone phone = books();
        signIn(phone);
        phone.tap(RAIN);
        // Collecting from the detail screen is what puts RAIN on the favourites page opened below.
        phone.tap("collect_layout");
        phone.back();
        phone.tap("我的");
        phone.tap("collect_layout");
        phone.swipe("pager", "left");
        phone.swipe("pager", "left");
        assertTrue(titles(phone).contains(RAIN));
        phone.tap(RAIN);
        assertEquals("BookDetailActivity", screenName(phone));
        phone.tap("collect_layout");
        assertEquals("取消收藏成功", toast());
        // Un-collecting happens in the detail screen, so the list must refresh when the user comes
        // back, since RAIN is expected to be gone without any pull.
        phone.tap("finishBtn");
        assertFalse(titles(phone).contains(RAIN));
    }

    @Test
    public void signedInDownloadQueuesTheItemOnceAndSavesTheWholeFile() throws Exception {
        Phone phone = books();
        signIn(phone);
        phone.tap(RAIN);
        phone.tap("downLoadBtn");
        assertTrue(toast().startsWith("添加成功"));
        // A second tap must not add another row: the toast says the item is already listed, and
        // the wait below expects exactly one finished row.
        phone.tap("downLoadBtn");
        assertTrue(toast().startsWith("已经存在下载列表中"));
        waitUntil(phone, () -> table.findDoneDownLoadInfo(context, BSUtils.getUserId()).size() == 1);
        String seqId = (String) table.findDoneDownLoadInfo(context, BSUtils.getUserId()).get(0).get("seqId");
        // Checks both the byte count and the exact bytes against the stub's F1011, so a truncated
        // or padded file fails.
        assertEquals(1468006, saved(seqId).length);
        assertArrayEquals(ResourceFiles.file("F1011"), saved(seqId));
    }

    @Test
    public void signedInDownloadsScreenStopsRestartsAndDeletes() throws Exception {
        // At 64 KB/s the file is still transferring after the 1.5 s wait, roughly 96 KB in, so the
        // row can be stopped mid-way.
        ResourceFiles.bytesPerSecond = 64 * 1024;
        Phone phone = books();
        signIn(phone);
        phone.tap(RAIN);
        phone.tap("downLoadBtn");
        phone.back();
        phone.tap("我的");
        phone.tap("download_layout");
        phone.waitFor(1500);
        assertTrue(titles(phone).contains(RAIN));
        assertTrue(phone.find("《秋天的雨》课件") != null && phone.find("speedText") != null);
        // Tapping the row stops it; the percentage must then hold for a second and the speed text
        // must disappear.
        phone.row("listView", 0, false);
        phone.waitFor(500);
        String stopped = text(phone, "percentTitle");
        phone.waitFor(1000);
        assertEquals(stopped, text(phone, "percentTitle"));
        assertTrue(phone.find("speedText") == null);
        ResourceFiles.bytesPerSecond = 4 * 1024 * 1024;
        // A second tap restarts the row at full speed, and the list empties once the item is done.
        phone.row("listView", 0, false);
        waitUntil(phone, () -> phone.find("暂无数据") != null);
        String seqId = (String) table.findDoneDownLoadInfo(context, BSUtils.getUserId()).get(0).get("seqId");
        assertArrayEquals(ResourceFiles.file("F1011"), saved(seqId));

        // At 20 KB/s the second item stays unfinished long enough for its partial file to be
        // checked and then deleted.
        ResourceFiles.bytesPerSecond = 20 * 1024;
        phone.back();
        phone.back();
        phone.tap("五年级数学《分数的加法和减法》单元测试卷");
        phone.tap("downLoadBtn");
        phone.back();
        phone.tap("我的");
        phone.tap("download_layout");
        phone.waitFor(500);
        File file = new File((String) table.findUnDoneDownLoadInfo(context, BSUtils.getUserId()).get(0).get("path"));
        assertTrue(file.exists());
        // A long press (true) asks for confirmation; confirming must remove both the row and the
        // partial file.
        phone.row("listView", 0, true);
        assertTrue(phone.find("确定要删除吗?") != null);
        phone.tap("确定");
        assertTrue(phone.find("暂无数据") != null);
        assertFalse(file.exists());
    }

    @Test
    public void signedInFinishedDownloadsMoveToTheDownloadedPage() throws Exception {
        // Slow enough that both items are still listed as downloading when the screen opens.
        ResourceFiles.bytesPerSecond = 20 * 1024;
        String fractions = "五年级数学《分数的加法和减法》单元测试卷";
        Phone phone = books();
        signIn(phone);
        phone.tap("我的");
        phone.tap("download_layout");
        phone.swipe("pager", "left");
        // The downloaded page starts out empty for this user.
        assertTrue(phone.find("已下载").isSelected() && phone.find("暂无数据") != null);
        phone.back();
        phone.back();
        for (String book : new String[] {RAIN, fractions}) {
            phone.tap(book);
            phone.tap("downLoadBtn");
            phone.back();
        }
        phone.tap("我的");
        phone.tap("download_layout");
        assertEquals(Arrays.asList(RAIN, fractions), titles(phone));
        ResourceFiles.bytesPerSecond = 4 * 1024 * 1024;
        // At full speed both items finish; the downloading page empties and the downloaded page
        // lists them in the order they were queued, with their sizes.
        waitUntil(phone, () -> phone.find("暂无数据") != null);
        phone.swipe("pager", "left");
        assertEquals(Arrays.asList(RAIN, fractions), titles(phone));
        assertTrue(phone.screen().contains("size TextView \"1.39 MB\"") && phone.screen().contains("size TextView \"380.0 KB\""));
    }

    private static String text(Phone phone, String id) {
        return String.valueOf(((android.widget.TextView) phone.find(id)).getText());
    }

    @Test
    public void atMostTwoDownloadsRunAtOnceAndAStoppedOneGivesItsSlotToAWaitingOne() throws Exception {
        // At 100 KB/s none of the three items finishes before the 600 ms checks, so the statuses
        // expose the running limit: two downloading and one waiting.
        ResourceFiles.bytesPerSecond = 100 * 1024;
        Phone phone = new Phone();
        List<String> seqIds = queue("u1", "F1021.doc", "F1061.docx", "F1081.xls");
        MyDownLoadService.runDownLoading(context);
        phone.waitFor(600);
        List<String> running = statuses(seqIds);
        assertEquals(2, running.stream().filter("downloading"::equals).count());
        assertEquals(1, running.stream().filter("waiting"::equals).count());
        // Stops the first running item; its slot must pass to the waiting one, so no waiting
        // status is left.
        MyDownLoadService.stopDownLoading(context, seqIds.get(running.indexOf("downloading")));
        phone.waitFor(600);
        assertFalse(statuses(seqIds).contains("waiting"));
        ResourceFiles.bytesPerSecond = 4 * 1024 * 1024;
        // Only two items reach done, because the stopped one stays stopped; seqIds.get(2) is
        // F1081, which was queued last.
        waitUntil(phone, () -> Collections.frequency(statuses(seqIds), "done") == 2);
        assertArrayEquals(ResourceFiles.file("F1081"), saved(seqIds.get(2)));
    }

    @Test
    public void aDownloadThatCannotStartIsStoppedAndGivesUpItsSlot() throws Exception {
        Phone phone = new Phone();
        // A plain file where u3's folder would go: no file for u3 can be created.
        new File(SDCardUtils.getMaterialDir(context), "u3").createNewFile();
        // By the expected statuses, u3's item and F9999 both fail and end as stop while F1081
        // completes, so each failure must free its slot.
        List<String> seqIds = queue("u3", "F1021.doc");
        seqIds.addAll(queue("u4", "F9999.doc", "F1081.xls"));
        MyDownLoadService.runDownLoading(context);
        waitUntil(phone, () -> statuses(seqIds).equals(Arrays.asList("stop", "stop", "done")));
    }

    @Test
    public void aStoppedDownloadResumesFromItsOffsetAndADeletedOneLeavesNoFile() throws Exception {
        // At 100 KB/s, 1.5 s gives about 150 KB, which lies inside the bounds checked below.
        ResourceFiles.bytesPerSecond = 100 * 1024;
        Phone phone = new Phone();
        String seqId = queue("u1", "F1041.pdf").get(0);
        MyDownLoadService.runDownLoading(context);
        phone.waitFor(1500);
        MyDownLoadService.stopDownLoading(context, seqId);
        phone.waitFor(500);
        // Measured after the stop has settled; the size must be unchanged a second later, which
        // shows the transfer really ended.
        long part = saved(seqId).length;
        phone.waitFor(1000);
        assertEquals("stop", statuses(Arrays.asList(seqId)).get(0));
        assertEquals(part, saved(seqId).length);
        assertTrue(part > 0 && part < 389120);

        ResourceFiles.bytesPerSecond = 4 * 1024 * 1024;
        // The restart must carry on from the partial file: the finished bytes must equal the
        // stub's F1041 exactly.
        MyDownLoadService.startDownLoading(context, seqId);
        waitUntil(phone, () -> "done".equals(statuses(Arrays.asList(seqId)).get(0)));
        assertArrayEquals(ResourceFiles.file("F1041"), saved(seqId));

        ResourceFiles.bytesPerSecond = 100 * 1024;
        // An item for a second user, so it is u2's only unfinished row and index 0 picks it.
        String other = queue("u2", "F2041.pdf").get(0);
        MyDownLoadService.runDownLoading(context);
        phone.waitFor(1000);
        File file = new File((String) table.getDownLoadInfo(context, other).get("path"));
        assertTrue(file.exists());
        // Deleting a running item must remove both its partial file and its row; getDownLoadInfo
        // then gives an empty map.
        MyDownLoadService.delDownLoadInfo(context, other);
        phone.waitFor(500);
        assertFalse(file.exists());
        assertTrue(table.getDownLoadInfo(context, other).isEmpty());
    }
}
