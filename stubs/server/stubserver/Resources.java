package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Teaching resources (the 教辅 pages): ClientBaseInfo/QueryBaseInfos gives the filter lists,
 * ClientResource/QueryResource the filtered, paged list, ClientResource/GetResource one resource
 * with its catalogue. Data: the seed's "resourceStages", "resourceTypes", "teachTypes" and
 * "resources"; files, images and preview pages are served by {@link ResourceFiles}.
 */
final class Resources {
    static final int PAGE_SIZE = 6;

    private Resources() {
    }

    static void register() {
        Server.register("/HYMIS/ClientBaseInfo/QueryBaseInfos", Resources::baseInfos);
        Server.register("/HYMIS/ClientResource/QueryResource", Resources::query);
        Server.register("/HYMIS/ClientResource/GetResource", Resources::detail);
        Server.registerRaw(ResourceFiles.PATH, new ResourceFiles());
    }

    static List<Map<String, Object>> all() {
        return State.objects(State.get().seed.get("resources"));
    }

    static Map<String, Object> baseInfos(Map<String, Object> args) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("stage", State.get().seed.get("resourceStages"));
        data.put("resourcetype", State.get().seed.get("resourceTypes"));
        data.put("teachtype", State.get().seed.get("teachTypes"));
        data.put("childparent", State.get().accounts.childparent);
        return Reply.ok(data);
    }

    /** Each filter given (not blank) must match; keywords: every word in the name or intro. */
    static boolean matches(Map<String, Object> r, Map<String, Object> args) {
        String[][] ids = {{"resourcetype", "type"}, {"schooltypeid", "stage"}, {"classlevelid", "grade"},
            {"subjectid", "subject"}, {"teachtypeid", "teach"}, {"resourceclass", "class"}};
        for (String[] f : ids) {
            String want = State.str(args.get(f[0])).trim();
            String have = r.get(f[1]) == null && f[1].equals("class") ? "1" : State.str(r.get(f[1]));
            if (!want.isEmpty() && !want.equals(have)) {
                return false;
            }
        }
        String text = (State.str(r.get("name")) + " " + State.str(r.get("intro"))).toLowerCase(Locale.ROOT);
        for (String word : State.str(args.get("keywords")).toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    static Map<String, Object> query(Map<String, Object> args) {
        int page;
        try {
            page = Integer.parseInt(State.str(args.get("pageindex")).trim());
        } catch (NumberFormatException e) {
            return Reply.fail("页码不正确");
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> playrows = new ArrayList<Map<String, Object>>();
        int n = 0;
        for (Map<String, Object> r : all()) {
            if (!matches(r, args)) {
                continue;
            }
            if (n >= (page - 1) * PAGE_SIZE && n < page * PAGE_SIZE) {
                rows.add(row(r));
            }
            n++;
            if (page == 1 && "1".equals(r.get("focus"))) {
                Map<String, Object> focus = new LinkedHashMap<String, Object>();
                focus.put("resourceid", r.get("id"));
                focus.put("resourcename", r.get("name"));
                focus.put("imageurl", ResourceFiles.url("img/" + r.get("id") + "-1.png"));
                playrows.add(focus);
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("playrows", playrows);
        data.put("rows", rows);
        return Reply.ok(data);
    }

    static Map<String, Object> row(Map<String, Object> r) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("resourceid", r.get("id"));
        row.put("resourcename", r.get("name"));
        row.put("resourceintro", r.get("intro"));
        row.put("viewnum", State.str(r.get("view")));
        row.put("downnum", State.str(r.get("down")));
        row.put("resourcetype", name("resourceTypes", r.get("type")));
        row.put("imageurl", ResourceFiles.url("img/" + r.get("id") + "-0.png"));
        return row;
    }

    private static String name(String list, Object id) {
        for (Map<String, Object> m : State.objects(State.get().seed.get(list))) {
            if (State.str(m.get("id")).equals(State.str(id))) {
                return State.str(m.get("name"));
            }
        }
        return "";
    }

    /** GetResource: the resource's images, intro sections and catalogue; each call is one view. */
    static Map<String, Object> detail(Map<String, Object> args) {
        Map<String, Object> r = find(State.str(args.get("resourceid")));
        if (r == null) {
            return Reply.fail("资源不存在或已删除");
        }
        r.put("view", String.valueOf(Long.parseLong(State.str(r.get("view"))) + 1));
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("resourceid", r.get("id"));
        info.put("resourcename", r.get("name"));
        List<String> images = new ArrayList<String>();
        images.add(ResourceFiles.url("img/" + r.get("id") + "-1.png"));
        images.add(ResourceFiles.url("img/" + r.get("id") + "-2.png"));
        info.put("resourceimg", images);
        info.put("resourceintro", r.get("sections"));
        List<Map<String, Object>> ress = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : State.objects(r.get("items"))) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            String file = item.get("id") + "." + item.get("ext");
            m.put("resourceid", item.get("id"));
            m.put("resourcename", item.get("name"));
            m.put("extname", item.get("ext"));
            m.put("resourcesize", State.str(item.get("size")));
            m.put("resourcelen", State.str(item.get("len")));
            m.put("resourcepath", ResourceFiles.url("file/" + file));
            m.put("orgfile", "mp4".equals(item.get("ext")) ? ResourceFiles.url("file/" + file) : "");
            m.put("fileshow", ResourceFiles.url("show/" + item.get("id")));
            ress.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("title", r.get("name"));
        data.put("info", info);
        data.put("ress", ress);
        return Reply.ok(data);
    }

    static Map<String, Object> find(String id) {
        for (Map<String, Object> r : all()) {
            if (State.str(r.get("id")).equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** The catalogue item with that id and the resource holding it, or null. */
    static Map<String, Object>[] item(String id) {
        for (Map<String, Object> r : all()) {
            for (Map<String, Object> item : State.objects(r.get("items"))) {
                if (State.str(item.get("id")).equals(id)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object>[] found = new Map[] {item, r};
                    return found;
                }
            }
        }
        return null;
    }
}
