package com.obrario.edumanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.Contacts;
import stubserver.Reply;
import stubserver.Server;
import stubserver.State;

/** Issue 8: the contact book (one class, several classes), contact detail and its server rules. */
public class ContactsTest extends AppTest {

    @Before
    public void freshServer() {
        State.reset();
    }

    /** A fresh install signed in from the 小纸条 tab; MainActivity then saves the chat contacts. */
    static Phone signIn(String account, String password) throws Exception {
        // toMainWindow picks 全国 first; the 1500 ms wait after login gives the post-login requests
        // time to finish before callers read any list.
        Phone phone = AppStartTest.toMainWindow("全国");
        phone.tap("小纸条");
        phone.tap("right_btn");
        phone.type("username_edit", account);
        phone.type("password_edit", password);
        phone.tap("commit_login_btn");
        phone.waitFor(1500);
        return phone;
    }

    /** The 通讯录 page of the 小纸条 tab. */
    static Phone book(Phone phone) throws Exception {
        // Two left swipes move the tab's view pager from its first page to its third.
        phone.swipe("view_pager", "left");
        phone.swipe("view_pager", "left");
        return phone;
    }

    static String top(Phone phone) {
        return phone.top().getClass().getSimpleName();
    }

    static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** The shown rows of a list, each as its texts joined by spaces (empty rows left out). */
    static List<String> rows(Phone phone, String listId) {
        // Reads only the list's attached child views, so rows scrolled off screen are left out,
        // while group title rows such as 老师 are kept.
        AdapterView<?> list = phone.list(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = texts(list.getChildAt(i)).trim();
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static String texts(View view) {
        // A hidden view adds nothing, and neither do any of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons are TextViews too, so their labels join the row, as in a parent row that ends
        // with its three button labels.
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // Each non-empty text gets a trailing space; rows() trims the last one, so a row
            // holding a name view and a phone view reads "name phone".
            return text.isEmpty() ? "" : text + " ";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    /** The last Intent sent to another app: its action and decoded data. */
    static String sent(Phone phone) {
        Intent intent = phone.lastExternalIntent().intent;
        return intent.getAction() + " " + Uri.decode(String.valueOf(intent.getData()));
    }

    static final String CHAT = "android.intent.action.VIEW rong://com.obrario.edumanager/conversation/";

    @Test
    public void oneClassBookGroupsSearchesAndActs() throws Exception {
        Phone phone = book(signIn("2024030101", "Study2024"));
        assertEquals(asList("老师", "王丽华 13800000001", "刘芳 13800000006", "学生", "李思琪"), rows(phone, "listView"));
        // tapIn and row take adapter positions, one ahead of the rows() indices here, so position
        // 2 is the first teacher and position 3 the second.
        phone.tapIn("listView", 2, "item_chat_btn");
        assertEquals("android.intent.action.SENDTO smsto:13800000001", sent(phone));
        phone.tapIn("listView", 3, "item_phone_btn");
        assertEquals("android.intent.action.CALL tel:13800000006", sent(phone));
        phone.tapIn("listView", 3, "item_chat_private");
        assertEquals(CHAT + "private?targetId=1006&title=刘芳", sent(phone));

        phone.tap("search_text");
        // Searching with an empty keyword only shows this prompt toast.
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        phone.type("to_search_contacts", "李");
        phone.tap("search_text");
        // Filtering by one character keeps the matching person under their group title and drops
        // the groups left empty.
        assertEquals(asList("学生", "李思琪"), rows(phone, "listView"));
        phone.row("listView", 2, false);
        assertEquals("ContactDetail", top(phone));
        assertEquals("李思琪", text(phone, "name"));
    }

    @Test
    public void oneClassSearchAfterTheBookFailedToLoadShowsNothing() throws Exception {
        // The book route fails for the whole test and is restored in finally; with no book loaded,
        // a search must show no rows at all.
        Server.register("/HYMIS/ClientUserInfo/GetUserBookDetail", args -> Reply.fail("服务器维护中"));
        try {
            Phone phone = book(signIn("2024030101", "Study2024"));
            phone.type("to_search_contacts", "李");
            phone.tap("search_text");
            assertTrue(rows(phone, "listView").isEmpty());
        } finally {
            Server.register("/HYMIS/ClientUserInfo/GetUserBookDetail", Contacts::book);
        }
    }

    @Test
    public void nextVisitShowsTheCachedBookThenTheServers() throws Exception {
        book(signIn("2024030101", "Study2024"));
        synchronized (State.class) {
            Accounts accounts = State.get().accounts;
            accounts.users.remove(accounts.user("1006"));
        }
        // A second launch on the same install first shows the book cached by the earlier session,
        // which still has the removed teacher.
        Phone again = new Phone().launch();
        again.waitFor(3500);
        book(again);
        assertTrue(rows(again, "listView").contains("刘芳 13800000006"));
        // Once the server's book arrives it replaces the cached one, and the removed teacher's row
        // is gone.
        again.waitFor(2500);
        assertEquals(asList("老师", "王丽华 13800000001", "学生", "李思琪"), rows(again, "listView"));
    }

    @Test
    public void severalClassesListTheClassesAndOpenOne() throws Exception {
        Phone phone = book(signIn("13800000001", "Teach2024"));
        // An account in two classes sees one row per class; opening one shows that class's roster
        // in a pinned list.
        assertEquals(asList("三年级 (1)班 (老师)", "四年级 (2)班 (老师)"), rows(phone, "listView"));
        phone.row("listView", 1, false);
        assertEquals("ContactsListActivity", top(phone));
        assertEquals(asList("老师", "刘芳 13800000006", "学生", "陈小明", "李思琪"), rows(phone, "pinned_listView"));
        phone.tapIn("pinned_listView", 2, "item_chat_btn");
        assertEquals("android.intent.action.SENDTO smsto:13800000006", sent(phone));
        // Searching narrows the roster, and searching again with an empty box brings back all 5
        // rows.
        phone.type("to_search_contacts", "陈");
        phone.tap("search_text");
        assertEquals(asList("学生", "陈小明"), rows(phone, "pinned_listView"));
        phone.type("to_search_contacts", "");
        phone.tap("search_text");
        assertEquals(5, rows(phone, "pinned_listView").size());
        phone.row("pinned_listView", 4, false);
        assertEquals("陈小明", text(phone, "name"));

        phone.back();
        // Backing out of the detail and the class list, then opening the second class, shows a
        // different roster.
        phone.back();
        phone.row("listView", 2, false);
        assertEquals(asList("学生", "张浩然"), rows(phone, "pinned_listView"));
    }

    @Test
    public void contactDetailShowsThePersonAndTheParents() throws Exception {
        Phone phone = book(signIn("2024030101", "Study2024"));
        phone.row("listView", 5, false);
        assertEquals(asList("李思琪", "天河区华阳小学", "三年级(1)班"),
                asList(text(phone, "name"), text(phone, "school_text"), text(phone, "class_text")));
        // The detail's list holds one row per parent: name, relation, phone, then the labels of
        // its three buttons.
        assertEquals(asList("李建军 爸爸 13800000007 聊天 短信 电话"), rows(phone, "listView"));
        // This contact left no phone number, so call_btn shows a toast instead of sending an
        // intent, while each parent button acts on that parent's number and id.
        phone.tap("call_btn");
        assertEquals("该用户没有留下联系方式", ShadowToast.getTextOfLatestToast());
        phone.tapIn("listView", 0, "parent1_msg");
        assertEquals("android.intent.action.SENDTO smsto:13800000007", sent(phone));
        phone.tapIn("listView", 0, "parent1_phone");
        assertEquals("android.intent.action.CALL tel:13800000007", sent(phone));
        phone.tapIn("listView", 0, "parent1_chat");
        assertEquals(CHAT + "private?targetId=1007&title=李建军", sent(phone));

        phone.back();
        phone.row("listView", 2, false);
        assertEquals("13800000001", text(phone, "mobile"));
        phone.tap("chat_btn");
        assertEquals("android.intent.action.SENDTO smsto:13800000001", sent(phone));
        phone.tap("call_btn");
        assertEquals("android.intent.action.CALL tel:13800000001", sent(phone));
        phone.tap("send_btn");
        assertEquals(CHAT + "private?targetId=1001&title=王丽华", sent(phone));
        // Tapping the photo opens the gallery with a one-item images list holding the contact's
        // avatar URL.
        phone.tap("cover_user_photo");
        assertEquals("GalleryActivity", top(phone));
        assertEquals(asList("http://www.school-platform.example/files/avatar/1001.png"),
                phone.top().getIntent().getStringArrayListExtra("images"));
    }

    private static Map<String, Object> ask(String userid, String key, String value) {
        // Builds handler arguments the way the app sends them: the caller's id, a token from
        // signing that user in on the server state, and one query key.
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        args.put("userid", userid);
        args.put("token", State.get().accounts.signIn(State.get().accounts.user(userid)));
        args.put(key, value);
        return args;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Object reply) {
        // Checks the success flag before unwrapping data, so a failed reply stops the test here
        // instead of causing a null error later.
        assertEquals(true, ((Map<String, Object>) reply).get("success"));
        return (Map<String, Object>) ((Map<String, Object>) reply).get("data");
    }

    private static String failure(Object reply) {
        // The counterpart of data(): it expects success to be false and returns the message text.
        assertEquals(false, ((Map<?, ?>) reply).get("success"));
        return (String) ((Map<?, ?>) reply).get("message");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> names(Map<String, Object> data, String group) {
        List<Object> names = new ArrayList<Object>();
        // Flattens one group to "username/usertype" strings in reply order; if the group key is
        // missing, the loop over null throws a NullPointerException.
        for (Map<String, Object> row : (List<Map<String, Object>>) data.get(group)) {
            names.add(row.get("username") + "/" + row.get("usertype"));
        }
        return names;
    }

    @Test
    public void rosterListsTheClassToItsMembersOnly() {
        // book returns teachers and students but no parents key, and chat on the same class adds
        // the parents group.
        Map<String, Object> book = data(Contacts.book(ask("1003", "classid", "301")));
        assertEquals(asList("王丽华/3", "刘芳/3"), names(book, "teachers"));
        assertEquals(asList("李思琪/1"), names(book, "students"));
        assertFalse(book.containsKey("parents"));
        assertEquals(asList("李建军/2"), names(data(Contacts.chat(ask("1003", "classid", "301"))), "parents"));

        Map<String, Object> link = new LinkedHashMap<String, Object>();
        link.put("parentid", "1002");
        link.put("childid", "1003");
        link.put("childparentid", "1");
        link.put("status", "0");
        // The relations list holds this map by reference, so changing its status to 1 afterwards
        // changes the server's data: the status-0 link is left out, and the status-1 link adds
        // that parent to the next chat reply.
        State.get().accounts.relations.add(link);
        assertEquals(asList("李建军/2"), names(data(Contacts.chat(ask("1001", "classid", "301"))), "parents"));
        link.put("status", "1");
        assertEquals(asList("陈建国/2", "李建军/2"), names(data(Contacts.chat(ask("1001", "classid", "301"))), "parents"));
        assertEquals(asList("陈小明/1", "李思琪/1"), names(data(Contacts.book(ask("1007", "classid", "301"))), "students"));

        // An account outside class 301 gets the not-in-class message, and a blanked token gets the
        // login prompt.
        assertEquals("您不在这个班级", failure(Contacts.book(ask("1005", "classid", "301"))));
        Map<String, Object> stale = ask("1003", "classid", "301");
        stale.put("token", "");
        assertEquals("请先登录", failure(Contacts.chat(stale)));
    }

    @Test
    public void detailShowsOnePersonOfASharedClass() {
        Map<String, Object> teacher = data(Contacts.detail(ask("1005", "bookuserid", "1001")));
        // A teacher looked up by a member of a shared class comes back with phone, class and
        // school, and with an empty parent list.
        assertEquals(asList("王丽华", "13800000001", "四年级(2)班", "天河区华阳小学"), asList(teacher.get("username"),
                teacher.get("userphone"), teacher.get("classname"), teacher.get("schoolname")));
        assertEquals(asList(), teacher.get("userlist"));
        Map<String, Object> parent = new LinkedHashMap<String, Object>();
        parent.put("userid", "1007");
        parent.put("name", "李建军");
        parent.put("rel", "爸爸");
        parent.put("tel", "13800000007");
        // A student's detail lists each parent as a map of userid, name, rel and tel, while people
        // with no class in common come back as not found.
        assertEquals(asList(parent), data(Contacts.detail(ask("1003", "bookuserid", "1004"))).get("userlist"));
        assertEquals("没有找到这个联系人", failure(Contacts.detail(ask("1003", "bookuserid", "1005"))));
        assertEquals("没有找到这个联系人", failure(Contacts.detail(ask("1001", "bookuserid", "1007"))));
    }
}
