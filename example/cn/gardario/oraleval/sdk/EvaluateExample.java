package cn.gardario.oraleval.sdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, not a test: evaluates a PCM file (16 kHz, 16-bit, mono) against a text as an
 * app would, with the SDK pointed at the stand-in evaluation server, and prints the JSON or the error.
 * mvn -q test -Dtest=EvaluateExample -Dtext="Good morning" -Dfile=speech.pcm [-DserviceType=F]
 */
@RunWith(RobolectricTestRunner.class)
public class EvaluateExample {
	@Rule
	public final Speech.Server server = new Speech.Server();

	@Test
	public void evaluate() throws Exception {
		Speech.Callback cb = new Speech.Callback();
		OralEvalSDK.start(RuntimeEnvironment.getApplication(), System.getProperty("text"),
				System.getProperty("file"), System.getProperty("serviceType", "A"), cb);
		Speech.runClockUntil(cb::done);
		System.out.println(cb.json != null ? cb.json : "error: " + cb.error);
	}
}
