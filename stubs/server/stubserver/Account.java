package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The account endpoints: ClientLogin (Login, LogOut, Register, ResetPws), ClientUserInfo
 * (ChangePassword, GetUserInfo, EditUserImage, RelChild, ParentList, ParentConfirm),
 * ClientBaseInfo/QueryBaseInfos (childparent), ClientApp/CheckUpdate, ClientCompany (Advice,
 * the CompanyInfo page). Rules in {@link Accounts}.
 */
public final class Account {
    private static final Random RANDOM = new Random();

    private Account() {
    }

    private static Accounts accounts() {
        return State.get().accounts;
    }

    private static String text(Map<String, Object> args, String key) {
        Object value = args.get(key);
        return value == null ? "" : String.valueOf(value).trim();
    }

    static Object login(Map<String, Object> args) {
        Map<String, Object> user = accounts().byAccount(args.get("usercod"));
        if (user == null || !user.get("pws").equals(args.get("pws"))) {
            return Reply.fail("帐号或密码错误");
        }
        accounts().signIn(user);
        Map<String, Object> reply = Reply.ok(accounts().info(user), "登录成功");
        reply.put("resetpws", Accounts.weak((String) user.get("pws")) ? "1" : "0");
        return reply;
    }

    static Object logOut(Map<String, Object> args) {
        Map<String, Object> user = accounts().session(args);
        if (user != null) {
            user.remove("token");
        }
        return Reply.ok(null, "退出成功");
    }

    static Object register(Map<String, Object> args) {
        String account = text(args, "usercod");
        String name = text(args, "username");
        String password = String.valueOf(args.get("pws"));
        if (account.isEmpty() || name.isEmpty() || text(args, "pws").isEmpty()) {
            return Reply.fail("注册信息不完整");
        }
        if (accounts().byAccount(account) != null) {
            return Reply.fail("该手机号已注册");
        }
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        int id = 0;
        for (Map<String, Object> other : accounts().users) {
            id = Math.max(id, Integer.parseInt((String) other.get("userid")));
        }
        user.put("userid", String.valueOf(id + 1));
        user.put("usercod", account);
        user.put("pws", password);
        user.put("username", name);
        user.put("sex", text(args, "sex"));
        user.put("usertype", new ArrayList<Object>(Arrays.asList("2")));
        user.put("classes", new ArrayList<Object>());
        user.put("subjects", new ArrayList<Object>());
        accounts().users.add(user);
        return Reply.ok(null, "注册成功");
    }

    /** A new six-digit password, sent by SMS to the user with that phone and name. */
    static Object resetPws(Map<String, Object> args) {
        Map<String, Object> user = accounts().byAccount(args.get("phone"));
        if (user == null || !user.get("username").equals(text(args, "username"))) {
            return Reply.fail("手机号与姓名不匹配");
        }
        String password = String.format("%06d", RANDOM.nextInt(1000000));
        user.put("pws", password);
        user.remove("token");
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("phone", user.get("usercod"));
        message.put("text", "您的新密码是 " + password + "，请登录后修改。");
        accounts().sms.add(message);
        Server.log("SMS to " + message.get("phone") + ": " + message.get("text"));
        return Reply.ok(null, "新密码已通过短信发送");
    }

    static Object changePassword(Map<String, Object> args) {
        Map<String, Object> user = accounts().session(args);
        if (user == null) {
            return Reply.fail("请先登录");
        }
        if (!user.get("pws").equals(text(args, "oldpassword"))) {
            return Reply.fail("原密码错误");
        }
        if (text(args, "newpassword").isEmpty()) {
            return Reply.fail("新密码不能为空");
        }
        user.put("pws", text(args, "newpassword"));
        return Reply.ok(null, "修改成功");
    }

    static Object getUserInfo(Map<String, Object> args) {
        Map<String, Object> user = accounts().session(args);
        return user == null ? Reply.fail("请先登录") : Reply.ok(accounts().info(user));
    }

    /** Multipart: the image in "fileid", with "userid" and "token"; the user's new avatar URL. */
    static void editUserImage(HttpExchange exchange) throws IOException {
        Map<String, Object> parts = Multipart.read(exchange);
        Object reply;
        synchronized (State.class) {
            Map<String, Object> user = accounts().session(parts);
            reply = accounts().signedOut("", parts);
            if (reply == null && user == null) {
                reply = Reply.fail("请先登录");
            } else if (reply == null && !(parts.get("fileid") instanceof byte[])) {
                reply = Reply.fail("没有收到图片");
            } else if (reply == null) {
                String url = accounts().store("avatar", user.get("userid") + "-"
                        + System.currentTimeMillis() + ".jpg", (byte[]) parts.get("fileid"));
                user.put("userimage", url);
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put("userimage", url);
                reply = Reply.ok(data, "修改成功");
            }
        }
        Server.sendReply(exchange, reply);
    }

