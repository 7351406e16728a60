package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contact book (ClientUserInfo/GetUserBookDetail, GetRCUserDetail, GetDetail), answered
 * from the users and classes of {@link Accounts}. In a class, teachers are users of role "3"
 * with that class as teacher, students users of role "1" with it as student; a student's
 * parents are the confirmed parent links (Accounts.relations) and those the seed key
 * "contactbook" names ("parents": parentid, childid, childparentid); phone numbers come from
 * "contactbook"."tel" by user id. Only members of the class (parents through their child) see
 * it, and nobody is listed to himself.
 */
public final class Contacts {
    private Contacts() {
    }

    /** GetUserBookDetail: the class's teachers and students. */
    public static Object book(Map<String, Object> args) {
        return roster(args, false);
    }

    /** GetRCUserDetail: the class's teachers, students and parents (the chat contacts). */
    public static Object chat(Map<String, Object> args) {
        return roster(args, true);
    }

    private static Object roster(Map<String, Object> args, boolean withParents) {
        Map<String, Object> me = accounts().session(args);
        if (me == null) {
            return Reply.fail("请先登录");
        }
        String classid = State.str(args.get("classid"));
        if (memberOf(me, classid) == null) {
            return Reply.fail("您不在这个班级");
        }
        List<Map<String, Object>> teachers = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> students = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> parents = new ArrayList<Map<String, Object>>();
        List<Object> parentIds = new ArrayList<Object>();
        for (Map<String, Object> user : accounts().users) {
            String role = role(user, classid);
            if ("1".equals(role)) {
                for (Map<String, Object> link : parentLinks(user)) {
                    Map<String, Object> parent = accounts().user(link.get("parentid"));
                    if (parent != null && parent != me && !parentIds.contains(link.get("parentid"))) {
                        parentIds.add(link.get("parentid"));
                        parents.add(row(parent, "2"));
                    }
                }
            }
            if (role != null && user != me) {
                ("3".equals(role) ? teachers : students).add(row(user, role));
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("teachers", teachers);
        data.put("students", students);
        if (withParents) {
            data.put("parents", parents);
        }
        return Reply.ok(data);
    }

    /** GetDetail: one person of a class the requester is in, with a student's parents. */
    public static Object detail(Map<String, Object> args) {
        Map<String, Object> me = accounts().session(args);
        if (me == null) {
            return Reply.fail("请先登录");
        }
        Map<String, Object> person = accounts().user(args.get("bookuserid"));
        Map<String, Object> room = null;
        for (Map<String, Object> member : State.objects(person == null ? null : person.get("classes"))) {
            String classid = State.str(member.get("classid"));
            if (room == null && role(person, classid) != null && memberOf(me, classid) != null) {
                room = accounts().classes.get(classid);
            }
        }
        if (room == null) {
            return Reply.fail("没有找到这个联系人");
        }
        Map<String, Object> school = accounts().schools.get(State.str(room.get("schoolid")));
        List<Map<String, Object>> parents = new ArrayList<Map<String, Object>>();
        if ("1".equals(role(person, State.str(room.get("classid"))))) {
            for (Map<String, Object> link : parentLinks(person)) {
                Map<String, Object> parent = accounts().user(link.get("parentid"));
                Map<String, Object> entry = new LinkedHashMap<String, Object>();
                entry.put("userid", parent.get("userid"));
                entry.put("name", parent.get("username"));
                entry.put("rel", State.str(accounts().relationName(link.get("childparentid"))));
                entry.put("tel", tel(parent));
                parents.add(entry);
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("userid", person.get("userid"));
        data.put("username", person.get("username"));
        data.put("userphone", tel(person));
        data.put("schoolname", school == null ? "" : State.str(school.get("schoolname")));
        data.put("classname", State.str(room.get("gradename")) + State.str(room.get("classname")));
        data.put("userimag", State.str(person.get("userimage")));
        data.put("userlist", parents);
        return Reply.ok(data);
    }

    private static Accounts accounts() {
        return State.get().accounts;
    }

    /** The user's entry for that class (a parent's through a child), or null. */
    private static Map<String, Object> memberOf(Map<String, Object> user, String classid) {
        for (Map<String, Object> member : State.objects(user.get("classes"))) {
            if (classid.equals(State.str(member.get("classid")))) {
                return member;
            }
        }
        return null;
    }

    /** "3" teacher or "1" student of that class; null otherwise (a parent is neither). */
    private static String role(Map<String, Object> user, String classid) {
        Map<String, Object> member = memberOf(user, classid);
        String role = member == null ? null : State.str(member.get("usertype"));
        return role != null && ("3".equals(role) || "1".equals(role))
                && ((List<?>) user.get("usertype")).contains(role) ? role : null;
    }

    /** The student's parent links, one a parent: seeded ones, then the confirmed requests. */
    private static List<Map<String, Object>> parentLinks(Map<String, Object> child) {
        List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
        List<Object> seen = new ArrayList<Object>();
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(State.objects(book().get("parents")));
        for (Map<String, Object> relation : accounts().relations) {
            if ("1".equals(relation.get("status"))) {
                all.add(relation);
            }
        }
        for (Map<String, Object> link : all) {
            if (child.get("userid").equals(State.str(link.get("childid")))
                    && accounts().user(link.get("parentid")) != null && !seen.contains(link.get("parentid"))) {
                seen.add(link.get("parentid"));
                links.add(link);
            }
        }
        return links;
    }

    private static Map<String, Object> row(Map<String, Object> user, String role) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("userid", user.get("userid"));
        row.put("usertype", role);
        row.put("username", user.get("username"));
        row.put("usertel", tel(user));
        row.put("userimg", State.str(user.get("userimage")));
        return row;
    }

    private static String tel(Map<String, Object> user) {
        Object tel = book().get("tel");
        return tel instanceof Map ? State.str(((Map<?, ?>) tel).get(user.get("userid"))) : "";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> book() {
        Object book = State.get().seed.get("contactbook");
        return book instanceof Map ? (Map<String, Object>) book : new LinkedHashMap<String, Object>();
    }
}
