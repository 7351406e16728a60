/*
 * Shows the activities for the current area in a pull-to-refresh list, loading from a local cache
 * first and then from the server. init reads the cached JSON for EducationApplication.area. If a
 * cache exists, it is parsed on a background task and shown, and a Handler message sends the
 * server request one second later; otherwise the request goes out at once. Server replies arrive
 * in httpClientSuccess, dispatched by a target code: 3600 reloads page one, 3601 appends the next
 * page and 3602 replaces the list with search results. Page-one results are written to DataDao on
 * a background task before they are shown.
 */
package com.obrario.edumanager.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.activity.LoginActivity;
import com.obrario.edumanager.activity.MainActivity;
import com.obrario.edumanager.activity.NewsDetailActivity;
import com.obrario.edumanager.activity.PersonActivity;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.DateUtils;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.PreferencesUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ActivityFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView>,View.OnClickListener,EncryptHttpUtils.EncryptHttpHandler,AdapterView.OnItemClickListener,AsyncTask.AsyncTaskHandler , ImageUtils.ImageLoadHandler<ImageView>{
	
	/**
	 * Target codes for the AsyncTask callbacks. GET_INFO parses the cached JSON and
	 * SAVE_ACTIVITY_LIST stores a fresh server list; both end in onPostExecute, which replaces the
	 * adapter contents.
	 */
	private static final int GET_INFO = 1001;
	private static final int SAVE_ACTIVITY_LIST = 1000;

	private View view;
	private ActivityAdapter adapter;
	private PullToRefreshListView listView;
	/**
	 * Becomes true only when a 3602 search returns rows, and false on any successful page-one
	 * reply. It selects the pull-down label and makes pull-up request further search pages instead
	 * of the normal list.
	 */
	private boolean isSearch = false;
	private MainActivity activity;
	
	private String curAreaCode;
	private String curAreaName;
	private LinearLayout toRightBtn;
	private EducationApplication myApplication;
	private UserInfo userInfo;
	private LinearLayout searchBtn;
	private View dialogView;
	private EditText dialogKeyWord;
	private ProgressBar loadPb;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is reused across re-creation and detached from any old parent; init runs only
		// on the first inflation.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		else {
			view = inflater.inflate(R.layout.activity_fragment, null);
			init();
		}
		return view;
	}

	private void init() {
		activity = (MainActivity) getActivity();
		myApplication = (EducationApplication)activity.getApplication();
		userInfo = myApplication.getUserInfo();
		((TextView)view.findViewById(R.id.other_text)).setText("趣活动");
		loadPb = (ProgressBar)view.findViewById(R.id.loadingPb);
		toRightBtn = (LinearLayout) view.findViewById(R.id.right_btn);
		searchBtn = (LinearLayout)view.findViewById(R.id.search_btn);
		dialogView = LayoutInflater.from(activity).inflate(R.layout.search_dialog, null);
		dialogKeyWord = (EditText) dialogView.findViewById(R.id.dialog_keyword);
		listView = (PullToRefreshListView)view.findViewById(R.id.refresh_listView);
		
		// BOTH enables pull-down, handled by onPullDownToRefresh, and pull-up, handled by
		// onPullUpToRefresh.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		
		listView.setShowIndicator(false);
		listView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				// Keeps the parent from intercepting the touch stream while a pull is in progress.
				refreshView.getParent().requestDisallowInterceptTouchEvent(true);
				switch (direction) {
					case PULL_FROM_END:
						refreshView.getLoadingLayoutProxy().setReleaseLabel("释放加载更多");
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
						break;
		
					case PULL_FROM_START:
						if(isSearch){
							refreshView.getLoadingLayoutProxy().setReleaseLabel("释放退出搜索");
							refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
						}
						else{
							// The last refresh time for this area comes from DataDao and is turned
							// into a label by DateUtils.calFreshTime.
							long time = DataDao.getInstance().findActivityFreshTime(activity, EducationApplication.area.getAreaCode());
							refreshView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
							refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.calFreshTime(time));
						}
						break;
					default:
						break;
				}
			}
		});
		
		// The adapter starts with no rows; its contents arrive later through setList or addList,
		// from either the cache or the server.
		adapter = new ActivityAdapter(activity, R.layout.activity_list_item, null);
		listView.setAdapter(adapter);
	
		toRightBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		View locationBtn = view.findViewById(R.id.locationBtn);
		locationBtn.setOnClickListener(this);
		TextView tv = (TextView)view.findViewById(R.id.area_name);
		// The area comes from static application state and is read once here. Cache keys and the
		// refresh label read EducationApplication.area again rather than curAreaCode.
		curAreaCode = EducationApplication.area.getAreaCode();
		curAreaName = EducationApplication.area.getAreaName();
		if(TextUtils.isEmpty(curAreaName)){
			tv.setText("请定位位置");
		}
		else{
			tv.setText(curAreaName);
		}
		// The cache is keyed by area code. An empty value means nothing is stored yet, so the
		// spinner stays until the server answers.
		String str = DataDao.getInstance().findActivityData(activity,EducationApplication.area.getAreaCode());
		if (StringUtils.isEmpty(str)) {
			HttpService.activityList(3600, this, null ,"1",userInfo);
			loadPb.setVisibility(View.VISIBLE);
		}
		else{
			// Show the cached list first, then refresh from the server shortly after
			loadPb.setVisibility(View.VISIBLE);
			AsyncTask asyncTask = new AsyncTask(GET_INFO,this);
			asyncTask.run(str);
			// The delayed message is picked up by handler, which sends the page-one request one
			// second after the cached list starts parsing.
			handler.sendEmptyMessageDelayed(3600, 1000);
		}
		
	}
	/**
	 * Handles only what 3600: it issues the page-one request with this fragment as callback, using
	 * the userInfo captured in init.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3600:
				HttpService.activityList(3600, ActivityFragment.this, null ,"1",userInfo);
				break;

			default:
				break;
			}
		};
	};
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Pull-down always requests page one, even in search mode. A successful reply clears
		// isSearch, which is how pulling down leaves a search.
		HttpService.activityList(3600, this, null ,"1",userInfo);
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page number comes from the adapter. In search mode the dialog keyword is sent again,
		// and the reply goes through the 3602 branch, which replaces the list rather than
		// appending to it.
		int nextPage = adapter.getNextPage();
		if(isSearch){
			HttpService.activityList(3602, this, dialogKeyWord.getText().toString() ,String.valueOf(nextPage),userInfo);
		}
		else{
			HttpService.activityList(3601, this, null, String.valueOf(nextPage),userInfo);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.locationBtn:
			activity.showLocationActivity();
			break;
			
		case R.id.search_btn:
			Intent intent2 = new Intent(activity,NewsSearchActivity.class);
			intent2.putExtra("type", "activity");
			startActivity(intent2);
			break;
			
		case R.id.right_btn:
			String userStr = PreferencesUtils.getString(activity, "userInfo");
			// Login is required when either the stored "userInfo" preference is blank or the
			// application holds no UserInfo. LoginActivity is started from the host activity, so
			// its result goes to MainActivity's onActivityResult, not to this fragment.
			if(StringUtils.isBlank(userStr) || myApplication.getUserInfo() == null){
				Intent intent = new Intent(activity,LoginActivity.class);
				activity.startActivityForResult(intent, 1000);
			}
			else{
				Intent intent = new Intent(activity,PersonActivity.class);
				startActivity(intent);
			}
			break;
			
		default:
			break;
		}
	}
	@Override
	public<T> void httpClientEncryptError(final T target) {
		// An encryption failure is reported the same way as a network error, with no result
		// object.
		httpClientError(target, null);
	}

	@Override
	public<T> void httpClientDecryptError(final T target, final HttpUtils.HttpClientResult httpClientResult) {
		httpClientError(target, httpClientResult);
	}
	@SuppressWarnings("unchecked")
	@Override
	public<T> void httpClientSuccess(final T target, HttpUtils.HttpClientResult httpClientResult) {
		// The spinner and pull indicator are reset before any check, so they stop even when the
		// reply is an error.
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();
		if(!httpClientResult.isSuccess()){
			To.showShort(activity,httpClientResult.getMessage());
			return;
		}
		JsonResult json = httpClientResult.getJson();
		if(json==null){
			To.showShort(activity,R.string.serverError);
			return;
		}
		if(json.isSuccess()){
			// target is the code that was passed to HttpService.activityList, boxed as an Integer.
			switch ((Integer)target) {
			case 3600:
				Map<String,Object> map = (Map<String, Object>) json.getData();
				// A page-one reply always leaves search mode. The rows are not shown here:
				// SAVE_ACTIVITY_LIST stores them in DataDao off the main thread, and onPostExecute
				// then displays them.
				isSearch = false;
				List<Map> dataList = (List<Map>) map.get("rows");
				if(dataList == null || dataList.isEmpty()){
				}
				else{
					AsyncTask asyncTask = new AsyncTask(SAVE_ACTIVITY_LIST, this);
					asyncTask.run(dataList);
				}
				break;

			case 3601:
				List<Map> nextList = (List<Map>) ((Map<String, Object>) json.getData()).get("rows");
				// An empty next page only shows a toast, and the current rows stay.
				if(nextList == null || nextList.isEmpty()){
					To.showShort(activity, "无数据");
				}
				else{
					adapter.addList(nextList, true);
				}
				break;
				
			case 3602:
				List<Map> searchList = (List<Map>) ((Map<String, Object>) json.getData()).get("rows");
				if(searchList == null || searchList.isEmpty()){
					To.showShort(activity, "查无数据");
				}
				else{
					// isSearch is set only when results exist, so an empty search keeps the
					// previous mode and list.
					isSearch = true;
					adapter.setList(searchList, true);
				}
				break;
			default:
				break;
			}
		}
		else {
			To.showShort(activity, json.getMessage());
		}
	}
	
	@Override
	public<T> void httpClientError(final T target, final HttpUtils.HttpClientResult httpClientResult) {
		// Any failure clears the spinner and pull indicator and shows a generic network toast,
		// whatever the target.
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();
		To.showShort(activity, "网络不给力");
	}
	@Override
	public<T> void httpDownLoadProgressUpdate(final T target, final long curByte,final long totalByte) {
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		Map curBean = (Map) parent.getAdapter().getItem(position);
		// These rows are the activity maps themselves, so they go to the detail screen directly,
		// unlike collection rows, which wrap them in JSON.
		if(curBean != null){
			Intent intent = new Intent(activity, NewsDetailActivity.class);
			intent.putExtra("map", (Serializable)curBean);
			intent.putExtra("type", "activity");
			startActivity(intent);
		}
	}
	private void initAlert(){
		AlertDialog.Builder alert = new AlertDialog.Builder(activity,R.style.fragmentStyle);
		alert.setTitle("搜索");
		alert.setView(dialogView);
		alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String keyWord = dialogKeyWord.getText().toString();
				if(StringUtils.isNotBlank(keyWord)){
					HttpService.activityList(3602,ActivityFragment.this, keyWord ,"1",userInfo);
					loadPb.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}
				else{
					dialog.dismiss();
				}
			}
		});
		alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if(dialogView.getParent()!=null){
			ViewGroup parent = (ViewGroup) dialogView.getParent();
			parent.removeView(dialogView);
		}
		alert.show();
	}
	
	/**
	 * Binds one activity map per row. The start date is split by fixed offsets of a
	 * "yyyy-MM-dd..." string into month (5–6) and day (8–9), then the name and intro are set, and
	 * the image is loaded through this fragment's ImageLoadHandler callbacks.
	 */
	class ActivityAdapter extends CommonAdapter<Map>{

		public ActivityAdapter(Context context, int LayoutId,List<Map> list) {
			super(context, LayoutId,list);
		}

		@Override
		public void convert(Wrapper<Map> wrapper, Map curBean,int curPosition,int lastPositin) {
			String startTime = (String) curBean.get("activestarttime");
			if(StringUtils.isNotBlank(startTime)){
				wrapper.setText(R.id.month, startTime.substring(5, 7) + "月");
				wrapper.setText(R.id.day, startTime.substring(8, 10));
			}
			wrapper.setText(R.id.title, Utils.getString(curBean.get("activename")));
			wrapper.setText(R.id.desc, Utils.getString(curBean.get("activeintrol")));
			
			ImageView imageView = (ImageView) wrapper.getView(R.id.list_item_img);
			String url = Utils.getString(curBean.get("activeimage"));
			if(!TextUtils.isEmpty(url)){
				ImageUtils.getInstance(activity).loadImg(imageView, ActivityFragment.this, url, 480, 320);
			}
		}
	}

	@Override
	public Object doInBackground(Object target, AsyncTask task, Object[] params) {
		switch ((Integer)target) {
		case GET_INFO:
			String str = (String) params[0];
			// Parsed as an ArrayList so that onPostExecute can cast the result to List.
			return JsonUtils.jsonToObject(str, ArrayList.class);
			
		case SAVE_ACTIVITY_LIST:
			List list = (List) params[0];
			DataDao.getInstance().insertActivity(activity,EducationApplication.area.getAreaCode(), "",
					JsonUtils.toJson(list));
			return list;
			
		default:
			break;
		}
		return null;
	}
	@Override
	public void onProgressUpdate(Object target, Object[] values) {
		
	}
	@Override
	public void onPostExecute(Object target, Object result) {
		// Both codes end the same way: the returned list replaces the adapter contents, whether it
		// came from the cache or was just saved.
		loadPb.setVisibility(View.GONE);
		switch ((Integer)target) {
		case GET_INFO:
		case SAVE_ACTIVITY_LIST:
			List<Map> list = (List) result;
			adapter.setList(list, true);
			break;
		default:
			break;
		}
	}
	@Override
	public void imageLoaded(ImageView imageView, Bitmap bitmap) {
		// Called by ImageUtils with the view the load was requested for.
		imageView.setImageBitmap(bitmap);
	}
	@Override
	public void imageLoadError(ImageView imageView) {
		imageView.setImageResource(R.drawable.icon_img_loading_small);
	}
}
