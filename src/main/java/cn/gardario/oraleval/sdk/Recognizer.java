/*
 * Public entry point for live evaluation. It wires a JniOralEvalClient, a RecordingThread and a
 * RecognitionThread around one LinkedBlockingQueue of audio buffers. The inner
 * InterfaceImplemention receives callbacks from both threads and turns each one into a Message for
 * the caller's Handler. It also stops the threads and releases the native client after an error or
 * a normal stop, so one Recognizer serves one session.
 */
package cn.gardario.oraleval.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Recognizer {
	private static final String TAG = "oraleval-sdk";

	/**
	 * Message "what" codes; obj carries a String for result and partial, an Integer for errors and
	 * a Float for volume, and is empty otherwise.
	 */
	public static final int ON_RECOG_RESULT = 1;
	public static final int ON_RECOG_PARTIAL = 2;
	public static final int ON_RECOG_STOP = 10;
	public static final int ON_RECOG_CANCEL = 11;
	public static final int ON_RECOG_ERROR = 12;
	public static final int ON_UPDATE_VOLUME = 21;
	public static final int ON_VOICE_INACTIVE = 22;
	

	InterfaceImplemention _imp;
	Context _cxt;
	
	private BlockingQueue<byte[]> recordQueue = null;
	private RecordingThread recordingThread = null;
	private RecognitionThread recognitionThread = null;
	private JniOralEvalClient jac = null;
	private Handler resultHandler = null;
	
	private String _sessionId;

	/**
	 * Separate from OralEvalSDK's copies; INFO built here has no "Android " prefix.
	 */
	static String DID;
	static String INFO;

	Recognizer(Handler handler) {
		super();
		recordQueue = new LinkedBlockingQueue<byte[]>();
		this.resultHandler = handler;
		_imp = new InterfaceImplemention();

		_sessionId = UUID.randomUUID().toString();
	}
	
	public static void getDeviceInfo(Context cxt) {
		WifiManager manager = (WifiManager) cxt
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		DID = "MAC-" + info.getMacAddress();
		INFO = Build.BRAND + " " + Build.MODEL
				+ Build.VERSION.SDK + " " + cxt.getPackageName() + " ";
		try {
			PackageInfo pi = cxt.getPackageManager().getPackageInfo(
					cxt.getPackageName(), 0);
			INFO += " " + pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,
					"SHOULD NOT SHOWN because we are looking for current package information",
					e);
		}
	}

	public static Recognizer startRecognition(Context context, Handler handler, String oralText) throws IllegalArgumentException {
		// Device info is collected again if either value is missing.
		if ( DID == null || INFO == null ) {
			getDeviceInfo(context);
		}
		
		if ( TextUtils.isEmpty(oralText) ) {
			throw new IllegalArgumentException("oralText can not be null");
		}
		Recognizer ret = new Recognizer(handler);
		// The native client must exist and be configured before the threads receive ret.jac.
		ret.initRecognizer(oralText, ret._sessionId);

		ret.recordQueue.clear();
		ret.recognitionThread = new RecognitionThread(ret.jac, ret.recordQueue);
		ret.recordingThread = new RecordingThread(ret.jac,
				ret.recordQueue);

		ret.recognitionThread.setRecognitionListener(ret._imp);
		ret.recognitionThread.setActivityListener(ret._imp);
		ret.recordingThread.setVolumeListener(ret._imp);
		ret.recordingThread.setActivityListener(ret._imp);

		// Recording starts first so buffers can queue up while the recognition thread starts its
		// native session.
		ret.recordingThread.start();
		ret.recognitionThread.start();
		return ret;
	}
	
	/**
	 * Both threads only get flags set, so queued audio is still processed and the final result
	 * still arrives.
	 */
	public void stopRecognition() {
		recordingThread.stopRecording();
		recognitionThread.stopRecognition();
	}

	/**
	 * 当被GC时调用
	 */
	@Override
	protected void finalize() {
		Log.e(TAG, "finalizing");
	}
	
	class InterfaceImplemention implements RecognitionListener, ActivityListener,
	VolumeListener{
		@Override
		public void onRecognitionResult(String result) {
			Message msg = resultHandler.obtainMessage(ON_RECOG_RESULT);
			msg.obj = new String(result);
			resultHandler.sendMessage(msg);
		}

		@Override
		public void onRecognitionError(int error) {
			// The order is to stop both threads, post the error, then release the native client.
			stopRecognition();
			Message msg = resultHandler.obtainMessage(ON_RECOG_ERROR);
			msg.obj = new Integer(error);
			resultHandler.sendMessage(msg);
			releaseRecognizer();
		}

		@Override
		public void onRecognitionCanceled() {
			stopRecognition();
			Message msg = resultHandler.obtainMessage(ON_RECOG_CANCEL);
			resultHandler.sendMessage(msg);
		}

		@Override
		public void onUpdateVolume(float volume) {
			Message msg = resultHandler.obtainMessage(ON_UPDATE_VOLUME);
			msg.obj = new Float(volume);
			resultHandler.sendMessage(msg);
		}

		@Override
		public void onRecognitionPartial(String partial) {
			Message msg = resultHandler.obtainMessage(ON_RECOG_PARTIAL);
			msg.obj = new String(partial);
			resultHandler.sendMessage(msg);
		}

		@Override
		public void onRecognitionStopped() {
			Message msg = resultHandler.obtainMessage(ON_RECOG_STOP);
			resultHandler.sendMessage(msg);
			// Releasing after the stop message frees the native client only after the final result
			// has been sent.
			releaseRecognizer();
		}

		@Override
		public void onVoiceActivity(boolean isSpeaking) {
			// Only inactivity triggers a stop; a true value is ignored.
			if ( !isSpeaking ) {
				stopRecognition();
				Message msg = resultHandler.obtainMessage(ON_VOICE_INACTIVE);
				resultHandler.sendMessage(msg);
			}
		}
	}
	
	private void initRecognizer(String oralText, String sessionId) {
		jac = new JniOralEvalClient();
		// The init status is ignored, so a failed creation leaves a zero handle that the setters
		// still use.
		jac.init();
		jac.setOralText(oralText);
		jac.setDeviceID(DID);
    jac.setClientInfo(INFO);
    jac.setSessionID(sessionId);
    jac.setUserID(DID);
	}

	private void releaseRecognizer() {
		jac.release();
		// releaseRecognizer is reached only through the error and stopped callbacks.
		jac = null;
		Log.d(TAG, "released");
	}
}
