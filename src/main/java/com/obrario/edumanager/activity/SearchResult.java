/*
 * Runs one search chosen by the type name in the launching intent: institutions (request 3900),
 * experts (4000), or resources (1200, type "1" for books and "2" for videos). Each asks for page 1
 * with the keywords and whichever filter ids were sent. Institution replies are shown at once.
 * Expert and resource replies go through an AsyncTask keyed by its own codes, which saves them
 * with DataDao before onPostExecute builds the adapter. Row taps open a detail screen chosen by
 * the same type name, and images come back through imageLoaded or imageLoadError.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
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
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.CircularImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SearchResult extends Activity implements EncryptHttpUtils.EncryptHttpHandler,View.OnClickListener,AdapterView.OnItemClickListener,ImageUtils.ImageLoadHandler<ImageView>,AsyncTask.AsyncTaskHandler {
	private PullToRefreshListView listView;
	private LinearLayout finishBtn;
	private String keywords,searchType;//搜索关键词 搜索类型
	private String stageId,gradeId,subjectId;
	private BookListAdapter bookAdapter;
	private ExpertAdapter expertAdapter;
	private SchoolAdapter schooleAdapter;
	private ProgressBar loadPb;
	private EducationApplication myApplication;
	private UserInfo userInfo;
	private Intent intent;
    /**
     * Task codes for the AsyncTask callbacks, kept apart from the HTTP request codes 1200, 3900
     * and 4000 that httpClientSuccess switches on.
     */
    private static final int SAVE_INFO_EXPERT = 1000;
    private static final int GET_INFO = 1001;
    private static final int SAVE_INFO_BOOK = 1002;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seach_result);
		init();
	}
	private void init(){
		intent = getIntent();
		myApplication=(EducationApplication) getApplication();
		userInfo=myApplication.getUserInfo();
		finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
		loadPb=(ProgressBar) findViewById(R.id.loadingPb);
		listView=(PullToRefreshListView) findViewById(R.id.refresh_listView);
		// Stage, grade and subject are null when no filter was chosen. SearchPage always sets
		// searchType before starting this screen, and the equals calls below need it non-null.
		keywords = intent.getStringExtra("keywords");
		searchType = intent.getStringExtra("searchType");
		stageId = intent.getStringExtra("stage");
		gradeId = intent.getStringExtra("grade");
		subjectId = intent.getStringExtra("subject");
		finishBtn.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		// These names must match the ones in SearchPage's type list; a name that matches none
		// sends no request.
		if(searchType.equals("教育机构")){
			HttpService.schoolList(3900,this,keywords, 1+"",userInfo);
		}else if(searchType.equals("专家")){
			// Experts are searched by subject and stage only; the grade id is not sent.
			HttpService.expertSearch(4000, this, keywords, subjectId, stageId, 1+"", userInfo);
		}else if(searchType.equals("图书")){
			// Both resource searches use code 1200, so their replies share one branch; only the
			// type argument differs.
			HttpService.resourceSearch(1200, this, keywords, "1", gradeId, subjectId, stageId, "1", userInfo);
		}else if(searchType.equals("视频")){
			HttpService.resourceSearch(1200, this, keywords, "2", gradeId, subjectId, stageId, "1", userInfo);
		}
		// The loading bar is hidden again in both HTTP callbacks and in onPostExecute.
		loadPb.setVisibility(View.VISIBLE);
	}
	@SuppressWarnings("unchecked")
	@Override
	public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult httpClientResult) {
		loadPb.setVisibility(View.GONE);
		// A null result, from an unparsable body, ends the callback with no message.
		JsonResult result = JsonUtils.jsonToObject(httpClientResult.getBody(), JsonResult.class);
		if(result != null){
			if(!result.isSuccess()){
				To.showShort(this, result.getMessage());
				return;
			}
			// target is the request code given to HttpService.
			switch((Integer)target){	
			case 1200:
				Map map = (Map) result.getData();
				// There is no empty check here: both lists go to the task, which saves them and
				// hands them on for display.
				List<Map> playRows = (List<Map>) map.get("playrows");
				List<Map> bookRows = (List<Map>) map.get("rows");
				AsyncTask task=new AsyncTask(SAVE_INFO_BOOK,this);
				task.run(playRows, bookRows);
				break;
			case 3900:
				List<Map> rows = (List<Map>) ((Map) result.getData()).get("rows");
				// An empty or missing rows list only shows a toast, leaving any earlier list in
				// place.
				if(rows == null || rows.size() == 0){
					To.showShort(this, "无数据");
				}else{
					schooleAdapter = new SchoolAdapter(this, R.layout.school_list_item, rows);
					listView.setAdapter(schooleAdapter);
				}
				break;
			case 4000:
				List<Map> rows2 = (List<Map>) ((Map) result.getData()).get("rows");
				if(rows2 == null || rows2.size() == 0){
					To.showShort(this, "无数据");
				}else{
					// Expert rows are saved through insertExpert under the current area code
					// before being shown.
					AsyncTask task2=new AsyncTask(SAVE_INFO_EXPERT,this);
					task2.run(rows2);
				}
				break;
			}
		}
		
	}

	@Override
	public <T> void httpClientError(T target, HttpUtils.HttpClientResult httpClientResult) {
		loadPb.setVisibility(View.GONE);
		To.showShort(this, "网络不给力");
		
	}

	@Override
	public <T> void httpClientEncryptError(T target) {
		
		
	}

	@Override
	public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult httpClientResult) {
		
		
	}

	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long current, long length) {
		
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.finishBtn:
			finish();
			break;
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Uses the same type-name choice as init; each branch reads the id field for its row kind.
		if(searchType.equals("教育机构")){
			String orgId=(String) ((Map)parent.getAdapter().getItem(position)).get("eduorgid");
			Intent intent=new Intent(this,SchoolDetailActivity.class);
			intent.putExtra("orgId",orgId);
			startActivity(intent);
		}else if(searchType.equals("专家")){
			String eId=(String) ((Map)parent.getAdapter().getItem(position)).get("expertid");
			Intent intent=new Intent(this,ExpertDetailActivity.class);
			intent.putExtra("expertId",eId);
			startActivity(intent);
		}else if(searchType.equals("图书")){
			Map bookMap=(Map) parent.getAdapter().getItem(position);
			String materialId=(String) bookMap.get("resourceid");
			Intent intent=new Intent(this,BookDetailActivity.class);
			intent.putExtra("materialId",materialId);
			// Books and videos both open BookDetailActivity and also carry the whole row map, cast
			// to Serializable for the extra.
			intent.putExtra("map", (Serializable)bookMap);
			startActivity(intent);
		}else if(searchType.equals("视频")){
			Map bookMap=(Map) parent.getAdapter().getItem(position);
			String materialId=(String) bookMap.get("resourceid");
			Intent intent=new Intent(this,BookDetailActivity.class);
			intent.putExtra("materialId",materialId);
			intent.putExtra("map", (Serializable)bookMap);
			startActivity(intent);
		}
	}

	@Override
	public Object doInBackground(Object target, AsyncTask task, Object[] params) {
		switch((Integer)target){
		case SAVE_INFO_EXPERT:
			List<Map> list=(List<Map>) params[0];
			// Experts are stored under the area code from EducationApplication.area, then returned
			// unchanged for display.
			DataDao.getInstance().insertExpert(SearchResult.this,EducationApplication.area.getAreaCode(),JsonUtils.toJson(list));
			return list;
		case GET_INFO:
			String jsonInfo=(String) params[0];
			// Parses a JSON string into a list of rows, which onPostExecute shows through the same
			// branch as saved experts.
			return JsonUtils.jsonToObject(jsonInfo, ArrayList.class);
		case SAVE_INFO_BOOK:
			List<Map> playRows=(List<Map>) params[0];
			List<Map> rows=(List<Map>) params[1];
			// Books are stored per user id, with play rows and rows kept as separate JSON strings.
			DataDao.getInstance().insertBooks(SearchResult.this, BSUtils.getUserId(), JsonUtils.toJson(playRows), JsonUtils.toJson(rows));
			// Packs both lists into one result: index 0 holds the play rows and index 1 holds the
			// rows.
			return Arrays.asList(playRows,rows);
		}
		return null;
	}
	@Override
	public void onProgressUpdate(Object target, Object[] values) {
		
		
	}
	@Override
	public void onPostExecute(Object target, Object result) {
		// This also hides the loading bar for task-based results, which arrive after
		// httpClientSuccess.
		loadPb.setVisibility(View.GONE);
		List<Map> list;
		switch((Integer)target){
			case SAVE_INFO_EXPERT:
			case GET_INFO:
				list =(List<Map>) result;
				expertAdapter=new ExpertAdapter(SearchResult.this,R.layout.expert_list_item,list);
				listView.setAdapter(expertAdapter);
				break;
			case SAVE_INFO_BOOK:
				List<List<Map>> list2=(List<List<Map>>) result;
				// Only index 1, the rows list, is shown; the play rows are saved but not
				// displayed.
				list=list2.get(1);
		        MyBookListAdapter bookAdapter=new MyBookListAdapter(SearchResult.this,R.layout.book_items,list);
				listView.setAdapter(bookAdapter);
				break;
		}
		
	}
	/**
	 * Builds an expert row: a title from the name and type, a description from the intro, and a
	 * 100 by 100 photo when an image URL is present.
	 */
	class ExpertAdapter extends CommonAdapter<Map>{
		
		public ExpertAdapter(Context context,int item,List<Map> list){
			super(context,item,list);
		}
		@SuppressWarnings("unchecked")
		@Override
		public void convert(Wrapper<Map> helper,Map item,int position,int flag) {
			String subject= (String) item.get("subject");
			// The bracketed subjects text is added only when the subject field is not blank.
			if(StringUtils.isNotBlank(subject)){
				String name=String.format("%s %s (%s)", Utils.getString(item.get("expertname")) ,Utils.getString(item.get("experttypename")),Utils.getString(item.get("subjects")));//专家姓名+老师类型+科目
				helper.setText(R.id.title, name);
			}else{
				String name=String.format("%s %s", Utils.getString(item.get("expertname")) ,Utils.getString(item.get("experttypename")));//专家姓名+老师类型
				helper.setText(R.id.title,name);
			}
			helper.setText(R.id.desc, Utils.getString(item.get("expertintr")));
			String logo=Utils.getString(item.get("expertimage"));
			CircularImage imageView=(CircularImage) helper.getView(R.id.cover_user_photo);
			if(StringUtils.isNotBlank(logo)){
				// Passes this activity as the load handler, so the result comes back to
				// imageLoaded or imageLoadError with this view as the target.
				ImageUtils.getInstance(SearchResult.this).loadImg(imageView, SearchResult.this, logo,100, 100);
			}
		}
		
	}
	
	/**
	 * Builds an institution row: name, intro, and a logo that is loaded only when its URL is not
	 * blank.
	 */
	class SchoolAdapter extends CommonAdapter<Map>{
		public SchoolAdapter(Context context,int item,List<Map> list){
			super(context,item,list);
		}

		@Override
		public void convert(Wrapper<Map> helper, Map item, int position,
				int selectPos) {
			helper.setText(R.id.title, Utils.getString(item.get("eduorgname")));
			helper.setText(R.id.desc, Utils.getString(item.get("eduorgintro")));
			String logoUrl = Utils.getString(item.get("eduorgimage"));
			ImageView imageView = (ImageView) helper.getView(R.id.image);
			if(StringUtils.isNotBlank(logoUrl)){
				ImageUtils.getInstance(SearchResult.this).loadImg(imageView, SearchResult.this, logoUrl, 100, 100);
			}
			
		}
	}
	
	class MyBookListAdapter extends CommonAdapter<Map>{
		private Context context;
		public MyBookListAdapter(Context context,int item,List<Map> list){
			super(context,item,list);
			this.context=context;
		}
		@Override
		public void convert(Wrapper<Map> helper, Map item, int position,
				int selectPosition) {
			helper.setText(R.id.title, (String)item.get("resourcename"));
			helper.setText(R.id.desc, (String)item.get("resourceintro"));
			helper.setText(R.id.read_person ,item.get("viewnum")+"人看过");
			helper.setText(R.id.down_person,item.get("downnum")+"人下载过");
			String resType=(String) item.get("resourcetype");
			helper.setText(R.id.book_type, resType);
			ImageView photo=(ImageView) helper.getView(R.id.image);
			String imageUrl=(String) item.get("imageurl");
			// With no image URL, the whole image area is hidden instead of left empty.
			if(StringUtils.isNotBlank(imageUrl)){
				ImageUtils.getInstance(context).loadImg(photo,SearchResult.this,imageUrl, 100, 100);
				helper.setViewVisible(R.id.image_layout);
			}else{
				helper.setViewGone(R.id.image_layout);
			}
		}
		
	}
	@Override
	public void imageLoaded(ImageView target, Bitmap bitmap) {
		// Called by ImageUtils for loads started with this activity as handler; the bitmap goes to
		// the view that requested it.
		target.setImageBitmap(bitmap); 
	}
	@Override
	public void imageLoadError(ImageView target) {
		// On a failed load, the view shows the small loading icon instead.
		target.setImageResource(R.drawable.icon_img_loading_small);
	}

}
