/*
 * Signs a user in and keeps the session state in step with the result. The login button validates
 * both fields, posts them through HttpService with target 1100, and shows a progress dialog that
 * the HTTP callbacks close. A good reply is parsed into a UserInfo, saved as JSON under the
 * "userInfo" preference and on the application, announced with the changeUserInfoBroadCast
 * broadcast, and used to connect RongIM before finishing with RESULT_OK. If the reply sets
 * resetpws to "1", a dialog first offers a forced password change. Class contact replies arrive
 * with a ClassTarget and are written to DataDao by doInBackground through an AsyncTask.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.ActivityCollector;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.dao.DataDao;
import com.obrario.edumanager.utils.AsyncTask;
import com.obrario.edumanager.utils.EncryptHttpUtils;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.PreferencesUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.widget.MyProgressDialog;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as its own click listener, HTTP callback handler and AsyncTask handler, so each reply is
 * told apart only by its target object.
 */
public class LoginActivity extends Activity implements View.OnClickListener,
		EncryptHttpUtils.EncryptHttpHandler, AsyncTask.AsyncTaskHandler {
	private Button loginBtn;
	private EditText usernameEdit;
	private EditText passwordEdit;
	private TextView toRegisterBtn;
	private TextView toForgetBtn;
	private Button settingBtn;
	private AlertDialog dialog;
	private LinearLayout dialogView;
	private ViewGroup finishBtn;
	private DataDao dataDao;

	private EducationApplication application;
	/**
	 * Read from the "reLogin" intent extra; when true, leaving without logging in also clears the
	 * stored user.
	 */
	private boolean isReLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_layout);
		ActivityCollector.addActivity(this);
		init();
	}

	private void init() {
		application = (EducationApplication) this.getApplication();

		isReLogin = getIntent().getBooleanExtra("reLogin", false);

		dataDao = DataDao.getInstance();

		toRegisterBtn = (TextView) findViewById(R.id.to_register_btn);
		toForgetBtn = (TextView) findViewById(R.id.to_forget_pwd);
		loginBtn = (Button) findViewById(R.id.commit_login_btn);
		usernameEdit = (EditText) findViewById(R.id.username_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);

		finishBtn = (ViewGroup) findViewById(R.id.finishBtn);
		settingBtn = (Button) findViewById(R.id.to_setting_btn);
		finishBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		toRegisterBtn.setOnClickListener(this);
		toForgetBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {

		Intent intent = null;

		switch (view.getId()) {
		case R.id.to_register_btn:

			intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);

			break;

		case R.id.commit_login_btn:

			if (checkInput()) {
				// The integer 1100 is the target that httpClientSuccess switches on to recognise
				// the login reply.
				HttpService.commitLogin(1100, this, usernameEdit.getText()
						.toString(), passwordEdit.getText().toString(), null);
				// Started after the request is sent; httpClientSuccess or httpClientError stops
				// it.
				MyProgressDialog.startDialog(this, "正在登录....");

			}

			break;

		case R.id.to_forget_pwd:
			intent = new Intent(this, ForgetPwdActivity.class);
			startActivity(intent);
			break;

		case R.id.to_setting_btn:
			intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			// Opening settings also drops the user held by the application.
			application.setUserInfo(null);
			break;

		case R.id.check_parents:

			// Relies on a user already stored under "userInfo"; it rewrites that user's type to
			// "2" in both the preference and the application before opening MainActivity.
			String json = PreferencesUtils.getString(this, "userInfo");
			UserInfo user = JsonUtils.jsonToObject(json, UserInfo.class);

			user.setType("2");
			PreferencesUtils.setString(this, "userInfo", JsonUtils.toJson(user));
			application.setUserInfo(user);

			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();

			break;

		case R.id.check_teacher:

			String json1 = PreferencesUtils.getString(this, "userInfo");
			UserInfo user1 = JsonUtils.jsonToObject(json1, UserInfo.class);

			user1.setType("3");
			PreferencesUtils
					.setString(this, "userInfo", JsonUtils.toJson(user1));
			application.setUserInfo(user1);

			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();

			break;

		case R.id.finishBtn:

			// Emptying the preference and the application user, then broadcasting, tells listeners
			// the session ended before this screen closes.
			if (isReLogin) {
				PreferencesUtils.setString(this, "userInfo", "");
				application.setUserInfo(null);
				Intent broadCastIntent = new Intent();
				broadCastIntent
						.setAction("com.obrario.edumanager.changeUserInfoBroadCast");
				sendBroadcast(broadCastIntent);
			}
			finish();

			break;

		default:
			break;

		}

	}

	private boolean checkInput() {
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();

		// isBlank treats null, empty and whitespace-only text as missing, so a password of "  " is
		// rejected here without any request being sent.
		if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
			To.showShort(this, "帐号或密码不能为空");
			return false;
		}

		return true;
	}

	@Override
	public <T> void httpClientEncryptError(T target) {
		Toast.makeText(this, "加密失败", Toast.LENGTH_LONG).show();
	}

	@Override
	public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {
		Toast.makeText(this, "解密失败", Toast.LENGTH_LONG).show();
	}

	@Override
	public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
		// Stopped first for every reply, including ClassTarget contact replies.
		MyProgressDialog.stopProgressDialog();

		// Failure is checked at two levels: the transport result, then the JSON envelope's success
		// flag; each shows its own message.
		if (!result.isSuccess()) {

			To.showShort(this, result.getMessage());

		} else {

			JsonResult json = result.getJson();

			if (json == null) {

				To.showShort(this, R.string.serverError);

			} else if (!json.isSuccess()) {
				To.showShort(this, json.getMsg());

			} else {

				// ClassTarget marks a class contact reply; any other target is cast to Integer and
				// treated as a request code.
				if (target instanceof ClassTarget) {

					Map map = (Map) json.getData();

					if (map != null) {
						ClassTarget classTarget = (ClassTarget) target;
						// The data map and class id reach doInBackground as params[0] and
						// params[1], under target SAVE_USER_INFO.
						AsyncTask<Integer, Object, String, Void> task = new AsyncTask<Integer, Object, String, Void>(
								SAVE_USER_INFO, this);
						task.run(map, classTarget.classId);
					}

				} else {
					switch ((Integer) target) {

					case 1100:

						Object object = json.getData();

						// The generic data object is serialised back to JSON and parsed again,
						// which turns the untyped map into a UserInfo bean.
						UserInfo userInfo = JsonUtils.jsonToObject(
								JsonUtils.toJson(object), UserInfo.class);

						// The first usertype entry becomes the active type; for example, usertype
						// ["3","2"] gives type "3".
						userInfo.setType(userInfo.getUsertype().get(0));

						// the server flags a weak password that should be changed
						if (StringUtils.isNotBlank(json.getResetpws())
								&& json.getResetpws().equals("1")) {
							initAlert(userInfo);
						} else {
							To.showShort(this, "登录成功");
							userInfo.setType(userInfo.getUsertype().get(0));
							PreferencesUtils.setString(this, "userInfo",
									JsonUtils.toJson(userInfo));
							application.setUserInfo(userInfo);
							Intent broadCastIntent = new Intent();
							broadCastIntent
									.setAction("com.obrario.edumanager.changeUserInfoBroadCast");
							sendBroadcast(broadCastIntent);

							String token = userInfo.getRctoken();

							// The connection outcome is only logged, and the activity finishes
							// right after this call without waiting for it.
							RongIM.connect(token,
									new RongIMClient.ConnectCallback() {

										@Override
										public void onTokenIncorrect() {
											Log.e("TAG", "--onTokenIncorrect---");
										}

										@Override
										public void onSuccess(String userId) {
											Log.e("TAG", "---onSuccess--userId:"
													+ userId);

										}

										@Override
										public void onError(
												RongIMClient.ErrorCode errorCode) {
											Log.e("TAG", "onError--e:"
													+ errorCode);
										}
									});

							// Tells a caller that started this screen for a result that login
							// succeeded.
							setResult(RESULT_OK);
							finish();
						}
						break;

					}
				}
			}
		}
	}

	@Override
	public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
		MyProgressDialog.stopProgressDialog();
		Toast.makeText(this, "网络不给力", Toast.LENGTH_LONG).show();
	}

	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long curByte,
			long totalByte) {

	}

	/**
	 * Confirming stores the user only on the application, not in preferences, and opens
	 * ModifyPwdActivity with force=true while this screen stays open. Cancelling runs the same
	 * completion steps as a normal login.
	 */
	private void initAlert(final UserInfo userInfo) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this,
				R.style.fragmentStyle);
		dialog.setTitle("提示");
		dialog.setMessage("密码太简单，请修改密码");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				application.setUserInfo(userInfo);

				Intent intent = new Intent(LoginActivity.this,
						ModifyPwdActivity.class);
				intent.putExtra("force", true);
				startActivity(intent);

				dialog.dismiss();
			}
		});

		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				To.showShort(LoginActivity.this, "登录成功");
				userInfo.setType(userInfo.getUsertype().get(0));
				PreferencesUtils.setString(LoginActivity.this, "userInfo",
						JsonUtils.toJson(userInfo));
				application.setUserInfo(userInfo);
				Intent broadCastIntent = new Intent();
				broadCastIntent
						.setAction("com.obrario.edumanager.changeUserInfoBroadCast");
				sendBroadcast(broadCastIntent);

				String token = userInfo.getRctoken();

				RongIM.connect(token, new RongIMClient.ConnectCallback() {

					@Override
					public void onTokenIncorrect() {
						Log.e("TAG", "--onTokenIncorrect---");
					}

					@Override
					public void onSuccess(String userId) {
						Log.e("TAG", "---onSuccess--userId:" + userId);

					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {
						Log.e("TAG", "onError--e:" + errorCode);
					}
				});

				setResult(RESULT_OK);
				finish();
			}

		});

		dialog.show();
	}

	/**
	 * Sends one ryContactList request per class with a non-blank classid. Each request gets its
	 * own ClassTarget so its reply can be matched to its class. Nothing is sent when the
	 * application has no user.
	 */
	public void requestUserInfo() {
		if (application.getUserInfo() != null) {
			List<Map> classList = application.getUserInfo().getClasses();
			for (Map map : classList) {
				String classId = (String) map.get("classid");
				if (StringUtils.isNotBlank(classId)) {
					ClassTarget classTarget = new ClassTarget();
					classTarget.classId = classId;
					HttpService.ryContactList(classTarget, this, "1",
							application.getUserInfo(), classId);
				}
			}
		}
	}

	class ClassTarget {
		public String classId;
	}

	/**
	 * Task id that doInBackground switches on; 1009 only needs to differ from the other targets.
	 */
	private final int SAVE_USER_INFO = 1009;

	@Override
	public Object doInBackground(Object target,
			AsyncTask task, Object[] params) {
		switch ((Integer) target) {

		case SAVE_USER_INFO:
			Map map = (Map) params[0];
			String classId = (String) params[1];

			// totalList stores named sections of the form {name, content} for the contact view,
			// while rongList flattens every member into per-user rows.
			List totalList = new ArrayList();

			List<Map> rongList = new ArrayList<Map>();

			List teachers = (List) map.get("teachers");
			// Teachers and students each get a section only when their list is non-empty; parents
			// get one whenever the list is non-null, even if it is empty.
			if (!teachers.isEmpty()) {
				Map teacherMap = new HashMap();
				teacherMap.put("content", teachers);
				teacherMap.put("name", "老师");
				totalList.add(teacherMap);

				rongList.addAll(teachers);
			}

			List students = (List) map.get("students");
			if (!students.isEmpty()) {
				Map studentMap = new HashMap();
				studentMap.put("content", students);
				studentMap.put("name", "学生");
				totalList.add(studentMap);

				rongList.addAll(students);
			}

			List parents = (List) map.get("parents");
			if (parents != null) {
				Map parentMap = new HashMap();
				parentMap.put("content", parents);
				parentMap.put("name", "家长");
				totalList.add(parentMap);

				rongList.addAll(parents);
			}

			// For example, 2 teachers, 0 students and null parents give one section and 2 user
			// rows; nothing is written when no section exists or no user is logged in.
			if (!totalList.isEmpty() && application.getUserInfo() != null) {
				String userId = application.getUserInfo().getUserid();

				dataDao.insertRyContacts(this, userId, classId,
						JsonUtils.toJson(totalList));

				// The class's old rows are deleted before inserting, so fetching the same class
				// again replaces its members instead of duplicating them.
				dataDao.deleteUserInfo(this, userId, classId);
				for (Map userInfoMap : rongList) {
					dataDao.insertUserInfo(this, userId, classId, (String) userInfoMap.get("userid"), (String) userInfoMap.get("username"), (String) userInfoMap.get("userimg"));
				}

			}
			break;
		default:
			break;

		}
		// Returns null in every case, and onPostExecute ignores the result, so the task's only
		// effect is the database writes.
		return null;
	}

	@Override
	public void onProgressUpdate(Object target, Object[] values) {

	}

	@Override
	public void onPostExecute(Object target, Object result) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key does the same clean-up as the close button when reLogin is set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (isReLogin) {
				PreferencesUtils.setString(this, "userInfo", "");
				application.setUserInfo(null);
				Intent broadCastIntent = new Intent();
				broadCastIntent
						.setAction("com.obrario.edumanager.changeUserInfoBroadCast");
				sendBroadcast(broadCastIntent);
			}
			finish();
		}

		// Returns false for every key, back included, after the finish call above.
		return false;

	}
}
