/*
 * Drives the stub server's homework, notice, feed and upload handlers directly, as a teacher and
 * two students, one in class 301 and one in class 402. Every test starts from State.reset, so the
 * seeded tasks and notices are back and the first task sent in a test gets id 7018. ask builds the
 * argument map with userid and token and calls a handler under the State lock, and rows checks the
 * reply's success and pulls one field from each row. upload posts over HTTP as multipart, and get
 * fetches the URLs the server returns, so files are checked end to end. The helpers are static so
 * HomeworkTest can reuse them.
 */
package com.obrario.edumanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;

import stubserver.Endpoint;
import stubserver.Homework;
import stubserver.State;

/** Issue 7: the server's rules for homework, notices, the feed and uploads. */
public class HomeworkServerTest extends AppTest {
    /**
     * The seeded accounts used throughout: the teacher of classes 301 and 402, a student in 301
     * and a student in 402.
     */
    static final String TEACHER = "1001", STUDENT = "1003", STUDENT_402 = "1005";

    /**
     * Runs before each test, so deletions, new tasks, uploads and class links from an earlier test
     * cannot shift the counts and ids asserted here.
     */
    @Before
    public void freshServer() {
        State.reset();
    }

    /** Calls an endpoint as the user, with their current token (signing them in if they have none). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> ask(Endpoint endpoint, String userid, Object... keyValues) throws Exception {
        // Holding the State lock keeps the token lookup, any sign-in and the handler call on one
        // consistent state; the tests take the same lock when they edit State directly.
        synchronized (State.class) {
            Map<String, Object> user = State.get().accounts.user(userid);
            Map<String, Object> args = new LinkedHashMap<String, Object>();
            args.put("userid", userid);
            // Reuses the stored token, or signs in to get one, so the call carries a token the
            // server issued without going through the login screen.
            args.put("token", user.get("token") != null ? user.get("token") : State.get().accounts.signIn(user));
            // keyValues alternate key and value: ("classid", "301", "pagesize", 20) gives
            // classid=301 and pagesize=20. Values keep their type, so pagesize may be an Integer
            // or a String. An odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keyValues.length; i += 2) {
                args.put((String) keyValues[i], keyValues[i + 1]);
            }
            // The handler's reply is used as a map with success, message and data.
            return (Map<String, Object>) endpoint.handle(args);
        }
    }

    /** The values under key of the reply's rows (data.rows, or data itself when it is a list). */
    @SuppressWarnings("unchecked")
    static List<Object> rows(Map<String, Object> reply, String key) {
        // Fails the test with the server's message when the reply is not a success, so callers
        // only ever get values from successful replies.
        assertTrue(String.valueOf(reply.get("message")), (Boolean) reply.get("success"));
        Object data = reply.get("data");
        List<Map<String, Object>> rows = (List<Map<String, Object>>) (data instanceof List ? data : ((Map) data).get("rows"));
        List<Object> values = new ArrayList<Object>();
        // Rows keep the server's order, which is why the tests compare ordered lists; a row
        // without the key contributes null.
        for (Map<String, Object> row : rows) {
            values.add(row.get(key));
        }
        return values;
    }