    static Object relChild(Map<String, Object> args) {
        Map<String, Object> parent = accounts().session(args);
        if (parent == null) {
            return Reply.fail("请先登录");
        }
        Map<String, Object> child = accounts().byAccount(args.get("usercod"));
        if (child == null || !child.get("username").equals(text(args, "username"))
                || !((List<?>) child.get("usertype")).contains("1")) {
            return Reply.fail("没有找到这个学生，请核对帐号和姓名");
        }
        if (accounts().relationName(args.get("childparentid")) == null) {
            return Reply.fail("请选择关系");
        }
        for (Map<String, Object> relation : accounts().relations) {
            if (relation.get("parentid").equals(parent.get("userid")) && relation.get("childid").equals(child.get("userid"))) {
                return Reply.fail("1".equals(relation.get("status")) ? "已经关联了这个孩子" : "已经申请过，请等待孩子确认");
            }
        }
        Map<String, Object> relation = new LinkedHashMap<String, Object>();
        relation.put("parentid", parent.get("userid"));
        relation.put("childid", child.get("userid"));
        relation.put("childparentid", args.get("childparentid"));
        relation.put("status", "0");
        accounts().relations.add(relation);
        return Reply.ok(null, "关联申请已发送");
    }

    /** The requests waiting for this student's confirmation. */
    static Object parentList(Map<String, Object> args) {
        Map<String, Object> child = accounts().session(args);
        if (child == null) {
            return Reply.fail("请先登录");
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> relation : accounts().relations) {
            if (relation.get("childid").equals(child.get("userid")) && "0".equals(relation.get("status"))) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("userid", relation.get("parentid"));
                row.put("childparentid", relation.get("childparentid"));
                row.put("username", accounts().user(relation.get("parentid")).get("username"));
                row.put("childparentname", accounts().relationName(relation.get("childparentid")));
                rows.add(row);
            }
        }
        return Reply.ok(rows);
    }

    /** flag "1" confirms: the parent's classes then hold the child's classes, with its name. */
    @SuppressWarnings("unchecked")
    static Object parentConfirm(Map<String, Object> args) {
        Map<String, Object> child = accounts().session(args);
        if (child == null) {
            return Reply.fail("请先登录");
        }
        Map<String, Object> relation = null;
        for (Map<String, Object> r : accounts().relations) {
            if (r.get("childid").equals(child.get("userid")) && r.get("parentid").equals(args.get("parentid"))
                    && "0".equals(r.get("status"))) {
                relation = r;
            }
        }
        if (relation == null) {
            return Reply.fail("没有待确认的关联申请");
        }
        if (!"1".equals(args.get("flag"))) {
            accounts().relations.remove(relation);
            return Reply.ok(null, "已拒绝关联");
        }
        relation.put("status", "1");
        Map<String, Object> parent = accounts().user(relation.get("parentid"));
        List<Object> roles = (List<Object>) parent.get("usertype");
        if (!roles.contains("2")) {
            roles.add("2");
        }
        for (Map<String, Object> member : State.objects(child.get("classes"))) {
            if ("1".equals(member.get("usertype"))) {
                Map<String, Object> entry = new LinkedHashMap<String, Object>();
                entry.put("classid", member.get("classid"));
                entry.put("usertype", "1");
                entry.put("username", child.get("username"));
                ((List<Object>) parent.get("classes")).add(entry);
            }
        }
        return Reply.ok(null, "关联成功");
    }

    static Object queryBaseInfos(Map<String, Object> args) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("childparent", accounts().childparent);
        return Reply.ok(data);
    }

    /** The newest version of that app type; isupdate "1" with its file's URL when it is newer. */
    static Object checkUpdate(Map<String, Object> args) {
        int current;
        try {
            current = Integer.parseInt(text(args, "versioncod"));
        } catch (NumberFormatException e) {
            return Reply.fail("版本号有误");
        }
        Map<String, Object> latest = null;
        for (Map<String, Object> version : accounts().versions) {
            if (version.get("apptype").equals(text(args, "apptype")) && (latest == null
                    || Integer.parseInt((String) version.get("versioncode")) > Integer.parseInt((String) latest.get("versioncode")))) {
                latest = version;
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        if (latest == null || Integer.parseInt((String) latest.get("versioncode")) <= current) {
            data.put("isupdate", "0");
            return Reply.ok(data);
        }
        data.put("isupdate", "1");
        data.put("versioncode", latest.get("versioncode"));
        data.put("versionname", latest.get("versionname"));
        data.put("message", latest.get("message"));
        data.put("appurl", accounts().store("app", (String) latest.get("file"), apk(latest)));
        return Reply.ok(data);
    }

    /** A release package: a zip (as an APK is) naming its version. */
    private static byte[] apk(Map<String, Object> version) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("edumanager " + version.get("versionname")).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static Object advice(Map<String, Object> args) {
        if (text(args, "content").isEmpty()) {
            return Reply.fail("反馈内容不能为空");
        }
        Map<String, Object> user = accounts().session(args);
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("userid", user == null ? "" : user.get("userid"));
        entry.put("content", text(args, "content"));
        accounts().advice.add(entry);
        return Reply.ok(null, "感谢您的反馈");
    }

    /** GET: the company's page, from the seed's "company". */
    @SuppressWarnings("unchecked")
    static void companyInfo(HttpExchange exchange) throws IOException {
        Map<String, Object> company;
        synchronized (State.class) {
            company = (Map<String, Object>) State.get().seed.get("company");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>关于我们</title></head><body>"
                + "<h2>" + company.get("name") + "</h2><p>" + company.get("intro") + "</p>"
                + "<p>地址：" + company.get("address") + "</p><p>电话：" + company.get("phone") + "</p></body></html>";
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
