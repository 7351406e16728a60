package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Homework and notices (ClientTask, ClientNotice, ClientPush) and the files they carry (the
 * multipart ClientFile/UpFile on files.example), from the seed keys "tasks" and "notices".
 * A task goes to one or more classes, a notice to one class; a user receives what went to the
 * classes they belong to (a parent: their linked children's). Seed dates are days before today
 * ("daysago") and a time of day, so seeded homework falls in the app's date windows.
 */
public final class Homework {
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String GONE = "作业不存在或已删除";

    /** taskid, userid (poster), classids, subjectid, tasktime, taskcontent, images, thumbs, video, audio. */
    final List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
    /** noticeid, userid (poster), classid, noticetitle, noticecontent, noticetime, images. */
    final List<Map<String, Object>> notices = new ArrayList<Map<String, Object>>();
    /** Uploaded files by fileid: userid, url, thumb. */
    final Map<Integer, Map<String, Object>> uploads = new HashMap<Integer, Map<String, Object>>();
    private final Accounts accounts;
    private int nextId = 1;

    Homework(Map<String, Object> seed, Accounts accounts, Map<String, byte[]> files) {
        this.accounts = accounts;
        for (Map<String, Object> in : State.objects(seed.get("tasks"))) {
            Map<String, Object> task = new LinkedHashMap<String, Object>(in);
            task.put("tasktime", seedTime(in));
            task.put("thumbs", in.get("images"));
            tasks.add(task);
        }
        for (Map<String, Object> in : State.objects(seed.get("notices"))) {
            Map<String, Object> notice = new LinkedHashMap<String, Object>(in);
            notice.put("noticetime", seedTime(in));
            notices.add(notice);
        }
        for (Map<String, Object> item : State.objects(seed.get("tasks"))) {
            images(files, item);
            nextId = Math.max(nextId, number(item.get("taskid"), 0) + 1);
        }
        for (Map<String, Object> item : State.objects(seed.get("notices"))) {
            images(files, item);
            nextId = Math.max(nextId, number(item.get("noticeid"), 0) + 1);
        }
    }

    private static void images(Map<String, byte[]> files, Map<String, Object> item) {
        for (Object url : list(item.get("images"))) {
            Files.image(files, State.str(url));
        }
    }

    /** A seed's day and time; today's seeds keep their order but are scaled into the part of today already past. */
    private static String seedTime(Map<String, Object> in) {
        long days = ((Number) in.get("daysago")).longValue();
        LocalDateTime now = LocalDateTime.now();
        LocalTime time = LocalTime.parse(State.str(in.get("time")));
        if (days == 0) {
            time = LocalTime.ofSecondOfDay((long) time.toSecondOfDay() * now.toLocalTime().toSecondOfDay() / 86400);
        }
        return now.toLocalDate().minusDays(days).atTime(time).format(MINUTE);
    }

    private static Homework home() {
        return State.get().homework;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    private static List<String> ids(Object commaList) {
        List<String> ids = new ArrayList<String>();
        for (String id : State.str(commaList).split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static boolean blank(Object value) {
        return State.str(value).trim().isEmpty();
    }

    private static int number(Object value, int otherwise) {
        try {
            return Integer.parseInt(State.str(value).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The user's classes as the app has them (classid, usertype, classname, gradename). */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> classesOf(Map<String, Object> user) {
        return (List<Map<String, Object>>) accounts.info(user).get("classes");
    }

    /** The ids of the user's classes: a teacher's, a student's own, a parent's children's. */
    private Set<String> classIds(Map<String, Object> user, String role) {
        Set<String> ids = new LinkedHashSet<String>();
        for (Map<String, Object> c : classesOf(user)) {
            if (role == null || role.equals(c.get("usertype"))) {
                ids.add(State.str(c.get("classid")));
            }
        }
        return ids;
    }

    private String name(Object userid) {
        Map<String, Object> user = accounts.user(userid);
        return user == null ? "" : State.str(user.get("username"));
    }

    private String subjectName(Object subjectid) {
        Map<String, Object> subject = accounts.subjects.get(State.str(subjectid));
        return subject == null ? "" : State.str(subject.get("subjectname"));
    }

    private void className(Map<String, Object> row, Object classid) {
        Map<String, Object> c = accounts.classes.get(State.str(classid));
        row.put("classid", State.str(classid));
        row.put("classname", c == null ? "" : State.str(c.get("classname")));
        row.put("gradename", c == null ? "" : State.str(c.get("gradename")));
    }

    private static String day(Map<String, Object> item, String key) {
        return State.str(item.get(key)).substring(0, 10);
    }

    private static boolean inWindow(String day, Map<String, Object> args) {
        return day.compareTo(State.str(args.get("starttime"))) >= 0 && day.compareTo(State.str(args.get("endtime"))) <= 0;
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows, String key) {
        rows.sort(Comparator.comparing((Map<String, Object> r) -> State.str(r.get(key))).reversed());
        return rows;
    }

    private static Map<String, Object> rows(List<Map<String, Object>> rows) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("rows", rows);
        data.put("total", String.valueOf(rows.size()));
        return data;
    }

    /** One page (pageindex from 1, pagesize) of the rows; empty after the last page. */
    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, Object> args) {
        int size = Math.max(1, number(args.get("pagesize"), 20));
        int from = (Math.max(1, number(args.get("pageindex"), 1)) - 1) * size;
        Map<String, Object> data = rows(new ArrayList<Map<String, Object>>(
                all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))));
        data.put("total", String.valueOf(all.size()));
        return data;
    }

    private static Object signIn() {
        return Reply.fail("请先登录");
    }

    private boolean receives(Map<String, Object> user, Map<String, Object> task) {
        return task.get("userid").equals(user.get("userid"))
                || !Collections.disjoint(classIds(user, null), list(task.get("classid")));
    }

    private Map<String, Object> task(Object taskid) {
        for (Map<String, Object> task : tasks) {
            if (task.get("taskid").equals(State.str(taskid).trim())) {
                return task;
            }
        }
        return null;
    }

    private Map<String, Object> notice(Object noticeid) {
        for (Map<String, Object> notice : notices) {
            if (notice.get("noticeid").equals(State.str(noticeid).trim())) {
                return notice;
            }
        }
        return null;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    /** The URLs of the user's uploads with these ids, in order; null when one is not theirs. */
    private List<String> files(Map<String, Object> user, List<String> fileids, String key) {
        List<String> urls = new ArrayList<String>();
        for (String id : fileids) {
            Map<String, Object> file = uploads.get(number(id, -1));
            if (file == null || !file.get("userid").equals(user.get("userid"))) {
                return null;
            }
            urls.add(State.str(file.get(key)));
        }
        return urls;
    }

    // ---- homework ----

    /** ClientTask/QueryTask: a class's homework whose day lies in starttime..endtime (whole days). */
    public static Object queryTask(Map<String, Object> args) {
        Homework home = home();
        Map<String, Object> user = home.accounts.session(args);
        if (user == null) {
            return signIn();
        }
        String classid = State.str(args.get("classid"));
        if (!home.classIds(user, null).contains(classid)) {
            return Reply.fail("您不在该班级，无法查看作业");
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> task : home.tasks) {
            if (list(task.get("classid")).contains(classid) && inWindow(day(task, "tasktime"), args)) {
                rows.add(home.row(task));
            }
        }
        return Reply.ok(rows(newestFirst(rows, "tasktime")));
    }

    private Map<String, Object> row(Map<String, Object> task) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("taskid", task.get("taskid"));
        row.put("tasktitle", "发布" + subjectName(task.get("subjectid")) + "作业");
        row.put("subjectid", State.str(task.get("subjectid")));
        row.put("subjectname", subjectName(task.get("subjectid")));
        row.put("date", day(task, "tasktime"));
        row.put("tasktime", task.get("tasktime"));
        row.put("username", name(task.get("userid")));
        return row;
    }

    /** ClientTask/GetTask: one task by taskid, or the tasks of a subject on a day (oldest first). */
    public static Object getTask(Map<String, Object> args) {
        Homework home = home();
        Map<String, Object> user = home.accounts.session(args);
        if (user == null) {
            return signIn();
        }
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> task : home.tasks) {
            boolean wanted = blank(args.get("taskid"))
                    ? State.str(task.get("subjectid")).equals(State.str(args.get("subjectid")))
                            && day(task, "tasktime").equals(State.str(args.get("date")))
                    : task.get("taskid").equals(State.str(args.get("taskid")).trim());
            if (wanted && home.receives(user, task)) {
                entries.add(home.entry(task));
            }
        }
        if (entries.isEmpty()) {
            return Reply.fail(GONE);
        }
        Collections.reverse(newestFirst(entries, "tasktime"));
        return Reply.ok(entries);
    }

    private Map<String, Object> entry(Map<String, Object> task) {
        Map<String, Object> entry = row(task);
        Map<String, Object> poster = accounts.user(task.get("userid"));
        entry.put("userimg", poster == null ? "" : State.str(poster.get("userimage")));
        entry.put("taskcontent", State.str(task.get("taskcontent")));
        entry.put("taskimage", new ArrayList<Object>(list(task.get("images"))));
        entry.put("thumbnail", new ArrayList<Object>(list(task.get("thumbs"))));
        entry.put("orgvideofile", State.str(task.get("video")));
        entry.put("audiourl", State.str(task.get("audio")));
        return entry;
    }

    /**
     * ClientTask/SendTask: a teacher sends homework to classes they teach (classid "12,15"), one
     * subject, text and/or uploaded files (taskimage "3,4", taskvideoid, taskaudioid).
     */
    public static Object sendTask(Map<String, Object> args) {
        Homework home = home();
        Map<String, Object> user = home.accounts.session(args);
        if (user == null) {
            return signIn();
        }
        List<String> classids = ids(args.get("classid"));
        if (classids.isEmpty() || !home.classIds(user, "3").containsAll(classids)) {
            return Reply.fail("只能给您任教的班级布置作业");
        }
        if (!list(user.get("subjects")).contains(State.str(args.get("subjectid")))) {
            return Reply.fail("请选择您任教的科目");
        }
        List<String> imageIds = ids(args.get("taskimage"));
        List<String> images = home.files(user, imageIds, "url");
        List<String> thumbs = home.files(user, imageIds, "thumb");
        List<String> video = home.files(user, ids(args.get("taskvideoid")), "url");
        List<String> audio = home.files(user, ids(args.get("taskaudioid")), "url");
        if (images == null || video == null || audio == null) {
            return Reply.fail("附件不存在，请重新上传");
        }
        if (blank(args.get("taskcontent")) && images.isEmpty() && video.isEmpty() && audio.isEmpty()) {
            return Reply.fail("作业内容不能为空");
        }
        Map<String, Object> task = new LinkedHashMap<String, Object>();
        task.put("taskid", home.newId());
        task.put("userid", user.get("userid"));
        task.put("classid", classids);
        task.put("subjectid", State.str(args.get("subjectid")));
        task.put("tasktime", LocalDateTime.now().format(MINUTE));
        task.put("taskcontent", State.str(args.get("taskcontent")));
        task.put("images", images);
        task.put("thumbs", thumbs);
        task.put("video", video.isEmpty() ? "" : video.get(0));
        task.put("audio", audio.isEmpty() ? "" : audio.get(0));
        home.tasks.add(task);
        return Reply.ok(Collections.singletonMap("taskid", task.get("taskid")), "发布成功");
    }

    /** ClientTask/GetSendTask: the homework the user sent, whose day lies in starttime..endtime. */
    public static Object getSendTask(Map<String, Object> args) {
        Homework home = home();
        Map<String, Object> user = home.accounts.session(args);
        if (user == null) {
            return signIn();
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> task : home.tasks) {
            if (task.get("userid").equals(user.get("userid")) && inWindow(day(task, "tasktime"), args)) {
                rows.add(home.row(task));
            }
        }
        return Reply.ok(rows(newestFirst(rows, "tasktime")));
    }

    /** ClientTask/DelTask: the sender deletes a task. */
    public static Object delTask(Map<String, Object> args) {
        Homework home = home();
        Map<String, Object> user = home.accounts.session(args);
        if (user == null) {
            return signIn();
        }
        Map<String, Object> task = home.task(args.get("taskid"));
        if (task == null || !task.get("userid").equals(user.get("userid"))) {
            return Reply.fail(GONE);
        }
        home.tasks.remove(task);
        return Reply.ok(null, "删除成功");
    }

    // ---- notices ----

    /** ClientNotice/SetNotice: a teacher sends a notice to one class they teach. */
    public static Object setNotice(Map<String, Object> args) {
        Homework home = home();
        Map<String, Object> user = home.accounts.session(args);
        if (user == null) {
            return signIn();
        }
        String classid = State.str(args.get("classid"));
        if (!home.classIds(user, "3").contains(classid)) {
            return Reply.fail("只能给您任教的班级发通知");
        }
        List<String> images = home.files(user, ids(args.get("noticeimage")), "url");
        if (images == null) {
            return Reply.fail("附件不存在，请重新上传");
        }
        if (blank(args.get("noticecontent")) && images.isEmpty()) {
            return Reply.fail("通知内容不能为空");
        }
        Map<String, Object> notice = new LinkedHashMap<String, Object>();
        notice.put("noticeid", home.newId());
        notice.put("userid", user.get("userid"));
        notice.put("classid", classid);
        notice.put("noticetitle", State.str(args.get("noticetitle")));
        notice.put("noticecontent", State.str(args.get("noticecontent")));
        notice.put("noticetime", LocalDateTime.now().format(MINUTE));
        notice.put("images", images);
        home.notices.add(notice);
        return Reply.ok(Collections.singletonMap("noticeid", notice.get("noticeid")), "发布成功");
    }

    private Map<String, Object> noticeRow(Map<String, Object> notice) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("noticeid", notice.get("noticeid"));
        row.put("noticetitle", State.str(notice.get("noticetitle")));
        row.put("noticecontent", State.str(notice.get("noticecontent")));
        row.put("noticetime", notice.get("noticetime"));
        row.put("username", name(notice.get("userid")));
        className(row, notice.get("classid"));
        return row;
    }

    /** ClientNotice/QueryNotice: the notices the user sent, newest first, by page. */
    public static Object queryNotice(Map<String, Object> args) {
        Homework home = home();
        Map<String, Object> user = home.accounts.session(args);
        if (user == null) {
            return signIn();
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> notice : home.notices) {
            if (notice.get("userid").equals(user.get("userid"))) {
                rows.add(home.noticeRow(notice));
            }
        }
        return Reply.ok(page(newestFirst(rows, "noticetime"), args));
    }

    /** ClientNotice/GetNotice: one notice, to its sender or a member of its class. */
    public static Object getNotice(Map<String, Object> args) {
        Homework home = home();
        Map<String, Object> user = home.accounts.session(args);
        if (user == null) {
            return signIn();
        }
        Map<String, Object> notice = home.notice(args.get("noticeid"));
        if (notice == null || !notice.get("userid").equals(user.get("userid"))
                && !home.classIds(user, null).contains(State.str(notice.get("classid")))) {
            return Reply.fail("通知不存在或已删除");
        }
        Map<String, Object> data = home.noticeRow(notice);
        data.put("noticeimage", new ArrayList<Object>(list(notice.get("images"))));
        return Reply.ok(data);
    }

    /** ClientNotice/DelNotice: the sender deletes a notice. */
    public static Object delNotice(Map<String, Object> args) {
        Homework home = home();
        Map<String, Object> user = home.accounts.session(args);
        if (user == null) {
            return signIn();
        }
        Map<String, Object> notice = home.notice(args.get("noticeid"));
        if (notice == null || !notice.get("userid").equals(user.get("userid"))) {
            return Reply.fail("通知不存在或已删除");
        }
        home.notices.remove(notice);
        return Reply.ok(null, "删除成功");
    }

    // ---- the feed ----

    /**
     * ClientPush/QueryPush: what was sent to the user's classes, newest first, by page: homework
     * (datatype "1") and class notices ("23", as the app labels them).
     */
    public static Object queryPush(Map<String, Object> args) {
        Homework home = home();
        Map<String, Object> user = home.accounts.session(args);
        if (user == null) {
            return signIn();
        }
        Set<String> mine = home.classIds(user, null);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> task : home.tasks) {
            for (Object classid : list(task.get("classid"))) {
                if (mine.contains(State.str(classid))) {
                    Map<String, Object> row = home.row(task);
                    rows.add(home.push("1", task.get("taskid"), row.get("tasktitle"), task.get("taskcontent"),
                            task.get("tasktime"), task.get("userid"), classid));
                    break;
                }
            }
        }
        for (Map<String, Object> notice : home.notices) {
            if (mine.contains(State.str(notice.get("classid")))) {
                String title = State.str(notice.get("noticetitle"));
                String content = State.str(notice.get("noticecontent"));
                rows.add(home.push("23", notice.get("noticeid"), title.isEmpty()
                        ? content.substring(0, Math.min(20, content.length())) : title, content,
                        notice.get("noticetime"), notice.get("userid"), notice.get("classid")));
            }
        }
        return Reply.ok(page(newestFirst(rows, "time"), args));
    }

    private Map<String, Object> push(String type, Object id, Object title, Object content, Object time,
            Object userid, Object classid) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("datatype", type);
        row.put("dataid", State.str(id));
        row.put("title", State.str(title));
        row.put("content", State.str(content));
        row.put("time", State.str(time));
        row.put("username", name(userid));
        className(row, classid);
        return row;
    }

    // ---- uploads ----

    /**
     * POST ClientFile/UpFile (multipart: the file as part "fileid", then userid and token): stores
     * the file, served under /files/upload/, with a thumbnail when it is a picture, and answers
     * {"data": {"fileid": <int>, "url": ...}}.
     */
    public static void upload(HttpExchange exchange) throws IOException {
        Map<String, Object> parts = Multipart.read(exchange);
        Object reply;
        synchronized (State.class) {
            Homework home = home();
            Map<String, Object> user = home.accounts.session(parts);
            if (user == null) {
                reply = signIn();
            } else if (!(parts.get("fileid") instanceof byte[])) {
                reply = Reply.fail("没有收到文件");
            } else {
                reply = Reply.ok(home.store(user, (byte[]) parts.get("fileid")));
            }
        }
        Server.sendReply(exchange, reply);
    }

    private Map<String, Object> store(Map<String, Object> user, byte[] bytes) throws IOException {
        int fileid = uploads.size() + 1;
        String url = accounts.store("upload", fileid + "." + kind(bytes), bytes);
        Map<String, Object> file = new LinkedHashMap<String, Object>();
        file.put("userid", user.get("userid"));
        file.put("url", url);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            file.put("thumb", url);
        } else {
            double scale = Math.min(1, 120.0 / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) (image.getWidth() * scale));
            int h = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            small.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "png", out);
            file.put("thumb", accounts.store("upload", fileid + "-thumb.png", out.toByteArray()));
        }
        uploads.put(fileid, file);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("fileid", fileid);
        data.put("url", url);
        return data;
    }

    /** The file's type from its first bytes (the upload does not keep the file's name). */
    static String kind(byte[] b) {
        String head = new String(Arrays.copyOf(b, 12), java.nio.charset.StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) {
            return "png";
        }
        if (head.startsWith("\u00ff\u00d8")) {
            return "jpg";
        }
        if (head.startsWith("ID3") || b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0) {
            return "mp3";
        }
        return head.startsWith("ftyp", 4) ? "mp4" : "bin";
    }
}
