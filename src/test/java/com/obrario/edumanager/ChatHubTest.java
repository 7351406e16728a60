package com.obrario.edumanager;

import static com.obrario.edumanager.ContactsTest.CHAT;
import static com.obrario.edumanager.ContactsTest.rows;
import static com.obrario.edumanager.ContactsTest.sent;
import static com.obrario.edumanager.ContactsTest.signIn;
import static com.obrario.edumanager.ContactsTest.top;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Discussion;
import stubserver.Accounts;
import stubserver.State;

/** Issue 8: the chat hub (ConversationListActivity) and the IM screens behind it. */
public class ChatHubTest extends AppTest {

    @Before
    public void freshServer() {
        State.reset();
    }

    /** Signed in, 我的 then the personal centre's chat entry. */
    private static Phone hub(String account, String password) throws Exception {
        // Checks that the hub is on top before returning, so later taps don't land on the personal
        // centre.
        Phone phone = signIn(account, password);
        phone.tap("right_btn");
        phone.tap("to_chat_btn");
        assertEquals("ConversationListActivity", top(phone));
        return phone;
    }

    private static String name(String userId) {
        // Uses RongIM's registered user info provider; an id the provider doesn't know returns
        // null, and calling getName on it would throw, which is why 1002 is checked through
        // getUserInfo directly.
        return RongIM.getUserInfoProvider().getUserInfo(userId).getName();
    }

    @Test
    public void savedChatContactsFeedTheHubAndTheNamesIMShows() throws Exception {
        Phone phone = signIn("13800000001", "Teach2024");
        // Account 1006 is removed from the server after sign-in, yet its name still resolves in
        // the hub, while 1002, never a contact, resolves to nothing.
        synchronized (State.class) {
            Accounts accounts = State.get().accounts;
            accounts.users.remove(accounts.user("1006"));
        }
        phone.tap("right_btn");
        phone.tap("to_chat_btn");
        assertEquals(asList("刘芳", "李建军", "张浩然", "王丽华"), asList(name("1006"), name("1007"), name("1005"), name("1001")));
        assertNull(RongIM.getUserInfoProvider().getUserInfo("1002"));
        phone.tap("add_chat");
        phone.row("pinned_listView", 0, false);
        assertEquals(asList("老师", "刘芳", "学生", "陈小明", "李思琪", "家长", "李建军"), rows(phone, "pinned_listView"));
    }

    @Test
    public void oneClassPicksOneForAChatOrSeveralForADiscussion() throws Exception {
        Phone phone = hub("2024030101", "Study2024");
        phone.tap("add_chat");
        assertEquals("RongContactList", top(phone));
        assertEquals(asList("老师", "王丽华", "刘芳", "学生", "李思琪", "家长", "李建军"), rows(phone, "pinned_listView"));
        phone.tap("change_role");
        assertEquals("请选择人员", ShadowToast.getTextOfLatestToast());
        // Tapping row 1 twice ticks it and then unticks it, leaving only row 6, so the single pick
        // opens a private chat with 1007.
        phone.row("pinned_listView", 1, false);
        phone.row("pinned_listView", 1, false);
        phone.row("pinned_listView", 6, false);
        phone.tap("change_role");
        assertEquals(CHAT + "private?targetId=1007&title=李建军", sent(phone));
        assertEquals("ConversationListActivity", top(phone));

        phone.tap("add_chat");
        // Two picks make a discussion; its id is created at send time, so the expected URI reads
        // targetId back from the intent itself.
        phone.row("pinned_listView", 1, false);
        phone.row("pinned_listView", 4, false);
        phone.tap("change_role");
        Uri chat = phone.lastExternalIntent().intent.getData();
        assertEquals(CHAT + "discussion?targetId=" + chat.getQueryParameter("targetId") + "&title=王丽华,李思琪", sent(phone));
        final List<String> members = new ArrayList<String>();
        // getDiscussion answers through a callback, so the test waits until onSuccess has filled
        // the member list before comparing it.
        RongIMClient.getInstance().getDiscussion(chat.getQueryParameter("targetId"), new RongIMClient.ResultCallback<Discussion>() {
            public void onSuccess(Discussion discussion) {
                members.addAll(discussion.getMemberIdList());
            }

            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        Wait.until(() -> !members.isEmpty());
        // The members are the ids of the two people picked, in this order.
        assertEquals(asList("1001", "1004"), members);
        assertEquals("ConversationListActivity", top(phone));
        phone.tap("finishBtn");
        assertEquals("PersonActivity", top(phone));
    }

    @Test
    public void severalClassesPickTheClassFirst() throws Exception {
        Phone phone = hub("13800000001", "Teach2024");
        phone.tap("add_chat");
        // With two classes the picker lists the classes first and shows no change_role button
        // until one class is opened.
        assertEquals(asList("三年级 (1)班 (老师)", "四年级 (2)班 (老师)"), rows(phone, "pinned_listView"));
        assertNull(phone.find("change_role"));
        phone.row("pinned_listView", 1, false);
        assertEquals("RongContactsListActivity", top(phone));
        assertEquals(asList("学生", "张浩然", "家长"), rows(phone, "pinned_listView"));
        phone.tap("change_role");
        assertEquals("请选择人员", ShadowToast.getTextOfLatestToast());
        phone.row("pinned_listView", 1, false);
        phone.tap("change_role");
        assertEquals(CHAT + "private?targetId=1005&title=张浩然", sent(phone));
        assertEquals("ConversationListActivity", top(phone));
    }

    @Test
    public void contactPickersOpenFromAChatUnderATurkishLocale() throws Exception {
        Phone phone = hub("13800000001", "Teach2024");
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            for (String screen : asList("RongContactList", "RongContactsListActivity")) {
                // as the IM SDK's chat settings open them: a rong:// path naming the type, and the extras
                phone.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.obrario.edumanager/conversationsetting/discussion?userIds=1005"))
                        .setClassName(phone.top(), "com.obrario.edumanager.activity." + screen).putExtra("classId", "402")
                        .putExtra("DEMO_FRIEND_TARGETID", "1005").putExtra("DEMO_FRIEND_CONVERSATTIONTYPE", "private")
                        .putExtra("DEMO_FRIEND_ISTRUE", true));
                // settle lets the started activity come to the top before its class name is
                // checked.
                phone.settle();
                assertEquals(screen, top(phone));
                phone.back();
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void imScreensOpenWhenStartedDirectly() throws Exception {
        // A plain launch with no sign-in; both IM screens must open with empty extras, and
        // finishBtn on the settings screen returns to the sub list.
        Phone phone = new Phone().launch();
        phone.start("com.obrario.edumanager.activity.SubConversationListActivity", Collections.<String, String>emptyMap());
        assertEquals("SubConversationListActivity", top(phone));
        phone.start("com.obrario.edumanager.activity.ConversationSettingActivity", Collections.<String, String>emptyMap());
        assertEquals("设置", ContactsTest.text(phone, "titleTextView"));
        phone.tap("finishBtn");
        assertEquals("SubConversationListActivity", top(phone));
    }
}
