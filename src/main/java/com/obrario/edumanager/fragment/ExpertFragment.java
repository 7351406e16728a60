/*
 * Lists experts for the current area in a pull-to-refresh list, first from a per-area DataDao
 * cache and then page by page from HttpService. On first inflation init either parses the cached
 * JSON on a background AsyncTask (GET_INFO) or, with no cache, requests page 1 under id 4000. A
 * page-1 reply is cached in the background (SAVE_INFO); both tasks end in onPostExecute, which
 * puts the list into the adapter, while later pages arrive under id 4001 and are appended. Tapping
 * a row opens that expert's detail by "expertid".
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.activity.ExpertDetailActivity;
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
import com.obrario.edumanager.widget.CircularImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ExpertFragment extends Fragment implements EncryptHttpUtils.EncryptHttpHandler, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener, ImageUtils.ImageLoadHandler<CircularImage>, AsyncTask.AsyncTaskHandler {

	/**
	 * AsyncTask targets: SAVE_INFO caches a fetched first page and GET_INFO parses the cached one.
	 */
	private static final int SAVE_INFO = 1000;
	private static final int GET_INFO = 1001;
	
	private View view;
	private Activity activity;
	private EducationApplication myApplication;

	/**
	 * Read once in init and sent with every expert request below.
	 */
	private UserInfo userInfo;
	private PullToRefreshListView listView;
	private ExpertAdapter adapter;
	private ProgressBar loadPb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			view = inflater.inflate(R.layout.expert_fragment, null);
			init();
		}
		return view;
	}

	private void init() {
		activity = getActivity();
		myApplication = (EducationApplication) activity.getApplication();
		userInfo = myApplication.getUserInfo();
		listView = (PullToRefreshListView) view.findViewById(R.id.refresh_listView);
		// BOTH lets pull-down reload page 1 and pull-up fetch the next page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(this);
		// Starts with no rows; onPostExecute or a later page fills it.
		adapter = new ExpertAdapter(activity, R.layout.expert_list_item, null);
		listView.setAdapter(adapter);
		listView.setShowIndicator(false);
		loadPb = (ProgressBar) view.findViewById(R.id.loadingPb);
		listView.setOnItemClickListener(this);
		// The cache is keyed by the area code of EducationApplication.area; an empty or null entry
		// means a network fetch, otherwise the stored JSON is parsed in the background.
		String data = DataDao.getInstance().findExpertData(activity, EducationApplication.area.getAreaCode());
		if (StringUtils.isEmpty(data)) {
			HttpService.expertList(4000, this, null, "1", userInfo);
			loadPb.setVisibility(View.VISIBLE);
		} else {
			com.obrario.edumanager.utils.AsyncTask task = new com.obrario.edumanager.utils.AsyncTask(GET_INFO, this);
			task.run(data);
			loadPb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public <T> void httpClientEncryptError(T target) {
		httpClientError(target, null);
	}

	@Override
	public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {
		httpClientError(target, result);
	}

	@Override
	public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();

		// Checks run in order: transport result, parseable JSON, then the server's success flag;
		// each failure shows its own message and stops.
		if (!result.isSuccess()) {
			To.showShort(activity, result.getMessage());
			return;
		}
		JsonResult json = result.getJson();
		if (json == null) {
			To.showShort(activity, R.string.serverError);
			return;
		}
		if (!json.isSuccess()) {
			To.showShort(activity, json.getMessage());
			return;
		}
		List list;
		switch ((Integer) target) {
		case 4000:// 首页
			Map pageMap = (Map) json.getData();
			if (pageMap != null) {
				// "rows" holds the page's items; an empty or missing page shows a no-data notice
				// and leaves the list as it is.
				list = (List) pageMap.get("rows");
				if (list == null || list.size() == 0) {
					To.showShort(activity, "无数据");
					break;
				}
				// The first page isn't shown directly: SAVE_INFO stores it under the area code and
				// returns it, then onPostExecute hands it to the adapter, so cache and screen hold
				// the same page.
				com.obrario.edumanager.utils.AsyncTask task = new com.obrario.edumanager.utils.AsyncTask(SAVE_INFO, this);
				task.run(list);
			}
			break;
		case 4001:// 下一页
			Map pageData = (Map) json.getData();
			list = pageData == null ? null : (List) pageData.get("rows");
			if (list == null || list.size() == 0) {
				To.showShort(activity, "无数据");
				break;
			}
			// Later pages are appended; the adapter's page count supplies the number asked for in
			// onPullUpToRefresh.
			adapter.addList(list, true);
			break;
		}
	}

	@Override
	public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();
		To.showShort(activity, "网络不给力");
	}

	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long byteCount, long byteTotal) {

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down always asks for page 1 under id 4000, so its result goes through the cache
		// again.
		HttpService.expertList(4000, this, null, "1", userInfo);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 下一页
		HttpService.expertList(4001, this, null, String.valueOf(adapter.getNextPage()), userInfo);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map map = (Map) parent.getAdapter().getItem(position);
		String expertId = (String) map.get("expertid");
		Intent intent = new Intent(activity, ExpertDetailActivity.class);
		intent.putExtra("expertId", expertId);
		startActivity(intent);
	}

	@Override
	public void imageLoaded(CircularImage imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void imageLoadError(CircularImage imageView) {
		// A failed photo shows the loading placeholder instead of a blank circle.
		imageView.setImageResource(R.drawable.icon_img_loading_small);
	}

	@Override
	public Object doInBackground(Object target, com.obrario.edumanager.utils.AsyncTask task, Object[] params) {
		// Runs off the UI thread; the value returned goes to onPostExecute as its result.
		Object value = null;
		switch ((Integer) target) {
		case SAVE_INFO:
			List list = (List) params[0];
			DataDao.getInstance().insertExpert(activity, EducationApplication.area.getAreaCode(), JsonUtils.toJson(list));
			value = list;
			break;
		case GET_INFO:
			String data = (String) params[0];
			// GET_INFO turns the cached JSON string back into a list; the screen only changes
			// later in onPostExecute.
			value = JsonUtils.jsonToObject(data, ArrayList.class);
			break;	
		}

		return value;
	}

	@Override
	public void onProgressUpdate(Object target, Object[] params) {

	}

	@Override
	public void onPostExecute(Object target, Object result) {
		// Hides the spinner that init showed, once either task finishes.
		loadPb.setVisibility(View.GONE);
		switch ((Integer) target) {
		case SAVE_INFO:
		case GET_INFO:
			List list = (List) result;
			adapter.setList(list, true);
			break;
		}
	}

	/**
	 * Binds each expert map to a row: a title, the description without HTML, and a round photo.
	 */
	class ExpertAdapter extends CommonAdapter<Map> {

		public ExpertAdapter(Context context, int LayoutId, List<Map> list) {
			super(context, LayoutId, list);
		}

		@Override
		public void convert(Wrapper<Map> holder, Map item, int position, int selectPosition) {
			String subjects = (String) item.get("subject");
			// A non-blank "subject" adds a third part in parentheses, so the title reads as expert
			// name, type name, then the "subjects" value in parentheses; otherwise just name and
			// type.
			if(StringUtils.isNotBlank(subjects))
			{
				String title=String.format("%s %s (%s)", Utils.getString(item.get("expertname")),Utils.getString(item.get("experttypename")) ,Utils.getString(item.get("subjects")));
				holder.setText(R.id.title,title);
				
			}
			else
			{
				String title=String.format("%s %s", Utils.getString(item.get("expertname")),Utils.getString(item.get("experttypename")));
				holder.setText(R.id.title,title);
			}
			String txtcontent=Utils.getString(item.get("expertintr"));
			// Strips every tag, opening or closing; e.g. "<p>Math <b>tutor</b></p>" becomes "Math
			// tutor".
			txtcontent=txtcontent.replaceAll("</?[^>]+>","");
			// Removes each tab and carriage return; a newline is removed only when a closing
			// anchor tag directly follows it.
			txtcontent=txtcontent.replaceAll("<a>\\s*|\t|\r|\n</a>","");
          
			holder.setText(R.id.desc,txtcontent);
            String photoUrl = Utils.getString(item.get("expertimage"));
			CircularImage imageView = (CircularImage) holder.getView(R.id.cover_user_photo);
			if(StringUtils.isNotBlank(photoUrl))
			{
			   // Loads the photo asynchronously at 100 by 100; imageLoaded or imageLoadError then
			   // sets the result on this view.
			   ImageUtils.getInstance(activity).loadImg(imageView, ExpertFragment.this, photoUrl, 100, 100);
			}
			else
			{
			   // A recycled row would otherwise keep another expert's photo.
			   imageView.setImageResource(R.drawable.icon_img_loading_small);
			}
		}
		
		
	}
}
