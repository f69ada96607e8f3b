package cn.gardario.oraleval.sdk;

interface ActivityListener
{
	/**
	 * Call when voice is active (True) or not (False).
	 * @param isActive
	 */
	public void onVoiceActivity(boolean isActive);
}
