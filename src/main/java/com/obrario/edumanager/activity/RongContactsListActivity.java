/*
 * Shows a class's contacts in pinned sections, lets the user tick people, and then either opens a
 * chat with them or adds them to an existing discussion. bindLayout reads the grouped list from
 * the DataDao cache first. On a cache hit it shows that list and, two seconds later, asks the
 * server again (code 2301), which rewrites the cache but does not rebind the list. On a cache miss
 * it asks the server (code 2301 vs 3100: 3100), shows the reply and caches it. onItemClick keeps
 * three selection lists in step, and the change_role button acts on them according to how the
 * screen was launched.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.adapter.MyRyPinnedAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.widget.CircularImage;
import com.obrario.edumanager.widget.PinnedHeaderListView;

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
 * 联系人列表
 */
public class RongContactsListActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, EncryptHttpUtils.EncryptHttpHandler, ImageUtils.ImageLoadHandler<CircularImage>,
        AsyncTask.AsyncTaskHandler {

    private TextView titleTextView;
    private EducationApplication application;
    private UserInfo userInfo;
    private DataDao dataDao;
    /**
     * Read from the "classId" extra in init; it keys both the cache lookup and every contact
     * request.
     */
    private String classId;
    private PinnedHeaderListView listView;
    private MyRyPinnedAdapter pinnedAdapter;
    private ProgressBar loadPb;
    private TextView addPersonBtn;
    private LinearLayout finishBtn;
    /**
     * Row maps the user has ticked; read by onClick outside settings mode to pick a private chat
     * or a new discussion.
     */
    private List<Map> selectList = new ArrayList<Map>();
    /**
     * Comes from the URI's userIds parameter or the DEMO_FRIEND_TARGETID extra. In settings mode
     * it is the discussion id passed to getDiscussion and addMemberToDiscussion.
     */
    private String mTargetId = null;
    private ArrayList<String> mMemberIds;
    private ArrayList<String> mNumberLists;
    private String mDiscussionId;
    private Conversation.ConversationType mConversationType;
    private String[] mTargetIds = null;
    /**
     * Set from the DEMO_FRIEND_ISTRUE extra; it decides whether change_role adds members to an
     * existing discussion or starts a new chat.
     */
    private boolean isFromSetting = false;
    /**
     * User ids of ticked rows, kept free of duplicates; this is the list handed to
     * addMemberToDiscussion.
     */
    private List<String> selectMember = new ArrayList<String>();
    /**
     * Same rows as selectList, passed to the adapter so it can mark ticked rows.
     */
    private List<Map> checkedList = new ArrayList<Map>();

    /**
     * Request and message codes: REQUEST_INSERT is handled in doInBackground, and REQUEST_MSG is
     * the what-code for the delayed refresh in backTask.
     */
    private static final int REQUEST_INSERT = 2000;
    private static final int REQUEST_MSG = 2001;
    private static final int UPDATE_UI = 2002;
    private static final int REQUEST_SELECT= 2002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init must run before anything else here, because bindLayout uses the dataDao, userInfo
        // and listView that it sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rong_contact_list_layout);
        init();
        mMemberIds = new ArrayList<String>();
        mNumberLists = new ArrayList<String>();
        Intent intent = getIntent();
        // For a "rong" URI, the query gives discussionId, userIds and an optional delimiter, and
        // the last path segment names the conversation type. For example, a path ending in
        // "/discussion" upper-cases to DISCUSSION; a segment that is not a type name makes valueOf
        // throw IllegalArgumentException.
        if (intent != null && intent.getData() != null && intent.getData().getScheme().equals("rong")) {
            Uri uri = intent.getData();
            mDiscussionId = uri.getQueryParameter("discussionId");
            mTargetId = uri.getQueryParameter("userIds");
            String delimiter = uri.getQueryParameter("delimiter");
            // With no delimiter, commas are used: userIds "a,b" gives mMemberIds [a, b].
            if (TextUtils.isEmpty(delimiter))
                delimiter = ",";
            mConversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.ENGLISH));
            if (!TextUtils.isEmpty(mTargetId)) {
                String[] ids = mTargetId.split(delimiter);
                for (String id : Arrays.asList(ids))
                    mMemberIds.add(id);
            }
        } else {
            // Without a rong URI the screen defaults to a private conversation.
            mConversationType = Conversation.ConversationType.PRIVATE;
        }
        // All three extras must be present; when they are, they override the target and type taken
        // from the URI.
        if (intent.hasExtra("DEMO_FRIEND_TARGETID") && intent.hasExtra("DEMO_FRIEND_CONVERSATTIONTYPE") && intent.hasExtra("DEMO_FRIEND_ISTRUE")) {
            mTargetId = intent.getStringExtra("DEMO_FRIEND_TARGETID");
            isFromSetting = intent.getBooleanExtra("DEMO_FRIEND_ISTRUE", false);
            // Upper-casing with an English locale keeps the conversion independent of the device
            // language, so the result matches the enum constant names.
            String conversatonType = intent.getStringExtra("DEMO_FRIEND_CONVERSATTIONTYPE").toUpperCase(Locale.ENGLISH);
            mConversationType = Conversation.ConversationType.valueOf(conversatonType);
            if (mConversationType.equals(Conversation.ConversationType.PRIVATE)) {
            } else if (mConversationType.equals(Conversation.ConversationType.DISCUSSION)) {
            }
        }
        // In settings mode a discussion's current members are fetched first. bindLayout runs in
        // both the success and the error callback, so the list appears either way.
        if (isFromSetting) {
            if (mConversationType.equals(Conversation.ConversationType.PRIVATE) && mTargetId != null) {
                bindLayout();
            } else if (mConversationType.equals(Conversation.ConversationType.DISCUSSION) && mTargetId !=
                    null) {
                if ((RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null)) {
                    RongIM.getInstance().getRongIMClient().getDiscussion(mTargetId, new
                            RongIMClient.ResultCallback<Discussion>() {
                                @Override
                                public void onSuccess(Discussion discussion) {
                                    // Replaces the empty list made above with the discussion's
                                    // member ids.
                                    mNumberLists = (ArrayList<String>) discussion.getMemberIdList();
                                    bindLayout();
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode e) {
                                    bindLayout();
                                }
                            });
                }
            }
        } else {
            bindLayout();
        }
    }

    /**
     * Cache first. The cached JSON is the section list that httpClientSuccess stored with
     * insertRyContacts, so it deserialises to the same shape the adapter gets from a fresh reply.
     */
    private void bindLayout() {
        String conStr = dataDao.findRyContacts(this, userInfo.getUserid(), classId);
        if (StringUtils.isNotBlank(conStr)) {
            List<Map> maps = (List<Map>) JsonUtils.jsonToObject(conStr, ArrayList.class);
            pinnedAdapter = new MyRyPinnedAdapter(maps, this);
            listView.setAdapter(pinnedAdapter);
            // The cached list is shown at once; two seconds later backTask issues the 2301
            // refresh.
            backTask.sendEmptyMessageDelayed(REQUEST_MSG, 2000);
        } else {
            // 3100 comes back as the target in httpClientSuccess, where it builds and binds the
            // adapter; "1" is passed through as it stands.
            HttpService.ryContactList(3100, this, "1", userInfo, classId);
            loadPb.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Besides looking up views, this registers the activity as the click listener for finishBtn
     * and change_role, and as the list's item listener.
     */
    private void init() {
        application = (EducationApplication) getApplication();
        userInfo = application.getUserInfo();
        dataDao = DataDao.getInstance();
        classId = getIntent().getStringExtra("classId");
        listView = (PinnedHeaderListView) findViewById(R.id.pinned_listView);
        loadPb = (ProgressBar) findViewById(R.id.loadingPb);
        addPersonBtn = (TextView) findViewById(R.id.change_role);
        addPersonBtn.setOnClickListener(this);
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText("联系人");
        finishBtn.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }


    /**
     * A Handler made without a looper binds to the thread that creates the activity. REQUEST_MSG
     * re-reads the user from the application before refreshing.
     */
    private Handler backTask = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case REQUEST_MSG:
                    HttpService.ryContactList(2301, RongContactsListActivity.this, "1", application.getUserInfo(), classId);
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finishBtn:
                finish();
                break;
            // change_role is the confirm button for the current selection.
            case R.id.change_role:
                if (isFromSetting) {
                    if (mConversationType.equals(Conversation.ConversationType.DISCUSSION) && mTargetId !=
                            null) {
                        // Adding members needs at least one ticked id. On success the activity
                        // returns result code 22 with targetId put on its launch intent; on error
                        // it simply closes.
                        if (selectMember.isEmpty()) {
                            To.showShort(this, "请选择人员");
                            return;
                        }
                        RongIM.getInstance().getRongIMClient().addMemberToDiscussion(mTargetId, selectMember, new RongIMClient.OperationCallback() {
                            @Override
                            public void onSuccess() {
                                RongContactsListActivity.this.setResult(22, RongContactsListActivity.this.getIntent().putExtra("targetId", mTargetId));
                                RongContactsListActivity.this.finish();
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                RongContactsListActivity.this.finish();
                            }
                        });
                    } else {
                        // Private conversations show a notice that single chats cannot add
                        // members.
                        To.showShort(this, "单聊不支持成员添加");
                    }
                } else {
                    if (selectList.isEmpty()) {
                        To.showShort(this, "请选择人员");
                        return;
                    }
                    // One pick opens a private chat using that row's userid and username; two or
                    // more create a discussion.
                    if (selectList.size() == 1) {
                        RongIM.getInstance().startPrivateChat(this, (String) selectList.get(0).get("userid"),
                                (String) selectList.get(0).get("username"));
                        finish();
                    } else if (selectList.size() > 1) {
                        final ArrayList<String> userIds = new ArrayList<String>();
                        // Names are joined with trailing commas and the last comma is cut off. For
                        // example, picks "A" and "B" give "A,B,", which becomes "A,B"; this serves
                        // as both the discussion name and the chat title.
                        final StringBuilder sb = new StringBuilder();
                        for (Map smap : selectList) {
                            userIds.add((String) smap.get("userid"));
                            sb.append(smap.get("username"));
                            sb.append(",");
                        }
                        RongIM.getInstance().getRongIMClient().createDiscussion(sb.substring(0, sb.length() - 1), userIds,
                                new RongIMClient.CreateDiscussionCallback() {
                                    @Override
                                    public void onSuccess(String s) {
                                        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                                                .appendPath("conversation")
                                                .appendPath(Conversation.ConversationType.DISCUSSION.getName().toLowerCase())
                                                .appendQueryParameter("targetId", s)
                                                .appendQueryParameter("title", sb.substring(0, sb.length() - 1))
                                                .build();
                                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                                        intent.putExtra("targetId", s);
                                        intent.putExtra("title", sb.substring(0, sb.length() - 1));
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {

                                    }
                                });
                    }
                }
                break;
        }
    }

    /**
     * Toggles a row. Membership is tested with List.contains, which uses Map.equals, so it
     * compares entries rather than identity. The row is removed from or added to all three lists,
     * and the adapter is then given checkedList.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map map = (Map) parent.getAdapter().getItem(position);
        // Items that are not row maps come back null and are ignored.
        if (map != null) {
            String eid = (String) map.get("userid");
            if (selectList.contains(map)) {
                selectList.remove(map);
                checkedList.remove(map);
                selectMember.remove(eid);
            } else {
                selectList.add(map);
                if (!selectMember.contains(eid))
                    selectMember.add(eid);
                checkedList.add(map);
            }
            pinnedAdapter.updateChecked(checkedList);
        }
    }

    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult clientResult) {

    }

    /**
     * Hides the progress bar, parses the body into a JsonResult, shows the server message on
     * failure, and otherwise branches on the request code passed as the target.
     */
    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult clientResult) {
        loadPb.setVisibility(View.GONE);
        JsonResult result = JsonUtils.jsonToObject(clientResult.getBody(), JsonResult.class);
        if (result != null) {
            if (!result.isSuccess()) {
                To.showShort(this, result.getMessage());
            } else {
                switch ((Integer) target) {
                    // The reply is grouped into sections in the order teachers, students, parents.
                    // Each section is a map with the person list under "content" and a label under
                    // "name", while rongList collects every person. Teachers and students are
                    // added only when non-empty; parents are added whenever present.
                    case 3100:
                        Map data = (Map) result.getData();
                        if (data != null) {
                            List<Map> dataList = new ArrayList<Map>();
                            List<Map> rongList = new ArrayList<Map>();
                            List<Map> teachers = (List) data.get("teachers");
                            if (!teachers.isEmpty()) {
                                Map map = new HashMap();
                                map.put("content", teachers);
                                map.put("name", "老师");
                                dataList.add(map);
                                rongList.addAll(teachers);
                            }
                            List<Map> students = (List) data.get("students");
                            if (!students.isEmpty()) {
                                Map map = new HashMap();
                                map.put("content", students);
                                map.put("name", "学生");
                                dataList.add(map);
                                rongList.addAll(students);
                            }
                            List<Map> parents = (List) data.get("parents");
                            if (parents != null) {
                                Map map = new HashMap();
                                map.put("content", parents);
                                map.put("name", "家长");
                                dataList.add(map);
                                rongList.addAll(parents);
                            }
                            // The adapter is bound whatever happens below. The cache is written
                            // only if there is at least one section and a known user, and each
                            // person is stored with userid, username and userimg.
                            pinnedAdapter = new MyRyPinnedAdapter(dataList, this);
                            if (!dataList.isEmpty() && application.getUserInfo() != null) {
                                String uid = application.getUserInfo().getUserid();
                                dataDao.insertRyContacts(this, uid, classId, JsonUtils.toJson(dataList));
                                for (Map map : rongList)
                                    dataDao.insertUserInfo(this, uid, classId, (String) map.get("userid"),
                                        (String) map.get("username"), (String) map.get("userimg"));
                            }
                            listView.setAdapter(pinnedAdapter);
                        }
                        break;
                    // Refresh path: the grouping is the same as for 3100, but nothing is rebound,
                    // so the change shows up the next time the screen loads from cache.
                    case 2301:
                        Map ddata = (Map) result.getData();
                        if (ddata != null) {
                            List<Map> dataList = new ArrayList<Map>();
                            List<Map> rongList = new ArrayList<Map>();
                            List<Map> teachers = (List) ddata.get("teachers");
                            if (!teachers.isEmpty()) {
                                Map map = new HashMap();
                                map.put("content", teachers);
                                map.put("name", "老师");
                                dataList.add(map);
                                rongList.addAll(teachers);
                            }
                            List<Map> students = (List) ddata.get("students");
                            if (!students.isEmpty()) {
                                Map map = new HashMap();
                                map.put("content", students);
                                map.put("name", "学生");
                                dataList.add(map);
                                rongList.addAll(students);
                            }
                            List<Map> parents = (List) ddata.get("parents");
                            if (parents != null) {
                                Map map = new HashMap();
                                map.put("content", parents);
                                map.put("name", "家长");
                                dataList.add(map);
                                rongList.addAll(parents);
                            }
                            if (!dataList.isEmpty() && application.getUserInfo() != null) {
                                String uid = application.getUserInfo().getUserid();
                                dataDao.insertRyContacts(this, uid, classId, JsonUtils.toJson(dataList));
                                // The per-user rows for this class are deleted before they are
                                // reinserted, so contacts missing from the new reply drop out of
                                // the cache.
                                dataDao.deleteUserInfo(this, uid, classId);
                                for (Map map : rongList)
                                    dataDao.insertUserInfo(this, uid, classId, (String) map.get("userid"),
                                            (String) map.get("username"), (String) map.get("userimg"));
                            }
                        }
                    break;
                }
            }
        }

    }

    /**
     * Any transport failure shows a network notice and stops the spinner.
     */
    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult clientResult) {
        To.showShort(this, "网络异常");
        loadPb.setVisibility(View.GONE);
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {

    }

    @Override
    public void imageLoaded(CircularImage target, Bitmap bitmap) {
        target.setImageBitmap(bitmap);
    }

    /**
     * Avatars that fail to load show the small loading placeholder.
     */
    @Override
    public void imageLoadError(CircularImage target) {
        target.setImageResource(R.drawable.icon_img_loading_small);
    }

    /**
     * Only REQUEST_INSERT yields a result (true); every other code yields null.
     */
    @Override
    public Object doInBackground(Object o, AsyncTask asyncTask, Object[] objects) {
        switch ((Integer) o) {
            case REQUEST_INSERT:
                return true;
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Object o, Object[] objects) {

    }

    @Override
    public void onPostExecute(Object o, Object o2) {

    }
}
