/*
 * Shows a contact list used to start a Rong IM private chat, create a discussion, or add members
 * to an existing discussion. onCreate reads the conversation type and target either from a "rong"
 * scheme URI or from three intent extras, then calls bindLayout. For a user of type "1",
 * bindLayout shows grouped contacts, taken from the DataDao cache (followed by a delayed refresh
 * through backTask) or loaded over the network. Other users see a class list whose rows open
 * RongContactsListActivity. httpClientSuccess turns server data into teacher, student and parent
 * sections and caches them. onItemClick keeps the selection in selectList, checkList and
 * selectMember, and the change_role button acts on that selection according to isFromSetting and
 * the conversation type.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.adapter.MyRyPinnedAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 联系人列表显示
 */
public class RongContactList extends Activity implements View.OnClickListener, EncryptHttpUtils.EncryptHttpHandler, AdapterView.OnItemClickListener {

    /**
     * Replaced in bindLayout by the user's class list; backTask later reads the class id of its
     * first entry.
     */
    private List<Map> list = new ArrayList<Map>();

    private TextView titleTextView;

    private ListView listView;


    //finishBtn	返回
    private LinearLayout finishBtn;

    private TextView addPersonBtn;

    /**
     * Set from the URI's "userIds" parameter or from the DEMO_FRIEND_TARGETID extra. When opened
     * from settings it holds the private chat partner or the discussion id.
     */
    private String mTargetId = null;

    private ProgressBar loadPb;

    private EducationApplication myApplication;

    private String[] mTargetIds = null;

    /**
     * True only when all three DEMO_FRIEND extras are present and DEMO_FRIEND_ISTRUE is true; it
     * switches change_role from "start a chat" to "extend this conversation".
     */
    private boolean isFromSetting = false;

    /**
     * Selected contact maps, in tap order; the non-settings path of change_role reads userid and
     * username from them.
     */
    private List<Map> selectList = new ArrayList<Map>();

    /**
     * User ids of the selection with no duplicates, passed to the discussion calls of the Rong
     * client.
     */
    private List<String> selectMember = new ArrayList<String>();

    /**
     * Same maps as selectList, handed to MyRyPinnedAdapter so it can draw the checked rows.
     */
    private List checkList = new ArrayList();

    private Conversation.ConversationType mConversationType;

    private DataDao dataDao;

    /**
     * Ids parsed from the URI's userIds parameter.
     */
    private ArrayList<String> mMemberIds;

    /**
     * Member ids of the target discussion, filled when getDiscussion succeeds.
     */
    private ArrayList<String> mNumberLists;

    private String mDiscussionId;

    /**
     * Class id of the user's first class, used as the cache key for contacts and user info.
     */
    private String classId;

    private MyRyPinnedAdapter pinnedAdapter;
    private static final int REQUEST_INSERT = 2000;
    private static final int REQUEST_MSG = 2001;

