/*
 * Shows the signed-in user's class contacts in a sectioned pull-to-refresh list. With several
 * classes it shows a class list instead, and with nobody signed in it shows a login prompt.
 * bindLayout picks the view; for a single class it shows the contact JSON cached by DataDao at
 * once and refetches it through HttpService, whose reply arrives in httpClientSuccess under
 * request id 3100. A fresh reply is cached twice: as one sectioned JSON blob for quick display,
 * and, on a background AsyncTask, as one row per person for keyword search. Searches read those
 * rows, rebuild sections off the UI thread and hand them back through the backTask Handler.
 */
package com.obrario.edumanager.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.ContactDetail;
import com.obrario.edumanager.activity.ContactsListActivity;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.activity.LoginActivity;
import com.obrario.edumanager.activity.MainActivity;
import com.obrario.edumanager.adapter.MyPinnedAdapter;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.CircularImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ContactsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, EncryptHttpUtils.EncryptHttpHandler, ImageUtils.ImageLoadHandler<CircularImage>, AsyncTask.AsyncTaskHandler, PullToRefreshBase.OnRefreshListener2 {

	/**
	 * Ids passed as the AsyncTask target or Handler message code; doInBackground and backTask
	 * switch on them.
	 */
	private static final int REQUEST_INSERT = 2000;
	private static final int REQUEST_MSG = 2001;
	private static final int REQUEST_SELECT = 2002;
	/**
	 * Holds the same value as REQUEST_SELECT, so the UPDATE_UI message sent after a search is
	 * handled by the REQUEST_SELECT case in backTask.
	 */
	private static final int UPDATE_UI = 2002;

	private View view;

	private MainActivity activity;
	private DataDao dataDao;
	private EducationApplication myApplication;

	/**
	 * 通讯录列表
	 */
	private PullToRefreshListView listView;
	private View noLoginView;
	private LinearLayout hasLoginLinear;
	private View loginView;
	private ProgressBar loadPb;
	/**
	 * 检索文本框
	 */
	private TextView searchTextBtn;
	private EditText keywordsText;
	private MyPinnedAdapter pinnedAdapter;
	private Button noLoginBtn;
	/**
	 * 数据源
	 */
	private List<Map> list = new ArrayList<Map>();
	/**
	 * 搜索结果
	 */
	private List searchResult;

	/**
	 * Class whose contacts are shown, set by bindLayout or a pull-down refresh to the first
	 * class's id; with the user id it keys every cache read and write.
	 */
	private String classId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across recreations; on reuse it is detached from its old
		// parent, because a view can't have two parents, and init runs only on first inflation.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			view = inflater.inflate(R.layout.contact_fragment, null);
			init();
		}
		return view;
	}

	private void init() {
		activity = (MainActivity) getActivity();
		dataDao = DataDao.getInstance();
		myApplication = (EducationApplication) activity.getApplication();
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		noLoginView = view.findViewById(R.id.no_login_layout);
		loginView = view.findViewById(R.id.has_login_frame);
		hasLoginLinear = (LinearLayout) view.findViewById(R.id.has_login_linear);
		loadPb = (ProgressBar) view.findViewById(R.id.loadingPb);

		searchTextBtn = (TextView) view.findViewById(R.id.search_text);
		keywordsText = (EditText) view.findViewById(R.id.to_search_contacts);

		searchTextBtn.setOnClickListener(this);

		noLoginBtn = (Button) noLoginView.findViewById(R.id.to_login_btn);
		noLoginBtn.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setShowIndicator(false);
		bindLayout();
	}

	@Override
	public void onClick(View v) {
		// The login button opens LoginActivity; the search button queries the cached per-person
		// rows.
		switch (v.getId()) {
		case R.id.to_login_btn:
			Intent intent = new Intent(activity, LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.search_text:
			String keywords = keywordsText.getText().toString();
			if (StringUtils.isNotBlank(keywords)) {
				// Looks up the rows stored by REQUEST_INSERT, user type "0" for students and "1"
				// for teachers, filtered by the keywords; doInBackground parses the result into
				// sections.
				List<Map> studentStr = dataDao.findContactsList(activity, myApplication.getUserInfo().getUserid(), "0", classId, keywords);
				List<Map> teacherStr = dataDao.findContactsList(activity, myApplication.getUserInfo().getUserid(), "1", classId, keywords);
				AsyncTask asyncTask = new AsyncTask(REQUEST_SELECT, this);
				asyncTask.run(studentStr, teacherStr);
			} else {
				// A blank or whitespace-only keyword shows a prompt and runs no search.
				To.showShort(activity, "请输入关键字");
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map map = (Map) parent.getAdapter().getItem(position);
		if (map != null) {
			List classes = myApplication.getUserInfo().getClasses();
			// With one class the rows are people, so a tap opens that person's detail; with
			// several classes the rows come from the class list built in bindLayout, so a tap
			// opens that class's contact list by its classid.
			if (classes.size() == 1) {
				Intent intent = new Intent(activity, ContactDetail.class);
				String userId = (String) map.get("userid");
				intent.putExtra("userid", userId);
				intent.putExtra("usertype", (String) map.get("usertype"));
				startActivity(intent);
			} else {
				Intent intent = new Intent(activity, ContactsListActivity.class);
				intent.putExtra("classId", (String) map.get("classid"));
				startActivity(intent);
			}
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
		// The spinner and the pull-down indicator are cleared before the reply is checked, so they
		// stop whatever the reply holds.
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();
		JsonResult json = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
		if (json != null) {
			if (!json.isSuccess()) {
				// Flags "301" and "302" open the re-login dialog; isDialogShow keeps a later reply
				// from stacking a second dialog while one is up.
				if (json.getFlag().equals("301") || json.getFlag().equals("302")) {
					if (!activity.isDialogShow()) {
						initAlert();
					}
				} else {
					To.showShort(activity, json.getMessage());
				}
			} else {
				// target is the request id handed to HttpService; 3100 is the contact list request.
				switch ((Integer) target) {
				case 3100:
					Map map = (Map)json.getData();
					if (map != null) {
						// Builds the shape MyPinnedAdapter reads: each section is a map with a
						// "name" header and a "content" list, teachers first; an empty group gets
						// no section.
						List<Map> totalList = new ArrayList<Map>();
						List teachers = (List)map.get("teachers");
						if (!teachers.isEmpty()) {
							Map teacherMap = new HashMap();
							teacherMap.put("content", teachers);
							teacherMap.put("name", "老师");
							totalList.add(teacherMap);
						}
						List students = (List)map.get("students");
						if (!students.isEmpty()) {
							Map studentMap = new HashMap();
							studentMap.put("content", students);
							studentMap.put("name", "学生");
							totalList.add(studentMap);
						}
						pinnedAdapter = new MyPinnedAdapter(totalList, activity);
						// The blob saved here is what bindLayout reads on the next start; the
						// background task then replaces the per-person search rows for this class.
						if (!totalList.isEmpty() && myApplication.getUserInfo() != null) {
							String userId = myApplication.getUserInfo().getUserid();
							dataDao.insertContacts(activity, userId, classId, JsonUtils.toJson(totalList));
							AsyncTask task = new AsyncTask(REQUEST_INSERT, this);
							task.run(students, teachers);
						}
						// The new adapter replaces the list even when both groups are empty, which
						// leaves the list blank.
						listView.setAdapter(pinnedAdapter);
					}
					break;
				}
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
	public <T> void httpDownLoadProgressUpdate(T target, long byteCount, long byteTotal) {
	}

	@Override
	public void imageLoaded(CircularImage imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void imageLoadError(CircularImage imageView) {
		// Clearing the bitmap keeps a failed load from leaving an earlier image on a reused view.
		imageView.setImageBitmap(null);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object doInBackground(Object target, AsyncTask task, Object[] params) {
		// Runs off the UI thread: REQUEST_INSERT rewrites the search rows and REQUEST_SELECT
		// builds search sections; onPostExecute ignores the returned value.
		switch ((Integer) target) {
		case REQUEST_INSERT:
			List<Map> students = (List<Map>) params[0];
			List<Map> teachers = (List<Map>) params[1];
			// Old rows for this user and class are deleted first so a refetch doesn't duplicate
			// people; then students are stored as type "0" and teachers as type "1", each with its
			// username as the search key and its full JSON.
			dataDao.deleteContactsList(activity, myApplication.getUserInfo().getUserid(), classId);
			int i = 0;
			for (; i < students.size(); i++) {
				Map student = students.get(i);
				dataDao.insertContactsList(activity, myApplication.getUserInfo().getUserid(), "0", classId, (String) student.get("username"), JsonUtils.toJson(student));
			}
			for (i = 0; i < teachers.size(); i++) {
				Map teacher = teachers.get(i);
				dataDao.insertContactsList(activity, myApplication.getUserInfo().getUserid(), "1", classId, (String) teacher.get("username"), JsonUtils.toJson(teacher));
			}
			return true;
		case REQUEST_SELECT:
			List<Map> stuList = (List<Map>) params[0];
			List<Map> teaList = (List<Map>) params[1];
			List studentList = new ArrayList();
			List teacherList = new ArrayList();
			for (Map smap : stuList) {
				// Each stored row keeps its person as a JSON string under "content", parsed back
				// here into a map.
				studentList.add(JsonUtils.jsonToObject((String) smap.get("content"), HashMap.class));
			}
			for (Map tmap : teaList) {
				teacherList.add(JsonUtils.jsonToObject((String) tmap.get("content"), HashMap.class));
			}
			// Round-tripping through JSON turns the lists into plain ArrayLists of maps for the
			// adapter.
			List stuArrayList = JsonUtils.jsonToObject(JsonUtils.toJson(studentList), ArrayList.class);
			List teaArrayList = JsonUtils.jsonToObject(JsonUtils.toJson(teacherList), ArrayList.class);
			List totalList = new ArrayList();
			// Search sections put students before teachers, the reverse of the network order; an
			// empty group yields no section, so no match gives an empty section list.
			if (null != stuArrayList && !stuArrayList.isEmpty()) {
				Map map1 = new HashMap();
				map1.put("content", stuArrayList);
				map1.put("name", "学生");
				totalList.add(map1);
			}
			if (null != teaArrayList && !teaArrayList.isEmpty()) {
				Map map2 = new HashMap();
				map2.put("content", teaArrayList);
				map2.put("name", "老师");
				totalList.add(map2);
			}
			// The result passes through a field and a Handler message because this runs off the UI
			// thread, while adapter updates must happen on it.
			searchResult = totalList;
			backTask.sendEmptyMessage(UPDATE_UI);
			break;
		}
		return null;
	}

	@Override
	public void onProgressUpdate(Object target, Object[] params) {
	}

	@Override
	public void onPostExecute(Object target, Object result) {
	}

	private void initAlert() {
		// The dialog can't be cancelled, so the button is the only way out: it opens LoginActivity
		// flagged for re-login under request 1002 and finishes every collected activity.
		// setIsDialogShow(true) is the flag httpClientSuccess checks; the next single-class bind
		// resets it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.fragmentStyle);
		dialog.setTitle("提示");
		dialog.setMessage("该账号在其他手机登录，请重新登录或修改密码");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity, LoginActivity.class);
				intent.putExtra("reLogin", true);
				startActivityForResult(intent, 1002);
				ActivityCollector.finishAll();
				dialog.dismiss();
			}
		});
		dialog.setCancelable(false);
		activity.setIsDialogShow(true);
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests 100 and 1002 both rebuild the layout, so a finished login switches from the
		// prompt to the contacts.
		switch (requestCode) {
		case 100:
			bindLayout();
			break;
		case 1002:
			bindLayout();
			break;
		default:
			break;
		}
	}

	/**
	 * 绑定视图
	 */
	@SuppressWarnings("unchecked")
	private void bindLayout() {
		// Clears shown rows before the layout is rebuilt, so a changed login doesn't keep the
		// previous user's contacts.
		if (pinnedAdapter != null) {
			pinnedAdapter.updateData(null);
		}

		if (myApplication.getUserInfo() == null) {
			noLoginView.setVisibility(View.VISIBLE);
			loginView.setVisibility(View.GONE);
			hasLoginLinear.setVisibility(View.GONE);
		} else {
			noLoginView.setVisibility(View.GONE);
			loginView.setVisibility(View.VISIBLE);
			List userType = myApplication.getUserInfo().getUsertype();
			List<Map> list = myApplication.getUserInfo().getClasses();

			// 单个班级
			if (list.size() == 1) {
				classId = list.get(0).get("classid") + "";
				String contacts = dataDao.findContacts(activity, myApplication.getUserInfo().getUserid(), classId);
				// 如果数据库已经保存了数据， 则优先显示，并且后台请求新数据，更新界面
				if (StringUtils.isNotBlank(contacts)) {
					List contactsList = JsonUtils.jsonToObject(contacts, ArrayList.class);
					pinnedAdapter = new MyPinnedAdapter(contactsList, activity);
					listView.setAdapter(pinnedAdapter);
					// Cached contacts show at once; the REQUEST_MSG message two seconds later
					// refetches so the list gets updated.
					backTask.sendEmptyMessageDelayed(REQUEST_MSG, 2000);
				} else {
					HttpService.contactList(3100, this, "1", myApplication.getUserInfo(), classId);
				}
				hasLoginLinear.setVisibility(View.VISIBLE);
				// The spinner stays until the network reply or error hides it, even when cached
				// data is already on screen.
				loadPb.setVisibility(View.VISIBLE);
				activity.setIsDialogShow(false);
			} else {
				hasLoginLinear.setVisibility(View.GONE);
				boolean flag = userType.contains("4");
				// 有的应该设成禁止跳转：这里设为null 了
				list = flag ? null : list;
				// The class list has no refresh, because onPullDownToRefresh reloads only the
				// first class's contacts.
				listView.setMode(PullToRefreshBase.Mode.DISABLED);
				listView.setAdapter(new CommonAdapter<Map>(list, activity, R.layout.contact_class_item) {

					@Override
					public void convert(Wrapper holder, Map item, int position, int selectPosition) {
						String usertype = (String) item.get("usertype");
						if (usertype != null) {
							String realType;
							// A row with user type "3" gets a teacher label and any other row gets
							// its username in parentheses, e.g. grade, class and label joined by
							// spaces; a row without usertype keeps whatever text its recycled view
							// had.
							if (usertype.equals("3")) {
								realType = "(老师)";
							} else {
								realType = "(" + item.get("username") + ")";
							}
							holder.setText(R.id.class_name, item.get("gradename") + " " + item.get("classname") + " " + realType);
						}
					}
				});
			}
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Refreshes only the first class, matching the single-class case in bindLayout; with no
		// logged-in user nothing is requested.
		if (myApplication.getUserInfo() != null) {
			List<Map> list = myApplication.getUserInfo().getClasses();
			classId = list.get(0).get("classid") + "";
			loadPb.setVisibility(View.VISIBLE);
			HttpService.contactList(3100, this, "1", myApplication.getUserInfo(), classId);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
	}

	/**
	 * Bound to the looper of the thread that creates the fragment; it delivers the delayed refetch
	 * and the search result.
	 */
	private Handler backTask = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            // 2000毫秒后重新请求数据
			case REQUEST_MSG:
				HttpService.contactList(3100, ContactsFragment.this, "1", myApplication.getUserInfo(), classId);
				break;
			case REQUEST_SELECT:
				// Shows the search result in place of the full list, once there is one.
				if (pinnedAdapter != null) {
					pinnedAdapter.updateData(searchResult);
				}
				break;
			}
		}

	};

}
