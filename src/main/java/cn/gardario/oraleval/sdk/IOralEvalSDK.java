package cn.gardario.oraleval.sdk;

public interface IOralEvalSDK {
	/**
	 * 错误码
	 * <ul>
	 * <li>NoError 没有错误</li>
	 * <li>Network 网络问题</li>
	 * <li>AudioDevice 录音设备问题</li>
	 * <li>Server 后台服务器问题</li>
	 * </ul>
	 */
	public enum Error {
		NoError, // 0
		Network, // 1
		AudioDevice, // 2
		Unknown_word, // 3
		Server, // 4
		AudioStream; // 5
	}

	/**
	 * 语音评测SDK回调接口
	 * <strong>注意：回调在子线程中执行， 不可以直接过的界面上的控件；</strong>
	 */
	public static interface ICallback {
		/**
		 * 当识别结果返回时被调用
		 * 
		 * @param sdk
		 *            当前的SDK
		 * @param json
		 *            识别结果
		 */
		void onStop(OralEvalSDK sdk, String json);

		/**
		 * 当语音识别发生错误时调用。
		 * 
		 * @param sdk
		 *            当前的SDK
		 * @param error
		 *            错误码
		 */
		void onError(OralEvalSDK sdk, Error error);

		/**
		 * 当录音音量改变时调用。仅在外部提供语音流的情况下起作用。
		 * 
		 * @param sdk
		 *            当前的SDK
		 * @param volumn
		 *            0 <= volume <= 100.
		 */
		public void onVolume(OralEvalSDK sdk, int volumn);
	}

	/**
	 * 语音评测SDK回调接口
	 * <strong>注意：回调在子线程中执行， 不可以直接过的界面上的控件；</strong>
	 */
	public static interface IAsrCallback {
		/**
		 * 当识别结果返回时被调用
		 * 
		 * @param text
		 *            识别结果
		 */
		void onText(OralEvalSDK sdk, String text);

		/**
		 * 当识别停止时调用。该接口在
		 * <strong>ICallback.onStop(OralEval sdk, String json)
		 * </strong> 之后执行。
		 */
		void onStop(OralEvalSDK sdk);

		/**
		 * 当语音识别发生错误时调用。
		 * 
		 * @param sdk
		 *            当前的SDK
		 * @param error
		 *            错误码
		 */
		void onError(OralEvalSDK sdk, Error error);
	}
}
