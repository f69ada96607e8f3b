/*
 * Runs one evaluation session on a dedicated HandlerThread. After init and start, the START step
 * opens a socket, starts the microphone or uses the supplied stream, connects and sends a START
 * request. Every 260 ms an ENCODE step encodes 640-byte PCM frames and sends them in RESUME packs,
 * while START_RESULT polls for the reply to START. STOP flushes the last pack, sends STOP and
 * passes the server's result to the callback; onError tears everything down and reports the error
 * instead. All steps run on one looper, so they share the socket, recorder, encoder and buffers
 * without locking.
 */
package cn.gardario.oraleval.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Set;

public class WorkingHandler extends Handler {	

	
	static final int AUDIO_PROCESSING_INTERVAL = 260;
	static final int NETWORK_TIMEOUT_PER_CHARACTER = 500;
	static final int CONNECT_TIMEOUT = 2000;
	
	static final int START_RESULT_DELAY = 5000;
	static final int SAMPLE_RATE = 16000;  
	/**
	 * PCM bytes per pack: 13 frames of 640 bytes, which is 260 ms at 32000 bytes per second and
	 * matches AUDIO_PROCESSING_INTERVAL.
	 */
	static final int PACK_PCM = 8320;
	private static final String TAG = "OralEvalSdk-BGT";
	private static final int START = 1;
	//用来轮询
	private static final int ENCODE = 2;
	private static final int START_RESULT = 3;
	private static final int STOP = 4;

	WorkingHandler(Looper lp) {
		super(lp);
	}
	
	/**
	 * The created thread is kept in _th so the session can quit it when it ends.
	 */
	public static WorkingHandler newInstance() {
		HandlerThread ht = new HandlerThread("OralEvalSDK-bgThread");
		ht.start();
		WorkingHandler h = new WorkingHandler(ht.getLooper());
		h._th = ht;
		return h;
	}
	
	private OralEvalSDK _parent;
	
	private String _server;
	private int _port;
	
	private InputStream _audioData;
	private Set<Attribute> _attrs;
	private IOralEvalSDK.ICallback _cb;
	
	private HandlerThread _th;
	private Selector _slc;
	private SocketChannel _sc;
	
	private OpusEncoder _enc;
	private byte[] _bufOutput, _audioPack;
	private int _bufCurLen, _audioPackLen, _pcmLenForPack;
	private AudioRecord _ar;
	private byte[] _buf;
	private long _volume = 0;
	/**
	 * Used for the timeout when no text attribute is present: 5 * 500 = 2500 ms.
	 */
	private int _txtLen = 5;
	
	public void init(OralEvalSDK parent, 
			String server, int port, 
			InputStream audioData, 
			Set<Attribute> attrs, 
			IOralEvalSDK.ICallback cb) {
		_parent = parent;
		_server = server;
		_port = port;
		_audioData = audioData;
		_attrs = attrs;
		_cb = cb;
		// _buf holds one 640-byte PCM frame, which is 320 samples or 20 ms. A null _audioData, as
		// in this overload, selects the microphone.
		_buf = new byte[640];
		_bufOutput = new byte[640];
		_enc = new OpusEncoder();
		_audioPack = new byte[PACK_PCM];
		_pcmLenForPack = 0;
	}
	
	public void init(OralEvalSDK parent, 
			String server, int port, 
			Set<Attribute> attrs, 
			IOralEvalSDK.ICallback cb) {
		_parent = parent;
		_server = server;
		_port = port;
		_attrs = attrs;
		_cb = cb;
		_buf = new byte[640];
		_bufOutput = new byte[640];
		_enc = new OpusEncoder();
		_audioPack = new byte[PACK_PCM];
		_pcmLenForPack = 0;
	}
	
	public void start() {
		this.sendEmptyMessage(START);
	}
	
	volatile boolean _stop = false;
	
