package com.hm.Ipcamera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class CAudioPlay extends Thread {
	protected AudioTrack out_trk; // 解码后的PCM数据的播放接口
	protected int out_buf_size; // 解码后的PCM数据的缓冲区大小
	protected short[] out_bytes; // 解码后的PCM数据
	protected volatile boolean keep_running; // 线程运行状态控制标志

	@Override
	public void run() {

		if (null != out_trk) {
			out_trk.play();

			while (keep_running == true) {
				try {
					if (GetAudioData(out_bytes, out_bytes.length)) {
						out_trk.write(out_bytes, 0, out_bytes.length);
					} else {
						sleep(0);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			out_trk.stop();
			out_trk.release();
			out_trk = null;
		}
	}

	public void Init() {
		Log.e("Audio", "Play Init!!!");

		keep_running = true;
		out_buf_size = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		Log.e("size", "Play min buf size:" + out_buf_size);

		if (out_buf_size > 0) {
			out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, out_buf_size,
					AudioTrack.MODE_STREAM);
			out_bytes = new short[160];
		}
	}

	public void Stop() {
		Log.e("Audio", "Stop play!");
		keep_running = false;
	}

	public native boolean GetAudioData(short[] buffer, int needbuffersize);

	static {
		System.loadLibrary("ipcamera");
	}

}
