/*
 * Consumer thread that takes audio buffers from the queue shared with the recording side and feeds
 * them to a JniOralEvalClient. It accumulates each partial text and reports it through the
 * RecognitionListener, then delivers the combined text as the final result. Both listeners must be
 * set before start. stopRecognition only raises a flag, and the loop still drains the queued
 * buffers before it stops the client.
 */
package cn.gardario.oraleval.sdk;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class RecognitionThread extends Thread {
	private static final String TAG = "oraleval-sdk";

	private RecognitionListener recognitionListener = null;
	private ActivityListener activityListener = null;
	private JniOralEvalClient jac = null;
	/**
	 * volatile so that a flag set from another thread is seen by the polling loop.
	 */
	private volatile boolean setToStopped = false;

	private BlockingQueue<byte[]> recordQueue = null;

	/**
	 * The bounded poll wait lets the loop recheck the stop flag about every 200 ms even while no
	 * audio arrives.
	 */
	private static long TIME_WAIT_RECORDING = 200; // in milliseconds.


	RecognitionThread(JniOralEvalClient jac, BlockingQueue<byte[]> recordQueue)
	 {
		super();
		this.jac = jac;
		this.recordQueue = recordQueue;
	}

	void stopRecognition() {
		setToStopped = true;
	}

	void setRecognitionListener(RecognitionListener listener) {
		recognitionListener = listener;
	}

	void setActivityListener(ActivityListener listener) {
		activityListener = listener;
	}

	@Override
	public void run() {
		// Without a listener or client the thread ends with no callback at all.
		if (recognitionListener == null || jac == null) {
			return;
		}

		StringBuilder resultBuilder = new StringBuilder();

		int r;
		r = jac.start();
		// A failed start reports the error and skips the loop, so neither a result nor a stopped
		// callback follows.
		if (r < 0) {
			recognitionListener.onRecognitionError(r);
		} else {
			// keep going until stopped and all recorded buffers are consumed
			do {
				try {
					byte[] queueHeadBuffer = recordQueue.poll(
							TIME_WAIT_RECORDING, TimeUnit.MILLISECONDS);

					if (queueHeadBuffer != null) {
						r = jac.recognize(queueHeadBuffer,
								queueHeadBuffer.length);

						if (r == JniOralEvalClient.ASRCLIENT_PARTIAL_RESULT) {
							String partial = jac.getResult();
							resultBuilder.append(partial);
							recognitionListener.onRecognitionPartial(partial);
							Log.i(TAG, "partial: " + partial);
						} else if (r == JniOralEvalClient.ASRCLIENT_MAX_SPEECH_TIMEOUT) {
							// A maximum-speech timeout is reported as voice inactivity; Recognizer
							// reacts by stopping, so the loop ends once the queue is empty.
							activityListener.onVoiceActivity(false);
							Log.i(TAG, "max timeout");
						} else if (r < 0) {
							// Any other negative status ends the thread at once, with no stop,
							// result or stopped callback.
							recognitionListener.onRecognitionError(r);
							Log.e(TAG, "error");
							return;
						}
					}
				} catch (InterruptedException e) {
					// An interrupted poll is logged, and the loop carries on under the same exit
					// condition.
					e.printStackTrace();
				}

			} while ((setToStopped == false) || (recordQueue.size() != 0));
			Log.d(TAG, "recog break");

			// The text fetched after stop is appended too, so the final result joins every partial
			// string in the order received.
			r = jac.stop();
			Log.d(TAG, "recog stopped");
			String partial = jac.getResult();
			resultBuilder.append(partial);
			Log.i(TAG, "partial: " + partial);
			recognitionListener.onRecognitionPartial(partial);

			recognitionListener.onRecognitionResult(new String(resultBuilder));
			recognitionListener.onRecognitionStopped();
		}
	}
}
