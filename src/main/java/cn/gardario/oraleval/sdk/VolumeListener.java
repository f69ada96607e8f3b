/*
 * Receives the volume RecordingThread computes for each recorded chunk.
 */
package cn.gardario.oraleval.sdk;

public interface VolumeListener {
	public void onUpdateVolume(float volume);
}
