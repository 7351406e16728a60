/*
 * Checks the stub server's account rules with direct JSON requests, then the validation each
 * account screen does before anything is sent. The server tests sign in through post and send
 * later requests with that reply's userid and token. They compare replies as one
 * success-flag-message string. The screen tests drive the app through Phone and confirm from State
 * that no account, text message, relation or password changed.
 */
package com.obrario.edumanager;

import static com.obrario.edumanager.AccountTest.login;
import static com.obrario.edumanager.AccountTest.post;
import static com.obrario.edumanager.AccountTest.screen;
import static com.obrario.edumanager.AccountTest.start;
import static com.obrario.edumanager.AccountTest.text;
import static com.obrario.edumanager.AccountTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubserver.Server;
import stubserver.State;

/** The rules the account jobs rest on: the server's, then the screens' own input checks. */
public class AccountRulesTest extends AppTest {

    /**
     * Starts the stub server and resets its data before each test, so tokens, passwords and added
     * users from one test don't reach the next.
     */
    @Before
    public void freshServer() {
        Server.start();
        State.reset();
    }

    /**
     * Sign-in request with the account and password under the keys the server reads.
     */
    private static Map<String, Object> signIn(String account, String password) throws Exception {
        return post("ClientLogin/Login", "usercod", account, "pws", password);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> reply) {
        // The reply's data field as a map, or null when the reply has none.
        return (Map<String, Object>) reply.get("data");
    }

    /** A request as the signed-in user whose login reply is given. */
    private static Map<String, Object> as(Map<String, Object> login, String path, Object... more) throws Exception {
        // Puts the userid and token from the login reply first, then the extra pairs: more =
        // {pageindex, 1} gives {userid, id, token, t, pageindex, 1}. Arrays.copyOf pads to the
        // full length with nulls that arraycopy then overwrites. The login must be a successful
        // reply whose data holds both fields.
        Object[] args = Arrays.copyOf(new Object[] {"userid", data(login).get("userid"), "token", data(login).get("token")},
                4 + more.length);
        System.arraycopy(more, 0, args, 4, more.length);
        return post(path, args);
    }

    private static String outcome(Map<String, Object> reply) {
        // Joins success, flag and message with spaces. An absent key prints as null, so each
        // expected string also fixes which fields come back empty.
        return reply.get("success") + " " + reply.get("flag") + " " + reply.get("message");
    }

    // ---- the server ----

    @Test
    public void aNewLoginReplacesTheTokenAndTheOldOneAnswers301() throws Exception {
        // A wrong password is refused. Two sign-ins to one account then leave only the second
        // token valid, and the first answers flag 301 on both endpoints tried. Logging out with
        // the stale token still reports success and leaves the newer session working. Once the
        // newer session logs out, its token gets 301 too.
        assertEquals("false  帐号或密码错误", outcome(signIn("13800000001", "Teach2025")));
        Map<String, Object> first = signIn("13800000001", "Teach2024");
        Map<String, Object> second = signIn("13800000001", "Teach2024");
        String signedOut = "false 301 该账号已在其他手机登录，请重新登录";
        assertEquals(signedOut, outcome(as(first, "ClientUserInfo/GetUserInfo")));
        assertEquals(signedOut, outcome(as(first, "ClientPush/QueryPush", "pageindex", "1")));
        assertEquals("true  ", outcome(as(second, "ClientUserInfo/GetUserInfo")));
        assertEquals("true  退出成功", outcome(as(first, "ClientLogin/LogOut")));
        assertEquals("true  ", outcome(as(second, "ClientUserInfo/GetUserInfo")));
        as(second, "ClientLogin/LogOut");
        assertEquals(signedOut, outcome(as(second, "ClientUserInfo/GetUserInfo")));
    }

    @Test
    public void resetpwsMarksAWeakPassword() throws Exception {
        // This account's six-digit numeric password signs in with resetpws 1.
        assertEquals("1", signIn("2024030102", "123456").get("resetpws"));
        String old = "Study2024";
        // Each round signs in with the previous password, changes it, and signs in with the new
        // one, so the chain starts from the seed password. Only the last candidate, which mixes
        // upper- and lower-case letters with a digit over nine characters, comes back 0. The
        // six-character one, the digits-only one and the lower-case-only one all stay 1. The
        // password is the assertion message, so a failure names its round.
        for (String password : new String[] {"Xm2024", "12345678", "chenxiaoming", "Xiaoming8"}) {
            as(signIn("2024030101", old), "ClientUserInfo/ChangePassword", "oldpassword", old, "newpassword", password);
            old = password;
            assertEquals(password, password.equals("Xiaoming8") ? "0" : "1", signIn("2024030101", password).get("resetpws"));
        }
    }

