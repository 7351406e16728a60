/*
 * Registration screen: collects mobile number, name, password twice and sex, checks them locally
 * and sends the registration request with code 1001. Sex comes from a single-choice dialog that
 * sets sexid to 1 or 2; until then sexid is -1 and submission is refused. Replies arrive through
 * the EncryptHttpHandler callbacks. Code 1001 shows success and finishes the screen after 1.5
 * seconds; code 5200 restarts a 120-second countdown driven by a Timer and a Handler.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 注册界面
 */
public class RegisterActivity extends Activity implements View.OnClickListener,EncryptHttpUtils.EncryptHttpHandler{
    /**
     * Dialog labels; position i maps to sexid i+1.
     */
    String[] strSex = {"男", "女"};
    private LinearLayout finishBtn;
    private Button commitRegister;
    private TextView titleTextView, sexTextView;
    private EditText mobileEditText, passwordEdit, passwordEdit2,
            nameEditText;
    /**
     * Display text of the chosen sex; starts as "1" and is replaced by a label once a choice is
     * made in the dialog.
     */
    private String sex = "1";
    /**
     * -1 means no sex chosen yet, which makes checkInput refuse submission.
     */
    private int sexid =-1;
    /**
     * Preselected row of the sex dialog; -1 leaves every row unchecked.
     */
    private int index =-1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        init();
    }

    private void init() {
        finishBtn = (LinearLayout) findViewById(R.id.finishBtn);
        commitRegister = (Button) findViewById(R.id.commit_register_btn);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        sexTextView = (TextView) findViewById(R.id.sex_tv);
        sexTextView.setOnClickListener(this);
        mobileEditText = (EditText) findViewById(R.id.mobile_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        passwordEdit2 = (EditText) findViewById(R.id.password_edit2);
        nameEditText = (EditText) findViewById(R.id.name_edit);

        titleTextView.setText(R.string.title_register);

        commitRegister.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.finishBtn:
                finish();
                break;
            case R.id.sex_tv:
                initSexAlert();
                break;
            case R.id.commit_register_btn:

                String mobile = mobileEditText.getText().toString();
                String password = passwordEdit.getText().toString();
                String password2 = passwordEdit2.getText().toString();
                String username = nameEditText.getText().toString();
                // ID number is always sent empty; checkInput receives it in the smsCode slot and
                // does not look at it.
                String idnumber = "";
                if (checkInput(mobile, username, password, password2, idnumber)) {
                    // sexid is sent as text, "1" or "2" once validation has passed.
                    HttpService.commitRegister(1001, this, mobile, username, sexid+"",
                            password, idnumber, null);
                    MyProgressDialog.startDialog(this,"正在提交注册...");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Checks run in order and stop at the first failure, each with its own message: blank fields,
     * differing passwords, mobile format, then missing sex.
     */
    private boolean checkInput(String userCode, String username,
                               String password, String password2, String smsCode) {
        if (StringUtils.isBlank(userCode) || StringUtils.isBlank(password) || StringUtils.isBlank(password2)
                || StringUtils.isBlank(username)) {
            To.showShort(this, "必填信息不能为空");
            return false;
        }

            if (!(password.equals(password2))) {
                To.showShort(this, "两次密码不一致");
                return false;
            }
            if (!isMobileNO(userCode)) {
                To.showShort(this, "不正确的手机格式");
                return false;
            }
            if (sexid==-1) {
                To.showShort(this, "请选择性别");
                return false;
            }
            return true;

    }

    /*
     * 验证手机号码
     */
    private boolean isMobileNO(String mobiles)  {
        // Accepts exactly 11 digits starting 13 or 18 with any third digit, or 15 followed by any
        // digit except 4; e.g. a number starting 150 passes, while one starting 154 or 17 fails.
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }


    @Override
    public <T> void httpClientEncryptError(T target) {

    }

    /**
     * A decrypt failure is reported as a server error and closes the dialog.
     */
    @Override
    public <T> void httpClientDecryptError(T target, HttpUtils.HttpClientResult result) {
        To.showShort(this, R.string.serverError);
        MyProgressDialog.stopProgressDialog();
    }

    /**
     * Three failure layers are checked before acting: the transport result, missing JSON, then the
     * JSON success flag.
     */
    @Override
    public <T> void httpClientSuccess(T target, HttpUtils.HttpClientResult result) {
        MyProgressDialog.stopProgressDialog();
        if (result.isSuccess()==false){
            To.showShort(this,result.getMessage());
            return;
        }
        JsonResult json = result.getJson();
        if (json == null) {
            To.showShort(this, R.string.serverError);
            return;
        }else if (!json.isSuccess()) {
            To.showShort(this,json.getMsg());
            return;
        }

        switch ((int) target) {
            case 1001:
                To.showShort(this,"注册成功");
                onPause();
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        finish();
                    }
                };
                // The success message stays visible while the Timer waits 1500 ms; finish is then
                // called from the Timer's background thread.
                timer.schedule(timerTask,1500);
                break;
            case 5200:
                // Resets count and cancels any running task before starting a new one, so two
                // tasks never decrement count at once.
                count = 120;
                if (this.timerTask != null) {
                    this.timerTask.cancel();
                    this.timerTask = null;
                }
                startCount();
                break;
        }
    }

    @Override
    public <T> void httpClientError(T target, HttpUtils.HttpClientResult result) {
        To.showShort(this, "网络不给力");
        MyProgressDialog.stopProgressDialog();
    }

    @Override
    public <T> void httpDownLoadProgressUpdate(T target, long curByte, long totalByte) {

    }

    /**
     * Reopening the dialog preselects the last choice through index; tapping a row stores sexid
     * and the label, updates the text view and dismisses the dialog.
     */
    private void initSexAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.fragmentStyle);
        dialog.setSingleChoiceItems(strSex, index,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sexid = i + 1;
                        index = i;
                        sex = strSex[i];
                        sexTextView.setText(sex);
                        dialogInterface.dismiss();
                    }
                });
        dialog.show();
    }
    /**
     * Seconds left in the countdown; each timer tick lowers it by one.
     */
    int count = 120;//倒计时
    private String code = "8888";
    private Timer timer;
    private TimerTask timerTask;
    private Button sendMCode;
    private EditText smsCodeEdit;
    @SuppressWarnings("unused")
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While seconds remain, the button shows them; at zero or below it is re-enabled at
            // full opacity and code is emptied.
            if( count>0 ){
                sendMCode.setText(count+"秒后点击重新获取");
            }else{
               sendMCode.setText("发送验证码");
                sendMCode.setEnabled(true);
                sendMCode.getBackground().setAlpha(255);
                code = "";
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Ticks at once and then every 1000 ms; each tick posts message 1000 and then lowers count,
     * and the handler reads count whenever it runs, so the shown number can already be one lower.
     */
    public void startCount(){
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(1000);
                count --;
            }
        };
        timer.schedule(timerTask , 0 , 1000);
        // Button is disabled and dimmed to alpha 120 of 255 until the handler sees count reach
        // zero.
        sendMCode.setEnabled(false);
        sendMCode.getBackground().setAlpha(120);
    }
}
