package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Browsing: news (ClientNews/QueryNews), activities (ClientActive/QueryActive), education
 * organisations (ClientEduOrg/QueryEduOrg, GetEduOrg) and experts (ClientExpert/QueryExpert,
 * GetExpert), read from the seed's "news", "activities", "eduorgs" and "experts", with the
 * teaching resources (see {@link Resources}) their "resourceids" name; plus the images and news pages their fields point to.
 * Lists keep the items of the request's area (areaid "" is the whole country; a province or city
 * code takes every code under it), match every word of "keywords", and give PAGE_SIZE rows for
 * "pageindex" (1 when absent), an empty "rows" after the last page.
 */
public final class Browse {
    public static final int PAGE_SIZE = 5;
    static final String BASE = "http://www.school-platform.example/HYMIS/";

    private Browse() {
    }

    public static Object queryNews(Map<String, Object> args) {
        List<Map<String, Object>> all = inArea(seed("news"), args);
        all.sort(Comparator.comparing((Map<String, Object> n) -> State.str(n.get("edittime"))).reversed());
        List<Map<String, Object>> rows = page(matching(all, args, "title", "intro"), args);
        if (rows == null) {
            return Reply.fail("页码错误");
        }
        List<Object> play = new ArrayList<Object>();
        for (Map<String, Object> n : page(args) == 1 ? all : new ArrayList<Map<String, Object>>()) {
            if (!State.str(n.get("focusimage")).isEmpty()) {
                play.add(newsRow(n));
            }
        }
        List<Object> out = new ArrayList<Object>();
        rows.forEach(n -> out.add(newsRow(n)));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("playrows", play);
        data.put("rows", out);
        return Reply.ok(data);
    }