    /**
     * Runs the background refresh after the cached list has been shown.
     */
    private Handler backTask = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_MSG:
                    // Request code 2301 routes the reply to the refresh branch of
                    // httpClientSuccess, which updates the cache without replacing the adapter.
                    HttpService.ryContactList(2301, RongContactList.this, "1",
                            myApplication.getUserInfo(), "" + list.get(0).get("classid"));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rong_contact_list);
        // init must run after setContentView because it looks up the views of that layout.
        init();

        mMemberIds = new ArrayList<String>();
        mNumberLists = new ArrayList<String>();
        Intent intent = getIntent();
        // A URI with the "rong" scheme supplies the discussion id, user ids, delimiter and
        // conversation type; any other launch defaults to a private conversation.
        if (intent != null && intent.getData() != null
                && intent.getData().getScheme().equals("rong")) {
            Uri uri = intent.getData();
            mDiscussionId = uri.getQueryParameter("discussionId");
            mTargetId = uri.getQueryParameter("userIds");
            String delimiter = uri.getQueryParameter("delimiter");
            // A missing or empty delimiter falls back to a comma.
            if (TextUtils.isEmpty(delimiter)) {
                delimiter = ",";
            }
            // The last path segment names the type, for example ".../conversation/discussion"
            // becomes DISCUSSION. An unknown name makes valueOf throw IllegalArgumentException.
            mConversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.ENGLISH));

            if (!TextUtils.isEmpty(mTargetId)) {
                // String.split treats the delimiter as a regular expression, so "a,b,c" with ","
                // gives three ids.
                String[] ids = mTargetId.split(delimiter);
                for (String id : Arrays.asList(ids)) {
                    mMemberIds.add(id);
                }
            }

        } else {
            mConversationType = Conversation.ConversationType.PRIVATE;
        }


        // The extras override the URI values only when all three keys are present.
        if (intent.hasExtra("DEMO_FRIEND_TARGETID") && intent.hasExtra("DEMO_FRIEND_CONVERSATTIONTYPE") && intent.hasExtra("DEMO_FRIEND_ISTRUE")) {
            mTargetId = intent.getStringExtra("DEMO_FRIEND_TARGETID");
            isFromSetting = intent.getBooleanExtra("DEMO_FRIEND_ISTRUE", false);
            String conersationType = intent.getStringExtra("DEMO_FRIEND_CONVERSATTIONTYPE").toUpperCase(Locale.ENGLISH);

            mConversationType = Conversation.ConversationType.valueOf(conersationType);
            if (mConversationType.equals(Conversation.ConversationType.PRIVATE)) {

            } else if (mConversationType.equals(Conversation.ConversationType.DISCUSSION)) {

            }
        }


        // From settings, a private target binds at once and a discussion binds after its member
        // list is fetched. Other combinations bind nothing.
        if (isFromSetting) {
            if (mConversationType.equals(Conversation.ConversationType.PRIVATE) && mTargetId != null) {
                bindLayout();
            } else if (mConversationType.equals(Conversation.ConversationType.DISCUSSION) && mTargetId != null &&
                    RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
                RongIM.getInstance().getRongIMClient()
                        .getDiscussion(mTargetId, new RongIMClient.ResultCallback<Discussion>() {
                            @Override
                            public void onSuccess(Discussion discussion) {

                                // Keeps the discussion's current members; the layout is bound only
                                // after this callback runs.
                                mNumberLists = (ArrayList<String>) discussion.getMemberIdList();
                                bindLayout();
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode e) {

                                // The list is still shown when the discussion cannot be fetched.
                                bindLayout();
                            }
                        });


            }
        } else {
            bindLayout();
        }
    }


    /**
     * Grabs the DAO and application, wires the title, list and both buttons, and registers this
     * activity as their click listener.
     */
    private void init() {
        dataDao = DataDao.getInstance();
        myApplication = ((EducationApplication) getApplication());
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        loadPb = (ProgressBar) findViewById(R.id.loadingPb);
        titleTextView.setText("联系人");
        listView = (ListView) findViewById(R.id.pinned_listView);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        addPersonBtn = (TextView) findViewById(R.id.change_role);

        finishBtn.setOnClickListener(this);
        addPersonBtn.setOnClickListener(this);
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finishBtn:
                finish();
                break;
            case R.id.change_role:
                // The settings path works on selectMember, while a normal launch works on
                // selectList.
                if (isFromSetting) {

                    // Adds the picked ids to the open discussion; on success result code 22 with
                    // the target id goes back to the caller.
                    if (mConversationType.equals(Conversation.ConversationType.DISCUSSION) && mTargetId != null) {
                        // An empty selection only shows a prompt and leaves the screen open.
                        if (selectMember.isEmpty()) {
                            To.showShort(this, "请选择人员");

                            return;
                        }
                        RongIM.getInstance().getRongIMClient().addMemberToDiscussion(mTargetId, selectMember, new RongIMClient.OperationCallback() {
                            @Override
                            public void onSuccess() {
                                // Code 22 matches the code that onActivityResult forwards from the
                                // child screen.
                                setResult(22, getIntent().putExtra("targetId", mTargetId));
                                finish();

                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode e) {
                                finish();

                            }
                        });


                    } else {


                        // The current chat partner joins the selected members, so a size of one
                        // means nothing else was picked. The id is added once, before the check.
                        if (!selectMember.contains(mTargetId)) {
                            selectMember.add(mTargetId);
                        }
                        if (selectMember.size() <= 1) {
                            To.showShort(this, "请选择添加的成员");
                            return;
                        }

                        // Creates a discussion of the chat partner plus the picked people and
                        // opens it when the server returns an id.
                        RongIM.getInstance().getRongIMClient().createDiscussion("讨论组", selectMember, new RongIMClient.CreateDiscussionCallback() {
                            @Override
                            public void onSuccess(String discussionId) {
                                RongIM.getInstance().startDiscussionChat(RongContactList.this, discussionId, "讨论组");
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {

                            }
                        });

                    }
                } else {

                    // Without any selection nothing is started.
                    if (selectList.isEmpty()) {
                        To.showShort(this, "请选择人员");
                        return;

                    }

                    // One selected contact opens a private chat with that contact and closes this
                    // screen.
                    if (selectList.size() == 1) {
                        RongIM.getInstance().startPrivateChat(this, (String) selectList.get(0).get("userid"), (String) selectList.get(0).get("username"));
                        finish();
                    } else if (selectList.size() > 1) {
                        // This local list holds the selected user ids and hides the field of the
                        // same name.
                        final ArrayList<String> list = new ArrayList<String>();
                        final StringBuilder str = new StringBuilder();
                        for (Map map : selectList) {
                            list.add((String) map.get("userid"));
                            str.append(map.get("username"));
                            str.append(",");
                        }

                        // The discussion name is the usernames joined by commas with the trailing
                        // comma cut off: "Li,Wang," of length 8 becomes substring(0, 7),
                        // "Li,Wang".
                        RongIM.getInstance().getRongIMClient().createDiscussion(str.substring(0, str.length() - 1), list, new RongIMClient.CreateDiscussionCallback() {
                            @Override
                            public void onSuccess(String discussionId) {
                                Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                                        .appendPath("conversation")
                                        .appendPath(Conversation.ConversationType.DISCUSSION.getName().toLowerCase())
                                        .appendQueryParameter("targetId", discussionId)
                                        .appendQueryParameter("title", str.substring(0, str.length() - 1))
                                        .build();

                                // The id and title are also sent as extras alongside the URI.
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.putExtra("targetId", discussionId);
                                intent.putExtra("title", str.substring(0, str.length() - 1));
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {

                            }
                        });

                    }

                }
            default:
                break;
        }
    }

    private void bindLayout() {

        // User type "1" gets the selectable contact list of its first class; every other type gets
        // the class list.
        if (myApplication.getUserInfo().getType().equals("1")) {
            list = myApplication.getUserInfo().getClasses();
            classId = list.get(0).get("classid") + "";
            // Cached contacts are stored as JSON per user id and class id.
            String cachedContacts = dataDao.findRyContacts(this, myApplication.getUserInfo().getUserid(), classId);
            if (StringUtils.isNotBlank(cachedContacts)) {
                // The cached JSON is the same section list that httpClientSuccess writes, so it
                // fits MyRyPinnedAdapter directly.
                List<Map> listTemp = JsonUtils.jsonToObject(cachedContacts, ArrayList.class);

                pinnedAdapter = new MyRyPinnedAdapter(listTemp, this, checkList);
                listView.setAdapter(pinnedAdapter);
                // The cached list is shown at once and a network refresh runs 2000 ms later.
                backTask.sendEmptyMessageDelayed(REQUEST_MSG, 2000);
            } else {
                // Without cached contacts the first load uses request code 3100, and the progress
                // bar shows until a reply or an error arrives.
                HttpService.ryContactList(3100, this, "1",
                        myApplication.getUserInfo(), classId);

                loadPb.setVisibility(View.VISIBLE);
            }

        } else {
            List<Map> listClasses = myApplication.getUserInfo().getClasses();

            // Each class row shows grade, class name and a suffix chosen by usertype. Clicking a
            // row goes to onItemClick, which opens that class's contacts.
            listView.setAdapter(new CommonAdapter<Map>(listClasses, this, R.layout.contact_class_item) {

                @Override
                public void convert(Wrapper helper, Map item, int position, int id) {
                    // Rows without a usertype are left unfilled. "1" adds "(学生)", "2" adds the
                    // row's username in brackets, "3" adds "(老师)", and any other value adds
                    // nothing.
                    String type = (String) item.get("usertype");
                    if (type != null) {
                        String str = "";
                        if (type.equals("1")) {
                            str = "(学生)";

                        } else if (type.equals("2")) {
                            str = "(" + item.get("username") + ")";

                        } else if (type.equals("3")) {
                            str = "(老师)";

                        }

                        // The add button is hidden when the first typed row is bound, since this
                        // list is not for picking people.
                        addPersonBtn.setVisibility(View.GONE);
                        helper.setText(R.id.class_name, item.get("gradename") + " " + item.get("classname") + " " + str);
                    }
                }
            });

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the request code is checked, so any return from the class contacts screen started
        // in onItemClick finishes this screen with result 22 and the target id.
        if (requestCode == 22) {
            setResult(22, getIntent().putExtra("targetId", mTargetId));
            finish();
        }
    }

    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult response) {

    }

    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult response) {
        // The progress bar is hidden for every reply, even one that cannot be parsed.
        loadPb.setVisibility(View.GONE);
        // A body that does not parse to a JsonResult is ignored without a message.
        JsonResult jsonResult = JsonUtils.jsonToObject(response.getBody(), JsonResult.class);
        if (jsonResult != null) {

            // Server-side failures show the server's message and leave the list unchanged.
            if (!jsonResult.isSuccess()) {
                To.showShort(this, jsonResult.getMessage());
            } else {
                // The target is the Integer request code given to HttpService: 3100 for the
                // first load, 2301 for the refresh.
                switch ((Integer) target) {

                    // First load: build the sections, write the cache, then show the list.
                    case 3100:
                        Map data3100 = (Map) jsonResult.getData();
                        if (data3100 != null) {


                            // listTotal holds one {name, content} map per section for the pinned
                            // adapter, and listContactTemp gathers every contact for the user info
                            // table.
                            List<Map> listTotal = new ArrayList<Map>();
                            List<Map> listTeacher = (List<Map>) data3100.get("teachers");
                            List<Map> listContactTemp = new ArrayList<Map>();
                            // Teachers and students get a section only when their list is
                            // non-empty.
                            if (!listTeacher.isEmpty()) {
                                Map map = new HashMap();
                                map.put("content", listTeacher);
                                map.put("name", "老师");
                                listTotal.add(map);
                                listContactTemp.addAll(listTeacher);
                            }

                            List<Map> listStudent = (List<Map>) data3100.get("students");
                            if (!listStudent.isEmpty()) {
                                Map map = new HashMap();
                                map.put("content", listStudent);
                                map.put("name", "学生");
                                listTotal.add(map);
                                listContactTemp.addAll(listStudent);
                            }
                            List<Map> listParents = (List<Map>) data3100.get("parents");
                            // Parents get a section whenever the key is present, even when the
                            // list is empty.
                            if (listParents != null) {
                                Map map = new HashMap();
                                map.put("content", listParents);
                                map.put("name", "家长");
                                listTotal.add(map);
                                listContactTemp.addAll(listParents);
                            }
                            pinnedAdapter = new MyRyPinnedAdapter(listTotal, this, checkList);

                            // The cache is written only when there is at least one section and a
                            // logged-in user.
                            if (!listTotal.isEmpty() && myApplication.getUserInfo() != null) {
                                String userId = myApplication.getUserInfo().getUserid();
                                dataDao.insertRyContacts(this, userId, classId, JsonUtils.toJson(listTotal));

                                // Each contact's id, name and image are stored per user and class.
                                for (Map map : listContactTemp) {
                                    dataDao.insertUserInfo(this, userId, classId, (String) map.get("userid"),
                                            (String) map.get("username"), (String) map.get("userimg"));
                                }

                            }

                            // Unlike the refresh branch, the first load puts the new adapter on
                            // the list.
                            listView.setAdapter(pinnedAdapter);
                        }
                        break;

                    // Refresh after a cached display; it rewrites both caches but does not touch
                    // the shown adapter, so changes appear on the next visit.
                    case 2301:
                        Map data2301 = (Map) jsonResult.getData();
                        if (data2301 != null) {


                            List<Map> listTotal = new ArrayList<Map>();
                            List<Map> listContact = new ArrayList<Map>();
                            List<Map> listTeacher = (List<Map>) data2301.get("teachers");
                            if (!listTeacher.isEmpty()) {
                                Map map = new HashMap();
                                map.put("content", listTeacher);
                                map.put("name", "老师");
                                listTotal.add(map);
                                listContact.addAll(listTeacher);
                            }

                            List<Map> listStudent = (List<Map>) data2301.get("students");
                            if (!listStudent.isEmpty()) {
                                Map map = new HashMap();
                                map.put("content", listStudent);
                                map.put("name", "学生");
                                listTotal.add(map);
                                listContact.addAll(listStudent);
                            }

                            List<Map> listParents = (List<Map>) data2301.get("parents");
                            if (listParents != null) {
                                Map map = new HashMap();
                                map.put("content", listParents);
                                map.put("name", "家长");
                                listTotal.add(map);
                                listContact.addAll(listParents);
                            }

                            if (!listTotal.isEmpty() && myApplication.getUserInfo() != null) {
                                String userId = myApplication.getUserInfo().getUserid();
                                dataDao.insertRyContacts(this, userId, classId, JsonUtils.toJson(listTotal));


                                // Old user info for this class is deleted first so contacts no
                                // longer returned by the server are dropped.
                                dataDao.deleteUserInfo(this, userId, classId);
                                for (Map map : listContact) {
                                    dataDao.insertUserInfo(this, userId, classId, (String) map.get("userid"),
                                            (String) map.get("username"), (String) map.get("userimg"));
                                }
                            }


                        }
                        break;

                }
            }
        }

    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult response) {

        // Network failure shows a toast and stops the spinner; any cached list stays visible.
        To.showShort(this, "网络不给力");
        loadPb.setVisibility(View.GONE);
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long current_size, long total_size) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is a contact map in the pinned list, or a class map in the class list.
        Map temp = (Map) parent.getAdapter().getItem(position);
        if (temp != null) {
            List userType = myApplication.getUserInfo().getUsertype();

            String talker = (String) temp.get("userid");
            // A usertype list containing "1" means selection mode: a tap toggles the contact in
            // all three selection lists.
            if (userType.contains("1")) {

                // contains and remove compare maps by content, so a second tap on the same contact
                // unselects it.
                if (selectList.contains(temp)) {
                    selectList.remove(temp);
                    checkList.remove(temp);
                    selectMember.remove(talker);

                } else {
                    selectList.add(temp);
                    // The id is added only once, so selectMember keeps no duplicate ids.
                    if (!selectMember.contains(talker)) {
                        selectMember.add(talker);
                    }
                    checkList.add(temp);
                }


                // Pushes the new check state to the adapter to redraw the check marks.
                pinnedAdapter.updateChecked(checkList);
            } else {

                // Other users open the chosen class's contacts. From settings the same three
                // DEMO_FRIEND extras are passed on so that screen acts on the same conversation.
                Intent intent = new Intent(this, RongContactsListActivity.class);

                intent.putExtra("classId", (String) temp.get("classid"));
                if (isFromSetting) {
                    intent.putExtra("DEMO_FRIEND_TARGETID", mTargetId);
                    intent.putExtra("DEMO_FRIEND_CONVERSATTIONTYPE", mConversationType.getName());
                    intent.putExtra("DEMO_FRIEND_ISTRUE", true);

                }

                // Request code 22 makes onActivityResult close this screen when the child screen
                // returns.
                startActivityForResult(intent, 22);


            }
        }
    }


}
