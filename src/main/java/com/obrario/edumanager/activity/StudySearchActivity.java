/*
 * Search screen whose "type" intent extra picks one of three modes: school, expert, or (for any
 * other value) resources. Each mode has its own adapter and request codes. Tapping the search text
 * or pulling the list down sends the typed keyword through HttpService for page "1". Pulling up
 * asks the active adapter for its next page. Replies arrive asynchronously in httpClientSuccess,
 * which checks transport and JSON success, then switches on the returned request code to replace
 * or append rows. Every branch rereads the type field set in init, and init builds only the
 * adapter for that type.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.adapter.BookListAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils.EncryptHttpHandler;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils.HttpClientResult;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.ImageUtils.ImageLoadHandler;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.CircularImage;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 研修学习搜索页面
 */
public class StudySearchActivity extends Activity implements ImageLoadHandler<ImageView>, OnItemClickListener, OnClickListener, OnRefreshListener2, EncryptHttpHandler {

	/**
	 * Holds the "type" extra. "school" and "expert" select those modes and every other value means
	 * resource search. The adapters for the modes not chosen stay null.
	 */
	private String type;
	private EducationApplication application;
	private PullToRefreshListView listView;

	private LinearLayout finishBtn;
	private TextView titleText, searchText;
	private EditText searchEdit;
	private ProgressBar loadPb;
	private View searchLayout;
	/**
	 * At most one of these three adapters is non-null, the one matching type; the request-code
	 * cases below touch only that adapter.
	 */
	private BookListAdapter bookAdapter;
	private ExpertAdapter adapter;
	private SchoolAdapter schoolAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_search_layout);
		init();
	}

	private void init() {
		this.type = getIntent().getStringExtra("type");
		titleText = (TextView) this.findViewById(R.id.titleTextView);
		application = (EducationApplication) getApplication();
		listView = (PullToRefreshListView) this.findViewById(R.id.refresh_listView);
		finishBtn = (LinearLayout) this.findViewById(R.id.finishBtn);
		loadPb = (ProgressBar) this.findViewById(R.id.loadingPb);
		searchEdit = (EditText) this.findViewById(R.id.search_edit);
		searchText = (TextView) this.findViewById(R.id.search_text);
		searchLayout = this.findViewById(R.id.search_layout);
		listView.setOnRefreshListener(this);
		finishBtn.setOnClickListener(this);

		searchText.setOnClickListener(this);

		// BOTH turns on pull-down, which reloads page "1" through onPullDownToRefresh, and
		// pull-up, which loads the next page through onPullUpToRefresh.
		listView.setMode(Mode.BOTH);

		// equals is called on type, so the starting Intent must carry the "type" extra.
		if (type.equals("school")) {// 学校
			// Starts with no rows; the list fills only when a 3900 reply calls setList.
			schoolAdapter = new SchoolAdapter(this, R.layout.school_list_item, null);
			listView.setAdapter(schoolAdapter);
			titleText.setText("教育机构搜索");
		} else if (type.equals("expert")) {// 专家
			adapter = new ExpertAdapter(this, R.layout.expert_list_item, null);
			listView.setAdapter(adapter);
			titleText.setText("专家搜索");
		} else { // 资源
			// Starts empty; the 1200 reply fills it through reset with both the "playrows" and
			// "rows" lists.
			bookAdapter = new BookListAdapter(this, null, null, null);
			listView.setAdapter(bookAdapter);
			titleText.setText("资源搜索");
		}
		listView.setOnItemClickListener(this);
	}

	/**
	 * Callback for the row image loads, which pass this activity to ImageUtils.loadImg as the
	 * handler.
	 */
	@Override
	public void imageLoaded(ImageView target, Bitmap bitmap) {
		target.setImageBitmap(bitmap);
	}

	@Override
	public void imageLoadError(ImageView target) {
		// A failed load leaves the target view with no bitmap.
		target.setImageBitmap(null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
		Map map = (Map) adapterView.getAdapter().getItem(i);
		if (map != null) {
			// School mode opens school details and expert mode expert details. Resource rows open
			// their book details through BookListAdapter's own row click.
			if (type.equals("school")) {
				// Rows are server maps, and the school id is read from the "eduorgid" key.
				String orgId = (String) map.get("eduorgid");
				Intent intent = new Intent(this, SchoolDetailActivity.class);
				intent.putExtra("orgId", orgId);
				startActivity(intent);
			} else if (type.equals("expert")) {
				String expertId = (String) map.get("expertid");
				Intent intent = new Intent(this, ExpertDetailActivity.class);
				intent.putExtra("expertId", expertId);
				startActivity(intent);
			}

		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.finishBtn:
			this.finish();
			break;
		case R.id.search_text:
			// Only whitespace counts as blank, so a blank keyword stops before any request is
			// sent.
			String key = searchEdit.getText().toString();
			if (StringUtils.isBlank(key)) {
				To.showShort(this, "请输入搜索关键字");
				return;
			}
			// The request code comes back as target in httpClientSuccess. 3900, 4000 and 1200 fetch
			// page "1" and replace the list; 3901, 4001 and 1201 append the next page.
			if (type.equals("school")) {
				HttpService.schoolList(3900, this, key, "1", application.getUserInfo());
			} else if (type.equals("expert")) {
				HttpService.expertList(4000, this, key, "1", application.getUserInfo());
			} else {
				HttpService.resourceList(1200, this, "", "", "", "", "", key, "1", application.getUserInfo());
			}
			// Only the button search shows the spinner; httpClientSuccess and httpClientError both
			// hide it.
			loadPb.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public <T> void httpClientEncryptError(T target) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void httpClientDecryptError(T target, HttpClientResult result) {

	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public <T> void httpClientSuccess(T target, HttpClientResult result) {
		// Both indicators are cleared first, before any early return, so neither the spinner nor
		// the pull-to-refresh header stays up after a failed or empty reply.
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();
		// Three checks run in turn: the transport result, a missing parsed body (the generic
		// server-error string), and the JSON success flag. Each shows a toast and stops.
		if (!result.isSuccess()) {
			To.showShort(this, result.getMessage());
			return;
		}
		JsonResult json = result.getJson();
		if (json == null) {
			To.showShort(this, R.string.serverError);
			return;
		}
		if (!json.isSuccess()) {
			To.showShort(this, json.getMessage());
			return;
		}
		// target is the Integer request code handed to HttpService; codes not listed here are
		// ignored.
		switch ((Integer) target) {
		// First-page school reply: a non-empty "rows" list replaces the adapter contents. An empty
		// one keeps the old rows and only shows the no-data toast.
		case 3900:
			Map schoolMap = (Map) json.getData();
			if (schoolMap == null) {
				return;
			}
			List schoolList = (List) schoolMap.get("rows");
			if (schoolList != null && schoolList.size() != 0) {
				schoolAdapter.setList(schoolList, true);
			} else {
				To.showShort(this, "无数据");
			}

			break;
		case 3901:

			Map schoolMaps = (Map) json.getData();
			// A null data map is handled like an empty page, so both give the no-data toast
			// instead of returning silently.
			List schoolList1 = schoolMaps == null ? null : (List) schoolMaps.get("rows");
			if (schoolList1 == null || schoolList1.size() == 0) {
				To.showShort(this, "无数据");
			} else {
				schoolAdapter.addList(schoolList1, true);
			}
			break;

		case 4000:
			Map resultMan = (Map) json.getData();
			if (resultMan == null) {
				return;
			}
			List manList = (List) resultMan.get("rows");
			if (manList != null && manList.size() != 0) {
				adapter.setList(manList, true);
			} else {
				To.showShort(this, "无数据");
			}

			break;
		case 4001:
			Map manMnext = (Map) json.getData();
			List manList1 = manMnext == null ? null : (List) manMnext.get("rows");
			if (manList1 == null || manList1.size() == 0) {
				To.showShort(this, "无数据");
			} else {
				adapter.addList(manList1, true);
			}
			break;
		// First-page resource reply: "playrows" and "rows" go to reset together. A null data map
		// leaves the list as it was.
		case 1200:
			Map m = (Map) json.getData();
			if (m != null) {
				List rcList = (List) m.get("playrows");
				List orcList = (List) m.get("rows");
				bookAdapter.reset(rcList, orcList);
			}

			break;
		case 1201:
			Map m2 = (Map) json.getData();
			// Only "rows" is read when paging resources; "playrows" comes just with the first
			// page.
			List orcList2 = m2 == null ? null : (List) m2.get("rows");
			if (orcList2 == null || orcList2.size() == 0) {
				To.showShort(this, "无数据");
			}
			bookAdapter.addOtherList(orcList2, true);
			break;
		}
	}

	/**
	 * Transport failure: clears both indicators like the success path, then shows a generic
	 * network toast.
	 */
	@Override
	public <T> void httpClientError(T target, HttpClientResult result) {
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();
		To.showShort(this, "网络不给力");
	}

	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long currentBytes, long totalBytes) {

	}

	/**
	 * Same requests as the search button, without the spinner. On a blank keyword,
	 * onRefreshComplete is called right away so the pull header does not stay spinning.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		String key = searchEdit.getText().toString();
		if (StringUtils.isBlank(key)) {
			To.showShort(this, "请输入搜索关键字");
			listView.onRefreshComplete();
			return;
		}
		if (type.equals("school")) {
			HttpService.schoolList(3900, this, key, "1", application.getUserInfo());
		} else if (type.equals("expert")) {
			HttpService.expertList(4000, this, key, "1", application.getUserInfo());
		} else {
			HttpService.resourceList(1200, this, "", "", "", "", "", key, "1", application.getUserInfo());
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Same keyword check as pull-down, because the request needs the current text of the edit
		// box.
		String key = searchEdit.getText().toString();
		if (StringUtils.isBlank(key)) {
			To.showShort(this, "请输入搜索关键字");
			listView.onRefreshComplete();
			return;
		}

		if (type.equals("school")) {
			// The page number comes from the adapter and goes over as a string, for example 2
			// becomes "2". The reply returns under 3901 and is appended.
			int page = schoolAdapter.getNextPage();
			HttpService.schoolList(3901, this, key, page + "", application.getUserInfo());
		} else if (type.equals("expert")) {
			int page = adapter.getNextPage();
			HttpService.expertList(4001, this, key, page + "", application.getUserInfo());
		} else {
			int page = bookAdapter.getNextPage();
			HttpService.resourceList(1201, this, "", "", "", "", "", key, page + "", application.getUserInfo());
		}
	}

	/**
	 * Binds one school row: name, intro text with markup removed, and a 100 by 100 image.
	 */
	class SchoolAdapter extends CommonAdapter<Map> {

		@SuppressWarnings("all")
		public SchoolAdapter(Context context, int LayoutId, List<Map> list) {
			super(context, LayoutId, list);
		}

		@Override
		public void convert(Wrapper<Map> wrapper, Map item, int position, int selectPosition) {

			wrapper.setText(R.id.title, Utils.getString(item.get("eduorgname")));
			// The first pattern removes every tag, and the second then removes tabs and carriage
			// returns. For example "<p>A\tB</p>" becomes "A\tB" and then "AB".
			String txtcontent = Utils.getString(item.get("eduorgintro")).replaceAll("</?[^>]+>", "").replaceAll("<a>\\s*|\t|\r|\n</a>", "");
			wrapper.setText(R.id.desc, txtcontent);

			// The image is requested only when the URL is non-blank; the result comes back through
			// imageLoaded or imageLoadError.
			String imageUrl = Utils.getString(item.get("eduorgimage"));
			ImageView imageView = (ImageView) wrapper.getView(R.id.image);
			if (StringUtils.isNotBlank(imageUrl)) {
				ImageUtils.getInstance(StudySearchActivity.this).loadImg(imageView, StudySearchActivity.this, imageUrl, 100, 100);
			}

		}
	}

	/**
	 * Binds one expert row: a title built from name and type, the cleaned intro, and a photo in a
	 * circular view.
	 */
	class ExpertAdapter extends CommonAdapter<Map> {

		@SuppressWarnings("all")
		public ExpertAdapter(Context context, int LayoutId, List<Map> list) {
			super(context, LayoutId, list);
		}

		@Override
		public void convert(Wrapper<Map> wrapper, Map item, int position, int selectPosition) {
			// With a non-blank "subject" the title reads "name type (subjects)", otherwise just
			// "name type". For example "A", "B" and "C" give "A B (C)".
			String subjects = (String) item.get("subject");
			if (StringUtils.isNotBlank(subjects)) {
				String title = String.format("%s %s (%s)", Utils.getString(item.get("expertname")), Utils.getString(item.get("experttypename")),
						Utils.getString(item.get("subjects")));
				wrapper.setText(R.id.title, title);
			} else {
				String title = String.format("%s %s", Utils.getString(item.get("expertname")), Utils.getString(item.get("experttypename")));
				wrapper.setText(R.id.title, title);
			}

			// Same cleanup as school intros: tags stripped, then tabs and carriage returns
			// removed.
			String txtcontent = Utils.getString(item.get("expertintr")).replaceAll("</?[^>]+>", "").replaceAll("<a>\\s*|\t|\r|\n</a>", "");
			wrapper.setText(R.id.desc, txtcontent);

			String photoUrl = Utils.getString(item.get("expertimage"));
			CircularImage imageView = (CircularImage) wrapper.getView(R.id.cover_user_photo);
			if (StringUtils.isNotBlank(photoUrl)) {
				ImageUtils.getInstance(StudySearchActivity.this).loadImg(imageView, StudySearchActivity.this, photoUrl, 100, 100);
			}

		}
	}

}
