/*
 * Runs a keyword search over news or activities and shows the rows in a pull-to-refresh list: the
 * search text or a pull-down fetches page 1, and a pull-up fetches the next page. The type extra,
 * read once in init, fixes the adapter, the title and the HttpService call, and every later branch
 * tests that same field. Each request passes this activity as its handler, so replies come back to
 * httpClientSuccess, which hides the keyboard, ends the spinner and refresh header, then replaces
 * or appends rows by request code. Encrypt, decrypt and network failures all end in
 * httpClientError.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.obrario.edumanager.activity.NewsDetailActivity;
import com.obrario.edumanager.adapter.NewsListAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Search screen for news or activities, chosen by the "type" extra. The request code sent with
 * each call comes back as t in httpClientSuccess: 1700 is a first news page, 3501 a later news
 * page, 3602 a first activity page, 3601 a later one.
 */
public class NewsSearchActivity extends Activity implements
		PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener,
		EncryptHttpUtils.EncryptHttpHandler,
		ImageUtils.ImageLoadHandler<ImageView>,
		AdapterView.OnItemClickListener {
	private LinearLayout finishBtn;
	/**
	 * Holds news rows and also supplies the page number for a news pull-up through getNextPage.
	 */
	NewsListAdapter adapter;
	private String type;
	private EducationApplication application;
	private View searchLayout;
	private PullToRefreshListView listView;
	private ProgressBar loadPb;

	private TextView searchText; // 搜索
	private EditText searchEdit; // 输入搜索关键字
	private TextView titleText;
	/**
	 * Holds activity rows drawn by the inner ActivityAdapter; it starts with a null list and only
	 * search replies fill it.
	 */
	private ActivityAdapter activityAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_search_layout);
		init();
	}

	private void init() {
		// The caller must set this extra: every branch calls type.equals, so a missing extra
		// throws NullPointerException.
		type = getIntent().getStringExtra("type");
		adapter = new NewsListAdapter(this);
		titleText = (TextView) findViewById(R.id.titleTextView);
		activityAdapter = new ActivityAdapter(this,R.layout.activity_list_item,null);
		application = (EducationApplication) getApplication();
		listView = (PullToRefreshListView) findViewById(R.id.refresh_listView);
		finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
		loadPb = (ProgressBar) findViewById(R.id.loadingPb);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchText = (TextView) findViewById(R.id.search_text);
		searchLayout = findViewById(R.id.search_layout);
		listView.setOnRefreshListener(this);
		finishBtn.setOnClickListener(this);
		searchText.setOnClickListener(this);
		// BOTH turns on pull-down for a fresh page 1 and pull-up for the next page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		if(type.equals("activity")){
			listView.setAdapter(activityAdapter);
			titleText.setText("活动搜索");
		}
		else{
			listView.setAdapter(this.adapter);
			titleText.setText("新闻搜索");
		}
		listView.setOnItemClickListener(this);
		listView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

			@Override
			public void onPullEvent(final PullToRefreshBase<ListView> refreshView,
									final PullToRefreshBase.State state, final PullToRefreshBase.Mode direction) {
				// Stops parent views from taking the touch stream while a pull is in progress.
				refreshView.getParent().requestDisallowInterceptTouchEvent(true);
				switch (direction) {
					case PULL_FROM_END:
						refreshView.getLoadingLayoutProxy().setReleaseLabel("释放加载更多");
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
						break;
					case PULL_FROM_START:
						refreshView.getLoadingLayoutProxy().setReleaseLabel("释放刷新数据");
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
						break;
				}
			}
		});
	}



	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		//下拉刷新
		String k = searchEdit.getText().toString();
		// A blank keyword sends no request, but onRefreshComplete must still run or the refresh
		// header keeps spinning.
		if(StringUtils.isBlank(k)){
			To.showShort(this, "请输入搜索关键字");
			listView.onRefreshComplete();
		}
		else{
			if(type.equals("activity"))
				HttpService.activityList(3602, this,k, "1", application.getUserInfo());
			else {
				HttpService.newsList(1700, this,k, "1", application.getUserInfo());
				// The spinner is shown only on the news branch here; httpClientSuccess or
				// httpClientError hides it again.
				loadPb.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// 上拉加载
		int next = adapter.getNextPage();
		// A pull-up sends 3501 for news and 3601 for activities, so the reply is appended.
		String k = searchEdit.getText().toString();
		// Uses the same blank check as pull-down; the next page number comes from whichever
		// adapter holds the current type's rows.
		if(StringUtils.isBlank(k)){
			To.showShort(this, "请输入搜索关键字");
			listView.onRefreshComplete();
		}else
		
			if(type.equals("activity"))
				HttpService.activityList(3601, this,
						searchEdit.getText().toString(), String.valueOf(activityAdapter.getNextPage()),
						application.getUserInfo());
			else
				HttpService.newsList(3501, this,
						searchEdit.getText().toString(), String.valueOf(next),
						application.getUserInfo());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			searchLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.finishBtn:
			this.finish();
			break;
		// The search text works as the submit button and asks for page 1 with the same request
		// codes as pull-down, so its reply replaces the rows.
		case R.id.search_text: {
			String k = searchEdit.getText().toString();
			if(StringUtils.isBlank(k)){
				To.showShort(this, "请输入搜索关键字");
			}else {
				if(type.equals("activity"))
					HttpService.activityList(3602, this,k, "1", application.getUserInfo());
				else
					HttpService.newsList(1700, this,
							k, "1", application.getUserInfo());
				loadPb.setVisibility(View.VISIBLE);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public <T> void httpClientEncryptError(T t) {
		// An encrypt failure has no result object, so null is passed on; httpClientError reads
		// neither argument.
		httpClientError(t, null);
	}

	@Override
	public <T> void httpClientDecryptError(T t,
										   HttpUtils.HttpClientResult httpClientResult) {
		httpClientError(t, httpClientResult);
	}

	@Override
	public <T> void httpClientSuccess(T t,
									  HttpUtils.HttpClientResult httpClientResult) {
		// 隐藏软键盘
		View view = getWindow().peekDecorView();
		// peekDecorView returns null when the window has no decor yet, and then the keyboard step
		// is skipped.
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// Cleared before the result is checked, so every reply, good or bad, stops the spinner and
		// the refresh header.
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();
		// Failures are checked in three layers in order: the transport result, then missing JSON,
		// then the JSON's own success flag and message.
		if (!httpClientResult.isSuccess()) {
			To.showShort(this, httpClientResult.getMessage());
		} else {
			JsonResult json = httpClientResult.getJson();
			if (json == null) {
				To.showShort(this, R.string.serverError);
			} else if (!json.isSuccess()) {
				To.showShort(this, json.getMessage());
			} else {
				// t is the Integer request code handed to HttpService, and it decides between
				// replacing rows and appending them.
				switch (((Integer) t).intValue()) {
				case 3501:
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) json
							.getData();
					List<Map> results = (List<Map>) map.get("rows");
					if (results == null || results.size() == 0) {
						To.showShort(this, "无数据");
					}
					// Runs after the notice too, so a null or empty results list is still passed
					// to addOtherList.
					this.adapter.addOtherList(results, true);
					break;
				case 1700:
					@SuppressWarnings("unchecked")
					Map<String, Object> searchResult = (Map<String, Object>) json
							.getData();
					List<Map> searchList = (List<Map>) searchResult.get("rows");
					if (searchList == null || searchList.size() == 0) {
						To.showShort(this, "查无相关新闻");
					} else {
						// reset swaps in page 1 of the new search; an empty result only shows the
						// notice and leaves the old rows on screen.
						this.adapter.reset(null, searchList);
					}
					break;
					case 3602:
						@SuppressWarnings("unchecked")
						Map<String, Object> searchActivityResult = (Map<String, Object>) json
								.getData();
						List<Map> searchaList = (List<Map>) searchActivityResult.get("rows");
						if (searchaList == null || searchaList.isEmpty()) {
							To.showShort(this, "查无数据");
						} else {
							// setList replaces the rows with page 1.
							activityAdapter.setList(searchaList,true);
						}
						break;
					case 3601:
						List<Map> moreList = (List<Map>) ((Map<String, Object>) json.getData()).get("rows");
						if (moreList == null || moreList.isEmpty()) {
							To.showShort(this, "无数据");
						} else {
							// Appends the next page; an empty page only shows the notice.
							activityAdapter.addList(moreList, true);
						}
						break;
				}
			}
		}
	}

	/**
	 * Every failure path ends here; it only restores the UI so another pull or search can start.
	 */
	@Override
	public <T> void httpClientError(T t, HttpUtils.HttpClientResult httpClientResult) {
		To.showShort(this, "网络异常");
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();
	}

	@Override
	public <T> void httpDownLoadProgressUpdate(T t, long l, long l2) {

	}

	@Override
	public void imageLoaded(ImageView imageView, Bitmap value) {
		// Callback for the loadImg call in ActivityAdapter, which passes this activity as its
		// handler.
		imageView.setImageBitmap(value);
	}

	@Override
	public void imageLoadError(ImageView imageView) {
		imageView.setImageResource(R.drawable.icon_img_loading_small);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Only activity rows open a detail screen; a click on a news row does nothing here.
		if(type.equals("activity")){
			Map item = (Map) adapterView.getAdapter().getItem(i);
			if(item!=null){
				Intent intent = new Intent(this,NewsDetailActivity.class);
				// The row map goes whole into the intent, so the cast needs the adapter's item to
				// be Serializable.
				intent.putExtra("map", (Serializable)item);
				intent.putExtra("type", "activity");
				startActivity(intent);
			}
		}
		
	}
	/**
	 * Binds one activity row: a month/day badge, the name, the introduction and an optional image
	 * loaded at 480x320.
	 */
	class ActivityAdapter extends CommonAdapter<Map>{

		public ActivityAdapter(Context context, int LayoutId, List<Map> list) {
			super(context, LayoutId, list);
		}
	
		@Override
		public void convert(Wrapper<Map> wrapper, Map item, int position,int selectPosition) {
			String startTime = (String) item.get("activestarttime");
			if(StringUtils.isNotBlank(startTime)){
				// Expects a yyyy-MM-dd prefix, where characters 5–6 are the month and 8–9 the day;
				// a non-blank value shorter than 10 characters throws
				// StringIndexOutOfBoundsException.
				wrapper.setText(R.id.month, startTime.substring(5,7)+"月");
				wrapper.setText(R.id.day, startTime.substring(8,10));
			}
			wrapper.setText(R.id.title, Utils.getString(item.get("activename")));
			wrapper.setText(R.id.desc, Utils.getString(item.get("activeintrol")));
			ImageView imgView = wrapper.getView(R.id.list_item_img);
			String url = Utils.getString(item.get("activeimage"));
			// A row with no image URL skips loading and keeps whatever image the recycled view
			// already shows.
			if(!TextUtils.isEmpty(url)){
				ImageUtils.getInstance(NewsSearchActivity.this).loadImg(
						imgView, NewsSearchActivity.this, url, 480, 320);
			}
		}
	}

}