    public static Object queryActive(Map<String, Object> args) {
        List<Map<String, Object>> all = inArea(seed("activities"), args);
        all.sort(Comparator.comparing((Map<String, Object> a) -> State.str(a.get("activestarttime"))).reversed());
        List<Map<String, Object>> rows = page(matching(all, args, "activename", "activeintrol"), args);
        if (rows == null) {
            return Reply.fail("页码错误");
        }
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> a : rows) {
            Map<String, Object> row = pick(a, "activeid", "activename", "activeintrol", "activestarttime");
            row.put("activeimage", image(a.get("image")));
            out.add(row);
        }
        return rows(out);
    }

    public static Object queryEduOrg(Map<String, Object> args) {
        List<Map<String, Object>> rows = page(matching(inArea(seed("eduorgs"), args), args, "eduorgname", "sections"), args);
        if (rows == null) {
            return Reply.fail("页码错误");
        }
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> o : rows) {
            Map<String, Object> row = pick(o, "eduorgid", "eduorgname");
            row.put("eduorgintro", sectionText(o));
            row.put("eduorgimage", images(o).isEmpty() ? "" : images(o).get(0));
            out.add(row);
        }
        return rows(out);
    }

    public static Object getEduOrg(Map<String, Object> args) {
        Map<String, Object> o = byId(seed("eduorgs"), "eduorgid", args.get("eduorgid"));
        if (o == null) {
            return Reply.fail("该机构不存在");
        }
        Map<String, Object> info = pick(o, "eduorgid", "eduorgname");
        info.put("eduorgimage", images(o));
        info.put("eduorgintro", State.objects(o.get("sections")));
        return detail(info, o);
    }

    /** Both the list (keywords) and the search form: "subjected" is a subject id, "schooltypeid" a stage id. */
    public static Object queryExpert(Map<String, Object> args) {
        List<Map<String, Object>> all = matching(inArea(seed("experts"), args), args, "expertname", "subjects", "sections");
        all.removeIf(e -> !blankOr(args.get("subjected"), e.get("subjectid")) || !blankOr(args.get("schooltypeid"), e.get("stageid")));
        List<Map<String, Object>> rows = page(all, args);
        if (rows == null) {
            return Reply.fail("页码错误");
        }
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> e : rows) {
            Map<String, Object> row = pick(e, "expertid", "expertname", "experttypename", "subjects");
            row.put("subject", State.str(e.get("subjectid")));
            row.put("expertintr", sectionText(e));
            row.put("expertimage", images(e).isEmpty() ? "" : images(e).get(0));
            out.add(row);
        }
        return rows(out);
    }

    public static Object getExpert(Map<String, Object> args) {
        Map<String, Object> e = byId(seed("experts"), "expertid", args.get("expertid"));
        if (e == null) {
            return Reply.fail("该专家不存在");
        }
        Map<String, Object> info = pick(e, "expertid", "expertname", "experttypename", "subjects");
        info.put("expertimage", images(e));
        info.put("expertintro", State.objects(e.get("sections")));
        return detail(info, e);
    }

    /** GET /HYMIS/images/NAME: a small PNG for each image name the seed gives, 404 for others. */
    public static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/HYMIS/images/".length());
        boolean known = false;
        for (String list : new String[] {"news", "activities", "eduorgs", "experts"}) {
            for (Map<String, Object> item : seed(list)) {
                known |= name.equals(item.get("focusimage")) || name.equals(item.get("image"))
                        || item.get("images") instanceof List && ((List<?>) item.get("images")).contains(name);
            }
        }
        Files.send(exchange, known ? 200 : 404, "image/png", known ? Files.png(name) : new byte[0]);
    }

    /** GET /HYMIS/page/news/ID: the news item's page. */
    public static void newsPage(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/HYMIS/page/news/".length());
        Map<String, Object> n = byId(seed("news"), "newsid", id);
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"/><title>");
        if (n != null) {
            b.append(n.get("title")).append("</title></head><body><h3>").append(n.get("title"))
                    .append("</h3><p>").append(n.get("edittime")).append("</p>");
            for (Object p : (List<?>) n.get("content")) {
                b.append("<p>").append(p).append("</p>");
            }
        }
        b.append("</body></html>");
        Files.send(exchange, n == null ? 404 : 200, "text/html; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- rules ----

    private static List<Map<String, Object>> seed(String key) {
        return State.objects(State.get().seed.get(key));
    }

    static List<Map<String, Object>> inArea(List<Map<String, Object>> items, Map<String, Object> args) {
        String prefix = State.str(args.get("areaid")).trim();
        while (prefix.length() > 2 && prefix.endsWith("00")) {
            prefix = prefix.substring(0, prefix.length() - 2);
        }
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : items) {
            if (State.str(item.get("areacode")).startsWith(prefix)) {
                out.add(item);
            }
        }
        return out;
    }

    /** Items where every word of "keywords" occurs in one of the fields ("sections": their contents). */
    static List<Map<String, Object>> matching(List<Map<String, Object>> items, Map<String, Object> args, String... fields) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : items) {
            StringBuilder text = new StringBuilder();
            for (String f : fields) {
                text.append(f.equals("sections") ? sectionText(item) : State.str(item.get(f))).append('\n');
            }
            boolean all = true;
            for (String word : State.str(args.get("keywords")).trim().split("\\s+")) {
                all &= text.indexOf(word) >= 0;
            }
            if (all) {
                out.add(item);
            }
        }
        return out;
    }

    /** The "pageindex" page of the items; null for a page number that is not a number from 1. */
    static List<Map<String, Object>> page(List<Map<String, Object>> items, Map<String, Object> args) {
        int page = page(args);
        if (page < 1) {
            return null;
        }
        int from = Math.min(items.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<Map<String, Object>>(items.subList(from, Math.min(items.size(), from + PAGE_SIZE)));
    }

    private static int page(Map<String, Object> args) {
        String text = State.str(args.get("pageindex")).trim();
        try {
            return text.isEmpty() ? 1 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean blankOr(Object wanted, Object value) {
        String w = State.str(wanted).trim();
        return w.isEmpty() || w.equals(State.str(value));
    }

    // ---- rows ----

    private static Map<String, Object> newsRow(Map<String, Object> n) {
        Map<String, Object> row = pick(n, "newsid", "title", "intro", "typename", "edittime");
        row.put("url", BASE + "page/news/" + n.get("newsid"));
        row.put("imagepath", image(n.get("focusimage")));
        return row;
    }

    private static Object detail(Map<String, Object> info, Map<String, Object> item) {
        List<Object> ress = new ArrayList<Object>();
        for (Object id : (List<?>) item.get("resourceids")) {
            Map<String, Object> row = Resources.row(Resources.find(State.str(id)));
            row.put("typeresource", row.get("resourcetype"));
            row.put("resourceimg", row.get("imageurl"));
            ress.add(row);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("info", info);
        data.put("ress", ress);
        return Reply.ok(data);
    }

    private static Map<String, Object> rows(List<Object> rows) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("rows", rows);
        return Reply.ok(data);
    }

    private static Map<String, Object> byId(List<Map<String, Object>> items, String key, Object id) {
        for (Map<String, Object> item : items) {
            if (State.str(item.get(key)).equals(State.str(id))) {
                return item;
            }
        }
        return null;
    }

    private static Map<String, Object> pick(Map<String, Object> from, String... keys) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (String k : keys) {
            row.put(k, State.str(from.get(k)));
        }
        return row;
    }

    private static String sectionText(Map<String, Object> item) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> s : State.objects(item.get("sections"))) {
            b.append(State.str(s.get("content")));
        }
        return b.toString();
    }

    private static List<String> images(Map<String, Object> item) {
        List<String> urls = new ArrayList<String>();
        for (Object name : (List<?>) item.get("images")) {
            urls.add(image(name));
        }
        return urls;
    }

    private static String image(Object name) {
        return State.str(name).isEmpty() ? "" : BASE + "images/" + name;
    }
}
