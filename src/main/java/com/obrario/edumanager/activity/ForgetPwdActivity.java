/*
 * Password recovery form. The reset button checks that both the user name and the mobile number
 * are filled and that the number fits a mobile pattern. It then sends them under request code 4300
 * and shows a progress dialog. The reply is checked at the transport, JSON and success-flag
 * levels. On success a toast says the new password will come by text message and both fields are
 * cleared, and every callback stops the dialog.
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
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.widget.MyProgressDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 忘记密码页面
 * 
 */
public class ForgetPwdActivity extends Activity implements View.OnClickListener,EncryptHttpUtils.EncryptHttpHandler{
	private TextView titleText;
	private LinearLayout finishBtn;
	private EditText mobileEdit;
	private EditText usernameEdit;
	private Button resetBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_pwd_layout);
		init();
	}

	private void init() {
		titleText = (TextView) this.findViewById(R.id.titleTextView);
		titleText.setText("密码找回");
		finishBtn = (LinearLayout) this.findViewById(R.id.finishBtn);
		usernameEdit=(EditText) this.findViewById(R.id.user_name_edit);
		mobileEdit=(EditText) this.findViewById(R.id.mobile_edit);
		resetBtn=(Button)this.findViewById(R.id.reset_pwd_btn);
		finishBtn.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finishBtn:
			this.finish();
			break;
		case R.id.reset_pwd_btn:
			String mobile=mobileEdit.getText().toString();
			String name=usernameEdit.getText().toString();
			// When checkInput fails, nothing is sent and no dialog is shown; checkInput shows its
			// own toast.
			if(checkInput(mobile, name)){
				HttpService.resetPwd(4300, this, mobile, name);
				MyProgressDialog.startDialog(this, "正在提交....");
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 检查信息是否合格
	 * @param mobile
	 * @param name
	 * @return
	 */
	private boolean checkInput(String mobile,String name){
		// Blank fields are reported before the format check, so an empty mobile number gets the
		// required-fields message rather than the format one.
		if(StringUtils.isBlank(mobile)||StringUtils.isBlank(name)){
			To.showShort(this, "必填信息不能为空");
			return false;
		}else if(!isMobileNO(mobile)){
			To.showShort(this, "不正确的手机格式");
			return false;
		}
		return true;
	}
	/**
	 * 验证手机号码的合法性
	 * @param mobiles
	 * @return
	 */
	private boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits: 13 then any digit, 15 then any digit except 4, or 18 then any
		// digit, followed by 8 more digits. Example: 13812345678 passes, while 15412345678 and
		// 17012345678 fail, and 1381234567 fails for having only 10 digits. Since matches() must
		// cover the whole string, surrounding spaces also fail.
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	@Override
	public <T> void httpClientEncryptError(T target) {
		To.showShort(this, R.string.serverError);
		MyProgressDialog.stopProgressDialog();
	}

	@Override
	public <T> void httpClientDecryptError(T target,
			HttpUtils.HttpClientResult httpClientResult) {
		To.showShort(this, R.string.serverError);
		MyProgressDialog.stopProgressDialog();
	}

	@Override
	public <T> void httpClientSuccess(T target,
			HttpUtils.HttpClientResult httpClientResult) {
		// The dialog is closed first, so it goes away on every path through the checks below.
		MyProgressDialog.stopProgressDialog();
		if (!httpClientResult.isSuccess()) {
			To.showShort(this, httpClientResult.getMessage());
			return;
		}
		JsonResult result =httpClientResult.getJson();
		if (result == null) {
			To.showShort(this, R.string.serverError);
			return;
		} else {
			if(!result.isSuccess()) {
				To.showShort(this, result.getMsg());
				return;
			}
		}
		switch ((Integer) target) {
		// This matches the code sent from onClick. Clearing the fields means another request needs
		// a fresh entry.
		case 4300:
			To.showShort(this, "重置密码会已短信的形式通知您，请注意查收");
			mobileEdit.setText("");
			usernameEdit.setText("");
			break;
		default:
			break;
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
