/*
 * Tests the recorder's capture buffer against a shadow source that yields a rising counter, and
 * the layout of Fft's output on a pure cosine.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

	/**
	 * Fills each read with consecutive shorts that wrap past 32767, so any gap or reordering in
	 * the buffer shows as a step other than one.
	 */
	private static class Counter implements ShadowAudioRecord.AudioRecordSource {
		short next = 0;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			for (int i = 0; i < size; i++) data[offset + i] = next++;
			return size;
		}
	}

	@Test
	public void bufferKeepsTheLatestSamplesInOrder() throws Exception {
		// longer than one read, so older samples are shifted along, and shorter than one read
		for (int size : new int[] { 16384, 1024 }) {
			Counter counter = new Counter();
			ShadowAudioRecord.setSource(counter);
			AudioRecorder recorder = new AudioRecorder();
			recorder.setBufferSize(size);
			recorder.startRecording();
			while (recorder.getBuffer()[0] == 0) Thread.sleep(5);
			// Release joins the capture thread, so the buffer no longer changes while it is
			// checked.
			recorder.release();

			short[] samples = recorder.getBuffer();
			float[] scaled = recorder.getFloatBuffer();
			assertEquals(size, scaled.length);
			// The last slot holds the last sample that was read.
			assertEquals((short) (counter.next - 1), samples[size - 1]);
			for (int i = 1; i < size; i++) {
				assertEquals((short) (samples[i - 1] + 1), samples[i]);
				assertEquals(samples[i] / 32768f, scaled[i], 0);
			}
		}
	}

	@Test
	public void fftLeavesReImPairsPerBin() {
		int n = 3072;
		float[] data = new float[n];
		// 70 whole periods over 3072 points put all the energy in bin 70, whose (re, im) pair sits
		// at 140 and 141: n/2 and 0 for a cosine, with bin 71 empty.
		for (int i = 0; i < n; i++) data[i] = (float) Math.cos(2 * Math.PI * 70 * i / n);
		new Fft(n).transform(data);
		assertEquals(n / 2f, data[140], 0.01);
		assertEquals(0, data[141], 0.01);
		assertEquals(0, Math.hypot(data[142], data[143]), 0.01);
	}
}
