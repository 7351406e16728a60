/*
 * Shows a pull-to-refresh list of book resources that the user narrows with five dropdown filters:
 * stage, grade, subject, resource type and teaching version. On first creation, init asks for page
 * one with no filters. It loads the filter lists from DataDao's cached strings, or from the server
 * under target 2700, and parses them in a GET_BASE_INFO task whose onPostExecute builds the five
 * filter adapters. Every list request goes through HttpService.resourceList and shares the five id
 * fields. Target 1200 reloads page one, and its rows are stored through DataDao in a GET_DATA_INFO
 * task before the list is reset; target 1201 appends the next page. One PopupWindow below the
 * search bar shows one filter view at a time.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.adapter.BookListAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.BSUtils;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * One object handles HTTP callbacks, background tasks, button clicks, refresh gestures and popup
 * dismissal; the integer target passed with each request or task picks the branch taken in each
 * callback.
 */
public class BookFragment2 extends Fragment implements EncryptHttpUtils.EncryptHttpHandler,
        AsyncTask.AsyncTaskHandler, AdapterView.OnItemClickListener, View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2, PopupWindow.OnDismissListener
{

    /**
     * AsyncTask targets that doInBackground and onPostExecute switch on; HTTP requests use the
     * separate literal targets 1200 (first page), 1201 (next page) and 2700 (base filter info).
     */
    private static final int SAVE_INFO = 1000;
    private static final int GET_INFO = 1001;
    private static final int GET_BASE_INFO = 1002;
    private static final int GET_DATA_INFO = 1004;

    /**
     * Lists inside the five popup content views, one per filter, all reporting item clicks to this
     * fragment.
     */
    private ListView stageListView;
    private ListView gradeListView;
    private ListView subjectListView;
    private ListView resourceTypeListView;
    private ListView teachTypeListView;

    /**
     * Main result list; pull-down and pull-up are both enabled in init.
     */
    private PullToRefreshListView listView;
    /**
     * Created lazily by startAnimation on the first filter-button tap, then reused for every
     * filter by swapping its content view.
     */
    private PopupWindow popupWindow;

    private UserInfo userInfo;
    private Activity activity;
    private DataDao dataDao;

    private BookListAdapter adapter;

    /**
     * Filled in onPostExecute with the five popup views in stage, grade, subject, type, version
     * order, matching the heading list built beside it.
     */
    private ArrayList<View> mViewArray = new ArrayList<View>();

    /**
     * Returns null until a filter button has been tapped at least once.
     */
    public PopupWindow getPopupWindow()
    {
        return popupWindow;
    }

    private View stageView;
    private View gradeView;
    private View subjectView;
    private View resourceTypeView;
    private View teachTypeView;
    private EducationApplication application;
    /**
     * Root view kept across onCreateView calls, so init and its network requests run only once per
     * fragment instance.
     */
    private View view;
    private ProgressBar loadPb;

    private LinearLayout stageBtn;
    private LinearLayout gradeBtn;
    private LinearLayout subjectBtn;
    private LinearLayout resourceBtn;
    private LinearLayout teachBtn;
    private ImageView stageImage;
    private ImageView gradeImage;
    private ImageView subjectImage;
    private ImageView resourceImage;
    private ImageView teachImage;
    private TextView stageText;
    private TextView gradeText;
    private TextView subjectText;
    private TextView resourceText;
    private TextView teachText;

    /**
     * Current filter ids sent with every list request; null until chosen, and "" once the "All"
     * row is picked. The grade and subject buttons stay blocked while stageId is blank.
     */
    private String stageId;
    private String gradeId;
    private String subjectId;
    private String resourceId;
    private String teachId;
    private LinearLayout searchLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // A later onCreateView (for example when the fragment returns from the back stack) hands
        // back the same view, so the list, labels and filter choices survive.
        if (view != null)
        {
            // Reuse the cached view, detaching it from its previous parent
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
            {
                // Android throws IllegalStateException when a view that still has a parent is
                // added to another, so the old parent must release it first.
                parent.removeView(view);
            }
        }
        else
        {
            // Inflated with no root; init must follow because it looks up children of this view.
            view = inflater.inflate(R.layout.book_fragment2_layout, null);
            init(inflater);
        }
        return view;

    }

    /**
     * Wires the UI to the data and starts the first loads. The order matters: the root view must
     * exist before findViewById, and resourceType must be parsed before BookListAdapter is built,
     * because the adapter receives it.
     */
    private void init(LayoutInflater inflater)
    {
        activity = getActivity();
        application = (EducationApplication) activity.getApplicationContext();
        userInfo = application.getUserInfo();
        dataDao = DataDao.getInstance();

        stageView = inflater.inflate(R.layout.stage_view_layout, null);
        gradeView = inflater.inflate(R.layout.grade_view_layout, null);
        subjectView = inflater.inflate(R.layout.subject_view_layout, null);
        resourceTypeView = inflater.inflate(R.layout.resource_type_view_layout, null);
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        listView.setOnRefreshListener(this);
        listView.setShowIndicator(false);
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        // Parsed here on the calling thread rather than in the background task, because the list
        // adapter needs it at construction.
        String resourceTypeString = DataDao.getInstance().findResourceType(activity);
        resourceType = JsonUtils.jsonToObject(resourceTypeString, ArrayList.class);

        teachTypeView = inflater.inflate(R.layout.teach_type_view_layout, null);
        adapter = new BookListAdapter(activity, null, null, resourceType);
        listView.setAdapter(adapter);

        stageListView = (ListView) stageView.findViewById(R.id.listView);
        gradeListView = (ListView) gradeView.findViewById(R.id.listView);
        subjectListView = (ListView) subjectView.findViewById(R.id.listView);
        resourceTypeListView = (ListView) resourceTypeView.findViewById(R.id.listView);
        teachTypeListView = (ListView) teachTypeView.findViewById(R.id.listView);
        loadPb = (ProgressBar) view.findViewById(R.id.loadingPb);

        stageBtn = (LinearLayout) view.findViewById(R.id.stage_btn);
        gradeBtn = (LinearLayout) view.findViewById(R.id.grade_btn);
        subjectBtn = (LinearLayout) view.findViewById(R.id.subject_btn);
        resourceBtn = (LinearLayout) view.findViewById(R.id.resource_btn);
        teachBtn = (LinearLayout) view.findViewById(R.id.teach_btn);
        searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);

        stageImage = (ImageView) view.findViewById(R.id.stage_image);
        gradeImage = (ImageView) view.findViewById(R.id.grade_image);
        subjectImage = (ImageView) view.findViewById(R.id.subject_image);
        resourceImage = (ImageView) view.findViewById(R.id.resource_image);
        teachImage = (ImageView) view.findViewById(R.id.teach_image);

        stageText = (TextView) view.findViewById(R.id.stageText);
        gradeText = (TextView) view.findViewById(R.id.gradeText);
        subjectText = (TextView) view.findViewById(R.id.subjectText);
        resourceText = (TextView) view.findViewById(R.id.resourceText);
        teachText = (TextView) view.findViewById(R.id.teachText);

        stageBtn.setOnClickListener(this);
        gradeBtn.setOnClickListener(this);
        subjectBtn.setOnClickListener(this);
        resourceBtn.setOnClickListener(this);
        teachBtn.setOnClickListener(this);

        stageListView.setOnItemClickListener(this);
        gradeListView.setOnItemClickListener(this);
        subjectListView.setOnItemClickListener(this);
        resourceTypeListView.setOnItemClickListener(this);
        teachTypeListView.setOnItemClickListener(this);

        String stageString = dataDao.findStage(activity);
        String resourceTypeStr = dataDao.findResourceType(activity);
        String teachTypeString = dataDao.findTeachType(activity);
        // First page with every filter empty and page "1"; the reply arrives in httpClientSuccess
        // under 1200 and replaces the list.
        HttpService.resourceList(1200, this, "", "", "", "", "", null, "1",
                userInfo);
        // Hidden again by httpClientSuccess, httpClientError or onPostExecute, whichever finishes.
        loadPb.setVisibility(View.VISIBLE);
        // The cached stage string alone decides whether the cache is used; the resource-type and
        // teach-type strings read above are passed along with it unchecked.
        if (StringUtils.isNotBlank(stageString))
        {
            AsyncTask task = new AsyncTask(GET_BASE_INFO, this);
            task.run(stageString, resourceTypeStr, teachTypeString);
        }
        else
        {
            // No cached stages, so fetch all base info from the server; case 2700 then feeds the
            // same GET_BASE_INFO parse.
            HttpService.queryBaseInfo(2700, this, userInfo);
        }

    }

    /**
     * An encryption failure has no result, so it goes to the common error path with null.
     */
    @Override
    public <T> void httpClientEncryptError(T target)
    {
        httpClientError(target, null);
    }

    /**
     * A decryption failure is treated the same as a network error.
     */
    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result)
    {
        httpClientError(target, result);
    }

    /**
     * Checks the reply in three layers (transport result, presence of parsed JSON, JSON success
     * flag) and only then dispatches on the request target. The spinner and refresh state are
     * cleared first, whatever the outcome.
     */
    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result)
    {
        loadPb.setVisibility(View.GONE);
        // Ends a pull-down or pull-up gesture if one started this request; otherwise it has no
        // visible effect.
        listView.onRefreshComplete();
        if (!result.isSuccess())
        {
            To.showShort(activity, result.getMessage());
        }
        else
        {
            JsonResult jsonResult = result.getJson();
            if (jsonResult == null)
            {
                To.showShort(activity, R.string.serverError);
            }
            else if (!jsonResult.isSuccess())
            {
                To.showShort(activity, jsonResult.getMessage());
            }
            else
            {
                // The target is the int given to HttpService.resourceList or queryBaseInfo, boxed
                // as an Integer.
                int tar = (Integer) target;
                switch (tar)
                {
                    // First page: "playrows" and "rows" are handed to a GET_DATA_INFO task that
                    // stores both and then resets the list. When data is null the current list is
                    // left unchanged.
                    case 1200:
                        Map map = (Map) jsonResult.getData();
                        if (map != null)
                        {
                            List focusList = (List) map.get("playrows");
                            List dataList = (List) map.get("rows");
                            AsyncTask task = new AsyncTask(GET_DATA_INFO, this);
                            task.run(focusList, dataList);
                        }
                        break;
                    // Next page: the toast appears for a null or empty "rows", and addOtherList is
                    // still called with that value.
                    case 1201:
                        Map map2 = (Map) jsonResult.getData();
                        List dataList = map2 == null ? null : (List) map2.get("rows");
                        if (dataList == null || dataList.size() == 0)
                        {
                            To.showShort(activity, "无数据");
                        }
                        adapter.addOtherList(dataList, true);
                        break;
                    // Each of the three sections is serialized back to a JSON string, so server
                    // data and cached data share the same parse in doInBackground.
                    case 2700:
                        Map base = (Map) jsonResult.getData();
                        new AsyncTask(GET_BASE_INFO, this).run(JsonUtils.toJson(base.get("stage")),
                                JsonUtils.toJson(base.get("resourcetype")), JsonUtils.toJson(base.get("teachtype")));
                        break;
                }

            }
        }

    }

    /**
     * result may be null here, as it is for encryption errors, and it is not read; every failure
     * shows the same network-error toast.
     */
    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result)
    {
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();
        To.showShort(activity, "网络不给力");

    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte,
            long totalByte)
    {

    }

    /**
     * Does the work for each task target and returns a list that onPostExecute unpacks by index.
     * SAVE_INFO and GET_DATA_INFO both store the focus and data lists as JSON under the current
     * user id and return them as [focus, data]. GET_BASE_INFO returns [stage, resourceType,
     * teachType]. GET_INFO and any other target return null.
     */
    @Override
    public Object doInBackground(Object target, AsyncTask task, Object[] params)
    {
        int tar = (Integer) target;
        switch (tar)
        {
            case SAVE_INFO:
                // Unchecked casts: the params are the raw lists taken from the server's JSON map.
                List<Map> focusList = (List) params[0];
                List<Map> dataList = (List) params[1];
                DataDao dao = DataDao.getInstance();
                // Rows are saved under BSUtils.getUserId(), so each user's cache is kept
                // separately.
                dao.insertBooks(activity, BSUtils.getUserId(),
                        JsonUtils.toJson(focusList), JsonUtils.toJson(dataList));
                return Arrays.asList(focusList, dataList);
            case GET_INFO:
                break;
            case GET_BASE_INFO:
                String stageString = (String) params[0];
                String resourceTypeStr = (String) params[1];
                String teachTpeStr = (String) params[2];
                List stageList = JsonUtils.jsonToObject(stageString, ArrayList.class);
                List resourceTypeList = JsonUtils.jsonToObject(resourceTypeStr, ArrayList.class);
                List teachTypeList = JsonUtils.jsonToObject(teachTpeStr, ArrayList.class);
                // onPostExecute reads this list by position, so the order stage, resource type,
                // teach type must not change.
                return Arrays.asList(stageList, resourceTypeList, teachTypeList);
            case GET_DATA_INFO:
                List<Map> focusList2 = (List) params[0];
                List<Map> dataList2 = (List) params[1];
                DataDao dao2 = DataDao.getInstance();
                dao2.insertBooks(activity, BSUtils.getUserId(),
                        JsonUtils.toJson(focusList2), JsonUtils.toJson(dataList2));
                return Arrays.asList(focusList2, dataList2);
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Object target, Object[] values)
    {

    }

    /**
     * Runs after doInBackground with its return value. For GET_BASE_INFO it builds the five filter
     * adapters; for GET_DATA_INFO it replaces the result list with the new first page.
     */
    @Override
    public void onPostExecute(Object target, Object data)
    {
        loadPb.setVisibility(View.GONE);
        int tar = (Integer) target;
        switch (tar)
        {
            case GET_BASE_INFO:
                // Indexes follow the order returned by doInBackground for GET_BASE_INFO.
                List<List<Map>> maps = (List) data;
                List<Map> stageList = maps.get(0);
                List<Map> resourceTypeList = maps.get(1);
                List<Map> teachTypeList = maps.get(2);
                // The initial grade and subject lists come from the first real stage, read before
                // "All" is inserted, so stageList must not be empty. Example: stages [A, B] give
                // A's grades and subjects, and afterwards stageList is [All, A, B].
                List<Map> subjectList = (List) stageList.get(0).get("subject");
                List<Map> gradeList = (List) stageList.get(0).get("grade");

                // "All" entry placed at the top of every filter list
                Map allMap = new HashMap();
                // An empty id means "no filter"; the same Map instance heads all five lists, and
                // the click handlers recognise it by name.
                allMap.put("name", "全部");
                allMap.put("id", "");
                stageList.add(0, allMap);
                resourceTypeList.add(0, allMap);
                teachTypeList.add(0, allMap);
                subjectList.add(0, allMap);
                gradeList.add(0, allMap);
                // Adapters are kept in fields because the click listeners inside them reach
                // across, for example a stage click replacing the grade and subject lists.
                stageAdapter = new StageAdapter(stageList, activity,
                        R.layout.choose_item);
                stageListView.setAdapter(stageAdapter);
                gradeAdapter = new GradeAdapter(gradeList, activity,
                        R.layout.choose_item);
                gradeListView.setAdapter(gradeAdapter);
                subjectsAdapter = new SubjectsAdapter(subjectList, activity,
                        R.layout.choose_item);
                subjectListView.setAdapter(subjectsAdapter);

                resourceAdapter = new ResourceAdapter(resourceTypeList,
                        activity, R.layout.choose_item);
                resourceTypeListView.setAdapter(resourceAdapter);
                teachAdapter = new TeachAdapter(teachTypeList, activity,
                        R.layout.choose_item);
                teachTypeListView.setAdapter(teachAdapter);

                // Headings for the five filter buttons, in the same order as mViewArray.
                ArrayList<String> mTextArray = new ArrayList<String>();
                mTextArray.add("阶段");
                mTextArray.add("年级");
                mTextArray.add("科目");
                mTextArray.add("类型");
                mTextArray.add("版本");
                mViewArray.add(stageView);
                mViewArray.add(gradeView);
                mViewArray.add(subjectView);
                mViewArray.add(resourceTypeView);
                mViewArray.add(teachTypeView);
                break;
            case GET_DATA_INFO:
                List<List<Map>> maps2 = (List) data;
                // Index 0 is the focus list and index 1 the data list, as returned for
                // GET_DATA_INFO.
                adapter.reset(maps2.get(0), maps2.get(1));
                break;
        }
    }

    /**
     * Assigned in onPostExecute once base info is parsed; null before that.
     */
    StageAdapter stageAdapter;
    GradeAdapter gradeAdapter;
    SubjectsAdapter subjectsAdapter;
    ResourceAdapter resourceAdapter;
    /**
     * Resource-type list given to BookListAdapter when it is created in init.
     */
    private List resourceType;
    TeachAdapter teachAdapter;

    /**
     * Renders one stage row and handles its tap. A tap sets the stage filter, resets grade and
     * subject, reloads page one and closes the popup.
     */
    class StageAdapter extends CommonAdapter<Map>
    {

        public StageAdapter(List<Map> list, Context context, int LayoutId)
        {
            super(list, context, LayoutId);
        }

        /**
         * Highlights the row whose position equals the adapter's selected position and attaches
         * the tap handler to the whole row.
         */
        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position,
                int selectPosition)
        {
            TextView textView = (TextView) wrapper.getView(R.id.title);
            textView.setText((String) item.get("name"));
            ImageView imageView = (ImageView) wrapper.getView(R.id.image);
            if (selectPosition == position)
            {
                wrapper.getView().setBackgroundColor(
                        getResources().getColor(R.color.choose_eara_item_press_color));
                imageView.setImageResource(R.drawable.choose_item_right);
            }
            else
            {
                wrapper.getView().setBackgroundColor(
                        getResources().getColor(R.color.white));
                imageView.setImageResource(R.drawable.white_bg);

            }
            wrapper.getView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Grade and subject are cleared before the request below, so the reload
                    // filters by the new stage alone plus any chosen type and version.
                    stageId = (String) item.get("id");
                    String stageName = (String) item.get("name");
                    // Choosing a stage clears the grade and subject filters and their labels,
                    // because those values only make sense for a particular stage.
                    gradeId = "";
                    subjectId = "";
                    gradeText.setText("年级");
                    subjectText.setText("科目");
                    // "All" only restores the heading; the grade and subject adapters keep their
                    // previous lists, and the blank stageId blocks those buttons.
                    if (stageName.equals("全部"))
                    {
                        stageText.setText("阶段");
                    }
                    else
                    {
                        stageText.setText(stageName);
                        List grades = (List) item.get("grade");
                        List subjects = (List) item.get("subject");
                        // Replaces the grade and subject choices with the lists nested inside the
                        // chosen stage item.
                        gradeAdapter.setList(grades, true);
                        subjectsAdapter.setList(subjects, true);
                    }
                    // Example: picking a stage with id "3" requests subject "", stage "3", grade
                    // "", and the current resource and teach ids (null if never chosen), page "1".
                    HttpService.resourceList(1200, BookFragment2.this,
                            subjectId, stageId, gradeId, resourceId, teachId,
                            null, "1", userInfo);
                    // Moves the highlight to this row; the popup is certainly showing, since it
                    // holds the tapped row.
                    stageAdapter.setSelectPosition(position);
                    loadPb.setVisibility(View.VISIBLE);
                    popupWindow.dismiss();
                }
            });
        }

    }

    /**
     * Renders grade rows the same way; a tap changes only gradeId and reloads page one with the
     * other filters kept.
     */
    class GradeAdapter extends CommonAdapter<Map>
    {
        public GradeAdapter(List<Map> list, Context context, int LayoutId)
        {
            super(list, context, LayoutId);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position,
                int selectPosition)
        {
            TextView textView = (TextView) wrapper.getView(R.id.title);
            ImageView imageView = (ImageView) wrapper.getView(R.id.image);
            textView.setText((String) item.get("name"));
            if (selectPosition == position)
            {
                wrapper.getView().setBackgroundColor(
                        getResources().getColor(R.color.choose_eara_item_press_color));
                imageView.setImageResource(R.drawable.choose_item_right);
            }
            else
            {
                wrapper.getView().setBackgroundColor(
                        getResources().getColor(R.color.white));
                imageView.setImageResource(R.drawable.white_bg);

            }
            wrapper.getView().setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    gradeId = (String) item.get("id");
                    String gradeName = (String) item.get("name");
                    if (gradeName.equals("全部"))
                    {
                        // Picking "All" resets the label to the plain heading while gradeId
                        // becomes "".
                        gradeText.setText("年级");
                    }
                    else
                    {
                        gradeText.setText(gradeName);
                    }
                    HttpService.resourceList(1200, BookFragment2.this,
                            subjectId, stageId, gradeId, resourceId, teachId,
                            null, "1", userInfo);
                    loadPb.setVisibility(View.VISIBLE);
                    gradeAdapter.setSelectPosition(position);
                    popupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Renders subject rows; a tap changes only subjectId and reloads page one.
     */
    class SubjectsAdapter extends CommonAdapter<Map>
    {
        public SubjectsAdapter(List<Map> list, Context context, int LayoutId)
        {
            super(list, context, LayoutId);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position,
                int selectPosition)
        {
            TextView textView = (TextView) wrapper.getView(R.id.title);
            textView.setText((String) item.get("name"));
            ImageView imageView = (ImageView) wrapper.getView(R.id.image);
            if (selectPosition == position)
            {
                wrapper.getView().setBackgroundColor(
                        getResources().getColor(R.color.choose_eara_item_press_color));
                imageView.setImageResource(R.drawable.choose_item_right);
            }
            else
            {
                wrapper.getView().setBackgroundColor(
                        getResources().getColor(R.color.white));
                imageView.setImageResource(R.drawable.white_bg);

            }
            wrapper.getView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    subjectId = (String) item.get("id");
                    String subjectName = (String) item.get("name");
                    if (subjectName.equals("全部"))
                    {
                        subjectText.setText("科目");
                    }
                    else
                    {
                        subjectText.setText(subjectName);
                    }
                    HttpService.resourceList(1200, BookFragment2.this,
                            subjectId, stageId, gradeId, resourceId, teachId,
                            null, "1", userInfo);
                    loadPb.setVisibility(View.VISIBLE);
                    subjectsAdapter.setSelectPosition(position);
                    popupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Renders resource-type rows; a tap changes only resourceId and reloads page one.
     */
    class ResourceAdapter extends CommonAdapter<Map>
    {
        public ResourceAdapter(List<Map> list, Context context, int LayoutId)
        {
            super(list, context, LayoutId);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position,
                int selectPosition)
        {
            TextView textView = (TextView) wrapper.getView(R.id.title);
            textView.setText((String) item.get("name"));
            ImageView imageView = (ImageView) wrapper.getView(R.id.image);
            if (selectPosition == position)
            {
                wrapper.getView().setBackgroundColor(
                        getResources().getColor(R.color.choose_eara_item_press_color));
                imageView.setImageResource(R.drawable.choose_item_right);
            }
            else
            {
                wrapper.getView().setBackgroundColor(
                        getResources().getColor(R.color.white));
                imageView.setImageResource(R.drawable.white_bg);

            }
            wrapper.getView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    resourceId = (String) item.get("id");
                    String resourceName = (String) item.get("name");
                    if (resourceName.equals("全部"))
                    {
                        resourceText.setText("类型");
                    }
                    else
                    {
                        resourceText.setText(resourceName);
                    }
                    HttpService.resourceList(1200, BookFragment2.this,
                            subjectId, stageId, gradeId, resourceId, teachId,
                            null, "1", userInfo);
                    loadPb.setVisibility(View.VISIBLE);
                    resourceAdapter.setSelectPosition(position);
                    popupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Renders teaching-version rows; a tap changes only teachId and reloads page one.
     */
    class TeachAdapter extends CommonAdapter<Map>
    {
        public TeachAdapter(List<Map> list, Context context, int LayoutId)
        {
            super(list, context, LayoutId);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position,
                int selectPosition)
        {
            TextView textView = (TextView) wrapper.getView(R.id.title);
            textView.setText((String) item.get("name"));
            ImageView imageView = (ImageView) wrapper.getView(R.id.image);
            if (selectPosition == position)
            {
                wrapper.getView().setBackgroundColor(
                        getResources().getColor(R.color.choose_eara_item_press_color));
                imageView.setImageResource(R.drawable.choose_item_right);
            }
            else
            {
                wrapper.getView().setBackgroundColor(
                        getResources().getColor(R.color.white));
                imageView.setImageResource(R.drawable.white_bg);

            }
            wrapper.getView().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    teachId = (String) item.get("id");
                    String teachName = (String) item.get("name");
                    if (teachName.equals("全部"))
                    {
                        teachText.setText("版本");
                    }
                    else
                    {
                        teachText.setText(teachName);
                    }
                    HttpService.resourceList(1200, BookFragment2.this,
                            subjectId, stageId, gradeId, resourceId, teachId,
                            null, "1", userInfo);
                    loadPb.setVisibility(View.VISIBLE);
                    teachAdapter.setSelectPosition(position);
                    popupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Requests page one using the tapped item's id only when the event comes from the stage list;
     * every other filter is sent as "", and no filter field or label is updated.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        Map map = (Map) adapter.getAdapter().getItem(position);
        String stageId = null;
        if (adapter == stageListView)
        {
            stageId = (String) map.get("id");
        }
        HttpService.resourceList(1200, this, "", stageId, "", "", "", null,
                "1", userInfo);
        loadPb.setVisibility(View.VISIBLE);
        popupWindow.dismiss();
    }

    /**
     * Opens the popup for the tapped filter button and flips its arrow up; grade and subject
     * refuse to open until a non-blank stage id is set.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.stage_btn:
                startAnimation(stageView);
                // startAnimation may dismiss the popup, and onDismiss then resets every arrow, so
                // the active arrow has to be set after that.
                resetImage();
                stageImage.setImageResource(R.drawable.up_icon);
                break;
            case R.id.grade_btn:
                if (StringUtils.isBlank(stageId))
                {
                    To.showShort(activity, "请先选择阶段");
                    return;
                }
                startAnimation(gradeView);
                resetImage();
                gradeImage.setImageResource(R.drawable.up_icon);
                break;
            case R.id.subject_btn:
                if (StringUtils.isBlank(stageId))
                {
                    To.showShort(activity, "请先选择阶段");
                    return;
                }
                startAnimation(subjectView);
                resetImage();
                subjectImage.setImageResource(R.drawable.up_icon);
                break;
            case R.id.resource_btn:
                startAnimation(resourceTypeView);
                resetImage();
                resourceImage.setImageResource(R.drawable.up_icon);
                break;
            case R.id.teach_btn:
                startAnimation(teachTypeView);
                resetImage();
                teachImage.setImageResource(R.drawable.up_icon);
                break;

        }
    }

    /**
     * Pull-down reloads page one with the current filters; target 1200 replaces the list.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView)
    {
        HttpService.resourceList(1200, this, subjectId, stageId, gradeId, resourceId,
                teachId, null, "1", userInfo);
    }

    /**
     * Pull-up asks the adapter for the next page number and requests it as a string; target 1201
     * appends the result.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView)
    {
        int curPage = adapter.getNextPage();
        HttpService.resourceList(1201, this, subjectId, stageId, gradeId, resourceId,
                teachId, null, curPage + "", userInfo);

    }

    /**
     * Closing the popup by any route, including an outside touch, turns every arrow back down.
     */
    @Override
    public void onDismiss()
    {
       resetImage();
    }

    /**
     * Shows mView in the shared popup, or toggles it. With no popup yet, one is created at full
     * width and half the screen height, then shown below the search bar. If the popup is showing,
     * it closes, and it reopens only when mView differs from the current content, so tapping the
     * same button twice closes it. If it is hidden, mView is swapped in and shown.
     */
    private void startAnimation(View mView)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        // Example: a display 1920 pixels high gives a popup 960 pixels tall.
        int maxHeight = (int) (height * 0.5);
        if (popupWindow == null)
        {
            popupWindow = new PopupWindow(mView, LinearLayout.LayoutParams.MATCH_PARENT, maxHeight);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setOnDismissListener(this);
            // Setting a background drawable lets outside touches dismiss a PopupWindow on older
            // Android releases.
            popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_transparent));
            // Drops 2 pixels below the search bar, left edges aligned.
            popupWindow.showAsDropDown(searchLayout, 0, 2);
        }
        else if (popupWindow.isShowing())
        {
            popupWindow.dismiss();
            if (popupWindow.getContentView() != mView)
            {
                popupWindow.setContentView(mView);
                popupWindow.showAsDropDown(searchLayout, 0, 2);
            }
        }
        else
        {
            popupWindow.setContentView(mView);
            popupWindow.showAsDropDown(searchLayout, 0, 2);
        }
    }

    /**
     * Dims the activity window to half opacity.
     */
    private void changeBg()
    {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.5f;
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Restores the activity window to full opacity.
     */
    private void resetBg()
    {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 1f;
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Public, and called by onClick before it raises one arrow and by onDismiss.
     */
    public void resetImage()
    {
        stageImage.setImageResource(R.drawable.download_icon);
        gradeImage.setImageResource(R.drawable.download_icon);
        subjectImage.setImageResource(R.drawable.download_icon);
        resourceImage.setImageResource(R.drawable.download_icon);
        teachImage.setImageResource(R.drawable.download_icon);
    }
}
