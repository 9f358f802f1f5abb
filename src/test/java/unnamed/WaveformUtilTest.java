/*
 * Checks WaveformUtil's drawing and folding helpers against arrays worked out by hand.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;

public class WaveformUtilTest {

	@Test
	public void waveformLinesSpreadAcrossTheWidthClampedAndFlipped() {
		float[] lines = WaveformUtil.waveformToLines(new float[] { 0.5f, 2f, -3f }, 200, 300);
		// Three samples across width 300 land at x 0, 150 and 300, with values clamped to [-1, 1]
		// and flipped over height 200: 0.5 gives y 50, 2 gives 0 and -3 gives 200.
		assertArrayEquals(new float[] { 0, 50, 150, 0, 150, 0, 300, 200 }, lines, 1e-4f);
		// A single sample forms no segment.
		assertEquals(0, WaveformUtil.waveformToLines(new float[1], 200, 300).length);
	}

	@Test
	public void envelopeKeepsEachColumnsExtremes() {
		// Five samples fill three columns as {0.1}, {-0.4, 0.2} and {0.9, -0.5}; row 0 keeps each
		// column's minimum and row 1 its maximum.
		float[][] envelope = WaveformUtil.minMaxEnvelope(new float[] { 0.1f, -0.4f, 0.2f, 0.9f, -0.5f }, 3);
		assertArrayEquals(new float[] { 0.1f, -0.4f, -0.5f }, envelope[0], 0);
		assertArrayEquals(new float[] { 0.1f, 0.2f, 0.9f }, envelope[1], 0);

		// three columns: channel crossings from x 0 to 1 and from 1 to 2
		float[] lines = WaveformUtil.stereoToLines(envelope, 2, 3);
		assertArrayEquals(new float[] { 0, 0.9f, 1, 1.4f, 0, 0.9f, 1, 0.8f }, java.util.Arrays.copyOf(lines, 8), 1e-5f);
	}

	@Test
	public void resamplingAndFolding() {
		assertArrayEquals(new float[] { 1, 1, 2, 2 }, WaveformUtil.resampleLinear(new float[] { 1, 2 }, 4), 0);
		assertArrayEquals(new float[] { -1, 3 }, WaveformUtil.maxEnvelope(new float[] { -1, -2, 3 }, 2), 0);
		assertEquals(1f, WaveformUtil.fractionalPart(1f), 0);
		assertEquals(0.25f, WaveformUtil.fractionalPart(1.25f), 0);
		assertEquals(0.3f, WaveformUtil.fractionalPart(-0.3f), 0);
		assertEquals(0f, WaveformUtil.fractionalPart(2f), 0);
	}
}
