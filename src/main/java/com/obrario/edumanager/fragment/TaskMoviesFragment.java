/*
 * Records a short video with the system camera into a fixed temp.mp4 in the movie directory, then
 * lets the user play it or delete it. The restart button launches the capture, and
 * onActivityResult for request code 2 checks whether the file now exists; only then are videoPath
 * and movieFilePath set, and a delete clears them. videoPath gates playback inside this fragment,
 * while movieFilePath is exposed to the host through getMovieFilePath. The root view is cached and
 * reused across onCreateView calls.
 */
package com.obrario.edumanager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.VideoActivity;
import com.obrario.edumanager.utils.SDCardUtils;
import com.obrario.edumanager.utils.To;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class TaskMoviesFragment extends Fragment implements View.OnClickListener {

    private Activity activity;
    private View view;
    private Button restartBtn;
    private Button deleteBtn;
    private Button playBtn;
    private TextView statusText;
    private String videoPath;
    private LinearLayout finishLayout;
    private String movieFilePath;

    /**
     * Null until a recording finishes and the file is found, and again after a delete.
     */
    public String getMovieFilePath() {
        return movieFilePath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reusing the cached view keeps the recording state when the view is recreated; it is
        // detached first because a view can have only one parent.
        if (view != null) {
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.task_movies_fragment, null);
            init();
        }

        return view;
    }

    private void init() {
        activity = getActivity();
        restartBtn = (Button) view.findViewById(R.id.restart_btn);
        deleteBtn = (Button) view.findViewById(R.id.delete_movie_btn);
        playBtn = (Button) view.findViewById(R.id.play_btn);
        restartBtn = (Button) view.findViewById(R.id.restart_btn);
        statusText = (TextView) view.findViewById(R.id.status_text);
        finishLayout = (LinearLayout) view.findViewById(R.id.finishLayout);
        restartBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.restart_btn:
                startRecord();
                break;
            case R.id.delete_movie_btn:
                // Only the fixed temp.mp4 is removed. Clearing both paths makes play and publish
                // refuse it until the next recording.
                File sampleDir = SDCardUtils.getMovieDir(activity);
                // The check is on the file on disk, not on the fields, so a temp.mp4 still present
                // from earlier is also removed.
                File tempFile = new File(sampleDir,"temp.mp4");
                if(tempFile.exists()){
                    tempFile.delete();
                    To.showShort(activity,"删除成功");
                    videoPath = "";
                    movieFilePath = null;
                    statusText.setText("");
                }else{
                    To.showShort(activity,"未录制视频");
                }
                break;
            case R.id.play_btn:
                // videoPath is null before any recording and empty after a delete; both count as
                // blank and block playback.
                if(StringUtils.isNotBlank(videoPath)) {
                    Intent intent = new Intent(activity, VideoActivity.class);
                    intent.putExtra("uri", videoPath);
                    startActivity(intent);
                }else{
                    To.showShort(activity,"请先录制视频");
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void startRecord() {
        // Both limits travel as extras to the camera app: 10 seconds, and 15 × 1024 × 1024 =
        // 15,728,640 bytes.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // 录制的有时长限制，单位为秒
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        // 指定录制的视频文件大小为15M，单位是字节
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 15 * 1024 * 1024L);
        File sampleDir = SDCardUtils.getMovieDir(activity);
        // The directory is created when absent so the camera app has somewhere to write the file.
        if (!sampleDir.exists()) {
            sampleDir.mkdirs();
        }
        File tempFile = new File(sampleDir,"temp.mp4");
        // Any earlier recording is deleted before capture, so a temp.mp4 present on return can
        // only be the new one.
        if(tempFile.exists()){
            tempFile.delete();
        }
        Uri uri = Uri.fromFile(tempFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Request code 2 routes the outcome back to this fragment's onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                // A cancelled capture removes any partial file. Many camera apps return no result
                // Intent after recording to EXTRA_OUTPUT, so only the result code tells.
                if(resultCode != Activity.RESULT_OK){
                    File sampleDir = SDCardUtils.getMovieDir(activity);
                    if (!sampleDir.exists()) {
                        sampleDir.mkdirs();
                    }
                    // Removing the file here means a later delete reports that nothing was
                    // recorded.
                    File tempFile = new File(sampleDir,"temp.mp4");
                    if(tempFile.exists()){
                        tempFile.delete();
                    }
                }else{
                    File sampleDir = SDCardUtils.getMovieDir(activity);
                    if (!sampleDir.exists()) {
                        sampleDir.mkdirs();
                    }
                    File tempFile = new File(sampleDir,"temp.mp4");
                    // The recording is taken when temp.mp4 now exists.
                    if(tempFile.exists()){
                        // Both fields take the absolute path of temp.mp4 together, so playback and
                        // getMovieFilePath refer to the same file.
                        movieFilePath = tempFile.getAbsolutePath();
                        videoPath = movieFilePath;
                        statusText.setText("已完成录制");
                    }else{
                        // Without the file, only the status text is cleared; both path fields keep
                        // their previous values.
                        statusText.setText("");
                    }
                }
                break;
        }
    }
}
