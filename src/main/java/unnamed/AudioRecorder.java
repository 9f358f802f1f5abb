package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Captures mono 16-bit audio from the microphone on a thread of its own and keeps the latest
 * bufferSize samples for the views.
 */
public class AudioRecorder {
	public static int sampleRate = 44100;
	public static int bufferSize = 2048;

	private short[] buffer = new short[bufferSize];
	private AudioRecord record;
	private Thread thread;
	private volatile boolean running = false;
	// the user's pause: while it stands, the buffer is not refilled
	private volatile boolean stopRequest = false;

	public void setSampleRate(int rate) {
		sampleRate = rate;
	}

	public synchronized void setBufferSize(int size) {
		bufferSize = size;
		buffer = new short[size];
	}

	public synchronized int getBufferLength() {
		return buffer.length;
	}

	public void startRecording() {
		if (running) {
			return;
		}
		int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, bufferSize * 2));
		record.startRecording();
		running = true;
		final short[] chunk = new short[Math.max(1, minSize / 2)];
		thread = new Thread(new Runnable() {
			public void run() {
				capture(chunk);
			}
		});
		thread.start();
	}

	private void capture(short[] chunk) {
		while (running) {
			int count = record.read(chunk, 0, chunk.length);
			if (count > 0 && !stopRequest) {
				append(chunk, count);
			}
		}
	}

	// Shifts the buffer left by count and puts the new samples at its end.
	private synchronized void append(short[] chunk, int count) {
		int keep = Math.max(0, buffer.length - count);
		System.arraycopy(buffer, buffer.length - keep, buffer, 0, keep);
		int fresh = buffer.length - keep;
		System.arraycopy(chunk, count - fresh, buffer, keep, fresh);
	}

	public void stopRecording() {
		if (!running) {
			return;
		}
		running = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		record.stop();
	}

	public void release() {
		stopRecording();
		if (record != null) {
			record.release();
			record = null;
		}
	}

	public synchronized short[] getBuffer() {
		return buffer.clone();
	}

	/**
	 * The latest samples scaled to [-1, 1), in a new array that the caller may change.
	 */
	public synchronized float[] getFloatBuffer() {
		float[] out = new float[buffer.length];
		for (int i = 0; i < buffer.length; i++) {
			out[i] = buffer[i] / 32768f;
		}
		return out;
	}

	/**
	 * Toggles the user's pause.
	 */
	public void updateStopRequest() {
		stopRequest = !stopRequest;
	}

	/**
	 * True while the user's pause stands.
	 */
	public boolean isPaused() {
		return stopRequest;
	}
}
