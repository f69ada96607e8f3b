/*
 * Captures 16 kHz mono 16-bit PCM from the default microphone on its own thread and puts each
 * chunk into a shared blocking queue until stopRecording is called. run owns the AudioRecord from
 * creation to release, and reports each chunk's volume to an optional listener. WorkingHandler
 * also uses the static volume helpers.
 */
package cn.gardario.oraleval.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class RecordingThread extends Thread {
	private static final String TAG = "oraleval-sdk";
	private static int FREQUENCY = 16000;
	private static int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	
	/**
	 * Volatile so the write from stopRecording on another thread is seen by run, which checks it
	 * only between reads.
	 */
	private volatile boolean setToStopped = false;
	
	private BlockingQueue<byte[]> recordQueue;
	private JniOralEvalClient jac = null;
	
	private VolumeListener volumeListener = null;
	private ActivityListener activityListener = null;
	
	public RecordingThread(JniOralEvalClient jac, BlockingQueue<byte[]> recordQueue) {
		super();
		this.jac = jac;
		this.recordQueue = recordQueue;
	}
	
	public void setVolumeListener(VolumeListener vl) {
		volumeListener = vl;
	}
	
	public void setActivityListener(ActivityListener vl) {
		activityListener = vl;
	}
	
	public void stopRecording() {
		Log.d(TAG, "recording is asked to stop");
		setToStopped = true;
	}
	
	/**
	 * Sums the magnitudes of little-endian 16-bit samples. A negative sample maps to 0xffff minus
	 * its raw value, so -100 (0xFF9C) gives 99. The sum is then divided by len and by 2: samples
	 * 100 and -100 with len 4 give 199/4/2 = 24.875.
	 */
	public static float updateVolumn(byte[] buffer, int len) {
		float volume = 0;

		for (int i = 0; i < len; i += 2) {
			int v1 = buffer[i] & 0xff;
			int v2 = buffer[i + 1] & 0xff;
			int temp = v1 + (v2 << 8);
			if (temp >= 0x8000)
				temp = 0xffff - temp;
			volume += Math.abs(temp);
		}
		volume = (volume / len) / 2;
		return volume;
	}
	
	/**
	 * Mean absolute signed sample scaled to 0..100 of full scale; a mean of 16384 gives
	 * 16384*100/32768 = 50.
	 */
	public static int normalUpdateVolumn(byte[] buffer, int len) {
		long volume = 0;

		for (int i = 0; i < len; i += 2) {
			int v1 = buffer[i] & 0xff;
			int v2 = buffer[i + 1] & 0xff;
			short temp = (short) (v1 + (v2 << 8));
			volume += Math.abs(temp);
		}
		
		volume /= (len / 2);
		
		return (int) (volume * 100 / 32768);
	}
	
	public void run() {
		// 32000 bytes is one second of 16 kHz 16-bit mono audio. The recorder buffer is the larger
		// of this and the platform minimum.
		int recordBufferSize = 256000/8; // 256kbps
		int bufferSize =  AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING);
		AudioRecord audioRecord = null;
		recordBufferSize = (recordBufferSize > bufferSize) ? recordBufferSize : bufferSize;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, FREQUENCY, CHANNEL, ENCODING, recordBufferSize);
			
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {				
				byte[] buffer = new byte[1600*2];
				
				audioRecord.startRecording();
				
				while(setToStopped == false) {
					int len = audioRecord.read(buffer, 0, buffer.length);
					
					if (len > 0) {
						baos.write(buffer, 0, len);
						// toByteArray gives the queue its own array because buffer is reused on
						// the next read. put blocks while the queue is full, which also delays the
						// stop check.
						recordQueue.put(baos.toByteArray());
						
						baos.reset();
						
						if (volumeListener != null) {
							float volume = updateVolumn(buffer, len);
							volumeListener.onUpdateVolume(volume);
						}
						
					}
				}
				
				Log.d(TAG, "recording stopped");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			// stopped or failed, the recording has ended
			activityListener.onVoiceActivity(false);
			
			if(audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
			}
			if(audioRecord != null) {
				audioRecord.release();
			}
			
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
