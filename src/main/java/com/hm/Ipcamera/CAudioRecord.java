package com.hm.Ipcamera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

public class CAudioRecord extends Thread {
	protected AudioRecord in_rec; // 录音控制接口
	protected int in_buf_size; // 录音缓冲区大小
	protected short[] in_bytes; // 录音数据
	protected volatile boolean keep_running; // 线程运行标志位
	long et;

	@Override
	public void run() {
		try {
			if (in_rec != null) {
				in_rec.startRecording();
			}

			while (keep_running == true) {
				if (in_rec.read(in_bytes, 0, in_bytes.length) > 0) {
					// 编码并发送
					AudioEncodeAndSend(in_bytes, in_bytes.length);
					sleep(0);
				}

			}

			in_rec.stop();
			in_rec.release();
			in_rec = null;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in_rec != null) {
				in_rec.release();
				in_rec = null;
			}
		}
		Log.e("Thread", "RecordThread  over!");
	}

	public void Init() {
		Log.e("Audio", "Record Init!!!");

		in_buf_size = AudioRecord.getMinBufferSize(8000, // 录音信号的采样频率，单位时Hz
				AudioFormat.CHANNEL_CONFIGURATION_MONO, // 声道数目
				AudioFormat.ENCODING_PCM_16BIT); // 采样值的存在方式

		Log.e("MinSize", "MinSize:" + in_buf_size);
		if (in_buf_size > 0) {

			in_rec = new AudioRecord(AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, in_buf_size * 4);
			in_bytes = new short[160];
			keep_running = true;
		}

	}

	public void Stop() {
		Log.e("Audio", "Stop record! ");
		keep_running = false;
	}

	public native void AudioEncodeAndSend(short[] raw_audio_buffer, int len);

	public native void SetAudioData(short[] raw_audio_buffer, int len);

	static {
		System.loadLibrary("ipcamera");
	}

}
