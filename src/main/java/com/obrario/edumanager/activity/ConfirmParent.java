/*
 * Fetches a list of parent entries from the server on creation and shows each one's username and
 * childparentname. Tapping a row asks for confirmation and then sends a confirm request for that
 * entry. Both requests report back to this activity as the EncryptHttpHandler, and
 * httpClientSuccess tells them apart by the Integer tag given to HttpService: 5400 for the list
 * and 5500 for the confirm. The success, decrypt-error and error callbacks each close the progress
 * dialog that is opened before a confirm request.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.MyProgressDialog;

import java.util.List;
import java.util.Map;

public class ConfirmParent extends Activity implements View.OnClickListener, EncryptHttpUtils.EncryptHttpHandler, AdapterView.OnItemClickListener{

	private EducationApplication application;
	private TextView titleText;
	private LinearLayout finishBtn;
	private ListView listView;
	private ConfirmAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_parent_layout);
		init();
	}
	
	private void init() {
		application = (EducationApplication) getApplication();
		listView = (ListView) findViewById(R.id.listView);
		// Row taps go to onItemClick, which reads the tapped map back from whatever adapter is
		// current when the tap happens.
		listView.setOnItemClickListener(this);
		titleText = (TextView) findViewById(R.id.titleTextView);
		titleText.setText("家长确认");
		finishBtn = (LinearLayout)findViewById(R.id.finishBtn);
		// The tag 5400 comes back as the first argument of httpClientSuccess, where it selects the
		// branch that builds the list adapter.
		HttpService.confirmList(5400, this, application.getUserInfo());
		finishBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.finishBtn:
			finish();
			break;
		}
	}
	
	/**
	 * An encryption failure is ignored, so the user sees no message.
	 */
	@Override
	public <T> void httpClientEncryptError(T target) {
		
	}

	@Override
	public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {
		MyProgressDialog.stopProgressDialog();
		To.showShort(ConfirmParent.this, R.string.serverError);
	}

	@Override
	public <T> void httpClientSuccess(T t, HttpUtils.HttpClientResult result) {
		MyProgressDialog.stopProgressDialog();
        //result失败
        if(!result.isSuccess()){
            To.showShort(ConfirmParent.this, result.getMessage());
        }else{
            JsonResult json = result.getJson();
            //json为空，服务器错误
            if(json == null){
                To.showShort(ConfirmParent.this, R.string.serverError);
            }else {
                //json失败，服务器给的消息提示
                if(!json.isSuccess()){
                    To.showShort(ConfirmParent.this, json.getMessage());
                }else{//json成功
                    // The tag is cast to Integer, so each request must be started with an Integer
                    // tag; any tag other than 5400 or 5500 is silently ignored.
                    switch((Integer)t){
                    case 5400:
                    	// Each list response creates a new adapter and replaces the old one
                    	// instead of updating it.
                    	List list = (List)json.getData();
                    	adapter = new ConfirmAdapter(list, this, R.layout.confirm_list_item);
                    	listView.setAdapter(adapter);
                    	break;
                    case 5500:
                    	// After a confirm, only the server's message is shown; the list is not
                    	// requested again, so the confirmed row stays on screen.
                    	To.showShort(this, json.getMessage());
                    	break;
                    }
                }
            }
        }
	}

	@Override
	public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
		// The dialog is closed, but no message is shown for a network error.
		MyProgressDialog.stopProgressDialog();
		
	}

	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		Map map = (Map) list.getAdapter().getItem(position);
		if(map != null){
			// The row's userid becomes the parentid argument, and row taps always pass flag "1".
			initAlert((String)map.get("userid"),(String) map.get("childparentid"), "1");
		}
		
	}
	
	private void initAlert(final String parentid,final String childParentId,final String flag){
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.fragmentStyle);
		dialog.setTitle("提示");
		dialog.setMessage("确定要关联(取消关联)吗？");
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The request is sent before the progress dialog starts; the dialog is closed
				// later by whichever callback handles the response.
				HttpService.confirm(5500, ConfirmParent.this, application.getUserInfo(), parentid, childParentId, flag);
				MyProgressDialog.startDialog(ConfirmParent.this, "正在提交...");
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Each confirm_list_item row shows the entry's username and, in the relation view, its
	 * childparentname.
	 */
	class ConfirmAdapter extends CommonAdapter<Map>{

		public ConfirmAdapter(List<Map> list, Context context, int LayoutId) {
			super(list, context, LayoutId);
		}

		@Override
		public void convert(Wrapper<Map> wrapper, Map item, int position,
				int selectPosition) {
			wrapper.setText(R.id.name, (String) item.get("username"));
			wrapper.setText(R.id.relation, (String)item.get("childparentname"));
		}
		
	}
}
