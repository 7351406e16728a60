/*
 * Records a voice clip to a fixed MP3 file under the external storage path and shows its length on
 * screen. A confirmed start button creates the recorder and a background thread that adds 0.2 s
 * every 200 ms and posts messages to mHandler. The handler updates the time label and ends the
 * recording at MAX_TIME, while the stop button can end it earlier. mRecordState, shared by the
 * buttons, the thread and the handler, is what ends the counting loop. Recordings of MIN_TIME or
 * less are deleted, and getRealPath exposes the kept file. A touch listener runs the same flow as
 * press-and-hold with slide-up cancel.
 */
package com.obrario.edumanager.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrario.edumanager.R;
import com.obrario.edumanager.utils.MP3Recorder;
import com.obrario.edumanager.utils.SDCardUtils;
import com.obrario.edumanager.utils.To;

import java.io.File;

/**
 * @类说明：录音类
 */
public class TaskRadioFragment extends Fragment implements View.OnClickListener {

	private LinearLayout microBtn;
	private ImageView radioImage;
	private AnimationDrawable anim = null;
	private boolean isLong = false;
	private Button startBtn;
	private   MP3Recorder mp3Recorder;
	private   Activity activity; 
	/**
	 * Set when a recording starts and cleared by the delete button or a too-short recording.
	 */
	public String getRealPath() {
		return realPath;
	}


	//声明控件
	private RelativeLayout layout_record;
	private TextView  voice_record_time;
	private ProgressBar voice_record_progressbar;
	private Button deleteBtn;
	private ImageView iv_record;
	private TextView tv_voice_tips;
	private TextView tv_voice_times;
	private Button stopBtn;
	private String realPath;//录音文件路径

	
	//录音最短时间
	private static final int MIN_TIME = 1;

	//录音最大时间
	private static final int MAX_TIME = 60;	

	//录音状态
	private static final int RECORD_NO = 10;//不在录音
	private static final int RECORD_ING = 11;// 正在录音
	private static final int RECORD_ED = 12;// 完成录音
	/**
	 * Starts at 0, which matches none of the RECORD_ constants, so the stop button and the timeout
	 * handler do nothing until a recording has been started.
	 */
	private  int mRecordState = 0;//录音的状态

	/**
	 * Seconds as a double, advanced in 0.2 steps by the counter thread and reset to 0 at each
	 * start and after a discarded recording.
	 */
	private double mRecordTime;//录音的时间
	private double mRecordVolume;//麦克风获取的振幅值
	
