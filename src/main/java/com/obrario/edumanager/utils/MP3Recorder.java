/*
 * Records mono 16-bit PCM from the microphone on a background thread and encodes it with LAME into
 * an MP3 file. start spawns the thread and returns at once; stop clears the volatile flag and
 * joins the thread, so the file is complete when stop returns. The thread reads buffers until the
 * flag drops or a read fails, encodes each buffer, flushes the encoder, then releases the
 * recorder, encoder and stream in finally.
 */
package com.obrario.edumanager.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * @类说明：录音并编码为MP3文件
 */
public class MP3Recorder {

	private static final int BIT_RATE = 64;

	private String filePath;

	private int sampleRate;

	/**
	 * volatile so the recording thread sees stop's write without locking.
	 */
	private volatile boolean isRecording = false;

	private Thread recordThread;

	public MP3Recorder(String filePath, int sampleRate) {
		this.filePath = filePath;
		this.sampleRate = sampleRate;
	}

	/**
	 * 开始录音：在后台线程读取麦克风并写入MP3文件，立即返回
	 */
	public void start() {
		// A second start while a recording runs is ignored.
		if (isRecording) {
			return;
		}
		isRecording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		});
		recordThread.start();
	}

	/**
	 * 停止录音：等待文件写完后返回
	 */
	public void stop() {
		isRecording = false;
		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recordThread = null;
		}
	}

	private void record() {
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// A non-positive size is an error code for an unsupported rate or format; resetting the
		// flag lets a later start try again.
		if (minBufferSize <= 0) {
			isRecording = false;
			return;
		}
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			isRecording = false;
			return;
		}
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false),
				BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[minBufferSize];
		// Follows LAME's worst-case output size of 1.25 times the sample count plus 7200 bytes;
		// with 16-bit samples pcm.length/2 is that count, so 3584 bytes give 2240 + 7200 = 9440.
		byte[] mp3 = new byte[(int) (1.25 * pcm.length / 2) + 7200];
		FileOutputStream out = null;
		try {
			File file = new File(filePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			audioRecord.startRecording();
			while (isRecording) {
				int read = audioRecord.read(pcm, 0, pcm.length);
				// A negative read is an AudioRecord error code and ends the loop; a read of 0 is
				// skipped.
				if (read < 0) {
					break;
				}
				if (read > 0) {
					out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
				}
			}
			// encodeFinish flushes the frames the encoder still holds, so the file ends with the
			// last audio.
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				audioRecord.stop();
			}
			audioRecord.release();
			encoder.close();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Also cleared here so that a loop ended by an error still lets start run again.
			isRecording = false;
		}
	}
}