    @Test
    public void registeringMakesAParentAndRefusesATakenOrIncompleteAccount() throws Exception {
        assertEquals("false  该手机号已注册", outcome(post("ClientLogin/Register",
                "usercod", "13800000002", "pws", "Zhao2024", "username", "赵敏", "sex", "2")));
        // A name of a single space counts as missing, so blank values are refused like empty ones.
        assertEquals("false  注册信息不完整", outcome(post("ClientLogin/Register",
                "usercod", "13912345678", "pws", "Zhao2024", "username", " ", "sex", "2")));
        assertEquals("true  注册成功", outcome(post("ClientLogin/Register",
                "usercod", "13912345678", "pws", "Zhao2024", "username", "赵敏", "sex", "2")));
        // The new account signs in as user type 2 with no classes. Its id equals the last user in
        // the server's list, so registering appends one user.
        Map<String, Object> user = data(signIn("13912345678", "Zhao2024"));
        assertEquals(Arrays.asList("2"), user.get("usertype"));
        assertEquals(Arrays.asList(), user.get("classes"));
        List<Map<String, Object>> users = State.get().accounts.users;
        assertEquals(users.get(users.size() - 1).get("userid"), user.get("userid"));
    }

    @Test
    public void aResetNeedsThePhoneAndTheNameOfOneUser() throws Exception {
        // A known phone with another user's name, and an unknown phone with a real user's name,
        // are both refused, and neither sends a text message.
        String mismatch = "false  手机号与姓名不匹配";
        assertEquals(mismatch, outcome(post("ClientLogin/ResetPws", "phone", "13800000002", "username", "王丽华")));
        assertEquals(mismatch, outcome(post("ClientLogin/ResetPws", "phone", "13800000009", "username", "陈建国")));
        assertEquals(0, State.get().accounts.sms.size());
        Map<String, Object> session = signIn("13800000002", "Parent2024");
        // A matching reset texts a new password; the message's digits are taken as that password,
        // and there must be six.
        post("ClientLogin/ResetPws", "phone", "13800000002", "username", "陈建国");
        String password = ((String) State.get().accounts.sms.get(0).get("text")).replaceAll("\\D", "");
        assertEquals(6, password.length());
        // The same reset ends the open session, retires the old password, and marks the new one
        // for a forced change with resetpws 1.
        assertEquals("false 301 该账号已在其他手机登录，请重新登录", outcome(as(session, "ClientUserInfo/GetUserInfo")));
        assertEquals(false, signIn("13800000002", "Parent2024").get("success"));
        assertEquals("1", signIn("13800000002", password).get("resetpws"));
    }

