package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts part of the server's state, from the seed keys "users", "classes", "schools",
 * "subjects", "childparent", "appversions": users with their roles and classes, the session
 * token each holds, parents' requests to link a child, and what was sent by SMS or as feedback.
 * Every value the app reads is a string.
 */
public final class Accounts {
    public static final String HOST = "http://www.school-platform.example";

    /** Seed users, changed in place: userid, usercod, pws, username, sex, usertype (list),
     *  classes (list of {classid, usertype[, username]}), subjects (list of subject ids),
     *  userimage, and after a login token and rctoken. */
    public final List<Map<String, Object>> users;
    public final Map<String, Map<String, Object>> classes = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, Map<String, Object>> schools = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, Map<String, Object>> subjects = new LinkedHashMap<String, Map<String, Object>>();
    public final List<Map<String, Object>> childparent;
    public final List<Map<String, Object>> versions;
    /** Parents' link requests: parentid, childid, childparentid, status ("0" waiting, "1" confirmed). */
    public final List<Map<String, Object>> relations = new ArrayList<Map<String, Object>>();
    /** Text messages the server sent: phone, text. */
    public final List<Map<String, Object>> sms = new ArrayList<Map<String, Object>>();
    /** Feedback received: userid ("" when signed out), content. */
    public final List<Map<String, Object>> advice = new ArrayList<Map<String, Object>>();
    private final Map<String, byte[]> files;

    Accounts(Map<String, Object> seed, Map<String, byte[]> files) {
        this.files = files;
        users = State.objects(seed.get("users"));
        index(classes, seed.get("classes"), "classid");
        index(schools, seed.get("schools"), "schoolid");
        index(subjects, seed.get("subjects"), "subjectid");
        childparent = State.objects(seed.get("childparent"));
        versions = State.objects(seed.get("appversions"));
        for (Map<String, Object> school : schools.values()) {
            Files.image(files, State.str(school.get("schoolimg")));
        }
        for (Map<String, Object> user : users) {
            Files.image(files, State.str(user.get("userimage")));
        }
    }

    private static void index(Map<String, Map<String, Object>> into, Object list, String key) {
        for (Map<String, Object> item : State.objects(list)) {
            into.put(State.str(item.get(key)), item);
        }
    }

    /** The rule for a weak password: shorter than 8 characters, or digits only, or letters only. */
    public static boolean weak(String password) {
        return password.length() < 8 || password.matches("[0-9]+") || password.matches("[A-Za-z]+");
    }

    public Map<String, Object> user(Object userid) {
        return find("userid", userid);
    }

    public Map<String, Object> byAccount(Object usercod) {
        return find("usercod", usercod);
    }

    private Map<String, Object> find(String key, Object value) {
        for (Map<String, Object> user : users) {
            if (value != null && user.get(key).equals(String.valueOf(value).trim())) {
                return user;
            }
        }
        return null;
    }

    /** Starts a new session: a new token; the user's older tokens stop working. */
    public String signIn(Map<String, Object> user) {
        user.put("token", UUID.randomUUID().toString().replace("-", ""));
        if (user.get("rctoken") == null) {
            user.put("rctoken", "rc" + UUID.randomUUID().toString().replace("-", ""));
        }
        return (String) user.get("token");
    }

    /** The user whose current token the request carries, or null. */
    public Map<String, Object> session(Map<String, Object> args) {
        Map<String, Object> user = user(args.get("userid"));
        Object token = args.get("token");
        return user != null && token != null && token.equals(user.get("token")) ? user : null;
    }

    /**
     * The reply to a request carrying a token of a known user that is no longer that user's
     * current one (signed in on another phone, or signed out), flag "301"; null otherwise.
     * Signing out is let through.
     */
    public Map<String, Object> signedOut(String path, Map<String, Object> args) {
        Object token = args.get("token");
        if (path.endsWith("/LogOut") || token == null || "".equals(token)
                || user(args.get("userid")) == null || session(args) != null) {
            return null;
        }
        return Reply.fail("301", "该账号已在其他手机登录，请重新登录");
    }

    /** The user as the app stores it (bean.UserInfo): classes and subjects spelled out. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> info(Map<String, Object> user) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        for (String key : new String[] {"userid", "token", "rctoken", "username", "usercod", "userimage"}) {
            info.put(key, State.str(user.get(key)));
        }
        info.put("usertype", new ArrayList<Object>((List<Object>) user.get("usertype")));
        List<Map<String, Object>> classList = new ArrayList<Map<String, Object>>();
        List<String> tags = new ArrayList<String>();
        for (Map<String, Object> member : State.objects(user.get("classes"))) {
            Map<String, Object> entry = new LinkedHashMap<String, Object>(member);
            Map<String, Object> room = classes.get(State.str(member.get("classid")));
            if (room != null) {
                Map<String, Object> school = schools.get(State.str(room.get("schoolid")));
                entry.put("classname", room.get("classname"));
                entry.put("gradename", room.get("gradename"));
                entry.put("schoolid", room.get("schoolid"));
                entry.put("schoolname", school == null ? "" : school.get("schoolname"));
                entry.put("schoolimg", school == null ? "" : school.get("schoolimg"));
            }
            classList.add(entry);
            tags.add("class" + member.get("classid"));
        }
        info.put("classes", classList);
        List<Map<String, Object>> subjectList = new ArrayList<Map<String, Object>>();
        for (Object id : (List<Object>) user.get("subjects")) {
            subjectList.add(subjects.get(State.str(id)));
        }
        info.put("subjects", subjectList);
        info.put("tag", tags);
        return info;
    }

    /** A new file at files/<dir>/<name> and the URL it is served at. */
    public String store(String dir, String name, byte[] bytes) {
        files.put(dir + "/" + name, bytes);
        return HOST + "/files/" + dir + "/" + name;
    }

    public String relationName(Object id) {
        for (Map<String, Object> relation : childparent) {
            if (relation.get("id").equals(id)) {
                return (String) relation.get("name");
            }
        }
        return null;
    }
}