	public void handleMessage(Message msg) {
		Log.i(TAG, "to process " + msg.what);
		switch (msg.what) {
		case START:
			startInternal();
			break;
			
		case ENCODE:
			// The next ENCODE is posted before encoding, so the time spent encoding falls inside
			// the 260 ms delay.
			this.sendEmptyMessageDelayed(ENCODE, AUDIO_PROCESSING_INTERVAL);
			encodeInternal();
			break;
			
		case START_RESULT:
			// false means the read timed out, so polling is retried 260 ms later.
			if (!try2ReadStartResult())
				this.sendEmptyMessageDelayed(START_RESULT, AUDIO_PROCESSING_INTERVAL);
			break;
			
		case STOP:
			stopInternal();
			break;
			
		default:
			Log.e(TAG, "unknown message:" + msg.what);
			break;
		}
	}
	private void stopInternal() {
		try {
			String rst = "";
			// A pending START_RESULT means the reply to START is still unread, so it is read here
			// first and not mistaken for the reply to STOP.
			if (this.hasMessages(START_RESULT)) {
				Response rsp = new Response(Channels.newChannel(_sc.socket().getInputStream()));
				if (rsp.Code != 0) {
					onError(IOralEvalSDK.Error.Server,
							new Exception("server response code to start:"
									+ rsp.Code));
					return;
				}
			}
			if (_audioData == null) {
				// Two more passes drain PCM the recorder has buffered before it is stopped.
				encodeInternal();
				encodeInternal();
				try {
					_ar.stop();
				} catch (Exception e) {
				}
				try {
					_ar.release();
				} catch (Exception e) {
				}
			} else {
				try {
					_audioData.close();
				} catch (Exception e) {
				}
			}
			
			// A partial pack is sent as a final RESUME before STOP, so encoded audio is not
			// dropped.
			if (_audioPackLen > 0) {
				int sent = 0;
				Request req = new Request(Request.RESUME, new HashSet<Attribute>(), _audioPack, 0, _audioPackLen);
				ByteBuffer toSend = ByteBuffer.wrap(req.ToBytes());
				do {
					sent += _sc.write(toSend);
				} while (sent < toSend.limit());
				
				Log.i(TAG, "sent " + sent + " bytes of audio package");
				
				_audioPackLen = 0;
			}
			
			Request req = new Request(Request.STOP,_attrs);
			_sc.write(ByteBuffer.wrap(req.ToBytes()));
			
			int tryTimes = 0;
			// At most two reads: a timeout on the first read is retried once, and a second timeout
			// is reported as a network error.
			while (tryTimes <= 1) {
				tryTimes++;
				try {
					Response rsp = new Response(Channels.newChannel(_sc.socket().getInputStream()));
					if (rsp.Code != 0) {
						onError(IOralEvalSDK.Error.Server, new Exception(
								"server response code:" + rsp.Code));
						return;
					}

					rst = rsp.Value;
					try {
						_sc.close();
					} catch (Exception e) {
					}
					_th.quit();
					_enc.destory();
					break;

				} catch (SocketTimeoutException ste) {
					if (tryTimes > 1) {
						onError(IOralEvalSDK.Error.Network, ste);
						return;
					}
					continue;
				} catch (Exception e) {
					onError(IOralEvalSDK.Error.Network, e);
					return;
				}
			}
			_cb.onStop(_parent, rst);

		} catch (IOException ioe) {
			onError(IOralEvalSDK.Error.Network, ioe);
		}
	}
	/**
	 * Returns true when polling should end, either after a reply or after an error has been
	 * reported, and false only on a read timeout.
	 */
	private boolean try2ReadStartResult() {
		boolean stop = true;
		try {
			Response rsp = new Response(Channels.newChannel(_sc.socket().getInputStream()));
			if (rsp.Code != 0)
				onError(IOralEvalSDK.Error.Server,
						new Exception("server response code:" + rsp.Code));
			else {
				Log.i(TAG, "Start Success");
			}
		} catch (SocketTimeoutException ste) {
			stop = false;
		} catch (IOException ioe) {
			onError(IOralEvalSDK.Error.Network, ioe);
		}
		return stop;
	}
	/**
	 * _bufCurLen keeps a partial frame across calls. Each full frame is encoded and appended to
	 * _audioPack as a 2-byte little-endian length plus the encoded bytes, so a 40-byte output adds
	 * 28 00 and then the 40 bytes. After 13 frames the pack is sent as RESUME, the average volume
	 * is reported and the call returns.
	 */
	private void encodeInternal() {
		do {
			int read;
			
			if (_audioData == null) {
				read = _ar.read(_buf, _bufCurLen, 640-_bufCurLen);
			} else {
				try {
					read = _audioData.read(_buf, _bufCurLen, 640-_bufCurLen);
				} catch (IOException ioe) {
					onError(IOralEvalSDK.Error.AudioStream, 
							new Exception("reading audio data failed"));
					return;
				}
			}
			
			// A stream that ends on a frame boundary ends the session with STOP; a negative
			// recorder read is an error.
			if (read < 0 && _audioData != null && _bufCurLen == 0) {
				// the end of the stream ends the evaluation
				this.sendEmptyMessage(STOP);
				return;
			}
			if (read < 0 && _audioData == null) {
				onError(IOralEvalSDK.Error.AudioDevice, 
						new Exception("reading audio record failed"));
				return;
			}
			
			if (read > 0)
				_bufCurLen += read;
			// A short microphone read returns and keeps its partial frame for the next ENCODE; a
			// short stream read keeps reading within this call.
			if (_bufCurLen != 640) {
				Log.e(TAG, "AudioRecord.read returns less than required");
				if (_audioData != null && read > 0)
					continue; // a stream may return less than asked before its end
				if (_audioData != null && read < 0) {
					// the stream ended inside a frame: pad it with silence
					System.arraycopy(new byte[640], 0, _buf, _bufCurLen,640-_bufCurLen);
					_bufCurLen = 0;
					int outLen = _enc.encode(_buf, _bufOutput);
					_audioPack[_audioPackLen++] = (byte) (outLen & 0xff);
					_audioPack[_audioPackLen++] = (byte) ((outLen & 0xff00) >> 8);
					System.arraycopy(_bufOutput, 0, _audioPack, _audioPackLen, outLen);
					_audioPackLen += outLen;
					this.sendEmptyMessage(STOP);					
				}
				return;
			}
			
			_bufCurLen = 0;
			int outLen = _enc.encode(_buf, _bufOutput);
			_volume += RecordingThread.normalUpdateVolumn(_buf, 640);
			_audioPack[_audioPackLen++] = (byte) (outLen & 0xff);
			_audioPack[_audioPackLen++] = (byte) ((outLen & 0xff00) >> 8);
			System.arraycopy(_bufOutput, 0, _audioPack, _audioPackLen, outLen);
			_audioPackLen += outLen;
			_pcmLenForPack += 640;
			
			if (_pcmLenForPack >= PACK_PCM) {
				 int sent = 0;
				 try {
					 Request req = new Request(Request.RESUME, new HashSet<Attribute>(), _audioPack, 0, _audioPackLen);
					 ByteBuffer toSend = ByteBuffer.wrap(req.ToBytes());
					 do {
						 sent += _sc.write(toSend);
					 } while (sent < toSend.limit());
				 } catch (IOException ioe) {
					 Log.e(TAG, "sending audio", ioe);
				 }
					
				 _audioPackLen = 0;
				 _pcmLenForPack = 0;
				 // _volume sums one 0..100 value per frame, so dividing by 8320/640 = 13 gives the
				 // pack average.
				 _cb.onVolume(_parent, (int)(_volume/(PACK_PCM/640)));
				 _volume = 0;
				 
				 Log.i(TAG, "sent " + sent + " bytes of audio package");
				 return;
			}		
		} while (!_stop);
	}
	/**
	 * Each close and stop runs in its own try, so a null or already closed resource does not halt
	 * the rest.
	 */
	private void onError(IOralEvalSDK.Error err, Exception e) {
		Log.e(TAG, "error", e);
		try {_sc.close();} catch (Exception ex) {}
		try {_ar.stop();} catch (Exception ex) {}
		try {_ar.release();} catch (Exception ex) {}
		try {_audioData.close();} catch (Exception ex) {}
		_audioData = null;
		_enc.destory();
		_th.quit();
		_cb.onError(_parent, err);
	}
	private void startInternal() {
		try {
			_sc = SocketChannel.open();
			for (Attribute a : _attrs) {
				if (a.Code == Attribute.SSUP_ORAL_EVAL_TEXT) {
					_txtLen = a.Value.length();
				}
			}
			
			// The read timeout scales with text length: a 20-character text gives 20 * 500 = 10000
			// ms.
			_sc.socket().setSoTimeout(_txtLen * NETWORK_TIMEOUT_PER_CHARACTER);
		} catch (IOException ioe) {
			onError(IOralEvalSDK.Error.Network, ioe);
			return;
		}
		
		if (_audioData == null) {
			try {
				_ar = new AudioRecord(
					MediaRecorder.AudioSource.DEFAULT, 
					SAMPLE_RATE, 
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					64000);
				
				int waitTimes = 3;
				// Waits up to 3 * 100 ms for initialization. startRecording on an uninitialized
				// recorder throws IllegalStateException, which is reported as an audio device
				// error.
				while (_ar.getState() != AudioRecord.STATE_INITIALIZED && waitTimes > 0) {
					Thread.sleep(100);
					waitTimes--;
				}
				_ar.startRecording();
			} catch (Exception e) {
				onError(IOralEvalSDK.Error.AudioDevice, e);
				return;
			}
		}
		try {
			_sc.socket().connect(new InetSocketAddress(_server, _port), 
			CONNECT_TIMEOUT);
			Request req = new Request(Request.START,_attrs);
			_sc.write(ByteBuffer.wrap(req.ToBytes()));
		} catch (IOException ioe) {
			onError(IOralEvalSDK.Error.Network, ioe);
			return;
		}
		// Encoding begins 260 ms after connecting, and the first check for the START reply comes
		// after 5000 ms.
		this.sendEmptyMessageDelayed(ENCODE, AUDIO_PROCESSING_INTERVAL);
		this.sendEmptyMessageDelayed(START_RESULT, START_RESULT_DELAY);
	}
	
	public void stop() {
		this.sendEmptyMessage(STOP);
	}


}
