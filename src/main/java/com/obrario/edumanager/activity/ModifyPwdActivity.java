/*
 * Lets the logged-in user change their password. The three inputs are checked locally, then the
 * old and new passwords are sent with target 2100 while a progress dialog shows, and the callbacks
 * close the dialog and report the result. When the screen is opened with the force extra, leaving
 * through the back button also clears the stored user.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.PreferencesUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.widget.MyProgressDialog;

/**
 * Description: 修改密码 
 */
public class ModifyPwdActivity extends Activity implements View.OnClickListener, EncryptHttpUtils.EncryptHttpHandler {
	private LinearLayout finishBtn;
	private TextView titleTextView;
	private EditText oldPassEdit, newPassEdit, newPassEdit2;
	private Button modifyPwdBtn;
	private EducationApplication application;
	private UserInfo userInfo;
	/**
	 * Set from the force extra; when true, leaving through finishBtn logs the user out.
	 */
	private boolean forceModify = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_pwd_layout);
		application = (EducationApplication) getApplication();
		// Read once at creation; the request later uses this copy.
		userInfo = application.getUserInfo();
		
		forceModify = getIntent().getBooleanExtra("force", false);
		
		finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
		
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(R.string.title_modify_pwd);

		modifyPwdBtn = (Button) findViewById(R.id.modify_pwd_btn);
		oldPassEdit = (EditText) findViewById(R.id.modify_old_pwd);
		newPassEdit = (EditText) findViewById(R.id.modify_new_pwd);
		newPassEdit2 = (EditText) findViewById(R.id.modify_new_pwd2);
		
		modifyPwdBtn.setOnClickListener(this);
		finishBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.finishBtn:
			if(forceModify) {
				// Clears both the in-memory user and the stored JSON, so the next start finds no
				// logged-in user.
				application.setUserInfo(null);
				PreferencesUtils.setString(this, "userInfo", "");
			}
			finish();
			break;
		case R.id.modify_pwd_btn:
			// The values are trimmed here and again in checkInput, so leading or trailing spaces
			// never reach the server.
			String oldPass = oldPassEdit.getText().toString().trim();
			String newPass = newPassEdit.getText().toString().trim();
			if(checkInput()){
				HttpService.modifyPassword(2100, this, oldPass, newPass, userInfo);
				// The dialog starts after the request is issued; each of the four HTTP callbacks
				// below stops it.
				MyProgressDialog.startDialog(this, "正在提交数据...");
			}
			break;
		}
	}

	private boolean checkInput() {
		String oldPass = oldPassEdit.getText().toString().trim();
		String newPass = newPassEdit.getText().toString().trim();
		String newPass2 = newPassEdit2.getText().toString().trim();
		// Checks run in order: first any empty field (after trimming, so a field of only spaces
		// counts as empty), then whether the two new entries match. The first failure shows its
		// message and stops the request.
		if(TextUtils.isEmpty(oldPass) || TextUtils.isEmpty(newPass) || TextUtils.isEmpty(newPass2)){
			To.showShort(this, "输入项不能为空");
			return false;
		}
		if(!newPass.equals(newPass2)){
			To.showShort(this, "两次输入密码不一致");
			return false;
		}
		return true;
	}

	@Override
	public <T> void httpClientEncryptError(T target) {
		To.showShort(this, R.string.serverError);
		MyProgressDialog.stopProgressDialog();
	}

	@Override
	public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {
		To.showShort(this, R.string.serverError);
		MyProgressDialog.stopProgressDialog();
	}

	@Override
	public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
		MyProgressDialog.stopProgressDialog();
		if (!result.isSuccess()) {
			To.showShort(this, result.getMessage());
		} else {
			JsonResult json = result.getJson();
			if (null == json) {
				To.showShort(this, R.string.serverError);
			} else {
				if (!json.isSuccess()) {
					To.showShort(this, json.getMessage());
				} else {
					switch ((Integer) target) {
					case 2100:
						To.showShort(this, "修改成功");
						// On success the fields are cleared and the screen stays open.
						oldPassEdit.setText("");
						newPassEdit.setText("");
						newPassEdit2.setText("");
						break;
					}
				}
			}
		}
		
	}

	@Override
	public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
		// Network failures show a general message and close the dialog.
		To.showShort(this, "网络不给力啊");
		MyProgressDialog.stopProgressDialog();
	}

	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long curByte,
			long totalByte) {
	}

}
