/*
 * Drives Recognizer, which reports through Handler messages rather than a callback, against the
 * stub server and a fed or failing AudioRecord. Each message's obj is kept under its what, and the
 * test thread idles the main looper so that the messages get delivered.
 */
package cn.gardario.oraleval.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	@Rule
	public final Speech.Server server = new Speech.Server();
	/**
	 * Keeps only the last obj for each message code, so a later message of a code replaces an
	 * earlier one.
	 */
	private final Map<Integer, Object> messages = new HashMap<Integer, Object>();
	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
		messages.put(msg.what, msg.obj);
		return true;
	});

	/**
	 * Polls for up to 500 rounds of 20 ms, about 10 seconds, idling the main looper so posted
	 * messages reach the handler; on timeout it returns quietly and the assertions that follow
	 * fail.
	 */
	private void deliverUntil(int what) throws InterruptedException {
		for (int i = 0; i < 500 && !messages.containsKey(what); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void recognizesLiveSpeech() throws Exception {
		Speech.Microphone mic = new Speech.Microphone(Speech.tone(32000, 16000));

		Recognizer recognizer = Recognizer.startRecognition(context, handler, "Good morning");
		Speech.runClockUntil(mic::done);
		recognizer.stopRecognition();
		deliverUntil(Recognizer.ON_RECOG_STOP);

		// Only the last ON_UPDATE_VOLUME is kept, so this checks the last volume reported.
		assertTrue((Float) messages.get(Recognizer.ON_UPDATE_VOLUME) > 0);
		assertTrue(messages.containsKey(Recognizer.ON_VOICE_INACTIVE));
		JSONObject json = new JSONObject((String) messages.get(Recognizer.ON_RECOG_RESULT));
		assertEquals("Good morning", json.getString("text"));
		assertEquals(1000, json.getInt("duration"));
		assertTrue(messages.containsKey(Recognizer.ON_RECOG_STOP));
	}

	@Test
	public void noServerGivesCommunicationError() throws Exception {
		server.stopListening();
		// The microphone is empty, so the failure must come from connecting, which the shadow
		// client reports as ASRCLIENT_COMMUNICATION_ERROR.
		new Speech.Microphone(new byte[0]);

		Recognizer.startRecognition(context, handler, "Good morning");
		deliverUntil(Recognizer.ON_RECOG_ERROR);

		assertEquals(JniOralEvalClient.ASRCLIENT_COMMUNICATION_ERROR, messages.get(Recognizer.ON_RECOG_ERROR));
	}

	@Test
	public void microphoneFailureEndsRecognition() throws Exception {
		// Every read throws; the Server rule's after() clears this source for later tests.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
				throw new IllegalStateException("microphone busy");
			}
		});

		Recognizer.startRecognition(context, handler, "Good morning");
		deliverUntil(Recognizer.ON_RECOG_STOP);

		assertTrue(messages.containsKey(Recognizer.ON_VOICE_INACTIVE));
		assertTrue(messages.containsKey(Recognizer.ON_RECOG_STOP));
	}

	@Test
	public void emptyTextIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> Recognizer.startRecognition(context, handler, ""));
	}
}
