/*
 * Runs OralEvalSDK end to end against the stub server that the Server rule starts for each test.
 * It feeds a file, a stream or the fed AudioRecord, and waits on the Callback by advancing the
 * paused clock. Expected durations follow from byte counts at 32 bytes per millisecond.
 */
package cn.gardario.oraleval.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OralEvalSDKTest {
	private final Context context = RuntimeEnvironment.getApplication();
	@Rule
	public final Speech.Server server = new Speech.Server();
	private final Speech.Callback cb = new Speech.Callback();

	/**
	 * Waits for onStop or onError; an error fails the test here, before the JSON is parsed.
	 */
	private JSONObject result() throws Exception {
		Speech.runClockUntil(cb::done);
		assertNull(cb.error);
		return new JSONObject(cb.json);
	}

	@Test
	public void evaluatesSpeechFile() throws Exception {
		File file = File.createTempFile("speech", ".pcm");
		file.deleteOnExit();
		// 32320 bytes are 1010 ms, or 50.5 frames of 640 bytes; the 20 ms tolerance covers the
		// half frame being dropped (1000) or padded with silence (1020).
		Files.write(file.toPath(), Speech.tone(32320, 8000));

		OralEvalSDK.start(context, "Good morning", file.getPath(), "A", cb);

		JSONObject json = result();
		assertEquals("Good morning", json.getString("text"));
		assertEquals(1010, json.getInt("duration"), 20);
		assertFalse(cb.volumes.isEmpty());
	}

	@Test
	public void streamIsReadToItsEndOnAFrameBoundary() throws Exception {
		// the second read comes back short, as a stream's may
		InputStream in = new SequenceInputStream(new ByteArrayInputStream(Speech.tone(1000, 8000)),
				new ByteArrayInputStream(Speech.tone(31000, 8000)));

		OralEvalSDK.start(context, "Good morning", in, "A", cb);

		// The two streams hold 32000 bytes, exactly 50 frames, so 1000 ms shows the short first
		// read did not end the input.
		assertEquals(1000, result().getInt("duration"));
	}

	@Test
	public void responseArrivingInPiecesIsReadWhole() throws Exception {
		// Laid out as the stub's answer: code, length 4, no attributes; split into 3 and 9 bytes,
		// the header arrives over two reads.
		byte[] refused = ByteBuffer.allocate(12).putInt(EvalServerStub.REFUSED).putInt(4).putInt(0).array();
		InputStream in = new SequenceInputStream(new ByteArrayInputStream(refused, 0, 3),
				new ByteArrayInputStream(refused, 3, 9));

		assertEquals(EvalServerStub.REFUSED, new Response(Channels.newChannel(in)).Code);
	}

	@Test
	public void failuresReachOnError() throws Exception {
		// Type X is neither A nor F, so the stub answers REFUSED, which the SDK reports as
		// Error.Server.
		OralEvalSDK.start(context, "Good morning", new ByteArrayInputStream(Speech.tone(32000, 8000)), "X", cb);
		Speech.runClockUntil(cb::done);
		assertEquals(IOralEvalSDK.Error.Server, cb.error);

		server.stopListening();
		Speech.Callback network = new Speech.Callback();
		OralEvalSDK.start(context, "Good morning", new ByteArrayInputStream(new byte[640]), "A", network);
		Speech.runClockUntil(network::done);
		assertEquals(IOralEvalSDK.Error.Network, network.error);

		// a server that answers START, then nothing
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					// Sends 8 zero bytes once on the one accepted connection, then stays silent;
					// errors here are ignored.
					silent.accept().getOutputStream().write(new byte[8]);
				} catch (IOException e) {
				}
			}).start();
			// PORT is static and stays on this socket; the Server rule sets it again before the
			// next test.
			OralEvalSDK.PORT = silent.getLocalPort();
			Speech.Callback unanswered = new Speech.Callback();
			OralEvalSDK.start(context, "Hi", new ByteArrayInputStream(new byte[640]), "A", unanswered);
			Speech.runClockUntil(unanswered::done);
			assertEquals(IOralEvalSDK.Error.Network, unanswered.error);
		}
	}

	@Test
	public void rejectsBadArguments() {
		// Each of these throws from start itself, before any callback.
		assertThrows(IllegalArgumentException.class,
				() -> OralEvalSDK.start(context, "", new ByteArrayInputStream(new byte[0]), "A", cb));
		assertThrows(IllegalArgumentException.class,
				() -> OralEvalSDK.start(context, "Good morning", new ByteArrayInputStream(new byte[0]), "A", null));
		assertThrows(IllegalArgumentException.class,
				() -> OralEvalSDK.start(context, "Good morning", (InputStream) null, "A", cb));
		assertThrows(IOException.class,
				() -> OralEvalSDK.start(context, "Good morning", "/no/such/speech.pcm", "A", cb));
	}

	@Test
	public void evaluatesLiveSpeechUntilStop() throws Exception {
		Speech.Microphone mic = new Speech.Microphone(Speech.tone(32000, 16000));

		OralEvalSDK sdk = OralEvalSDK.start(context, "Good morning", 0, cb);
		// Stop is called only after the microphone has handed out all 32000 bytes, 1000 ms.
		Speech.runClockUntil(mic::done);
		sdk.stop();

		JSONObject json = result();
		assertEquals("Good morning", json.getString("text"));
		assertEquals(1000, json.getInt("duration"));
		assertTrue(Collections.max(cb.volumes) > 0);
	}

	@Test
	public void autoStopTimeEndsLiveSpeech() throws Exception {
		new Speech.Microphone(Speech.tone(32000, 16000));

		// No stop call follows, so the SDK must end by itself; the drained microphone adds no
		// bytes, so the duration stays 1000 ms.
		OralEvalSDK.start(context, "Good morning", "A", 1500, cb);

		assertEquals(1000, result().getInt("duration"));
	}
}
