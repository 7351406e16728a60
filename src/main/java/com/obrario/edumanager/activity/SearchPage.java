/*
 * Builds the search filter screen: a fixed grid of four search types, plus stage, grade and
 * subject grids filled from stage data. That data is read from the DataDao cache, or fetched with
 * request code 2700 and then cached when the cache is empty. Each filter grid starts with a shared
 * "all" row (id -1); tapping it clears that filter, and tapping any other cell stores its row map.
 * Choosing a stage swaps the grade and subject grids to that stage's own lists. Search needs a
 * chosen type and passes the type name, the chosen filter ids and the keywords to SearchResult.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.adapter.GradeGridAdapter;
import com.obrario.edumanager.adapter.SearchTypeGridAdapter;
import com.obrario.edumanager.adapter.StageGridAdapter;
import com.obrario.edumanager.adapter.SubjectGridAdapter;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SearchPage extends Activity implements EncryptHttpUtils.EncryptHttpHandler,AdapterView.OnItemClickListener,View.OnClickListener{
	private LinearLayout finishBtn;
	private GridView typeGrid,stageGrid,gradeGrid,subjectGrid;
	/**
	 * Four search-type rows, each holding only a name. SearchResult matches that name to pick its
	 * request, so the strings on both screens must stay equal.
	 */
	private List typeList=new ArrayList();
	private DataDao dataDao;
	private EditText keywordsEdit;
	private TextView toSearchPage;
	private EducationApplication myApplication;
	private UserInfo userInfo;
	/**
	 * Shared "all" row with id -1, put at index 0 of the stage, grade and subject lists, so
	 * position 0 in those grids means no filter.
	 */
	private Map itemAll;
	/**
	 * Row maps of the chosen stage, grade and subject, or null when nothing or "all" is chosen;
	 * their id values are read as String when searching.
	 */
	private Map stageMap,gradeMap,subjectMap;
	/**
	 * Name of the chosen search type; null until a type cell is tapped, which blocks the search.
	 */
	private String searchType;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_page_layout);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		init();
	}
	private void  init(){
		myApplication=(EducationApplication) getApplication();
		userInfo=myApplication.getUserInfo();
		dataDao = DataDao.getInstance();
		finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(this);
		keywordsEdit=(EditText) findViewById(R.id.keywords_id);//外部关键词
		toSearchPage = (TextView) findViewById(R.id.to_search_page);
		stageGrid = (GridView)findViewById(R.id.stage_grid);
		gradeGrid = (GridView)findViewById(R.id.grade_grid);
		subjectGrid = (GridView)findViewById(R.id.subject_grid);
		typeGrid = (GridView) findViewById(R.id.type_grid);
		finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(this);
		stageGrid.setOnItemClickListener(this);
		gradeGrid.setOnItemClickListener(this);
		subjectGrid.setOnItemClickListener(this);
		typeGrid.setOnItemClickListener(this);
		toSearchPage.setOnClickListener(this);
		Map schoolMap = new HashMap();
		schoolMap.put("name", "教育机构");
		Map expertMap = new HashMap();
		expertMap.put("name", "专家");
		Map bookMap = new HashMap();
		bookMap.put("name", "图书");
		Map videoMap = new HashMap();
		videoMap.put("name", "视频");
		itemAll=new HashMap();
		itemAll.put("id", -1);
		itemAll.put("name", "全部");
		typeList.add(schoolMap);
		typeList.add(expertMap);
		typeList.add(bookMap);
		typeList.add(videoMap);
		SearchTypeGridAdapter adapter = new SearchTypeGridAdapter(typeList,this);
		typeGrid.setAdapter(adapter);
		// The cached value is the stage list JSON as the server sent it, with no "all" row, so one
		// is prepended on every load.
		String stageStr =dataDao.findStage(this);
		if(stageStr != null && !stageStr.isEmpty()){
			List<Map> list = JsonUtils.jsonToObject(stageStr, ArrayList.class);
			list.add(0, itemAll);
			StageGridAdapter a = new StageGridAdapter(list,this);
			a.setPosition(0);
			stageGrid.setAdapter(a);
			// Index 1 is the first real stage after the "all" row at 0. The subject grid therefore
			// starts with that stage's subjects while the stage grid marks "all". This needs at
			// least one stage in the list.
			List<Map> subjectList=(List<Map>) list.get(1).get("subject");
			SubjectGridAdapter sgAdapter = new SubjectGridAdapter(subjectList,this);
			// Map equality compares contents, so this check adds the "all" row only once even if
			// the same list is seen again.
			if(!subjectList.contains(itemAll)){
				subjectList.add(0,itemAll);
			}
			subjectGrid.setAdapter(sgAdapter);
		}else{
			// On an empty or missing cache, httpClientSuccess fills the grids when code 2700 comes
			// back.
			HttpService.queryBaseInfo(2700, this, userInfo);
		}	
	}
	@Override
	public <T> void httpClientEncryptError(T target) {
		
		
	}
	@Override
	public <T> void httpClientDecryptError(T target,HttpUtils.HttpClientResult httpClientResult) {
		
		
	}
	@Override
	public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult httpClientResult) {
		// A null result means the body could not be parsed; a failed result shows the server
		// message and changes nothing.
		JsonResult result = JsonUtils.jsonToObject(httpClientResult.getBody(), JsonResult.class);
		if(result == null){
			To.showShort(this, "服务器处理异常");
		}else{
			if(!result.isSuccess()){
				To.showShort(this, result.getMessage());
			}else{
				// target is the request code passed to HttpService.
				switch((Integer)target){
				case 2700:
					Map map1 = (Map) result.getData();
					List<Map> list = (List<Map>) map1.get("stage");
					// Cached as the server sent it, so later visits skip the 2700 request and add
					// the "all" entry themselves.
					dataDao.insertStage(this, JsonUtils.toJson(list));
					list.add(0,itemAll);
					StageGridAdapter sAdapter = new StageGridAdapter(list,this);
					// Same index-1 choice as in init: the first real stage's subjects, with "all"
					// put in front.
					List<Map> sList=(List<Map>) list.get(1).get("subject");
					SubjectGridAdapter sgAdapter = new SubjectGridAdapter(sList,this);
					sAdapter.setPosition(0);
					sList.add(0,itemAll);
					stageGrid.setAdapter(sAdapter);
					sAdapter.notifyDataSetChanged();
					sgAdapter.setPosition(0);
					subjectGrid.setAdapter(sgAdapter);
					sgAdapter.notifyDataSetChanged();
					break;
				
				}
			}
		}
		
	}
	@Override
	public <T> void httpClientError(T target, HttpUtils.HttpClientResult httpClientResult) {
		To.showShort(this,"网络不给力");
		
	}
	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long current, long length) {
		
		
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Every grid reports to this one listener; the grid is told apart by comparing the view
		// itself.
		Map item=(Map) adapterView.getAdapter().getItem(position);
		if(adapterView==stageGrid){
			StageGridAdapter adapter=(StageGridAdapter) adapterView.getAdapter();
			adapter.setPosition(position);
			adapter.notifyDataSetChanged();
			// Position 0 is the "all" row, so the stage filter is cleared while the grade and
			// subject grids keep their current lists.
			if(position==0){
				stageMap=null;
			}else{
				stageMap=item;
				List<Map> gradeList=(List<Map>) item.get("grade");
				List<Map> subjectList=(List<Map>) item.get("subject");
				// These lists live inside the stage row map, so an added "all" row stays there;
				// the contains checks stop a second copy when the same stage is tapped again.
				if(!subjectList.contains(itemAll)){
					subjectList.add(0,itemAll);
				}
				if(!gradeList.contains(itemAll)){
					gradeList.add(0,itemAll);
				}
				GradeGridAdapter gAdapter=new GradeGridAdapter(gradeList, this);
				gradeGrid.setAdapter(gAdapter);
				SubjectGridAdapter sAdapter=new SubjectGridAdapter(subjectList, this);
				subjectGrid.setAdapter(sAdapter);
			}
		}else if(adapterView==gradeGrid){
			GradeGridAdapter adapter=(GradeGridAdapter) adapterView.getAdapter();
			adapter.setPosition(position);
			adapter.notifyDataSetChanged();
			// Grade and subject follow the same rule: position 0 clears the filter, and any other
			// position stores the row.
			if(position==0){
				gradeMap=null;
			}else{
				gradeMap=item;
			}
		}else if(adapterView==subjectGrid){
			SubjectGridAdapter adapter=(SubjectGridAdapter) adapterView.getAdapter();
			adapter.setPosition(position);
			adapter.notifyDataSetChanged();
			if(position==0){
				subjectMap=null;
			}else{
				subjectMap=item;
			}
		}else if(adapterView == typeGrid){
			// Type rows have no "all" entry, so every tap here sets a real type name.
			searchType = (String) item.get("name");
			SearchTypeGridAdapter adapter = (SearchTypeGridAdapter) adapterView.getAdapter();
			adapter.setPosition(position);
			adapter.notifyDataSetChanged();
		}
		
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.finishBtn:
			finish();
			break;
		case R.id.to_search_page:
			// A blank type, as before any type cell is tapped, stops the search with a prompt.
			if(StringUtils.isNotBlank(searchType)){
				intent = new Intent(this,SearchResult.class);
				intent.putExtra("searchType", searchType);
				// Only chosen filters become extras, and "all" nulls the map, so the Integer -1 id
				// never reaches the String cast. Example: a stage chosen with grade left at "all"
				// gives a stage extra and no grade extra.
				if(stageMap != null){
					intent.putExtra("stage", (String)stageMap.get("id"));
				}
				if(gradeMap != null){
					intent.putExtra("grade", (String)gradeMap.get("id"));
				}
				if(subjectMap != null){
					intent.putExtra("subject", (String)subjectMap.get("id"));
				}
				// Keywords are always sent, as an empty string when the field is empty.
				intent.putExtra("keywords", keywordsEdit.getText().toString());
				startActivity(intent);
			}else{
				To.showShort(this, "请选择搜索类型");
			}
			break;
		}
		
	}
	
	
	
}
