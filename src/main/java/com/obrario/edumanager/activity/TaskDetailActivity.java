/*
 * Shows one homework task. init reads the task id, subject id and date extras and requests the
 * task detail under code 1800. The reply list fills a non-scrolling list, and its last entry
 * supplies the header photo, name, title and publish time. Each row shows text, a thumbnail grid
 * that opens a gallery of the full images, a video button that opens VideoActivity, and an audio
 * label that streams through the activity's one mediaPlayer field, shared by all rows. That player
 * is created on a tap and released on completion, on failed setup, or in onDestroy.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.JsonResult;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.EncryptHttpUtils.EncryptHttpHandler;
import com.obrario.edumanager.utils.HttpService;
import com.obrario.edumanager.utils.HttpUtils.HttpClientResult;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.utils.ImageUtils.ImageLoadHandler;
import com.obrario.edumanager.utils.JsonUtils;
import com.obrario.edumanager.utils.To;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.CircularImage;
import com.obrario.edumanager.widget.NoScrollGridView;
import com.obrario.edumanager.widget.NoScrollListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TaskDetailActivity extends Activity implements EncryptHttpHandler, ImageLoadHandler<ImageView>, OnClickListener {
	
	private String subjectName;
	private UserInfo userInfo;
	private String taskId;
	private NoScrollListView noScrollListView;
	private TaskDetailAdapter adapter;
	private EducationApplication application;
	private CircularImage circularImage;
	private TextView teacherName, timeText, titleTextView;
	private LinearLayout finishBtn;
	private ProgressBar loadingPb;
	private String subjectId;
	/**
	 * Null whenever no audio is loading or playing; a row tap sets it, and completion, setup
	 * failure or onDestroy clear it.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * The voice animation that is running, kept so stopRecordAnimation can stop it.
	 */
	private AnimationDrawable anim = null;
	private String date;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_detail_activity);
		init();
	}

	@Override
	protected void onDestroy() {
		// Releasing here stops any audio still streaming when the screen closes.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}
	
	private void init() {
		
		noScrollListView = (NoScrollListView) this.findViewById(R.id.task_detail_list);
		adapter = new TaskDetailAdapter(this, R.layout.task_detail_list_item, null, true);
		noScrollListView.setAdapter(adapter);
		application = (EducationApplication) getApplication();
		this.subjectName = this.getIntent().getStringExtra("name");
		userInfo = application.getUserInfo();
		taskId = this.getIntent().getStringExtra("taskId");
		subjectId = this.getIntent().getStringExtra("subjectid");
		date = this.getIntent().getStringExtra("date");
		finishBtn = (LinearLayout) this.findViewById(R.id.finishBtn);
		circularImage = (CircularImage) this.findViewById(R.id.photo_view);
		teacherName = (TextView) this.findViewById(R.id.teacherName);
		timeText = (TextView) this.findViewById(R.id.time);
		loadingPb = (ProgressBar) this.findViewById(R.id.loadingPb);
		titleTextView = (TextView) this.findViewById(R.id.titleTextView);
		titleTextView.setText("作业详情");
		
		finishBtn.setOnClickListener(this);
		
		// The code 1800 comes back as target in httpClientSuccess.
		HttpService.taskDetail(1800, this, taskId, subjectId, date, userInfo);
		loadingPb.setVisibility(View.VISIBLE);
	}
	
	@Override
	public <T> void httpClientEncryptError(T target) {
		
	}
	
	@Override
	public <T> void httpClientDecryptError(T target, HttpClientResult result) {
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> void httpClientSuccess(T target, HttpClientResult result) {
		loadingPb.setVisibility(View.GONE);
		// The raw body is parsed here with JsonUtils. If parsing yields null the method returns
		// quietly, leaving the spinner hidden and the list empty.
		JsonResult json = JsonUtils.jsonToObject(result.getBody(), JsonResult.class);
		if (json == null) {
			return;
		}
		if (!json.isSuccess()) {
			To.showShort(this, json.getMessage());
		}
		switch ((Integer) target) {
		case 1800:
			List list = (List) json.getData();
			if (list == null || list.size() == 0) {
				return;
			}
			// The header uses the last entry; for a list of three entries that is index 2.
			final Map map = (Map) list.get(list.size() - 1);
			
			String photoUrl = (String) map.get("userimg");
			if (StringUtils.isNotBlank(photoUrl)) {
				ImageUtils.getInstance(this).loadImg(circularImage, this, photoUrl, 80, 80);
			}
			
			String time = (String) map.get("tasktime");
			String taskTitle = (String) map.get("tasktitle");
			
			// Keeps the first ten characters of "tasktime", so a "yyyy-MM-dd HH:mm" value shows
			// only its date part. The value needs at least ten characters.
			timeText.setText("发布于：" + time.substring(0, 10));
			teacherName.setText(map.get("username") + " " + taskTitle);
			
			// Every entry becomes a row, including the one shown in the header.
			adapter.setList(list, true);
			
			break;
		}
	}
	
	@Override
	public <T> void httpClientError(T target, HttpClientResult result) {
		loadingPb.setVisibility(View.GONE);
		To.showShort(this, "网络异常");
	}
	
	@Override
	public <T> void httpDownLoadProgressUpdate(T target, long currentBytes, long totalBytes) {
		
	}
	
	@Override
	public void imageLoaded(ImageView target, Bitmap bitmap) {
		// Callback for the header photo and the grid thumbnails, both loaded with this activity as
		// the handler.
		target.setImageBitmap(bitmap);
	}
	
	@Override
	public void imageLoadError(ImageView target) {
		target.setImageBitmap(null);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.finishBtn:
			this.finish();
			break;
		
		}
	}
	
	/**
	 * Binds one task row: content text, a thumbnail grid, an optional video button and an optional
	 * audio label.
	 */
	class TaskDetailAdapter extends CommonAdapter<Map> {
		
		@SuppressWarnings("all")
		public TaskDetailAdapter(Context context, int LayoutId, List<Map> list) {
			super(context, LayoutId, list);
		}
		
		@SuppressWarnings("all")
		public TaskDetailAdapter(Context context, int LayoutId, List<Map> list, boolean isShow) {
			super(list, context, LayoutId, isShow);
		}
		
		@Override
		public void convert(Wrapper<Map> wrapper, Map item, int position, int selectPosition) {
			
			ImageView video_img = (ImageView) wrapper.getView(R.id.video_img);// 视频
			final TextView tv = (TextView) wrapper.getView(R.id.tv);// 音频
			
			TextView taskText = (TextView) wrapper.getView(R.id.task_content);
			taskText.setText((String) item.get("taskcontent"));
			
			final ImageButton iv_voice = (ImageButton) wrapper.getView(R.id.voice_play_left);// 音频
			
			NoScrollGridView gridView = (NoScrollGridView) wrapper.getView(R.id.no_scroll_grid);
			// "taskimage" holds the full images and "thumbnail" the grid entries. The tapped grid
			// position indexes into the full list, so the two lists must line up by index.
			final ArrayList<String> imageList = (ArrayList<String>) item.get("taskimage");
			ArrayList<String> thumbnail = (ArrayList<String>) item.get("thumbnail");
			gridView.setAdapter(new CommonAdapter<String>(thumbnail, TaskDetailActivity.this, R.layout.grid_image_item) {
				@Override
				public void convert(Wrapper<String> wrapper, String item, int position, int selectPosition) {
					ImageView icon = (ImageView) wrapper.getView(R.id.id_item_image);
					ImageUtils.getInstance(TaskDetailActivity.this).loadImg(icon, TaskDetailActivity.this, item, 80, 80);
				}
			});
			
			gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Without full images, a thumbnail tap does nothing.
					if (imageList == null || imageList.size() == 0) {
						return;
					}
					Intent intent = new Intent(TaskDetailActivity.this, GalleryActivity.class);
					intent.putStringArrayListExtra("images", imageList);
					// GalleryActivity receives the whole image list plus the tapped index under
					// "ID".
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			});
			
			final String videoUrl = (String) item.get("orgvideofile");
			// The video button shows only when "orgvideofile" is non-blank, and its tap passes
			// that URL as "uri".
			if (StringUtils.isNotBlank(videoUrl)) {// 视频
				video_img.setVisibility(View.VISIBLE);
				video_img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TaskDetailActivity.this, VideoActivity.class);
						intent.putExtra("uri", videoUrl);
						startActivity(intent);
					}
				});
			} else {
				video_img.setVisibility(View.GONE);
			}
			
			final String mp3Url = (String) item.get("audiourl");
			// The label shows only when there is an audio URL. The click listener below is still
			// attached and checks the URL again.
			if (StringUtils.isNotBlank(mp3Url)) {// 音频
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (StringUtils.isBlank(mp3Url)) {
						To.showShort(TaskDetailActivity.this, "该帖子无音频资源");
						return;
					}
					
					To.showShort(TaskDetailActivity.this, "正在加载播放环境");
					// A player is built only when none exists, so a tap while another clip is
					// loading or playing shows just the loading toast.
					if (mediaPlayer == null) {
						iv_voice.setVisibility(View.VISIBLE);
						mediaPlayer = new MediaPlayer();
						try {
							mediaPlayer.setDataSource(mp3Url);
							// prepareAsync returns at once; playback and the animation start later
							// in onPrepared.
							mediaPlayer.prepareAsync();
						} catch (IOException e) {
							e.printStackTrace();
							// Cleared, so the next tap tries again with a fresh player.
							mediaPlayer.release();
							mediaPlayer = null;
							iv_voice.setVisibility(View.GONE);
							return;
						}
						
						if (!mediaPlayer.isPlaying()) {
							
							mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mediaPlayer) {
									mediaPlayer.start();// 播放
									startRecordAnimation();
								}
							});
							
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();// 停止播放
								stopRecordAnimation();
								To.showShort(TaskDetailActivity.this, "结束");
								mediaPlayer = null;
							}
							
							mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mmediaPlayer) {
									To.showShort(TaskDetailActivity.this, "结束");
									// Releasing and clearing the field on completion lets the next
									// tap create a fresh player.
									mmediaPlayer.release();
									mediaPlayer = null;
									iv_voice.setVisibility(View.GONE);
									stopRecordAnimation();
								}
							});
						}
					}
				}
				
				// Swaps in the animated voice drawable and starts it, storing it in anim so the
				// stop method can reach it.
				private void startRecordAnimation() {
					iv_voice.setImageResource(R.anim.anim_chat_voice_left);
					anim = (AnimationDrawable) iv_voice.getDrawable();
					anim.start();
				}
				
				private void stopRecordAnimation() {
					// Puts back the still icon; anim may be null if playback never started.
					iv_voice.setImageResource(R.drawable.sound_left1);
					if (anim != null) {
						anim.stop();
					}
				}
				
			});
			
		}
	}
	
}
