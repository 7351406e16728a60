/*
 * Shows homework for the signed-in user, or a login prompt when the application holds no user.
 * bindLayout picks the mode: several classes are listed for tapping, while a single class has its
 * homework fetched at once and its id remembered. Requests go through HttpService.homeworkList
 * with this fragment as handler and a task id as target: 3000 loads the newest seven-day window
 * and replaces the adapter, and 3001 loads an older window and appends to it. variableDate is the
 * shared cursor, reset to today by a fresh load and moved back eight days by each pull-up. A reply
 * flagged 301 or 302 raises a single forced re-login dialog.
 */
package com.obrario.edumanager.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.activity.LoginActivity;
import com.obrario.edumanager.activity.MainActivity;
import com.obrario.edumanager.activity.TaskListActivity;
import com.obrario.edumanager.adapter.TaskListAdapter;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TaskFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView>,EncryptHttpUtils.EncryptHttpHandler,View.OnClickListener,AdapterView.OnItemClickListener{
	
	private MainActivity activity;
    private View view;
    private PullToRefreshListView listView;
    private ProgressBar loadPb;
    private EducationApplication myApplication;
    private Date variableDate;
    private String classId;
    private View noLoginView;
    private View loginView;
    private Button noLoginBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view != null) {
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.task_fragment, null);
            init();
        }
		return view;
	}
	
	private void init(){
		activity = (MainActivity) getActivity();
		myApplication = (EducationApplication) activity.getApplication();
		listView = (PullToRefreshListView) view.findViewById(R.id.refresh_listView);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(this);
		loadPb = (ProgressBar) view.findViewById(R.id.loadingPb);
		noLoginView = view.findViewById(R.id.no_login_layout);
		loginView = view.findViewById(R.id.has_login_layout);
		noLoginBtn = (Button) noLoginView.findViewById(R.id.to_login_btn);
		noLoginBtn.setOnClickListener(this);
		bindLayout();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull-down restarts from today: the end is today, the start is seven days earlier, and
		// the cursor resets so the next pull-up begins just before this window.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        variableDate = currentDate;
        String endTime = sf.format(currentDate);
        String startTime = null;
        try {
            startTime = getStatetime(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        // Clearing the activity's dialog flag lets a 301 or 302 reply to this request show the
        // re-login dialog again.
        activity.setIsDialogShow(false);
		HttpService.homeworkList(3000, this, "1", startTime, endTime, classId, myApplication.getUserInfo());
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Each pull-up asks for the first page of the next older window.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        // getNewDate moves the cursor back eight days and stores it. With the cursor on day D,
        // this gives end D-8 and start D-15, just before the D-7 to D window of a fresh load; the
        // next pull-up gives D-16 and D-23.
        Date currentDate = getNewDate(variableDate);
        String endTime = sf.format(currentDate);
        String startTime = null;
        try {
            startTime = getStatetime(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        activity.setIsDialogShow(false);
		HttpService.homeworkList(3001,this, "1", startTime, endTime,classId,myApplication.getUserInfo());
	}

	@Override
	public <T> void httpClientEncryptError(T target) {
		// Encryption and decryption failures are handled like a network error, with a toast and
		// the loading indicators cleared.
		httpClientError(target, null);
	}

	@Override
	public <T> void httpClientDecryptError(T target,HttpUtils.HttpClientResult result) {
		httpClientError(target, result);
	}

	@Override
	public <T> void httpClientSuccess(T target,HttpUtils.HttpClientResult result) {
		// Spinner and refresh state are cleared first, so they end even when the body does not
		// parse or the reply reports a failure.
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();
		JsonResult json = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
		if(json != null){
			if(!json.isSuccess()){
				// Flags 301 and 302 open the re-login dialog, but only if the activity's flag says
				// none is showing; any other failure flag shows the server message as a toast.
				if(json.getFlag().equals("301") || json.getFlag().equals("302")){
					if(!activity.isDialogShow()){
						initAlert();
					}
				}else{
					To.showShort(activity, json.getMessage());
				}
			}else{
				// The target is the Integer task id passed to homeworkList, 3000 or 3001, unboxed
				// here.
				int taskId = (Integer) target;
				switch (taskId) {
				case 3000:
					Map map = (Map) json.getData();
					if(map != null){
						List list = (List) map.get("rows");
		            	// A fresh load builds a new adapter from the rows list, discarding any
		            	// earlier pages.
		            	TaskListAdapter adapter = new TaskListAdapter(activity, list);
		            	listView.setAdapter(adapter);
					}
					break;
				case 3001:
					Map map2 = (Map) json.getData();
					// A missing data map yields a null list, which is still handed to
					// addMoreAdapter.
					List list = map2 == null ? null : (List) map2.get("rows");
					addMoreAdapter(list);
					break;
				}
			}
		}
	}
	

	@Override
	public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
		To.showShort(activity, "网络不给力");
		loadPb.setVisibility(View.GONE);
		listView.onRefreshComplete();
	}

	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long curByte,long totalByte) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.to_login_btn:
				Intent intent = new Intent(activity, LoginActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	
	public String getStatetime(Date date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Returns the date seven days before the given one, formatted yyyy-MM-dd; together with
        // the window end this spans eight calendar days, D-7 to D.
        c.add(Calendar.DATE, -7);
        return sdf.format(c.getTime());
	}
	
	
	private Date getNewDate(Date variableDate){
		SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        date.setTime(variableDate);//指定日期
        // Setting DATE to zero or below relies on the lenient Calendar rolling into the previous
        // month, e.g. day 3 minus 8 is -5, and with day 0 as the last day of a 31-day month that
        // becomes the 26th.
        date.set(Calendar.DATE, date.get(Calendar.DATE) - 8);
        Date endDate = null;
        try {
            // Formatting and reparsing drops the time of day, leaving midnight, and the result
            // also becomes the new cursor.
            endDate = dft.parse(dft.format(date.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.variableDate = endDate;
        return endDate;
	}
	
	
	 /**
     * 加载更多数据
     *
     * @param list
     */
    private void addMoreAdapter(List list) {
        ListView realListview = listView.getRefreshableView();
        // The pull-to-refresh list wraps the set adapter in a HeaderViewListAdapter for its
        // loading views. Before any 3000 load there is no adapter and the page is dropped. The
        // cast expects the single-class TaskListAdapter; the class list shown for several classes
        // has pulling disabled.
        HeaderViewListAdapter headAdapter = (HeaderViewListAdapter) realListview.getAdapter();
        if (headAdapter != null) {
        	TaskListAdapter adapter = (TaskListAdapter) headAdapter.getWrappedAdapter();
            adapter.addData(list);
        }
    }
    
    private void initAlert(){
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity,R.style.fragmentStyle);
        dialog.setTitle("提示");
        dialog.setMessage("该账号在其他手机登录，请重新登录或修改密码");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming starts a re-login with the reLogin extra for request code 1002, then
                // calls ActivityCollector.finishAll.
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("reLogin", true);
                startActivityForResult(intent, 1002);
                ActivityCollector.finishAll();
            }
        });
        // The dialog cannot be dismissed by back or an outside touch. Setting the activity flag
        // after showing it keeps later 301 or 302 replies from stacking more dialogs until a new
        // request clears the flag.
        dialog.setCancelable(false);
        dialog.show();
        activity.setIsDialogShow(true);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is read through the adapter the list reports, which accounts for header rows in
		// position; its classid opens that class's task list.
		Map map = (Map) parent.getAdapter().getItem(position);
		Intent intent = new Intent(activity, TaskListActivity.class);
		intent.putExtra("classid", (String) map.get("classid"));
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 100:
			// Request code 100 rebuilds the layout so a changed login state is shown.
			bindLayout();
			break;

		default:
			break;
		}
	}

	private void bindLayout(){
		if(myApplication.getUserInfo() == null){
			noLoginView.setVisibility(View.VISIBLE);
			loginView.setVisibility(View.GONE);
		}else{
			noLoginView.setVisibility(View.GONE);
			loginView.setVisibility(View.VISIBLE);
			List list = myApplication.getUserInfo().getClasses();
			// With more than one class, pulling is disabled and a tap on a class opens its task
			// list. With one, that class is loaded directly and its id is kept for later pages;
			// with none (a parent with no child linked) nothing is loaded.
			if(list.size() > 1){
				listView.setMode(PullToRefreshBase.Mode.DISABLED);
				listView.setAdapter(new CommonAdapter<Map>(list, activity,R.layout.contact_class_item) {
	                @Override
	                public void convert(Wrapper wrapper, Map item, int position,int index) {
	                	// The suffix depends on usertype: 1 gives student, 2 gives the item's
	                	// username, 3 gives teacher, and anything else gives nothing; e.g.
	                	// gradename G, classname C and usertype 3 give "G C (老师)".
	                	String usertype = (String) item.get("usertype");
	                	String realType = "";
	                	if(usertype.equals("1")){
	                		realType = "(学生)";
	                	}else if(usertype.equals("2")){
	                		realType = "(" + item.get("username") + ")";
	                	}else if(usertype.equals("3")){
	                		realType = "(老师)";
	                	}
	                    wrapper.setText(R.id.class_name, item.get("gradename") + " " + item.get("classname") + " " + realType);
	                }
	            });
				listView.setOnItemClickListener(this);
			}else if(list.size() == 1){
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		        Date currentDate = new Date();
		        variableDate = currentDate;
		        String endTime = sf.format(currentDate);
		        String startTime = null;
		        try {
		            startTime = getStatetime(currentDate);
		        } catch (ParseException e) {
		            e.printStackTrace();
		        }
		        Map map = (Map) list.get(0);
		        // The id is kept so later pull-down and pull-up requests ask for the same class.
		        classId = (String) map.get("classid");
		        HttpService.homeworkList(3000, this, "1", startTime, endTime, classId, myApplication.getUserInfo());
		        activity.setIsDialogShow(false);
			}
		}
	}
	
}
