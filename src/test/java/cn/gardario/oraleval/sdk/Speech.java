package cn.gardario.oraleval.sdk;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the example share: a generated tone, the microphone fed with it, a callback
 * that keeps what the SDK hands back, and the paused clock run a tick at a time.
 */
class Speech {
	/** A 440 Hz tone: bytes of 16 kHz, 16-bit mono PCM, little-endian. */
	static byte[] tone(int bytes, int amplitude) {
		byte[] pcm = new byte[bytes];
		for (int i = 0; i + 1 < bytes; i += 2) {
			int v = (int) (amplitude * Math.sin(2 * Math.PI * 440 * (i / 2) / 16000.0));
			pcm[i] = (byte) v;
			pcm[i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	/** A test's stand-in server, with the SDK pointed at it, and the microphone left unfed after. */
	static class Server extends ExternalResource {
		private EvalServerStub _stub;

		@Override
		protected void before() throws IOException {
			_stub = new EvalServerStub();
			OralEvalSDK.SERVER = "localhost";
			OralEvalSDK.PORT = _stub.getPort();
		}

		/** Leaves the SDK pointed at a port where nothing listens. */
		void stopListening() throws IOException {
			_stub.close();
		}

		@Override
		protected void after() {
			try {
				stopListening();
			} catch (IOException e) {
			}
			ShadowAudioRecord.clearSource();
		}
	}

	/** Feeds Robolectric's AudioRecord with pcm, then with nothing. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final byte[] _pcm;
		private volatile int _pos;

		Microphone(byte[] pcm) {
			_pcm = pcm;
			ShadowAudioRecord.setSource(this);
		}

		public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
			int n = Math.min(size, _pcm.length - _pos);
			System.arraycopy(_pcm, _pos, audioData, offset, n);
			_pos += n;
			return n;
		}

		boolean done() {
			return _pos == _pcm.length;
		}
	}

	static class Callback implements IOralEvalSDK.ICallback {
		volatile String json;
		volatile IOralEvalSDK.Error error;
		final List<Integer> volumes = new CopyOnWriteArrayList<Integer>();

		public void onStop(OralEvalSDK sdk, String json) {
			this.json = json;
		}

		public void onError(OralEvalSDK sdk, IOralEvalSDK.Error error) {
			this.error = error;
		}

		public void onVolume(OralEvalSDK sdk, int volume) {
			volumes.add(volume);
		}

		boolean done() {
			return json != null || error != null;
		}
	}

	/** Advances the paused clock a tick of the SDK's worker at a time until done, for some seconds at most. */
	static void runClockUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(WorkingHandler.AUDIO_PROCESSING_INTERVAL));
			Thread.sleep(20);
		}
	}
}