    @Test
    public void changingThePasswordChecksTheOldOneAndKeepsTheSession() throws Exception {
        // Without a token the change is refused as not signed in, even with a real userid and the
        // right old password.
        assertEquals("false  请先登录", outcome(post("ClientUserInfo/ChangePassword",
                "userid", "1001", "oldpassword", "Teach2024", "newpassword", "Wang2025")));
        Map<String, Object> session = signIn("13800000001", "Teach2024");
        assertEquals("false  原密码错误", outcome(as(session, "ClientUserInfo/ChangePassword",
                "oldpassword", "Teach2023", "newpassword", "Wang2025")));
        assertEquals("true  修改成功", outcome(as(session, "ClientUserInfo/ChangePassword",
                "oldpassword", "Teach2024", "newpassword", "Wang2025")));
        // A successful change keeps the current token valid, unlike a second sign-in or a reset,
        // and the new password then works for sign-in.
        assertEquals(true, as(session, "ClientUserInfo/GetUserInfo").get("success"));
        assertEquals(true, signIn("13800000001", "Wang2025").get("success"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLinkRequestWaitsForThatStudentsConfirmation() throws Exception {
        // The student has to match both account and name. A name one character off, or an account
        // that isn't a student's given with its own name, is reported not found. Relation code 9
        // is refused and code 1 accepted. A second request while the first waits is refused even
        // with another relation code.
        Map<String, Object> parent = signIn("13800000002", "Parent2024");
        String notFound = "false  没有找到这个学生，请核对帐号和姓名";
        assertEquals(notFound, outcome(as(parent, "ClientUserInfo/RelChild", "usercod", "2024030101", "username", "陈晓明", "childparentid", "1")));
        assertEquals(notFound, outcome(as(parent, "ClientUserInfo/RelChild", "usercod", "13800000001", "username", "王丽华", "childparentid", "1")));
        assertEquals("false  请选择关系", outcome(as(parent, "ClientUserInfo/RelChild", "usercod", "2024030101", "username", "陈小明", "childparentid", "9")));
        assertEquals("true  关联申请已发送", outcome(as(parent, "ClientUserInfo/RelChild", "usercod", "2024030101", "username", "陈小明", "childparentid", "1")));
        assertEquals("false  已经申请过，请等待孩子确认", outcome(as(parent, "ClientUserInfo/RelChild", "usercod", "2024030101", "username", "陈小明", "childparentid", "2")));

        // Another student has no pending request to list or confirm.
        Map<String, Object> other = signIn("2024040201", "Study2024");
        assertEquals(Arrays.asList(), as(other, "ClientUserInfo/ParentList").get("data"));
        assertEquals("false  没有待确认的关联申请", outcome(as(other, "ClientUserInfo/ParentConfirm", "parentid", "1002", "childparentid", "1", "flag", "1")));
        Map<String, Object> child = signIn("2024030101", "Study2024");
        // The named student sees one pending row holding the parent's id, the relation code and
        // its label. Until confirmation the parent's class list stays empty.
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("userid", "1002");
        row.put("childparentid", "1");
        row.put("username", "陈建国");
        row.put("childparentname", "爸爸");
        assertEquals(Arrays.asList(row), as(child, "ClientUserInfo/ParentList").get("data"));
        assertEquals(Arrays.asList(), data(as(parent, "ClientUserInfo/GetUserInfo")).get("classes"));

        // Confirming clears the pending list and adds the student's class to the parent's classes
        // with user type 1. A new request for that student is then refused as already linked.
        assertEquals("true  关联成功", outcome(as(child, "ClientUserInfo/ParentConfirm", "parentid", "1002", "childparentid", "1", "flag", "1")));
        assertEquals(Arrays.asList(), as(child, "ClientUserInfo/ParentList").get("data"));
        Map<String, Object> linked = ((List<Map<String, Object>>) data(as(parent, "ClientUserInfo/GetUserInfo")).get("classes")).get(0);
        assertEquals("301 1 陈小明 三年级 (1)班 天河区华阳小学", linked.get("classid") + " " + linked.get("usertype") + " "
                + linked.get("username") + " " + linked.get("gradename") + " " + linked.get("classname") + " " + linked.get("schoolname"));
        assertEquals("false  已经关联了这个孩子", outcome(as(parent, "ClientUserInfo/RelChild", "usercod", "2024030101", "username", "陈小明", "childparentid", "1")));
    }

    @Test
    public void checkUpdateOffersOnlyANewerVersionAndServesItsFile() throws Exception {
        // With no releases listed there is nothing to offer.
        assertEquals("0", data(post("ClientApp/CheckUpdate", "versioncod", "1", "apptype", "1")).get("isupdate"));
        // Version 3 is added before 2, so the offer must come from the highest code, not from the
        // last release added.
        for (String code : new String[] {"3", "2"}) {
            Map<String, Object> release = new LinkedHashMap<String, Object>();
            release.put("apptype", "1");
            release.put("versioncode", code);
            release.put("versionname", "1." + code);
            release.put("file", "edumanager-1." + code + ".apk");
            release.put("message", "版本 1." + code);
            State.get().accounts.versions.add(release);
        }
        Map<String, Object> offer = data(post("ClientApp/CheckUpdate", "versioncod", "1", "apptype", "1"));
        assertEquals("1 3 版本 1.3", offer.get("isupdate") + " " + offer.get("versioncode") + " " + offer.get("message"));
        // The served file begins with PK, the zip signature an APK carries; ISO-8859-1 turns each
        // byte into exactly one char.
        assertEquals("PK", new String(AccountTest.get((String) offer.get("appurl")), "ISO-8859-1").substring(0, 2));
        // The current code or another app type gets no offer, and a code that isn't a number is an
        // error.
        assertEquals("0", data(post("ClientApp/CheckUpdate", "versioncod", "3", "apptype", "1")).get("isupdate"));
        assertEquals("0", data(post("ClientApp/CheckUpdate", "versioncod", "1", "apptype", "2")).get("isupdate"));
        assertEquals("false  版本号有误", outcome(post("ClientApp/CheckUpdate", "versioncod", "v1", "apptype", "1")));
    }

    // ---- the screens' own checks ----

    @Test
    public void theRegisterFormRefusesEmptyFieldsDifferentPasswordsABadMobileAndNoSex() throws Exception {
        // The user count taken first shows at the end that none of the refused forms reached the
        // server.
        int users = State.get().accounts.users.size();
        Phone phone = start();
        phone.tap("我的");
        phone.tap("to_register_btn");
        phone.type("mobile_edit", "13912345678");
        phone.type("password_edit", "Zhao2024");
        phone.type("password_edit2", "Zhao2024");
        // The name is still empty here. Each later fix uncovers the next check, so the toasts give
        // the order: required fields, matching passwords, mobile format, then sex.
        phone.tap("commit_register_btn");
        assertEquals("必填信息不能为空", toast());
        phone.type("name_edit", "赵敏");
        phone.type("password_edit2", "Zhao2025");
        phone.tap("commit_register_btn");
        assertEquals("两次密码不一致", toast());
        phone.type("password_edit2", "Zhao2024");
        // A 154 prefix fails the mobile format, while the 139 number above passes it.
        phone.type("mobile_edit", "15412345678");
        phone.tap("commit_register_btn");
        assertEquals("不正确的手机格式", toast());
        phone.type("mobile_edit", "13912345678");
        phone.tap("commit_register_btn");
        assertEquals("请选择性别", toast());
        assertEquals(users, State.get().accounts.users.size());
    }

    @Test
    public void theLoginResetPasswordAndChildFormsRefuseIncompleteInput() throws Exception {
        Phone phone = start();
        // A password of one space is treated as empty.
        login(phone, "13800000002", " ");
        assertEquals("帐号或密码不能为空", toast());
        phone.tap("to_forget_pwd");
        phone.type("user_name_edit", "陈建国");
        phone.tap("reset_pwd_btn");
        assertEquals("必填信息不能为空", toast());
        // A ten-digit mobile fails the format check once the name is filled.
        phone.type("mobile_edit", "1380000000");
        phone.tap("reset_pwd_btn");
        assertEquals("不正确的手机格式", toast());
        // Back on the login screen the account typed earlier is still filled in, so only the
        // password is needed to sign in.
        phone.back();

        phone.type("password_edit", "Parent2024");
        phone.tap("commit_login_btn");
        phone.tap("我的");
        phone.tap("to_setting_btn");
        phone.tap("modify_pwd_layout");
        phone.type("modify_old_pwd", "Parent2024");
        phone.tap("modify_pwd_btn");
        assertEquals("输入项不能为空", toast());
        phone.type("modify_new_pwd", "Chen2025");
        phone.type("modify_new_pwd2", "Chen2026");
        phone.tap("modify_pwd_btn");
        assertEquals("两次输入密码不一致", toast());
        phone.back();
        phone.back();

        phone.tap("concern_child");
        phone.tap("change_role");
        phone.type("number_edit", "2024030101");
        phone.type("name_edit", "陈小明");
        // Number and name are given but no relation is chosen, which the form counts as
        // incomplete.
        phone.tap("commit_btn");
        assertEquals("必填信息不能为空", toast());
        // None of the refused forms sent a reset text, created a relation or changed the password.
        assertEquals(0, State.get().accounts.sms.size() + State.get().accounts.relations.size());
        assertEquals("Parent2024", State.get().accounts.byAccount("13800000002").get("pws"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theChildrenListSkipsAClassEntryWithoutAType() throws Exception {
        // One class entry has no usertype and the other is a student's with type 1. The children
        // list shows only the typed one, and the add screen still opens with its relation field.
        Map<String, Object> followed = new LinkedHashMap<String, Object>();
        followed.put("classid", "402");
        Map<String, Object> child = new LinkedHashMap<String, Object>();
        child.put("classid", "301");
        child.put("usertype", "1");
        child.put("username", "陈小明");
        ((List<Object>) State.get().accounts.byAccount("13800000002").get("classes")).addAll(Arrays.asList(followed, child));

        Phone phone = start();
        login(phone, "13800000002", "Parent2024");
        phone.tap("我的");
        phone.tap("concern_child");
        assertEquals("陈小明", text(phone, "child_name"));
        phone.tap("change_role");
        assertEquals("AddChildActivity", screen(phone));
        assertNotNull(phone.find("relation_text"));
    }
}