	//录音文件保存类型和路径
	private   String PATH = "";//文件夹路径
	/**
	 * Both start paths use PATH + "tempAudio" + typeAmr, so each recording replaces the previous
	 * file, and the delete button targets that same name.
	 */
	private   String mRecordPath = "";//文件路径
	private    String typeAmr=".mp3";
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		// The inflated view is kept when the fragment's view is re-created. It is first detached
		// from its old parent because a View that has a parent cannot be added to another, and
		// init runs only on the first inflation.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			view = inflater.inflate(R.layout.task_radio_fragment, null);
			init();
		}
		return view;
	}
	
	private void init() {
		activity=getActivity();
		PATH = SDCardUtils.getSDCardPath().getAbsolutePath()+"/"+"edumanager/radio"+"/";
		// Removes a file left from an earlier session, so the delete button and getRealPath start
		// out without a recording.
		File file1 = new File(PATH+"tempAudio"+typeAmr);//当存在录音文件时再次打开时，删除上次的录音文件
		if(file1.exists()){
		    file1.delete();
		}
		initLongClick();
		
		startBtn=(Button) view.findViewById(R.id.start_record_btn);
		stopBtn=(Button) view.findViewById(R.id.stop_record_btn);
		deleteBtn=(Button) view.findViewById(R.id.delete_record_btn);
		startBtn.setOnClickListener(this);
		stopBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
	}
	//录音界面控件
	private void initLongClick() {
		layout_record = (RelativeLayout) view.findViewById(R.id.voice_record_layout_wins);
		tv_voice_tips = (TextView) view.findViewById(R.id.tv_voice_tips);
		tv_voice_times = (TextView) view.findViewById(R.id.tv);
		voice_record_time = (TextView) view.findViewById(R.id.voice_record_time);
		voice_record_progressbar = (ProgressBar) view.findViewById(R.id.voice_record_progressbar);
	}
	  

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		switch (id) {
		case R.id.start_record_btn:
			
			new AlertDialog.Builder(activity)
			.setMessage("确定开始录音吗?")
			.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			
		         @Override
		    public void onClick(DialogInterface dialog,int which){
		                //取消
				 dialog.dismiss();
		        }
			               })
			 .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				 public void onClick(final DialogInterface dialog, int which) {
					 //确定 开始录音

			try {
					layout_record.setVisibility(View.VISIBLE);//显示录音布局
					tv_voice_times.setVisibility(View.GONE);//隐藏录音时长文字
					mRecordState = RECORD_ING;// 设置成录音状态
					mRecordPath = PATH + "tempAudio" + typeAmr;// 保存录音的文件
					realPath=mRecordPath;
					// Each start replaces mp3Recorder, and the stop button and the timeout handler
					// both stop whichever instance was made last.
					mp3Recorder=new  MP3Recorder(mRecordPath,44100); //每秒的采样率  细调 8KHZ 11KHZ 22KHZ 44KHZ
					mp3Recorder.start();
					// Start and delete are dimmed and disabled while recording. The stop button
					// re-enables both, while the timeout path re-enables delete through
					// getVoiceMessage.
					startBtn.setEnabled(false);
					deleteBtn.setEnabled(false);
					startBtn.getBackground().setAlpha(120);
					deleteBtn.getBackground().setAlpha(120);
					
					//启动线程
					new Thread(new Runnable() {
						@Override
						public void run() {
							mRecordTime = 0;
							voice_record_progressbar.setMax(MAX_TIME);
							// Runs until the stop button or the handler moves mRecordState off
							// RECORD_ING. Each pass sleeps 200 ms and adds 0.2, so MAX_TIME 60 is
							// reached after about 300 passes, roughly one minute.
							while (mRecordState == RECORD_ING ) {
								if (mRecordTime >= MAX_TIME) {
									// The handler treats RECORD_NO as a timeout: it stops the
									// recorder and shows the recorded length.
									mHandler.sendEmptyMessage(RECORD_NO);//录音超时
									continue;
								}
								try {
									Thread.sleep(200);
									mRecordTime=(mRecordTime)+0.2;
									voice_record_progressbar.setProgress((int)mRecordTime);
									// Rechecked after the sleep, so no progress message is posted
									// once a stop has happened during it.
									if(mRecordState == RECORD_ING){
									mHandler.sendEmptyMessage(RECORD_ING);//正在录音
									}

									
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}
						}
					}).start();
				
				} catch (Exception e) {
				}
				     
				 }}).show();
			break;
		case R.id.stop_record_btn:
				
			layout_record.setVisibility(View.INVISIBLE);//隐藏录音布局
			// Only a running recording is stopped; pressing stop in any other state just hides the
			// layout.
			if (mRecordState == RECORD_ING) {
				mRecordState = RECORD_ED;
				mRecordVolume = 0;
				mp3Recorder.stop();
				startBtn.setEnabled(true);
				startBtn.getBackground().setAlpha(255);
				deleteBtn.setEnabled(true);
				deleteBtn.getBackground().setAlpha(255);
				
		        // Five ticks bring mRecordTime to about 1.0, so anything up to roughly one second
		        // is discarded: the file is deleted, realPath is cleared and the state is set to
		        // RECORD_NO.
		        if (mRecordTime<=MIN_TIME) {//录音时间过短
					Toast.makeText(activity, "录音时间过短", Toast.LENGTH_SHORT).show();
					mRecordState = RECORD_NO;
					mRecordTime = 0;
					File file = new File(mRecordPath);
					file.delete();
					realPath = null;
				}   else{
					getVoiceMessage();//录音成功
			   }  
		   }
		
		break;
		case R.id.delete_record_btn:
			File file=new File(PATH+"tempAudio"+typeAmr);
			if(file.exists()){
				file.delete();
				To.showShort(activity, "删除成功");
				realPath=null;
				tv_voice_times.setText("");
				tv_voice_times.setVisibility(View.GONE);
			}else{
				To.showShort(activity, "没有音频资源");
			}		   
		break;
			
		}
	}
	/**
	 * Called for a kept recording by the stop button, the timeout handler and the touch listener.
	 * Shows whole seconds by truncation, so 12.6 s is shown as 已录音12.
	 */
	private void getVoiceMessage(){//显示录音长度
		
		deleteBtn.setEnabled(true);
		deleteBtn.getBackground().setAlpha(255);
		Toast.makeText(activity, "录音成功",Toast.LENGTH_LONG).show();
		tv_voice_times.setText("已录音"+(int) mRecordTime);
		tv_voice_times.setVisibility(View.VISIBLE);
	}
	/**
	 *更新界面
	 */
		@SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() {
			// Runs on the looper of the thread that created the handler, which lets the counter
			// thread reach the views only through messages. RECORD_NO is acted on only while still
			// recording, so repeated timeout messages from the loop stop the recorder once.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RECORD_NO:
					if (mRecordState == RECORD_ING) {
						mRecordState = RECORD_ED;
						mp3Recorder.stop();
						startBtn.setEnabled(true);
						startBtn.getBackground().setAlpha(255);
		                mRecordVolume = 0;
		                //隐藏录音布局
						layout_record.setVisibility(View.INVISIBLE);
						getVoiceMessage();
					}
					break;
				case RECORD_ING:
					// Shows truncated seconds against the limit, so 12.4 becomes 12/60″.
					voice_record_time.setText((int)(mRecordTime)+"/"+MAX_TIME+"″"
							);
					break;
				case RECORD_ED:
					
					break;
				}
			}
		};
		
		
		
	//长按录音监听
	@SuppressLint("ClickableViewAccessibility")
	class VoiceTouchListen implements View.OnTouchListener {

		/**
		 * Threshold on event.getY, which is relative to the touched view: releasing more than 50
		 * px above its top cancels.
		 */
		int yLeng = -50;// 上滑取消
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true for down, move and up keeps this view receiving the rest of the
			// gesture; any other action returns false.
			boolean flag = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				try {
					v.setPressed(true);
					layout_record.setVisibility(View.VISIBLE);
					tv_voice_tips.setText("松开手指，取消发送");
					tv_voice_times.setVisibility(View.GONE);
					// Same start sequence as the dialog path, except that realPath is not set and
					// the buttons stay enabled.
					mRecordState = RECORD_ING;// 设置成录音状态
					mRecordPath = PATH + "tempAudio" + typeAmr;// 保存录音的文件
					mp3Recorder=new  MP3Recorder(mRecordPath, 44100); //每秒的采样率  细调 8KHZ 11KHZ 22KHZ 44KHZ
					mp3Recorder.start();
					//启动线程
					new Thread(new Runnable() {
						@Override
						public void run() {
							mRecordTime = 0;
							voice_record_progressbar.setMax(MAX_TIME);
						    while	(mRecordState == RECORD_ING ) {
								if (mRecordTime >= MAX_TIME) {// 超时
										mHandler.sendEmptyMessage(RECORD_NO);//录音超时
									}   else{
								try {
									Thread.sleep(200);
									mRecordTime=(mRecordTime)+0.2;
									voice_record_progressbar.setProgress((int)mRecordTime);
									if(mRecordState == RECORD_ING){
									mHandler.sendEmptyMessage(RECORD_ING);//正在录音
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}).start();
			} catch (Exception e) {
				}
				break;
			case MotionEvent.ACTION_UP:// 手指松开
				v.setPressed(false);
				layout_record.setVisibility(View.INVISIBLE);
				if (mRecordState == RECORD_ING) {
					mRecordState = RECORD_ED;
					mRecordVolume = 0;
				    mp3Recorder.stop();
					if (mRecordTime<=MIN_TIME) {// 如果时间过短，不发送提示过短
						Toast.makeText(activity, "录音时间过短", Toast.LENGTH_SHORT).show();
						mRecordState = RECORD_NO;
						mRecordTime = 0;
						File file = new File(mRecordPath);
						file.delete();// 删除此文件
					}   else if (event.getY() < yLeng) {// 上滑取消发送
						Toast.makeText(activity, "放弃录音", Toast.LENGTH_SHORT).show();
						tv_voice_times.setText("");//设置数据为空
						mRecordState = RECORD_NO;
						mRecordTime = 0;
						File file = new File(mRecordPath);
						file.delete();// 删除此文件
					}   else{
						getVoiceMessage();//录音成功
						     }  
				}
				break;
			// 手指移动
			case MotionEvent.ACTION_MOVE:
				// Updates the hint while dragging, so the user sees whether releasing will cancel;
				// isLong mirrors the same condition.
				if (event.getY() < yLeng) {
					tv_voice_tips.setText("松开手指，取消发送");
					isLong = true;
					tv_voice_tips.setTextColor(Color.RED); //字体改为红色
				} else {
					tv_voice_tips.setText("手指上滑,取消发送");
					tv_voice_tips.setTextColor(Color.WHITE);
					isLong = false;
				}
				break;
			default:
				flag = false;
				break;
			}
			return flag;
		}
	}

}
