/*
 * Plays the video whose address comes in the "uri" intent extra, in landscape, with a sliding
 * control bar, play/pause, 20-second skips, a seek bar and a windowed/full-screen toggle. The
 * controls stay disabled until onPrepared, which reads the duration, starts playback, records
 * VideoView's windowed size and starts a one-second Timer. Each tick posts a message to
 * videoHandler, which moves the seek bar on the main thread, and onProgressChanged then shows that
 * position as mm:ss. Dragging the bar pauses playback in onStartTrackingTouch and seeks on
 * release. Tapping the box slides the controller, and the animation flag blocks overlapping
 * slides.
 */
package com.obrario.edumanager.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obrario.edumanager.R;

import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends Activity implements MediaPlayer.OnPreparedListener, View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener, Animator.AnimatorListener {

    private VideoView videoView;
    private ImageView videoBackBtn;
    private ImageView videoForwardBtn;
    private ImageView videoPauseBtn;
    private ImageView videoScaleBtn;
    private ProgressBar loadingPb;
    private SeekBar videoSeekBar;
    private ViewGroup videoControllerLayout;
    private ViewGroup videoBox;
    private TextView videoTotalTime;
    private TextView videoCurTime;
    private ImageView videoPlayImg;
    /**
     * Windowed size of VideoView, read in onPrepared and put back when leaving full screen.
     */
    private int videoHeight;
    private int videoWidth;
    /**
     * Display size in pixels, read once in onCreate and used as the full-screen size.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Length in ms, set in onPrepared. It is the seek bar maximum and the ceiling for forward
     * skips.
     */
    private int duration;
    /**
     * What code of the tick message, shared by timerTask and videoHandler.
     */
    private final int UPDATE_VIDEO_SEEKBAR = 1000;
    /**
     * True while the controller is on screen. Only onAnimationEnd flips it, so it tracks finished
     * slides only.
     */
    private boolean videoControllerShow = true;
    /**
     * Skip distance in ms for the back and forward buttons, so 20000 is 20 seconds.
     */
    private int step = 20000;
    /**
     * True while a slide is running. Taps on the box are ignored until onAnimationEnd clears it.
     */
    private boolean animation = false;

    /**
     * Started in onPrepared and cancelled in onDestroy. It ticks every 1000 ms to move the seek bar.
     */
    private Timer timer = new Timer();
    private boolean timerStarted = false;
    /**
     * Toggled by the scale button and chooses which size the next toggle applies.
     */
    private boolean fullScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getStringExtra("uri");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
        setContentView(R.layout.video);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        videoBox = (ViewGroup) findViewById(R.id.videoBox);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoBackBtn = (ImageView) findViewById(R.id.videoBackBtn);
        videoForwardBtn = (ImageView) findViewById(R.id.videoForwardBtn);
        videoPauseBtn = (ImageView) findViewById(R.id.videoPauseBtn);
        loadingPb = (ProgressBar) findViewById(R.id.loadingPb);
        videoSeekBar = (SeekBar) findViewById(R.id.videoSeekBar);
        videoControllerLayout = (ViewGroup) findViewById(R.id.videoControllerLayout);
        videoTotalTime = (TextView) findViewById(R.id.videoTotalTime);
        videoCurTime = (TextView) findViewById(R.id.videoCurTime);
        videoPlayImg = (ImageView) findViewById(R.id.videoPlayImg);
        videoScaleBtn = (ImageView) findViewById(R.id.videoScaleBtn);
        videoBox.setOnClickListener(this);
        videoPauseBtn.setOnClickListener(this);
        videoForwardBtn.setOnClickListener(this);
        videoBackBtn.setOnClickListener(this);
        videoSeekBar.setOnClickListener(this);
        videoScaleBtn.setOnClickListener(this);
        videoSeekBar.setOnSeekBarChangeListener(this);
        // The controls stay off until onPrepared, because the duration and the seek bar maximum
        // are unknown before then.
        videoPauseBtn.setEnabled(false);
        videoForwardBtn.setEnabled(false);
        videoBackBtn.setEnabled(false);
        videoSeekBar.setEnabled(false);
        videoScaleBtn.setEnabled(false);
        videoPlayImg.setOnClickListener(this);
        videoPlayImg.setVisibility(View.INVISIBLE);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnClickListener(this);
        // Preparation runs asynchronously. onPrepared follows when the media is ready, and onError
        // follows on failure.
        videoView.setVideoURI(Uri.parse(uri));
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        duration = videoView.getDuration();
        int[] time = getMinuteAndSecond(duration);
        videoTotalTime.setText(String.format("%02d:%02d", time[0], time[1]));
        // The seek bar counts in ms, so its progress maps straight onto getCurrentPosition and
        // seekTo.
        videoSeekBar.setMax(duration);
        loadingPb.setVisibility(View.GONE);
        videoPauseBtn.setEnabled(true);
        videoForwardBtn.setEnabled(true);
        videoBackBtn.setEnabled(true);
        videoSeekBar.setEnabled(true);
        videoScaleBtn.setEnabled(true);
        videoPauseBtn.setImageResource(R.drawable.icon_video_pause);
        mp.start();
        // The view's size is read here, after layout, and kept as the windowed size.
        videoHeight = videoView.getHeight();
        videoWidth = videoView.getWidth();
        // A TimerTask can be scheduled only once, so a second onPrepared (the surface made again
        // after the user comes back) keeps the ticks already running.
        if (!timerStarted) {
            timer.schedule(timerTask, 0, 1000);
            timerStarted = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer's thread, which would otherwise keep posting ticks and hold this activity.
        timer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.videoBox:
                // When the controller is shown, it moves down by its own height, off the bottom.
                // Otherwise it moves up by the same amount. Because curY is read at tap time, the
                // flag that blocks taps mid-slide keeps each slide starting from a resting
                // position.
                float curY = videoControllerLayout.getY();
                if (!animation && videoControllerShow) {
                    animation = true;
                    // 利用属性动画平移控制层
                    ObjectAnimator animator = ObjectAnimator.ofFloat(videoControllerLayout, "y", curY, videoControllerLayout.getHeight() + curY);
                    animator.setDuration(200);
                    animator.start();
                    animator.addListener(this);

                } else {
                    if (!animation) {
                        animation = true;
                        ObjectAnimator animator = ObjectAnimator.ofFloat(videoControllerLayout, "y", curY, curY - videoControllerLayout.getHeight());
                        animator.setDuration(200);
                        animator.start();
                        animator.addListener(this);
                    }
                }
                break;
            case R.id.videoBackBtn:
                // 后退多少毫秒
                int position = videoView.getCurrentPosition();
                position -= step;
                if (position < 0) {
                    position = 0;
                }
                videoView.seekTo(position);
                break;
            case R.id.videoPauseBtn:
                if (videoView.isPlaying()) {
                    videoView.pause();
                    videoPauseBtn.setImageResource(R.drawable.icon_video_play);
                    videoPlayImg.setVisibility(View.VISIBLE);
                } else {
                    videoView.start();
                    videoPauseBtn.setImageResource(R.drawable.icon_video_pause);
                    videoPlayImg.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.videoForwardBtn:
                // 前进多少毫秒
                position = videoView.getCurrentPosition();
                position += step;
                if (position > duration) {
                    position = duration;
                }
                videoView.seekTo(position);
                break;
            case R.id.videoScaleBtn:
                // 通过调整VideoView的大小实现全屏与窗口模式的切换
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                // Leaving full screen restores the size captured in onPrepared, centred. Entering
                // it fills the screen from the top-left corner.
                if (fullScreen) {
                    lp.height = videoHeight;
                    lp.width = videoWidth;
                    lp.gravity = Gravity.CENTER;    // 窗口模式居中
                    fullScreen = false;
                } else {
                    fullScreen = true;
                    lp.width = screenWidth;
                    lp.height = screenHeight;
                    lp.gravity = Gravity.LEFT | Gravity.TOP;    // 全屏模式靠左上
                }
                videoView.setLayoutParams(lp);
                break;
            case R.id.videoPlayImg:
                // The overlay shows while paused or after completion, and tapping it resumes
                // playback.
                videoView.start();
                videoPlayImg.setVisibility(View.INVISIBLE);
                videoPauseBtn.setImageResource(R.drawable.icon_video_pause);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds and resets the bar, then pauses so the clip waits at the start with the play
        // overlay until the user taps.
        videoView.seekTo(0);
        videoSeekBar.setProgress(0);
        videoPauseBtn.setImageResource(R.drawable.icon_video_play);
        videoPlayImg.setVisibility(View.VISIBLE);
        mp.pause();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets VideoView apply its default error handling.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // This runs for both timer updates and user drags, so the time label follows the thumb
        // while dragging.
        int[] time = getMinuteAndSecond(progress);
        videoCurTime.setText(String.format("%02d:%02d", time[0], time[1]));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing matters because the handler moves the bar only while playing, so ticks can't
        // pull the thumb back mid-drag.
        videoView.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Jumps to where the thumb was released and resumes, even if playback was paused before
        // the drag.
        videoView.seekTo(videoSeekBar.getProgress());
        videoView.start();
        videoPlayImg.setVisibility(View.INVISIBLE);
        videoPauseBtn.setImageResource(R.drawable.icon_video_pause);
    }

    /**
     * Splits ms into whole minutes and seconds, truncating. For example, 125300 ms becomes 125 s,
     * which is {2, 5} or "02:05". Minutes don't wrap at 60, so 3700000 ms shows "61:40".
     */
    private int[] getMinuteAndSecond(int mils) {
        int s = mils / 1000;
        return new int[]{s / 60, s % 60};
    }

    /*
     ***************************************Handler与TimerTask*****************************************
     */
    private Handler videoHandler = new Handler() {
        // A Handler built in a field initializer uses the looper of the thread creating the
        // activity, the main thread, so this view update runs on the UI thread even though the
        // tick starts on the Timer thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_VIDEO_SEEKBAR:
                    // Ticks while paused or dragging leave the bar alone.
                    if (videoView.isPlaying()) {
                        videoSeekBar.setProgress(videoView.getCurrentPosition());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on the Timer's own background thread, which must not touch views, so it only posts a
     * message.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            videoHandler.sendEmptyMessage(UPDATE_VIDEO_SEEKBAR);
        }
    };


    /*
     ***************************************Animation Listener*****************************************
     */
    @Override
    public void onAnimationStart(Animator animator) {

    }

    /**
     * The state flips at the end of a slide rather than at the tap. A tap during the 200 ms slide
     * is ignored, and the next tap picks the right direction.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        animation = false;
        videoControllerShow = !videoControllerShow;
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
