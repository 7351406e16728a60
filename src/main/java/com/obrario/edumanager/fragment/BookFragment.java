/*
 * Builds a book search filter screen: a stage list whose rows each hold a grade grid, plus grids
 * for subject, resource type and teaching type. When it finishes, it opens BookResultActivity with
 * the chosen ids as extras. On first creation, init reads cached stage, resource-type and
 * teach-type JSON from DataDao. If stage data is present, it parses them under GET_BASE_INFO, and
 * onPostExecute fills every adapter. Otherwise it asks the server through HttpService, whose
 * callbacks here only hide the progress bar and show failure toasts. Selections live in shared
 * fields written by the adapters' click listeners and onClick, and a null selection means no
 * filter.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.BookResultActivity;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.adapter.StageGridAdapter;
import com.obrario.edumanager.adapter.SubjectGridAdapter;
import com.obrario.edumanager.adapter.TeachTypeGridAdapter;
import com.obrario.edumanager.adapter.TypeGridAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.BSUtils;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.widget.NoScrollGridView;
import com.obrario.edumanager.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BookFragment extends Fragment implements EncryptHttpUtils.EncryptHttpHandler,AdapterView.OnItemClickListener,View.OnClickListener,AsyncTask.AsyncTaskHandler {

    /**
     * Operation codes passed as the AsyncTask target; doInBackground and onPostExecute switch on
     * them to choose the work and to read the result list.
     */
    private final static int SAVE_INFO = 1000;
    private final static int GET_INFO = 1001;
    private final static int GET_BASE_INFO = 1002;
    private View view;
    private Activity activity;
    private DataDao dataDao;
    private NoScrollListView stageListView;
    private NoScrollGridView subjectGrid,resourceTypeGrid,teachTypeGrid;
    private EducationApplication application;
    private UserInfo userInfo;
    private Button searchBtn;
    /**
     * Together with totalRefresh, stagePosition and gradePosition, decides which grade cell each
     * stage row highlights when StageListAdapter.getView rebuilds its grade grid.
     */
    private boolean needRefresh = true;
    /**
     * Current selections as the raw item maps from the grids; null stands for "全部", the all
     * option, and becomes an empty id when the search starts.
     */
    private Map resourceTypeMap,teachTypeMap,selectSubjectMap,stageMap,gradeMap;
    private ProgressBar loadPb;
    private List totalStage;
    private TextView totalBtn;
    private boolean totalRefresh = false;
    /**
     * Row index of the stage whose grade was last tapped, and that grade's index within the row's
     * grid; -1 means none.
     */
    private int stagePosition = -1,gradePosition = -1;
    private View totalHeaderView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is kept across onCreateView calls, so init runs only once. A reused view still
        // attached to its old parent must be detached first, or adding it to the new container
        // fails because a view can have only one parent.
        if(view!=null){
            ViewGroup parent=(ViewGroup)view.getParent();
            if(parent!=null){
                parent.removeView(view);
            }
        }else{
            view = inflater.inflate(R.layout.book_fragment,null);
            // Header holding the "all stages" button; it starts highlighted because no stage is
            // selected yet.
            totalHeaderView = inflater.inflate(R.layout.grid_list_header_view, null);
            totalBtn = (TextView) totalHeaderView.findViewById(R.id.total_stage);
            totalBtn.setOnClickListener(this);
            totalBtn.setBackgroundResource(R.drawable.button_click);
            totalBtn.setTextColor(getResources().getColor(R.color.white));
            // Must follow inflation, since init looks up every child view inside view.
            init();
        }
        return view;
    }

    private void init(){
        activity = getActivity();
        dataDao = DataDao.getInstance();
        application = (EducationApplication)activity.getApplicationContext();
        userInfo = application.getUserInfo();

        loadPb = (ProgressBar) view.findViewById(R.id.loadingPb);
        searchBtn = (Button)view.findViewById(R.id.commit_search_btn);
        searchBtn.setOnClickListener(this);
        stageListView = (NoScrollListView) view.findViewById(R.id.stage_listView);
        stageListView.setDividerHeight(0);
        subjectGrid = (NoScrollGridView) view.findViewById(R.id.subject_grid);
        resourceTypeGrid = (NoScrollGridView) view.findViewById(R.id.resource_type_grid);
        teachTypeGrid = (NoScrollGridView) view.findViewById(R.id.version_grid);
        subjectGrid.setOnItemClickListener(this);
        resourceTypeGrid.setOnItemClickListener(this);
        teachTypeGrid.setOnItemClickListener(this);

        loadPb.setVisibility(View.VISIBLE);

        // Cached JSON strings; only stage is tested below, so the other two are parsed as found
        // whenever stage is present.
        String stage = dataDao.findStage(activity);
        String resourceType = dataDao.findResourceType(activity);
        String teachType = dataDao.findTeachType(activity);

        // isNotBlank treats null, empty and whitespace-only strings as missing, so any of these
        // falls through to the server request.
        if(StringUtils.isNotBlank(stage)){
            AsyncTask task = new AsyncTask(GET_BASE_INFO,this);
            task.run(stage,resourceType,teachType);
        }else{
            HttpService.queryBaseInfo(2700,this,userInfo);
        }
    }

    /**
     * Hides the progress bar, then toasts the transport message, the server-error string when no
     * JSON came back, or the JSON's own message when it reports failure; a fully successful result
     * changes nothing else here.
     */
    @Override
    public <T> void httpClientSuccess(T param, HttpUtils.HttpClientResult httpClientResult) {
        loadPb.setVisibility(View.GONE);
        if(!httpClientResult.isSuccess()) {
            To.showShort(activity,httpClientResult.getMessage());
        }else{
            JsonResult jsonResult = httpClientResult.getJson();
            if(jsonResult==null){
                To.showShort(activity,R.string.serverError);
            } else {
                if (!jsonResult.isSuccess()) {
                    To.showShort(activity,jsonResult.getMessage());
                }
            }
        }
    }

    @Override
    public <T> void httpClientDecryptError(T param, HttpUtils.HttpClientResult httpClientResult) {
        httpClientError(param, httpClientResult);
    }

    /**
     * An encryption error has no HTTP result, so null is passed on; like decrypt errors, it ends
     * in the generic network toast.
     */
    @Override
    public <T> void httpClientEncryptError(T param) {
        httpClientError(param, null);
    }

    @Override
    public <T> void httpClientError(T param, HttpUtils.HttpClientResult httpClientResult) {
        loadPb.setVisibility(View.GONE);
        To.showShort(activity,"网络不给力");
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T param, long len, long count) {

    }


    @Override
    public Object doInBackground(Object target, AsyncTask asyncTask,Object[] params) {
        int operation = (Integer)target;
        List result = null;
        switch (operation){
            case SAVE_INFO:
                List<Map> focusList = (List<Map>)params[0];
                List<Map> dataList = (List<Map>)params[1];
                DataDao.getInstance().insertBooks(activity,BSUtils.getUserId(), JsonUtils.toJson(focusList),JsonUtils.toJson(dataList));
                result = Arrays.asList(focusList,dataList);
                break;
            case GET_INFO:
                List focusList1 = (List)params[0];
                List dataList1 = (List)params[1];
                result = Arrays.asList(focusList1,dataList1);
                break;
            case GET_BASE_INFO:
                String json = (String)params[0];
                String resourceType = (String)params[1];
                String teachType = (String)params[2];
                // Each JSON string is parsed into an ArrayList whose elements onPostExecute later
                // casts to Map.
                List stageList = (List) JsonUtils.jsonToObject(json,ArrayList.class);
                List resourceTypeList = (List) JsonUtils.jsonToObject(resourceType,ArrayList.class);
                List teachTypeList = (List) JsonUtils.jsonToObject(teachType,ArrayList.class);
                // Order is fixed: onPostExecute reads stages at index 0, resource types at 1 and
                // teach types at 2.
                result = Arrays.asList(stageList,resourceTypeList,teachTypeList);
                break;
        }
       return result;
    }

    @Override
    public void onPostExecute(Object target, Object result) {
        // The progress bar is hidden for every operation, but only GET_BASE_INFO updates the
        // screen.
        loadPb.setVisibility(View.GONE);
        int operator = (Integer)target;
        switch (operator){
            case GET_BASE_INFO:
                List<List<Map>> static_results = (List<List<Map>>)result;
                List<Map> stage = static_results.get(0);
                List<Map> resources = static_results.get(1);
                List<Map> teachType = static_results.get(2);
                // The first stage supplies the initial subject list, so an empty stage list throws
                // here.
                List subject = (List) stage.get(0).get("subject");
                // One shared "all" map goes to the front of all three lists, so position 0 in each
                // grid is the entry that onItemClick turns into a null selection.
                Map map = new HashMap();
                map.put("name","全部");
                resources.add(0,map);
                teachType.add(0,map);
                // Because HashMap equality compares entries, the first stage's subject list now
                // already contains a map equal to the one getView builds, so getView does not add
                // a second "all".
                subject.add(0,map);
                totalStage = stage;
                //初始学段-学段为第一个，科目为默认全部
                SubjectGridAdapter subjectGridAdapter = new SubjectGridAdapter(subject,activity);
                subjectGrid.setAdapter(subjectGridAdapter);

                //封装学段
                StageListAdapter stageListAdapter = new StageListAdapter(stage,activity);
                // Added before setAdapter, because older ListView versions reject a header added
                // after the adapter. Stage rows handle their own clicks, so the header's offset
                // never reaches adapter indices.
                stageListView.addHeaderView(totalHeaderView);
                stageListView.setAdapter(stageListAdapter);

                TeachTypeGridAdapter teachTypeGridAdapter = new TeachTypeGridAdapter(teachType,activity);
                TypeGridAdapter typeGridAdapter = new TypeGridAdapter(resources,activity);
                teachTypeGrid.setAdapter(teachTypeGridAdapter);
                resourceTypeGrid.setAdapter(typeGridAdapter);



                break;
        }
    }

    @Override
    public void onProgressUpdate(Object target, Object[] params) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is fetched before checking which grid fired; in each grid, position 0 is the
        // inserted "all" entry.
        Map map = (Map)parent.getAdapter().getItem(position);
        if(parent==subjectGrid){
            SubjectGridAdapter adapter = (SubjectGridAdapter)parent.getAdapter();
            adapter.setPosition(position);
            adapter.notifyDataSetChanged();
            if(position==0){
                selectSubjectMap = null;
            }else{
                this.selectSubjectMap = map;
            }
        }else if(parent==resourceTypeGrid){
            TypeGridAdapter adapter = (TypeGridAdapter)parent.getAdapter();
            adapter.setPosition(position);
            adapter.notifyDataSetChanged();
            if(position == 0){
                resourceTypeMap = null;
            }else{
                this.resourceTypeMap = map;
            }
        }else if(parent==teachTypeGrid){
            TeachTypeGridAdapter adapter = (TeachTypeGridAdapter)parent.getAdapter();
            adapter.setPosition(position);
            adapter.notifyDataSetChanged();
            if(position == 0){
                teachTypeMap = null;
            }else{
                this.teachTypeMap = map;
            }
        }
    }

    /**
     * Row views cached in each recycled stage row's tag, so getView skips findViewById on reuse.
     */
    class ViewHolder{
        private TextView textView;
        private NoScrollGridView gridView;
    }

    /**
     * Adapter for stage rows; position is the highlighted stage index, and -1 leaves every title
     * in the normal style.
     */
    class StageListAdapter extends BaseAdapter {

        private List<Map> list;
        private Context context;
        private int position = -1;

        public StageListAdapter(List<Map> list, Context context){
            this.list = list;
            this.context = context;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean isEmpty() {
            return list==null||list.size()==0;
        }

        @Override
        public int getCount() {
            // An empty or null list still reports one row, so the empty layout is shown; getItem
            // then returns null.
            return isEmpty()?1:list.size();
        }

        @Override
        public Object getItem(int i) {
            return isEmpty()?null:list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // The empty layout is inflated fresh each time rather than recycled.
            if(this.isEmpty()) return LayoutInflater.from(context).inflate(R.layout.listview_empty, null);

            if(view==null){
                ViewHolder viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.stage_list_item, null);
                viewHolder.textView = (TextView) view.findViewById(R.id.title);
                viewHolder.gridView = (NoScrollGridView) view.findViewById(R.id.list_grid);
                view.setTag(viewHolder);
            }
            // Both paths end with a holder in the tag: a new row gets one just above, and a
            // recycled row already carries its own.
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            final Map map = list.get(i);
            viewHolder.textView.setText((String)map.get("name"));

            if(this.position == i){
                viewHolder.textView.setBackgroundResource(R.drawable.button_click);
                viewHolder.textView.setTextColor(getResources().getColor(R.color.white));
            }else{
                viewHolder.textView.setBackgroundResource(R.drawable.button_normal);
                viewHolder.textView.setTextColor(getResources().getColor(R.color.black));
            }

            // Each stage map needs "grade" and "subject" lists; a missing subject list throws at
            // the contains check below.
            List gridList = (List)map.get("grade");
            final List subjectList = (List)map.get("subject");
            Map subjectMap = new HashMap();
            subjectMap.put("name","全部");
            // The check compares by content, so repeated binding adds at most one "all" entry. It
            // changes the list inside the stage map itself, so totalStage sees the same entry.
            if(!subjectList.contains(subjectMap)){
                subjectList.add(0,subjectMap);
            }

            // Listeners are recreated on each bind so they capture this row's index i and stage
            // map.
            viewHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a stage title drops any grade choice. With needRefresh false, every
                    // row gets gradePosition -1 on redraw, so no grade stays highlighted. The
                    // subject grid switches to this stage's subjects, and the subject filter is
                    // cleared.
                    gradePosition = -1;
                    gradeMap = null;
                    needRefresh = false;
                    totalRefresh = false;
                    setPosition(i);
                    notifyDataSetChanged();
                    stageMap = map;
                    SubjectGridAdapter subjectGridAdapter0 = new SubjectGridAdapter(subjectList,activity);
                    subjectGrid.setAdapter(subjectGridAdapter0);
                    selectSubjectMap = null;
                    totalBtn.setBackgroundResource(R.drawable.button_normal);
                    totalBtn.setTextColor(getResources().getColor(R.color.black));
                }
            });

            // Example: tapping grade 2 in stage row 1 sets gradePosition 2, stagePosition 1 and
            // needRefresh true. On redraw, row 1 gets position 2, and rows 0 and 2 keep the
            // adapter's own default. After a stage-title tap, every row gets -1. After "all
            // stages", totalRefresh forces -1 everywhere.
            StageGridAdapter stageGridAdapter = new StageGridAdapter(gridList,context);
            if(totalRefresh){
                stageGridAdapter.setPosition(-1);
            }else{
                if(needRefresh){
                    if(stagePosition == i){
                        stageGridAdapter.setPosition(gradePosition);
                    }
                }else{
                    stageGridAdapter.setPosition(gradePosition);
                }

            }

            viewHolder.gridView.setAdapter(stageGridAdapter);
            viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Records the grade and the row it belongs to, and selects and highlights that
                    // stage. Redrawing the list then keeps the grade highlight only in this row.
                    // The subject grid also switches to this stage's subjects.
                    stageMap = map;
                    needRefresh = true;
                    totalRefresh = false;
                    gradePosition = position;
                    stagePosition = i;
                    gradeMap = (Map) parent.getAdapter().getItem(position);
                    setPosition(i);
                    notifyDataSetChanged();
                    SubjectGridAdapter subjectGridAdapter = new SubjectGridAdapter(subjectList,activity);
                    totalBtn.setBackgroundResource(R.drawable.button_normal);
                    totalBtn.setTextColor(getResources().getColor(R.color.black));
                    subjectGrid.setAdapter(subjectGridAdapter);
                    selectSubjectMap = null;
                }
            });

            return view;
        }
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.total_stage:
                // Clears stage and grade but leaves the subject grid and selectSubjectMap as they
                // were.
                stageMap = null;
                gradeMap = null;
                // A fresh adapter starts at position -1, so no stage title is highlighted. If base
                // info has not loaded yet, totalStage is null and the list shows the empty row.
                StageListAdapter stageListAdapter = new StageListAdapter(totalStage,activity);
                stageListView.setAdapter(stageListAdapter);
                totalBtn.setBackgroundResource(R.drawable.button_click);
                totalBtn.setTextColor(getResources().getColor(R.color.white));
                // Makes every rebuilt grade grid drop its highlight until a stage or grade is
                // tapped again.
                totalRefresh = true;
                break;
            case R.id.commit_search_btn:
                // Each missing selection becomes an empty string, so BookResultActivity always
                // receives all five extras, with empty meaning no filter on that field.
                String subjectId = selectSubjectMap==null?"":(String)selectSubjectMap.get("id");
                String stageId = stageMap==null?"":(String)stageMap.get("id");
                String gradeId = gradeMap==null?"":(String)gradeMap.get("id");
                String resourceId = resourceTypeMap==null?"":(String)resourceTypeMap.get("id");
                String teachTypeId = teachTypeMap==null?"":(String)teachTypeMap.get("id");
                Intent intent = new Intent(activity, BookResultActivity.class);
                intent.putExtra("subjectId",subjectId);
                intent.putExtra("stageId",stageId);
                intent.putExtra("gradeId",gradeId);
                intent.putExtra("resourceId",resourceId);
                intent.putExtra("teachTypeId",teachTypeId);
                startActivity(intent);
                break;
        }
    }


}
