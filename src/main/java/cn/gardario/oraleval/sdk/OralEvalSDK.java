/*
 * Public entry point for file- or stream-based evaluation and for timed evaluation without a
 * stream. Each static start first fills the shared DID and INFO once, then builds an instance with
 * the static SERVER and PORT and a fresh random session id, and calls the private start. That
 * start gathers the request attributes, hands them with the server, port, optional stream and
 * callback to a WorkingHandler, starts it, and may schedule an automatic stop. stop only delegates
 * to that worker, so it works only after start has run, which every factory method does before
 * returning.
 */
package cn.gardario.oraleval.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class OralEvalSDK {
	private static final String TAG = "OralEvalSDK";

	/**
	 * These are mutable statics read at each start, and also by JniOralEvalClient.init, so
	 * changing them affects only sessions created afterwards.
	 */
	public static String SERVER = "eval.oralservice.example";
	public static int PORT = 80;

	private String _server;
	private int _port;
	private String _appKey;

	private InputStream _in;

	private IOralEvalSDK.ICallback _cb;

	private WorkingHandler _worker;

	private String _text;
	private String _serviceType;
	private String _sessionId;

	/**
	 * Only the stream-less constructor sets this; stream sessions keep 0, which means no automatic
	 * stop.
	 */
	private int _autoStopTimeout; // milliseconds

	/**
	 * Shared by all instances and filled by getDeviceInfo; DID holds "MAC-" plus the Wi-Fi MAC
	 * address.
	 */
	static String DID;

	static String INFO;

	public static OralEvalSDK start(Context context, String text, String filename,
			String serviceType, IOralEvalSDK.ICallback cb) throws IOException {
		// The stream is closed here only when the constructor rejects an argument; otherwise it
		// passes to the session.
		FileInputStream fis = new FileInputStream(filename);
		try {
			return start(context, text, fis, serviceType, cb);
		} catch (IllegalArgumentException e) {
			fis.close();
			throw e;
		}
	}

	public static OralEvalSDK start(Context context, String text,
			InputStream is, String serviceType, IOralEvalSDK.ICallback cb) {
		// Device info is gathered only while INFO is still null, so later sessions reuse the first
		// values.
		if (INFO == null) {
			getDeviceInfo(context);
		}
		OralEvalSDK ret = new OralEvalSDK(SERVER, PORT,
				"YOUR_APP_KEY", text, serviceType, is, cb);
		ret.start();
		return ret;
	}
	
	/**
	 * 
	 * @param context
	 * @param text
	 * @param autoStopTimeout 时间单位 毫秒
	 * @param cb
	 * @return
	 */
	public static OralEvalSDK start(Context context, String text,
			int autoStopTimeout, IOralEvalSDK.ICallback cb) {
		// Delegates with the service type "A".
		return start(context, text, "A", autoStopTimeout, cb);
	}

	/**
	 * 开始语音口语评测 
	 * @param context 上下文的类
	 * @param text 评测文本
	 * @param serviceType 服务类型 英文： A， 汉语： F
	 * @param autoStopTimeout 自动截止时间： 毫秒
	 * @param cb 设置回调
	 * @return
	 */
	public static OralEvalSDK start(Context context, String text, String serviceType,
			int autoStopTimeout, IOralEvalSDK.ICallback cb) {
		if (INFO == null) {
			getDeviceInfo(context);
		}
		OralEvalSDK ret = new OralEvalSDK(SERVER, PORT,
				"YOUR_APP_KEY", text, serviceType, autoStopTimeout, cb);
		ret.start();
		return ret;
	}

	private OralEvalSDK(String server, int port, String appKey, String text, String serviceType,
			InputStream is, IOralEvalSDK.ICallback cb) throws IllegalArgumentException {
		_cb = cb;
		_sessionId = UUID.randomUUID().toString();
		_server = server;
		_port = port;
		_appKey = appKey;
		_text = text;
		_serviceType = serviceType;
		
		// Only null falls back to "A"; an empty string is kept as it is.
		if ( _serviceType == null ) {
			_serviceType = "A";
		}

		// Fields are assigned before validation, but a thrown exception means no instance is
		// returned and start never runs.
		if (TextUtils.isEmpty(_text)) {
			throw new IllegalArgumentException("text can not be empty");
		}

		if (_cb == null) {
			throw new IllegalArgumentException("ICallback can not be null");
		}

		_in = is;
		if (_in == null) {
			throw new IllegalArgumentException("input stream can not be null");
		}
	}
	
	private OralEvalSDK(String server, int port, String appKey, String text, String serviceType,
			int autoStopTimeout, IOralEvalSDK.ICallback cb) throws IllegalArgumentException {
		_cb = cb;
		_sessionId = UUID.randomUUID().toString();
		_server = server;
		_port = port;
		_appKey = appKey;
		_text = text;
		_serviceType = serviceType;
		
		if ( _serviceType == null ) {
			_serviceType = "A";
		}

		_autoStopTimeout = autoStopTimeout;

		if (TextUtils.isEmpty(_text)) {
			throw new IllegalArgumentException("text can not be empty");
		}

		if (_cb == null) {
			throw new IllegalArgumentException("ICallback can not be null");
		}
	}

	private void start() {
		_worker = WorkingHandler.newInstance();

		// Attribute does not override equals or hashCode, so every new Attribute is a distinct
		// element, and the iteration order is not the order in which they were added.
		Set<Attribute> attrs = new HashSet<Attribute>(10);

		attrs.add(new Attribute(Attribute.SSUP_AUDIO_ENC_METH, "opus"));
		attrs.add(new Attribute(Attribute.SSUP_COLLECTED_INFO, INFO));
		attrs.add(new Attribute(Attribute.SSUP_USER_ID, DID));
		attrs.add(new Attribute(Attribute.SSUP_ORAL_EVAL_TEXT, _text));
		attrs.add(new Attribute(Attribute.SSUP_ORAL_TASK_TYPE, _serviceType));
		attrs.add(new Attribute(Attribute.SSUP_SESSION_ID, _sessionId));
		for ( Attribute a : attrs ) {
			// Each attribute is logged with its code in hex, for example "13:<text>" for
			// SSUP_ORAL_EVAL_TEXT.
			Log.i(TAG, String.format("%x:%s", a.Code, a.Value));
		}
		// the app key is added after logging so it is not written to the log
		attrs.add(new Attribute(Attribute.SSUP_APP_KEY, _appKey));

		// _in is null only for sessions built by the timeout constructor, because the stream
		// constructor rejects a null stream.
		if (_in == null) {
			_worker.init(this, _server, _port, attrs, _cb);
		} else {
			_worker.init(this, _server, _port, _in, attrs, _cb);
		}

		_worker.start();
		// With autoStopTimeout 5000, stop runs on the worker about 5 s after start; a value of 0
		// or below schedules nothing.
		if (_autoStopTimeout > 0) {
			_worker.postDelayed(new Runnable() {
				public void run() {
					stop();
				}
			}, _autoStopTimeout);
		}
	}

	/**
	 * Call this method when you want to stop recognition (e.g, user stop
	 * talking already). The result will be passed by
	 * ICallback.onStop(OralEvalSDK sdk, String json)
	 */
	public void stop() {
		_worker.stop();
	}

	/**
	 * Builds INFO as "Android", brand, model and SDK with no space between model and SDK, then the
	 * package name and app version; for example brand X, model Y, SDK 19, package p and version
	 * 1.0 give "Android X Y19 p  1.0".
	 */
	public static void getDeviceInfo(Context cxt) {
		WifiManager manager = (WifiManager) cxt
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		DID = "MAC-" + info.getMacAddress();
		INFO = "Android " + Build.BRAND + " " + Build.MODEL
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
}
