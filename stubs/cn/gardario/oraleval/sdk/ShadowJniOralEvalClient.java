/*
 * Replaces the native calls of JniOralEvalClient with Java over one SocketChannel. start must come
 * first, since it opens the channel and the Opus encoder that recognize and stop use. Audio is cut
 * into 640-byte frames whatever the chunk sizes, and a partial frame waits in _frame for the next
 * call; only stop pads it with silence. A START or STOP answer with a nonzero code becomes
 * ASRCLIENT_ERROR.
 */
package cn.gardario.oraleval.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native client library yzs_usc, which can't be had here: a Robolectric shadow of
 * JniOralEvalClient (registered in src/test/resources/robolectric.properties) that does the client's
 * work in Java. start connects to the server and sends START with the options set so far as
 * protocol attributes, recognize sends the PCM Opus-encoded as RESUME, stop sends STOP and keeps
 * the server's answer for getResult.
 */
@Implements(className = "cn.gardario.oraleval.sdk.JniOralEvalClient", isInAndroidSdk = false)
public class ShadowJniOralEvalClient {
	private static final Map<Integer, Integer> ATTRIBUTE_OF_OPTION = new HashMap<Integer, Integer>();
	static {
		ATTRIBUTE_OF_OPTION.put(23, (int) Attribute.SSUP_ORAL_EVAL_TEXT);
		ATTRIBUTE_OF_OPTION.put(26, (int) Attribute.SSUP_ORAL_TASK_TYPE);
		ATTRIBUTE_OF_OPTION.put(29, (int) Attribute.SSUP_SESSION_ID);
	}

	private String _host;
	private int _port;
	private final Map<Integer, String> _options = new HashMap<Integer, String>();
	private SocketChannel _sc;
	private OpusEncoder _enc;
	private final byte[] _frame = new byte[640];
	private int _frameLen;
	private String _result = "";

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected long createNative(String host, short port) {
		_host = host;
		_port = port & 0xffff;
		return 1;
	}

	@Implementation
	protected int setOptionString(long h, int option, String value) {
		Integer code = ATTRIBUTE_OF_OPTION.get(option);
		_options.put(code != null ? code : option, value);
		return JniOralEvalClient.ASRCLIENT_OK;
	}

	@Implementation
	protected int start(long h) {
		Set<Attribute> attrs = new HashSet<Attribute>();
		for (Map.Entry<Integer, String> o : _options.entrySet())
			attrs.add(new Attribute(o.getKey(), o.getValue()));
		try {
			_sc = SocketChannel.open(new InetSocketAddress(_host, _port));
			_enc = new OpusEncoder();
			return send(new Request(Request.START, attrs)).Code == 0
					? JniOralEvalClient.ASRCLIENT_OK : JniOralEvalClient.ASRCLIENT_ERROR;
		} catch (IOException e) {
			return JniOralEvalClient.ASRCLIENT_COMMUNICATION_ERROR;
		}
	}

	@Implementation
	protected int recognize(long h, byte[] sample, int len) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < len;) {
			int n = Math.min(len - i, _frame.length - _frameLen);
			System.arraycopy(sample, i, _frame, _frameLen, n);
			i += n;
			_frameLen += n;
			if (_frameLen == _frame.length)
				encodeFrame(frames);
		}
		return sendAudio(frames);
	}

	@Implementation
	protected int stop(long h) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		if (_frameLen > 0) {
			// pad the last partial frame with silence
			Arrays.fill(_frame, _frameLen, _frame.length, (byte) 0);
			encodeFrame(frames);
		}
		int r = sendAudio(frames);
		if (r != JniOralEvalClient.ASRCLIENT_OK)
			return r;
		try {
			Response rsp = send(new Request(Request.STOP, new HashSet<Attribute>()));
			if (rsp.Code != 0)
				return JniOralEvalClient.ASRCLIENT_ERROR;
			_result = rsp.Value != null ? rsp.Value : "";
			return JniOralEvalClient.ASRCLIENT_OK;
		} catch (IOException e) {
			return JniOralEvalClient.ASRCLIENT_COMMUNICATION_ERROR;
		}
	}

	@Implementation
	protected String getResult(long h) {
		return _result;
	}

	@Implementation
	protected void destroyNative(long h) {
		try {
			if (_sc != null)
				_sc.close();
		} catch (IOException e) {
		}
	}

	private void encodeFrame(ByteArrayOutputStream frames) {
		byte[] out = new byte[_frame.length];
		int outLen = _enc.encode(_frame, out);
		frames.write(outLen & 0xff);
		frames.write(outLen >> 8);
		frames.write(out, 0, outLen);
		_frameLen = 0;
	}

	private int sendAudio(ByteArrayOutputStream frames) {
		if (frames.size() == 0)
			return JniOralEvalClient.ASRCLIENT_OK;
		byte[] audio = frames.toByteArray();
		try {
			_sc.write(ByteBuffer.wrap(
					new Request(Request.RESUME, new HashSet<Attribute>(), audio, 0, audio.length).ToBytes()));
			return JniOralEvalClient.ASRCLIENT_OK;
		} catch (IOException e) {
			return JniOralEvalClient.ASRCLIENT_COMMUNICATION_ERROR;
		}
	}

	/** Sends the request and reads the server's answer to it. */
	private Response send(Request req) throws IOException {
		_sc.write(ByteBuffer.wrap(req.ToBytes()));
		return new Response(_sc);
	}
}