    /**
     * ISO date relative to today, so day(0) is today and day(1) is yesterday; the queried windows
     * move with the clock.
     */
    static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    /** Uploads bytes as the app does (multipart part "fileid", then userid and token); the reply map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> upload(String userid, byte[] bytes, String name) throws Exception {
        Object token;
        // The token is read under the State lock, as in ask, but the lock is released before the
        // HTTP request goes out.
        synchronized (State.class) {
            Map<String, Object> user = State.get().accounts.user(userid);
            // An unknown user gets an empty token, which lets a test watch the server refuse the
            // upload.
            token = user == null ? "" : user.get("token") != null ? user.get("token") : State.get().accounts.signIn(user);
        }
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("fileid", new ByteArrayBody(bytes, name));
        entity.addPart("userid", new StringBody(userid));
        entity.addPart("token", new StringBody(String.valueOf(token)));
        HttpPost post = new HttpPost("http://files.example/upload/ClientFile/UpFile");
        post.setEntity(entity);
        // Reads the whole response body as UTF-8 and parses it as a JSON object, so a reply that
        // is not JSON throws instead of failing an assertion.
        String body = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
        return new ObjectMapper().readValue(body, Map.class);
    }

    /**
     * An all-black RGB PNG of the given size; tests compare its bytes with downloads and its
     * dimensions with thumbnails.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Takes the value through String.valueOf, so raw reply values can be passed in; returns the
     * full body.
     */
    static byte[] get(Object url) throws Exception {
        try (InputStream in = new URL(String.valueOf(url)).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void dateWindowsTakeWholeDaysAtBothEnds() throws Exception {
        // A window from today to today still matches a task dated today, so the end date counts as
        // a whole day.
        assertEquals(Arrays.asList("5001"), rows(ask(Homework::queryTask, STUDENT, "classid", "301",
                "starttime", day(0), "endtime", day(0)), "taskid"));
        // Page 2 of the older window, 15 to 8 days ago, holds 5005 and 5006, so paging applies
        // inside a date window as well.
        assertEquals(Arrays.asList("5005", "5006"), rows(ask(Homework::queryTask, STUDENT, "classid", "301",
                "starttime", day(15), "endtime", day(8), "pageindex", "2"), "taskid"));
        // A week ending today gives class 301's four newest tasks, from today backwards; 5005 and
        // 5006 fall outside the window.
        assertEquals(Arrays.asList("5001", "5002", "5003", "5004"), rows(ask(Homework::queryTask, STUDENT,
                "classid", "301", "starttime", day(7), "endtime", day(0)), "taskid"));
        // getSendTask lists what this teacher sent across all their classes: 5007 went only to
        // class 402, and 5002 went to 301.
        assertEquals(Arrays.asList("5002", "5007"), rows(ask(Homework::getSendTask, TEACHER,
                "starttime", day(2), "endtime", day(1)), "taskid"));
        // Sending to "301,402" creates one task, 7018, that is visible in both classes.
        ask(Homework::sendTask, TEACHER, "classid", "301,402", "subjectid", "1", "taskcontent", "抄写第八课生字。");
        assertEquals(Arrays.asList("7018"), rows(ask(Homework::queryTask, STUDENT_402, "classid", "402",
                "starttime", day(0), "endtime", day(0)), "taskid"));
        // getTask by subject and date returns every subject-1 task in the student's classes dated
        // that day: the seeded 5001 and the new 7018.
        assertEquals(Arrays.asList("5001", "7018"), rows(ask(Homework::getTask, STUDENT, "subjectid", "1", "date", day(0)), "taskid"));
        assertEquals(Arrays.asList("5002"), rows(ask(Homework::getTask, STUDENT, "subjectid", "2", "date", day(1)), "taskid"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachUserReceivesWhatWentToTheirClassesOrTheirChildrens() throws Exception {
        // Class 402's feed, newest first; datatype is 23 for 7017 and 1 for the two tasks, which
        // is how feed items are told apart.
        assertEquals(Arrays.asList("7017", "5007", "5004"), rows(ask(Homework::queryPush, STUDENT_402,
                "usertype", "1", "pageindex", "1", "pagesize", 20), "dataid"));
        assertEquals(Arrays.asList("23", "1", "1"), rows(ask(Homework::queryPush, STUDENT_402,
                "usertype", "1", "pageindex", "1", "pagesize", 20), "datatype"));
        List<Object> student = rows(ask(Homework::queryPush, STUDENT, "usertype", "1", "pageindex", "1", "pagesize", 30), "dataid");
        // The class 301 student sees 22 items and none of the items sent only to 402.
        assertEquals(22, student.size());
        assertFalse(student.contains("5007") || student.contains("7017"));
        // The teacher, asking as usertype 3, sees 24: the 22 from class 301 plus 7017 and 5007,
        // which went only to 402.
        assertEquals(24, rows(ask(Homework::queryPush, TEACHER, "usertype", "3", "pageindex", "1", "pagesize", 30), "dataid").size());
        // Adds a class 402 link to account 1002's classes by editing State directly under its
        // lock.
        synchronized (State.class) {
            Map<String, Object> link = new LinkedHashMap<String, Object>();
            link.put("classid", "402");
            link.put("usertype", "1");
            link.put("username", "张浩然");
            ((List<Object>) State.get().accounts.user("1002").get("classes")).add(link);
        }
        // Asking as usertype 2 without a pagesize, account 1002 now gets the same three items as
        // the class 402 student.
        assertEquals(Arrays.asList("7017", "5007", "5004"), rows(ask(Homework::queryPush, "1002", "usertype", "2", "pageindex", "1"), "dataid"));

        // Users outside a class are refused its task window, its tasks by id and its notices by
        // id, rather than given an empty result.
        assertFalse((Boolean) ask(Homework::queryTask, STUDENT_402, "classid", "301", "starttime", day(7), "endtime", day(0)).get("success"));
        assertFalse((Boolean) ask(Homework::getTask, STUDENT_402, "taskid", "5001").get("success"));
        assertFalse((Boolean) ask(Homework::getNotice, STUDENT_402, "noticeid", "7001").get("success"));
        // Notice 7001's images come back as URLs; fetching the first and decoding it checks that
        // the server serves a readable image.
        Map<String, Object> notice = ask(Homework::getNotice, STUDENT, "noticeid", "7001");
        assertEquals("秋季运动会报名", ((Map) notice.get("data")).get("noticetitle"));
        Object image = ((List) ((Map) notice.get("data")).get("noticeimage")).get(0);
        assertTrue(ImageIO.read(new ByteArrayInputStream(get(image))) != null);
    }

    @Test
    public void uploadsAreServedAndOnlyTheirOwnerSendsThem() throws Exception {
        byte[] photo = png(400, 300);
        Map<String, Object> up = (Map) upload(TEACHER, photo, "photo.png").get("data");
        // Each upload reply gives an Integer fileid and a URL that serves exactly the uploaded
        // bytes.
        assertTrue(up.get("fileid") instanceof Integer);
        assertArrayEquals(photo, get(up.get("url")));
        // A file uploaded by the student, kept so the test can check that the teacher cannot
        // attach someone else's file.
        Object foreign = ((Map) upload(STUDENT, png(10, 10), "a.png").get("data")).get("fileid");
        assertFalse((Boolean) upload("9999", photo, "x.png").get("success"));

        // Each row must be refused: the student's image, an unknown audio id, a class the teacher
        // does not have, subject 3, and content that is only a space with nothing attached.
        String[][] refused = {{"classid", "301", "subjectid", "1", "taskimage", "" + foreign},
            {"classid", "301", "subjectid", "1", "taskaudioid", "99"},
            {"classid", "301,999", "subjectid", "1", "taskcontent", "读书"},
            {"classid", "301", "subjectid", "3", "taskcontent", "读书"},
            {"classid", "301", "subjectid", "1", "taskcontent", " "}};
        for (String[] args : refused) {
            // Arrays.toString names the failing row. The cast passes the String[] as the varargs
            // themselves.
            assertFalse(Arrays.toString(args), (Boolean) ask(Homework::sendTask, TEACHER, (Object[]) args).get("success"));
        }
        // Students cannot send tasks, and notices refuse another user's image as well.
        assertFalse((Boolean) ask(Homework::sendTask, STUDENT, "classid", "301", "subjectid", "1", "taskcontent", "读书").get("success"));
        assertFalse((Boolean) ask(Homework::setNotice, TEACHER, "classid", "301", "noticeimage", "" + foreign).get("success"));

        // With the teacher's own upload the send succeeds; as the first task sent in this test it
        // gets id 7018.
        ask(Homework::sendTask, TEACHER, "classid", "301", "subjectid", "1", "taskimage", "" + up.get("fileid"));
        Map<String, Object> entry = (Map) ((List) ask(Homework::getTask, STUDENT, "taskid", "7018").get("data")).get(0);
        // taskimage holds the file's URL. The thumbnail is the 400x300 photo scaled to 120x90,
        // keeping its 4:3 ratio. A task without audio has audiourl set to an empty string.
        assertEquals(Arrays.asList(up.get("url")), entry.get("taskimage"));
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(get(((List) entry.get("thumbnail")).get(0))));
        assertEquals(Arrays.asList(120, 90), Arrays.asList(thumb.getWidth(), thumb.getHeight()));
        assertEquals("", entry.get("audiourl"));
    }

    @Test
    public void deletedItemsLeaveEveryListAndOnlyTheSenderDeletes() throws Exception {
        // Students cannot delete; the teacher who sent 5001 and 7001 can.
        assertFalse((Boolean) ask(Homework::delTask, STUDENT, "taskid", "5001").get("success"));
        assertFalse((Boolean) ask(Homework::delNotice, STUDENT, "noticeid", "7001").get("success"));
        assertTrue((Boolean) ask(Homework::delTask, TEACHER, "taskid", "5001").get("success"));
        assertTrue((Boolean) ask(Homework::delNotice, TEACHER, "noticeid", "7001").get("success"));

        assertFalse((Boolean) ask(Homework::getTask, STUDENT, "taskid", "5001").get("success"));
        // With 5001 gone, subject 1 has nothing dated today, and getTask reports a failure rather
        // than an empty list.
        assertFalse((Boolean) ask(Homework::getTask, TEACHER, "subjectid", "1", "date", day(0)).get("success"));
        assertFalse((Boolean) ask(Homework::getNotice, STUDENT, "noticeid", "7001").get("success"));
        assertFalse(rows(ask(Homework::queryTask, STUDENT, "classid", "301", "starttime", day(7), "endtime", day(0)), "taskid").contains("5001"));
        assertFalse(rows(ask(Homework::getSendTask, TEACHER, "starttime", day(7), "endtime", day(0)), "taskid").contains("5001"));
        assertFalse(rows(ask(Homework::queryNotice, TEACHER, "pageindex", "1"), "noticeid").contains("7001"));
        // The student's feed drops from 22 to 20, with both deleted items gone.
        List<Object> feed = rows(ask(Homework::queryPush, STUDENT, "usertype", "1", "pageindex", "1", "pagesize", 30), "dataid");
        assertEquals(20, feed.size());
        assertFalse(feed.contains("5001") || feed.contains("7001"));
    }

    @Test
    public void pagesRunOutWithAnEmptyPage() throws Exception {
        // Each row is page, page size and expected count: the 22 items give 20, then 2, then an
        // empty page rather than a failure.
        for (Object[] pageAndSize : new Object[][] {{"1", 20, 20}, {"2", 20, 2}, {"3", 20, 0}}) {
            assertEquals(pageAndSize[2], rows(ask(Homework::queryPush, STUDENT, "usertype", "1",
                    "pageindex", pageAndSize[0], "pagesize", pageAndSize[1]), "dataid").size());
        }
        // The teacher has 17 notices, so page 2 of size 10 holds 7 and page 3 is empty.
        assertEquals(7, rows(ask(Homework::queryNotice, TEACHER, "pageindex", "2", "pagesize", 10), "noticeid").size());
        assertTrue(rows(ask(Homework::queryNotice, TEACHER, "pageindex", "3", "pagesize", 10), "noticeid").isEmpty());
    }
}
