package cn.gardario.oraleval.sdk;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus compression of 20 ms frames of 16 kHz, 16-bit mono PCM, handed to Concentus.
 */
class OpusEncoder {
	private static final int FRAME_SAMPLES = WorkingHandler.SAMPLE_RATE / 50;

	private io.github.jaredmdobson.concentus.OpusEncoder _enc;

	OpusEncoder() {
		try {
			_enc = new io.github.jaredmdobson.concentus.OpusEncoder(
					WorkingHandler.SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
		} catch (OpusException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param pcm one frame: 640 bytes of PCM, little-endian
	 * @param out the Opus packet is written here
	 * @return the packet's length
	 */
	int encode(byte[] pcm, byte[] out) {
		try {
			return _enc.encode(pcm, 0, FRAME_SAMPLES, out, 0, out.length);
		} catch (OpusException e) {
			throw new IllegalStateException(e);
		}
	}

	void destory() {
		_enc = null;
	}
}
