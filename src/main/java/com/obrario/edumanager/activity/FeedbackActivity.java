/*
 * Lets a user send free-text feedback. The submit button checks the text, sends it with the
 * current user under request code 5600 and shows a progress dialog. Each server callback closes
 * that dialog and reports the outcome in a toast, and a successful reply clears the text box.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.widget.MyProgressDialog;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 反馈意见页面
 * 
 * 
 */
public class FeedbackActivity extends Activity implements View.OnClickListener,EncryptHttpUtils.EncryptHttpHandler{
	private EditText contentEdit;
	private Button commitBtn;
	private LinearLayout finishBtn;
	private TextView titleText;
	private EducationApplication myApplication;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		init();
	}
	/**
	 * 初始化变量
	 */
	private void init() {
		titleText = (TextView) this.findViewById(R.id.titleTextView);
		titleText.setText(R.string.title_feed_back);
		finishBtn = (LinearLayout) this.findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(this);
		myApplication = (EducationApplication) getApplication();
		contentEdit=(EditText)this.findViewById(R.id.content_edit);
		commitBtn=(Button)this.findViewById(R.id.commit_btn);
		commitBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit_btn:
			String content=contentEdit.getText().toString();
			// isBlank rejects null text and text that is only whitespace, so no request goes out
			// for those.
			if(StringUtils.isBlank(content)){
				To.showShort(this, "反馈意见不能为空");
				return;
			}
			HttpService.feedback(5600, this, myApplication.getUserInfo(), content);
			// The dialog is opened after the request call, and every callback below stops it.
			MyProgressDialog.startDialog(this, "正在提交...");
			break;
		case R.id.finishBtn:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public <T> void httpClientEncryptError(T target) {
		To.showShort(this, "服务器处理异常");
		MyProgressDialog.stopProgressDialog();
	}
	
	@Override
	public <T> void httpClientDecryptError(T target,
			HttpUtils.HttpClientResult httpClientResult) {
		To.showShort(this, "服务器处理异常");
		MyProgressDialog.stopProgressDialog();
	}
	
	@Override
	public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult httpClientResult) {
		MyProgressDialog.stopProgressDialog();
		// The raw body is parsed here directly, and httpClientResult.isSuccess() is not consulted.
		// A null parse result shows the generic server-error toast.
		JsonResult result=JsonUtils.jsonToObject(httpClientResult.getBody(), JsonResult.class);
		if(result==null){
			To.showShort(this, "服务器处理异常");
		}else{
			if(!result.isSuccess()){
				To.showShort(this, result.getMsg());
			}else{
				switch ((Integer) target) {
				// This matches the code sent from onClick. After the box is cleared, a second tap
				// is caught by the blank check and sends nothing.
				case 5600:
					To.showLong(this, "反馈成功");
					contentEdit.setText("");
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public <T> void httpClientError(T target, HttpUtils.HttpClientResult httpClientResult) {
		To.showShort(this, "网络不给力");
		MyProgressDialog.stopProgressDialog();
	}
	
	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long curByte,
			long totalByte) {
		
	}


	
}
