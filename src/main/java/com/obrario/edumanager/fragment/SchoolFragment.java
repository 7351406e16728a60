/*
 * Lists schools for the current area in a pull-to-refresh list, keeping the first page cached
 * through DataDao under the area code. On start, a cached JSON string is parsed by the AsyncTask
 * helper under GET_INFO; otherwise page 1 is requested with tag 3900. A page-1 reply is handed to
 * the helper under SAVE_INFO, which stores it as JSON and returns it. onPostExecute then puts
 * either result into the adapter, replacing its rows. Pulling up requests the adapter's next page
 * with tag 3901 and appends that reply directly. Tapping a row opens the school's detail screen by
 * its eduorgid.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.activity.SchoolDetailActivity;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SchoolFragment extends Fragment implements AdapterView.OnItemClickListener,EncryptHttpUtils.EncryptHttpHandler,PullToRefreshBase.OnRefreshListener2<ListView>,ImageUtils.ImageLoadHandler<ImageView>,AsyncTask.AsyncTaskHandler{
    private View view;
    private Activity activity;
    private EducationApplication myApplication;
    /**
     * Read once in init and reused for every school-list request.
     */
    private UserInfo userInfo;
    private ProgressBar loadPb;
    private PullToRefreshListView listView;
    private SchoolAdapter adapter;
    /**
     * Tags that tell doInBackground and onPostExecute whether a list is being written to the cache
     * or read from it.
     */
    private static final int SAVE_INFO = 1000,
                             GET_INFO = 1001;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Reuses the inflated view as in the first call: it is detached from its old parent and
        // init is skipped.
        if(view != null){
            ViewGroup group = (ViewGroup) view.getParent();
            if(group != null){
                group.removeView(view);
            }
            return view;
        }
        view = inflater.inflate(R.layout.shcool_fragment, null);
        init();
        return view;
    }

    private void init() {
        activity = getActivity();
        myApplication = (EducationApplication) activity.getApplication();
        userInfo = myApplication.getUserInfo();
        
        listView = (PullToRefreshListView) view.findViewById(R.id.refresh_listView);
        listView.setOnItemClickListener(this);
        listView.setShowIndicator(false);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        // The adapter starts with no rows and stays the same object for the fragment's life; all
        // later data goes in through setList or addList.
        adapter = new SchoolAdapter(activity, R.layout.school_list_item, null);
        listView.setAdapter(adapter);
        
        loadPb = (ProgressBar) view.findViewById(R.id.loadingPb);
        // use the cached school list of this area if there is one
        String data = DataDao.getInstance().findSchoolData(activity,EducationApplication.area.getAreaCode());
        // StringUtils.isEmpty treats null and "" alike, so both a missing cache entry and an empty
        // one fall back to the network.
        if (StringUtils.isEmpty(data)) {
            HttpService.schoolList(3900, this, null, "1", userInfo);
            loadPb.setVisibility(View.VISIBLE);
        } else {
            // The cached JSON is parsed through the helper under GET_INFO, and the spinner stays
            // until onPostExecute hides it.
            AsyncTask task = new AsyncTask(GET_INFO, this);
            task.run(data);
            loadPb.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // The tapped row's eduorgid is passed to the detail screen as orgId.
        Map map = (Map) parent.getAdapter().getItem(position);
        String orgId = (String) map.get("eduorgid");
        Intent intent = new Intent(activity,SchoolDetailActivity.class);
        intent.putExtra("orgId", orgId);
        startActivity(intent);
    }

    @Override
    public <T> void httpClientEncryptError(T target) {
        // Encrypt and decrypt failures end the same way as a network error: the spinner and
        // refresh header stop and a toast is shown.
        httpClientError(target, null);
    }

    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {
        httpClientError(target, result);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        loadPb.setVisibility(View.GONE);
        Map map;
        List list;
        listView.onRefreshComplete();
        // A transport-level failure is checked before the parsed JSON; a null JSON is reported
        // with the serverError string.
        if(!result.isSuccess()){
            To.showShort(activity, result.getMessage());
            return;
        }
        JsonResult json = result.getJson();
        if(json == null){
            To.showShort(activity, R.string.serverError);
        }else if(!json.isSuccess()){
            To.showShort(activity, json.getMessage());
        }else {
            // target is the Integer tag given to HttpService.schoolList: 3900 for page 1, 3901 for
            // a further page.
            int reType = (Integer)target;
            switch (reType) {
                case 3900:
                    map = (Map)json.getData();
                    if(map == null) return;
                    list = (List) map.get("rows");
                    // An empty first page leaves the shown rows and the cache untouched and only
                    // shows a toast.
                    if(list == null || list.size() == 0) {
                        To.showShort(activity, "无数据");
                        return;
                    }
                    // The page is not shown here. onPostExecute shows it after the helper has
                    // stored it, so the cache holds the last first page that was displayed.
                    AsyncTask task = new AsyncTask(SAVE_INFO, this);
                    task.run(list);
                    break;
                case 3901:
                    map = (Map)json.getData();
                    list = (List) map.get("rows");
                    if(list == null || list.size() == 0) {
                        To.showShort(activity, "无数据");
                        return;
                    }
                    // Further pages go straight into the adapter and are not cached, so a start
                    // from the cache shows only page 1.
                    adapter.addList(list,true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
        loadPb.setVisibility(View.GONE);
        listView.onRefreshComplete();
        To.showShort(activity, "网络不给力");
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte,long totalByte) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        HttpService.schoolList(3900, this, null, "1", userInfo);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The page number comes from the adapter; pull-down uses tag 3900 instead, so a reload
        // also refreshes the cache.
        HttpService.schoolList(3901, this, null, String.valueOf(adapter.getNextPage()), userInfo);
    }

    @Override
    public void imageLoaded(ImageView target, Bitmap bitmap) {
        target.setImageBitmap(bitmap);
    }

    @Override
    public void imageLoadError(ImageView target) {
        // On a failed load the placeholder drawable is shown, so the row does not keep an earlier
        // picture.
        target.setImageResource(R.drawable.icon_img_loading_small);
    }
    
    class SchoolAdapter extends CommonAdapter<Map>{


        public SchoolAdapter(Context context, int LayoutId, List<Map> list) {
            super(context, LayoutId, list);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position,int selectPosition) {
            String imageUrl;
            wrapper.setText(R.id.title, Utils.getString(item.get("eduorgname")));
            String txtcontent = Utils.getString(item.get("eduorgintro"));
            // An intro of "<p>Good <b>school</b></p>" becomes "Good school": every run from a '<'
            // to the next '>' is removed, whether or not it is a real tag.
            txtcontent = txtcontent.replaceAll("</?[^>]+>", "");//剔出<html>的标签
            txtcontent = txtcontent.replaceAll("<a>\\s*|\t|\r|\n</a>", "");//去除制表符、回车及残留的<a>片段
            wrapper.setText(R.id.desc, txtcontent);
            imageUrl =Utils.getString(item.get("eduorgimage"));
            ImageView imageView = (ImageView) wrapper.getView(R.id.image);
            if(StringUtils.isNotBlank(imageUrl)){
                // The picture is loaded into this row's ImageView with the fragment as callback,
                // and imageLoaded or imageLoadError sets the result.
                ImageUtils.getInstance(activity).loadImg(imageView, SchoolFragment.this, imageUrl,100, 100);
            }else{
                // A recycled row would otherwise keep another school's picture.
                imageView.setImageResource(R.drawable.icon_img_loading_small);
            }
        }
        
        
    }

    @Override
    public Object doInBackground(Object what, AsyncTask task, Object[] params) {
        List schoolList = null;
        String cachedJson = null;
        // SAVE_INFO writes the list as JSON under the current area code and returns the same list.
        // GET_INFO turns the cached string back into a list. onPostExecute casts either result to
        // a List.
        switch ((Integer) what) {
            case SAVE_INFO:
                schoolList = (List) params[0];
                DataDao.getInstance().insertSchool(activity, EducationApplication.area.getAreaCode(),JsonUtils.toJson(schoolList));
                break;
            case GET_INFO:
                cachedJson = (String) params[0];
                schoolList = JsonUtils.jsonToObject(cachedJson, ArrayList.class);
                break;
            default:
                break;
        }
        return schoolList;
    }

    @Override
    public void onProgressUpdate(Object what,Object[] values) {
        
    }

    @Override
    public void onPostExecute(Object what, Object result) {
        // Both tags end by replacing the adapter's rows, so a start from the cache and a fresh
        // page 1 display the same way.
        loadPb.setVisibility(View.GONE);
        switch ((Integer) what) {
            case SAVE_INFO:
            case GET_INFO:
                List resultList = (List) result;
                adapter.setList(resultList, true);
                break;
            default:
                break;
        }
    }

 
}
