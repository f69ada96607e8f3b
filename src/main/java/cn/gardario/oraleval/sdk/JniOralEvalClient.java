/*
 * Wraps one native evaluation session, kept as a handle in _h, around the yzs_usc library loaded
 * when the class is first used. init creates the handle from OralEvalSDK.SERVER and PORT, and
 * every later call passes that handle to the native code. The expected order is init, the option
 * setters, start, repeated recognize calls with audio buffers, stop, getResult and finally
 * release. The int methods pass back the native status code, which callers compare with the
 * ASRCLIENT_ constants.
 */
package cn.gardario.oraleval.sdk;

class JniOralEvalClient {
  static {
    System.loadLibrary("yzs_usc");
  }
  
  /**
   * Native session handle; 0 means it was never created, creation failed, or release already ran.
   */
  private long _h = 0;
  
  /**
   * Native status codes: non-negative values are success or result states and negative values are
   * errors; RecognitionThread acts separately on PARTIAL_RESULT and MAX_SPEECH_TIMEOUT and treats
   * any other negative value as fatal.
   */
  public static final int ASRCLIENT_OK                   = 0;
  public static final int ASRCLIENT_NO_RESULT            = 1;
  public static final int ASRCLIENT_PARTIAL_RESULT       = 2;
  public static final int ASRCLIENT_ERROR                = -1;
  public static final int ASRCLIENT_COMMUNICATION_ERROR  = -2;
  public static final int ASRCLIENT_COMPRESS_ERROR       = -3;
  public static final int ASRCLIENT_MAX_SPEECH_TIMEOUT   = -6;
  public static final int ASRCLIENT_VAD_TIMEOUT          = -7;
  public static final int ASRCLIENT_AUTHORIZE_ERROR      = -8;
  
  private static final int ASR_OPT_MAX_SPEECH_TIMEOUT = 0x02;
  private static final int ASR_OPT_SERVICE_TIMEOUT = 0x03;
  private static final int ASR_OPT_RESULT_TIMEOUT = 0x04;
  private static final int ASR_OPT_SERVICE_KEY = 13;
  private static final int ASR_OPT_DEVICE_IMEI = 12;
  private static final int ASR_OPT_COLLECTED_INFO = 19;
  private static final int ASR_OPT_ORAL_EVAL_TYPE = 26;
  private static final int ASR_OPT_ORAL_TEXT = 23;
  
  private native long createNative(String host, short port);

  private native int setOptionString(long h, int option, String value);

  private native int setOptionInt(long h, int option, int value);

  private native String getOptionValue(long h, int option);

  private native int start(long h);

  private native int cancel(long h);

  private native int recognize(long h, byte[] sample, int len);

  private native int stop(long h);

  private native String getResult(long h);

  private native int getLastErrno(long h);

  private native void destroyNative(long h);

  boolean init() {
    // The short cast keeps port 80 unchanged, but any port above 32767 would become negative as a
    // Java short.
    _h = createNative(OralEvalSDK.SERVER, (short) OralEvalSDK.PORT);
    return _h != 0;
  }

  int start() {
    // The service key is set again on every start, just before the native session starts.
    setOptionString(_h, ASR_OPT_SERVICE_KEY, "YOUR_SERVICE_KEY");
    return start(_h);
  }

  int setOralText(String text) {
    // The task type is fixed to "A" here, and the status of that call is discarded; only the
    // status of setting the text is returned.
    setOptionString(_h, ASR_OPT_ORAL_EVAL_TYPE, "A");
    return setOptionString(_h, ASR_OPT_ORAL_TEXT, text);
  }
  
  int recognize(byte[] sample, int len) {
    return recognize(_h, sample, len);
  }
  
  int stop() {
    return stop(_h);
  }
  
  String getResult() {
    return getResult(_h);
  }
  
  void release() {
    destroyNative(_h);
    // Resetting the handle keeps later calls from passing the destroyed handle on as if it were
    // live.
    _h = 0;
  }
  
  int setDeviceID(String id) {
    return setOptionString(_h, ASR_OPT_DEVICE_IMEI, id);
  }
  
  int setClientInfo(String info) {
		return setOptionString(_h, ASR_OPT_COLLECTED_INFO, info);
	}

	public void setSessionID(String sessionId) {
		// The session id goes in under option number 29.
		setOptionString(_h, 29, sessionId);
	}
	
	public void setUserID(String uid)
	{
		// The Attribute byte code is passed straight through as the native option number.
		setOptionString(_h, Attribute.SSUP_USER_ID, uid);
	}
}
