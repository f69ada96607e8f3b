package cn.gardario.oraleval.sdk;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the evaluation server, which can't be had here. It listens on a loopback port and
 * speaks the SDK's protocol: it takes the attributes of START, decodes the Opus frames of RESUME
 * bodies with Concentus, and answers STOP with a JSON value computed from what it received: the
 * text, the serving type, the milliseconds of audio decoded and their average volume. A serving
 * type other than A (English) or F (Chinese) is answered with the code REFUSED.
 */
public class EvalServerStub implements Closeable {
	public static final int REFUSED = 1;

	private final ServerSocket _server;

	public EvalServerStub() throws IOException {
		_server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "EvalServerStub");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	public void close() throws IOException {
		_server.close();
	}

	private void accept() {
		try {
			while (true) {
				final Socket s = _server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "EvalServerStub-client");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException closed) {
		}
	}

	private void serve(Socket s) {
		Map<Integer, String> attrs = new HashMap<Integer, String>();
		long samples = 0, volume = 0, frames = 0;
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			OpusDecoder decoder = new OpusDecoder(WorkingHandler.SAMPLE_RATE, 1);
			byte[] head = new byte[8];
			byte[] pcm = new byte[640];
			while (true) {
				in.readFully(head);
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				ByteBuffer bb = ByteBuffer.wrap(body);
				int[] codes = new int[bb.getInt()];
				int[] lens = new int[codes.length];
				for (int i = 0; i < codes.length; i++) {
					codes[i] = bb.getInt() >>> 24;
					lens[i] = bb.getInt();
				}
				for (int i = 0; i < codes.length; i++) {
					byte[] v = new byte[lens[i]];
					bb.get(v);
					for (int j = 0; j < v.length; j++)
						v[j] ^= 0x40;
					attrs.put(codes[i], new String(v));
				}
				while (head[4] == Request.RESUME && bb.remaining() > 2) {
					int len = (bb.get() & 0xff) | (bb.get() & 0xff) << 8;
					int n = decoder.decode(body, bb.position(), len, pcm, 0, pcm.length / 2, false);
					bb.position(bb.position() + len);
					samples += n;
					volume += RecordingThread.normalUpdateVolumn(pcm, n * 2);
					frames++;
				}

				String type = attrs.get((int) Attribute.SSUP_ORAL_TASK_TYPE);
				int code = "A".equals(type) || "F".equals(type) ? 0 : REFUSED;
				if (head[4] == Request.START) {
					answer(out, code, "");
				} else if (head[4] == Request.STOP) {
					String json = new JSONObject()
							.put("text", attrs.get((int) Attribute.SSUP_ORAL_EVAL_TEXT))
							.put("serviceType", type)
							.put("duration", samples * 1000 / WorkingHandler.SAMPLE_RATE)
							.put("volume", frames == 0 ? 0 : volume / frames)
							.toString();
					answer(out, code, code == 0 ? json : "");
				}
			}
		} catch (EOFException end) {
		} catch (IOException | OpusException | JSONException e) {
			e.printStackTrace();
		}
	}

	/** Code, length, no attributes, and the value with each byte XOR 1. */
	private static void answer(OutputStream out, int code, String value) throws IOException {
		byte[] v = value.getBytes();
		for (int i = 0; i < v.length; i++)
			v[i] ^= 1;
		out.write(ByteBuffer.allocate(12 + v.length).putInt(code).putInt(4 + v.length).putInt(0).put(v).array());
		out.flush();
	}
}
